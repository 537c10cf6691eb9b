package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J7: the startup check offers a required file from CurseForge and installs it; the manager uninstalls it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class J7RequiredDlcTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
    @Order(1) // the game runs its startup check once per JVM
    void startupPromptInstallsTheRequiredFileAndTheManagerUninstallsIt() throws Exception {
        Path served = zip(web.resolve("curseforge/1234/corelib-forge-1.20.1-3.0.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createDirectories(game.resolve("dlc/required"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/required/corelib.json5"), "{curseforgeProjectId: '1234', curseforgeFileId: '3.0',"
                + " displayName: {en_us: 'Core Lib'}, target: 'mods'}");
        WebStandIn webStandIn = WebStandIn.start(web, 0);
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
            String out = host.exec("click " + widget(host.exec("screen"), "U"));
            host.exec("file " + pkg);
            out = host.exec("click " + widget(out, "Import file"));
            host.exec("click " + widget(out, "Confirm"));
            out = waitFor(host, "\"Download\"\n"); // the update added a required file
            host.exec("click " + widget(out, "Download"));
            out = host.exec("resize 480 270");
            assertTrue(out.contains("Button \"Cancel\" (94,230 140x20)\n"), out);
            assertTrue(out.contains("Button \"Skip\" (246,230 140x20) inactive\n"), out);
        } finally {
            stalled.close();
            host.close();
        }
    }

    @Test
    void installThatCannotCopyIntoItsTargetLeavesTheEntryNotInstalled() throws Exception {
        Files.writeString(game.resolve("libs"), "a file where the target folder would be");
        GameHost host = startWithDownloadedRequiredFile("baselib", "libs");
        try {
            String out = host.exec("click " + widget(host.exec("cmd /dlcmanager"), "Required"));
            out = host.exec("click " + widget(out, "Download"));
            out += waitFor(host, "Button \"Download\""); // the install has ended
            assertTrue(out.contains("toast: Required Downloads - Error: "), out);
        } finally {
            host.close();
        }
    }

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

    /** Starts the client on a required file {@code name}.jar, already downloaded beside its descriptor, that goes to {@code target}. */
    private GameHost startWithDownloadedRequiredFile(String name, String target) throws Exception {
        zip(game.resolve("dlc/required/" + name + ".jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/required/" + name + ".json5"), "{displayName: {en_us: '" + name + "'}, target: '" + target + "'}");
        return GameHost.start("client", game);
    }
}
