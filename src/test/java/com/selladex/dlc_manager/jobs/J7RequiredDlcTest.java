/*
 * Exercises required files: descriptors in dlc/required that name a source (project and file ids,
 * or a direct URL) and a target folder, with the downloaded file kept beside its descriptor and
 * copied into the target. The tests cover the startup prompt, install and uninstall from the
 * manager, a copy or delete that fails, a leftover .part file, two entries sharing one dependency,
 * falling back to the direct URL, and the download screen's layout after a resize. Each test
 * starts a client host in a fresh temp game folder that already has the ShownOnFirstRun marker.
 * Hosts, sockets and servers are closed in finally. Method ordering runs the startup-prompt test
 * first, and the other tests carry no order.
 */
package com.selladex.dlc_manager.jobs;

import com.sun.net.httpserver.HttpServer;
import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J7: the startup check offers a required file from CurseForge and installs it; the manager uninstalls it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J7RequiredDlcTest {
    @TempDir
    Path game;
    /**
     * Holds the files the web server serves. It is a fresh folder for each test, like game.
     */
    @TempDir
    Path web;

    /**
     * The descriptor names project 1234 and file 3.0, the web server serves the jar under
     * curseforge/1234/, and the result must match byte for byte in mods and also exist beside the
     * descriptor. The manager's Required view then uninstalls it, and the test checks only that
     * the copy in mods is gone.
     */
    @Test
    @Order(1) // the game runs its startup check once per JVM
    void startupPromptInstallsTheRequiredFileAndTheManagerUninstallsIt() throws Exception {
        Path served = zip(web.resolve("curseforge/1234/corelib-forge-1.20.1-3.0.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createDirectories(game.resolve("dlc/required"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/required/corelib.json5"), "{curseforgeProjectId: '1234', curseforgeFileId: '3.0',"
                + " displayName: {en_us: 'Core Lib'}, target: 'mods'}");
        WebStandIn webStandIn = WebStandIn.start(web, 0);
        // System properties are shared by the whole JVM. This one stays set after the test, and
        // the direct-URL test sets it again for its own run.
        System.setProperty("dlc_manager.curseforgeApi", "http://localhost:" + webStandIn.port());
        GameHost host = GameHost.start("client", game);
        try {
            String out = waitFor(host, "\"Download\"\n"); // drawn once the check of the files has finished
            assertTrue(out.contains("screen DlcRequiredDownloadScreen \"Required Downloads\""), out);
            assertTrue(out.contains("\"- Core Lib\""), out);

            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "screen ConfirmScreen");
            assertTrue(out.contains("Downloads finished. Restart the game to load them."), out);
            Path installed = game.resolve("mods/corelib-forge-1.20.1-3.0.jar");
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(installed));
            assertTrue(Files.exists(game.resolve("dlc/required/corelib-forge-1.20.1-3.0.jar")), "the download stays beside its descriptor");
            // Later dismisses the restart prompt and returns to the title screen, where the
            // manager is then opened by command.
            assertTrue(host.exec("click " + widget(out, "Later")).contains("screen TitleScreen"));

            out = host.exec("cmd /dlcmanager");
            out = host.exec("click " + widget(out, "Required"));
            assertTrue(out.contains("screen DlcRequiredManagerScreen"), out);
            host.exec("click " + widget(out, "Uninstall"));
            assertFalse(Files.exists(installed), "uninstall takes the file out of its target");
        } finally {
            host.close();
            webStandIn.stop();
        }
    }

    /**
     * Imports an update package whose payload adds a required file with a direct URL pointing at a
     * socket that never answers, so the download stays in progress while the window is resized to
     * 480x270. The rectangles check the rebuilt layout: Cancel ends at 94+140=234 and Skip starts
     * at 246, so the pair sits 6 pixels either side of x=240, half of 480. The y of 230 is 40
     * above the bottom at 270, and Skip stays inactive while Cancel does not.
     */
    @Test
    void resizingTheWindowDuringTheDownloadKeepsItsCancelButton() throws Exception {
        ServerSocket stalled = new ServerSocket(0); // takes the download's connection and never answers
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Path pkg = zip(game.resolve("downloads/up.zip"), "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}",
                "files/required/netlib.json5", "{directUrl: 'http://localhost:" + stalled.getLocalPort() + "/netlib.jar',"
                        + " displayName: {en_us: 'Net Lib'}, target: 'mods'}");
        GameHost host = GameHost.start("client", game);
        try {
            // The dump from clicking U is kept because Import file is looked up in it after the
            // package path is given.
            String out = host.exec("click " + widget(host.exec("screen"), "U"));
            host.exec("file " + pkg);
            out = host.exec("click " + widget(out, "Import file"));
            host.exec("click " + widget(out, "Confirm"));
            out = waitFor(host, "\"Download\"\n"); // the update added a required file
            host.exec("click " + widget(out, "Download"));
            // The resize returns a dump of the rebuilt screen while the download still waits on
            // the stalled socket.
            out = host.exec("resize 480 270");
            assertTrue(out.contains("Button \"Cancel\" (94,230 140x20)\n"), out);
            assertTrue(out.contains("Button \"Skip\" (246,230 140x20) inactive\n"), out);
        } finally {
            // Closing the socket in finally frees its port even when an assertion fails.
            stalled.close();
            host.close();
        }
    }

    /**
     * A plain file named libs sits where the target folder would be, so copying the downloaded jar
     * into it fails. The manager must show an error toast and offer Download again.
     */
    @Test
    void installThatCannotCopyIntoItsTargetLeavesTheEntryNotInstalled() throws Exception {
        Files.writeString(game.resolve("libs"), "a file where the target folder would be");
        GameHost host = startWithDownloadedRequiredFile("baselib", "libs");
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            out = host.exec("click " + widget(out, "Download"));
            // out gathers the click's dump and the later one, so the toast is found whichever dump
            // it appears in.
            out += waitFor(host, "Button \"Download\""); // the install has ended
            assertTrue(out.contains("toast: Required Downloads - Error: "), out);
        } finally {
            host.close();
        }
    }

    /**
     * A non-empty folder sits at mods/toollib.jar, where the installed file would be, so deleting
     * it fails. An error toast must appear and Uninstall must still be offered, meaning the entry
     * still counts as installed.
     */
    @Test
    void uninstallThatCannotDeleteTheInstalledFileLeavesTheEntryInstalled() throws Exception {
        Files.createDirectories(game.resolve("mods/toollib.jar"));
        Files.writeString(game.resolve("mods/toollib.jar/readme.txt"), "a non-empty folder by the installed file's name");
        GameHost host = startWithDownloadedRequiredFile("toollib", "mods");
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            out = host.exec("click " + widget(out, "Uninstall"));
            assertTrue(out.contains("toast: Required Downloads - Error: "), out);
            assertTrue(out.contains("Button \"Uninstall\""), out);
        } finally {
            host.close();
        }
    }

    /**
     * A partlib.jar.part in dlc/required marks an unfinished download. Download must fetch the
     * full file again and install it, and no .part file may appear in mods.
     */
    @Test
    void downloadInTheManagerFetchesAFileLeftHalfDownloaded() throws Exception {
        Path served = zip(web.resolve("partlib.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createDirectories(game.resolve("dlc/required"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/required/partlib.jar.part"), "the game closed during its download");
        WebStandIn webStandIn = WebStandIn.start(web, 0);
        // The URL needs the server's port, which is known only after start, so the descriptor is
        // written after the server is up.
        Files.writeString(game.resolve("dlc/required/partlib.json5"), "{directUrl: 'http://localhost:" + webStandIn.port()
                + "/files/partlib.jar', displayName: {en_us: 'Part Lib'}, target: 'mods'}");
        GameHost host = GameHost.start("client", game);
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "Button \"Uninstall\""); // the install has ended
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(game.resolve("mods/partlib.jar")), out);
            assertFalse(Files.exists(game.resolve("mods/partlib.jar.part")));
        } finally {
            host.close();
            webStandIn.stop();
        }
    }

    /**
     * Two required entries, alib and blib, whose jars are already present, both depend on
     * sharedlib, which has to be downloaded. The test's own HTTP server counts how many requests
     * for that file are open at once.
     */
    @Test
    void downloadsOfTwoEntriesSharingALibraryRunOneAtATime() throws Exception {
        byte[] jar = Files.readAllBytes(zip(web.resolve("sharedlib.jar"), "META-INF/mods.toml", "modLoader=\"javafml\""));
        // open counts requests in progress and most keeps its peak. first opens on the first
        // arrival, while second needs two arrivals, so each handler waits up to 3 seconds for an
        // overlapping request.
        AtomicInteger open = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets two handlers run at the same time, so overlapping downloads would
        // show up in the count.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/sharedlib.jar", exchange -> {
            // accumulateAndGet with Math::max raises most to the new open count: one open request
            // sets it to 1, and two at once would set it to 2.
            most.accumulateAndGet(open.incrementAndGet(), Math::max);
            first.countDown();
            second.countDown();
            try {
                second.await(3, TimeUnit.SECONDS); // answers once a second download of the file is open, or after 3 s
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jar);
            }
            open.decrementAndGet();
        });
        server.start();
        Files.createDirectories(game.resolve("dlc/required"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/required/sharedlib.json5"), "{directUrl: 'http://localhost:" + server.getAddress().getPort()
                + "/sharedlib.jar', hidden: true, target: 'mods'}");
        for (String name : new String[]{"alib", "blib"}) {
            zip(game.resolve("dlc/required/" + name + ".jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
            Files.writeString(game.resolve("dlc/required/" + name + ".json5"), "{dependencies: ['sharedlib'], target: 'mods'}");
        }
        GameHost host = GameHost.start("client", game);
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            out = host.exec("click " + widget(out, "Download"));
            // Waiting on first makes sure the library request is already open before the second
            // entry's download is started.
            assertTrue(first.await(10, TimeUnit.SECONDS), "the first install downloads the library");
            // The second click reuses the index from the earlier dump, where the other entry's
            // Download is expected at the same place.
            host.exec("click " + widget(out, "Download"));
            // Polls with up to 100 waits until two Uninstall buttons show that both entries are
            // installed.
            for (int i = 0; i < 100 && !out.matches("(?s).*Button \"Uninstall\".*Button \"Uninstall\".*"); i++) {
                out = host.exec("wait 100");
            }
            // A peak of 1 means the second download waited for the first. An overlap would have
            // raised it to 2.
            assertEquals(1, most.get(), "downloads of the library at once");
            assertArrayEquals(jar, Files.readAllBytes(game.resolve("mods/sharedlib.jar")), out);
        } finally {
            host.close();
            server.stop(0);
        }
    }

    /**
     * Points the CurseForge API property at a port that refuses connections and checks that the
     * descriptor's directUrl is used to fetch the file instead.
     */
    @Test
    void downloadInTheManagerUsesTheDirectUrlWhenTheCurseForgeApiIsUnreachable() throws Exception {
        int refused;
        // The socket is closed right after its port is read, leaving that port number with nothing
        // listening.
        try (ServerSocket free = new ServerSocket(0)) {
            refused = free.getLocalPort();
        }
        Path served = zip(web.resolve("apilib.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createDirectories(game.resolve("dlc/required"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        WebStandIn webStandIn = WebStandIn.start(web, 0);
        Files.writeString(game.resolve("dlc/required/apilib.json5"), "{curseforgeProjectId: '1234', curseforgeFileId: '3.0', directUrl: 'http://localhost:"
                + webStandIn.port() + "/files/apilib.jar', displayName: {en_us: 'Api Lib'}, target: 'mods'}");
        System.setProperty("dlc_manager.curseforgeApi", "http://localhost:" + refused);
        GameHost host = GameHost.start("client", game);
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "Button \"Uninstall\""); // the install has ended
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(game.resolve("mods/apilib.jar")), out);
        } finally {
            host.close();
            webStandIn.stop();
        }
    }

    /** Starts the client on a required file {@code name}.jar, already downloaded beside its descriptor, that goes to {@code target}. */
    private GameHost startWithDownloadedRequiredFile(String name, String target) throws Exception {
        // The jar is zipped into dlc/required before the client starts, so it is already
        // downloaded and the descriptor needs no source.
        zip(game.resolve("dlc/required/" + name + ".jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        // The descriptor gives only a display name, equal to name, and the target folder.
        Files.writeString(game.resolve("dlc/required/" + name + ".json5"), "{displayName: {en_us: '" + name + "'}, target: '" + target + "'}");
        return GameHost.start("client", game);
    }
}
