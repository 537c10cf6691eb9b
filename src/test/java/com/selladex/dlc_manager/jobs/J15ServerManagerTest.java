/*
 * Runs end-to-end checks of the client's DLC server manager against a dedicated-server GameHost in
 * a separate JVM that uses serverDir as its game folder. Most tests call startDlcServer, which
 * writes the server config with password secret, records the DLC port in dlcPort and keeps the
 * Process in dlcServer so that the @AfterEach method can stop it. They then call
 * connectToDlcServer, which starts a client, joins and logs in through the pause menu. Tests drive
 * the screens with text commands and check the screen text or files in serverDir. Several tests
 * stop the server on purpose to reach the error paths.
 */
package com.selladex.dlc_manager.jobs;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import host.GameHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static host.GameHostTestSupport.serverConfig;
import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/**
 * J15: in a multiplayer world, the pause menu's "DLC Server" asks for the DLC port and password, the manager
 * opens, and a server DLC mod enabled on the DLC tab is applied on the server (its own JVM), which then restarts.
 */
class J15ServerManagerTest {
    /**
     * Game folder of the client started inside this JVM.
     */
    @TempDir
    Path game;
    /**
     * Game folder of the dedicated server, passed to the child JVM as its working folder.
     */
    @TempDir
    Path serverDir;

    @Test
    void pauseMenuPasswordDlcTabApplyPlacesTheModOnTheServerAndRestartsIt() throws Exception {
        // serverConfig returns the DLC port, which the client types on the password screen.
        int port = serverConfig(serverDir, "secret");
        zip(serverDir.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Path log = serverDir.resolve("console.log");
        // Launches GameHost's main in a new JVM using this JVM's java binary and class path. Its
        // output goes to console.log so the test can poll the log for the start line.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.GameHost", "server", serverDir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Polls up to 200 times at 50 ms, about 10 seconds. If the start line never appears,
            // the loop just ends and the test carries on.
            for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("dedicated server started")); i++) {
                Thread.sleep(50);
            }
            Files.createDirectories(game.resolve("dlc"));
            Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
            GameHost host = GameHost.start("client", game);
            host.exec("join 127.0.0.1:25565 Steve");

            String out = host.exec("pause");
            out = host.exec("click " + widget(out, "DLC Server"));
            // The password screen shows the host part of the joined address.
            assertTrue(out.startsWith("screen DlcServerPasswordScreen") && out.contains("\"Server: 127.0.0.1\""), out);
            // type 0 and type 1 fill the first and second edit boxes with the port and then the
            // password.
            host.exec("type 0 " + port);
            host.exec("type 1 secret");
            host.exec("click " + widget(out, "Connect"));
            out = waitFor(host, "screen DlcServerManagerScreen");
            assertTrue(out.startsWith("screen DlcServerManagerScreen"), out);
            // A successful connect stores the entry, including the password and port, in
            // servers.json5.
            String saved = Files.readString(game.resolve("config/dlc_manager/servers.json5"));
            assertTrue(saved.contains("\"secret\"") && saved.contains(" " + port), saved);

            out = host.exec("click " + widget(out, "DLC"));
            assertTrue(out.startsWith("screen DlcServerMaLiLibScreen"), out);
            // Clicks the widget that comes right after the extra-mod label. The label then gains
            // (restart needed) while nothing is copied into mods yet.
            out = host.exec("click " + (widget(out, "extra-mod") + 1));
            assertTrue(out.contains("\"extra-mod (restart needed)\""), out);
            assertFalse(Files.exists(serverDir.resolve("mods/extra-mod.jar")), "nothing is placed before apply");

            host.exec("click " + widget(out, "Apply"));
            out = waitFor(host, "screen ConfirmScreen");
            assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
            assertTrue(Files.exists(serverDir.resolve("mods/extra-mod.jar")));
            // Apply also records the placed target in the server's state.json5.
            assertTrue(Files.readString(serverDir.resolve("config/dlc_manager/state.json5")).contains("mods/extra-mod.jar"));

            host.exec("click " + widget(out, "Yes"));
            // Choosing Yes must make the server process exit within 10 seconds, and its log must
            // show the stop line.
            assertTrue(server.waitFor(10, TimeUnit.SECONDS), "the server stops to restart");
            assertTrue(Files.readString(log).contains("[host] stopping server"));
        } finally {
            // destroy in finally stops the process even if the test failed before the restart.
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Toggles extra-mod, presses Apply and, without waiting, toggles other-mod. The second toggle
     * must stay pending through the first apply and go in with the next Apply.
     */
    @Test
    void aToggleMadeWhileApplyIsRunningStaysPendingAndIsAppliedNext() throws Exception {
        // A large mod makes the server's apply take real time, so the second toggle falls inside it.
        StringBuilder data = new StringBuilder();
        // A fixed seed gives the same mod data on every run. Base-36 longs are appended until the
        // text passes 8,000,000 characters.
        Random random = new Random(1);
        while (data.length() < 8_000_000) {
            data.append(Long.toString(random.nextLong(), 36));
        }
        zip(serverDir.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"", "data.txt", data.toString());
        zip(serverDir.resolve("dlc/other-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        startDlcServer();
        GameHost host = connectToDlcServer();
        String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
        // The next three clicks all reuse the same screen dump, so no wait falls between Apply and
        // the other-mod toggle.
        out = host.exec("click " + (widget(out, "extra-mod") + 1));
        host.exec("click " + widget(out, "Apply"));
        out = host.exec("click " + (widget(out, "other-mod") + 1));
        assertTrue(out.contains("\"other-mod (restart needed)\""), out);

        out = waitFor(host, "screen ConfirmScreen");
        assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
        assertTrue(Files.exists(serverDir.resolve("mods/extra-mod.jar")));
        // Only the toggle made before Apply reached the server in the first apply.
        assertFalse(Files.exists(serverDir.resolve("mods/other-mod.jar")), "the later toggle was not in the first apply");
        // Declining the restart returns to the list. There extra-mod now shows as placed while
        // other-mod is still pending.
        out = host.exec("click " + widget(out, "No"));
        assertTrue(out.contains("\"other-mod (restart needed)\"") && out.contains("\"extra-mod\""), out);
        // The regex matches an Apply widget line marked disabled, so no match means Apply can be
        // pressed for the later toggle.
        assertFalse(Pattern.compile("\"Apply\" \\(.*\\) disabled").matcher(out).find(), "Apply is on for the later toggle:\n" + out);

        host.exec("click " + widget(out, "Apply"));
        out = waitFor(host, "screen ConfirmScreen");
        assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
        assertTrue(Files.exists(serverDir.resolve("mods/other-mod.jar")), "the later toggle reaches the server");
    }

    /**
     * Accepts a server update through Update and Confirm. The Confirm click must return to the
     * update manager while the apply runs, and the pushed file must then reach the server's dlc
     * folder.
     */
    @Test
    void acceptingAServerUpdateShowsTheManagerAgainWhileTheApplyRuns() throws Exception {
        zip(serverDir.resolve("dlc/update/up.zip"), "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}",
                "files/packs/maps.txt", "new maps");
        startDlcServer();
        GameHost host = connectToDlcServer();
        host.exec("click " + widget(host.exec("screen"), "Updates"));
        String out = waitFor(host, "\"1.0.0 -> 1.1.0\"");
        // The inner click opens the confirm screen and the outer one presses its Confirm; the
        // screen it returns must not be another confirm.
        out = host.exec("click " + widget(host.exec("click " + widget(out, "Update")), "Confirm"));
        assertTrue(out.startsWith("screen DlcServerUpdateManagerScreen"), "the confirm screen cannot start a second apply:\n" + out);
        out = waitFor(host, "\"Update pushed. Restart the server now?\"");
        assertTrue(out.contains("\"Update pushed. Restart the server now?\""), out);
        assertEquals("new maps", Files.readString(serverDir.resolve("dlc/packs/maps.txt")));
    }

    @Test
    void resizingWhileAServerUpdateImportRunsKeepsImportAndPushOff() throws Exception {
        startDlcServer();
        GameHost host = connectToDlcServer();
        host.exec("click " + widget(host.exec("screen"), "Updates"));
        String out = waitFor(host, "\"No updates.\"");
        // A socket that never answers takes over the DLC port, so the import runs until it is closed.
        dlcServer.destroy();
        assertTrue(dlcServer.waitFor(10, TimeUnit.SECONDS));
        try (ServerSocket silent = new ServerSocket(dlcPort)) {
            // The file command sets the path that the client's file chooser returns. Here that is
            // the update zip the zip helper just wrote.
            host.exec("file " + zip(game.resolve("up.zip"), "manifest.json", "{}"));
            host.exec("click " + widget(out, "Import file"));
            // The resize happens while the import is still blocked on the silent socket.
            out = host.exec("resize 500 300");
            // (?s) lets .* span lines. Each pattern needs that button's widget line to end with
            // inactive.
            assertTrue(out.matches("(?s).*\"Import file\" \\([^)]*\\) inactive\n.*")
                    && out.matches("(?s).*\"Push update\" \\([^)]*\\) inactive\n.*"), "no second import or push can start:\n" + out);
        }
    }

    /**
     * Edits the server config and stops the server before Save. The failure dialog must lead back
     * to the config screen with the edit still unsaved.
     */
    @Test
    void aServerConfigSaveThatFailsKeepsTheEditsUnsaved() throws Exception {
        Process server = startDlcServer();
        GameHost host = connectToDlcServer();
        String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
        out = host.exec("click " + widget(out, "Server config"));
        assertTrue(out.startsWith("screen DlcServerConfigMaLiLibScreen"), out);
        // The field is found by its current value, secret. After the short wait, Save must no
        // longer be disabled.
        host.exec("type " + widget(out, "secret") + " changed");
        out = host.exec("wait 100");
        assertFalse(Pattern.compile("\"Save\" \\(.*\\) disabled").matcher(out).find(), out);

        // The server stops only after the edit exists, so Save is what fails to reach it.
        server.destroy();
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        out = host.exec("click " + widget(out, "Save"));
        assertTrue(out.startsWith("screen ConfirmScreen \"Could not save the server config.\""), out);
        out = host.exec("click " + widget(out, "OK"));
        assertTrue(out.startsWith("screen DlcServerConfigMaLiLibScreen"), out);
        // After OK the edit is still there, so Save stays enabled and Cancel asks to discard
        // changes.
        assertFalse(Pattern.compile("\"Save\" \\(.*\\) disabled").matcher(out).find(), "the edit can be saved again:\n" + out);
        out = host.exec("click " + widget(out, "Cancel"));
        assertTrue(out.startsWith("screen ConfirmScreen \"Discard changes\""), out);
    }

    /**
     * Sets up cool-mod as enabled on the client by an active preset. It must still show as pending
     * on the server's DLC tab, both right after connecting and after going to Servers and back.
     */
    @Test
    void anItemAnEnabledClientPresetSwitchesOnStaysUnappliedThroughTheServersAndDlcButtons() throws Exception {
        // The same jar and a json5 with identifier cool go into both the server's dlc folder and
        // the client's.
        for (Path dlc : new Path[]{serverDir.resolve("dlc"), game.resolve("dlc")}) {
            zip(dlc.resolve("cool-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
            Files.writeString(dlc.resolve("cool-mod.json5"), "{identifier: \"cool\"}");
        }
        Files.writeString(game.resolve("dlc/presets.json5"), "{presets: [{id: \"starter\", enable: [\"cool\"]}]}");
        Files.createDirectories(game.resolve("mods"));
        // On the client the jar is already in mods, and state.json5 and preset_state.json5 record
        // the item applied and the starter preset On.
        Files.copy(game.resolve("dlc/cool-mod.jar"), game.resolve("mods/cool-mod.jar"));
        Files.createDirectories(game.resolve("config/dlc_manager"));
        Files.writeString(game.resolve("config/dlc_manager/state.json5"),
                "{stateById: {\"MOD:dlc|cool-mod.jar\": {enabled: true, appliedTargets: [\"mods/cool-mod.jar\"]}}}");
        Files.writeString(game.resolve("config/dlc_manager/preset_state.json5"), "{presetStatus: {starter: \"On\"}}");
        startDlcServer();
        // servers.json5 is written after startDlcServer because dlcPort is only known then.
        Files.writeString(game.resolve("config/dlc_manager/servers.json5"), "{entries: [{name: \"Home\", host: \"127.0.0.1\", port: "
                + dlcPort + ", useTcp: true, password: \"secret\"}]}");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);
        // The client's own list, shown again after its presets, finds its preset fully on.
        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        out = host.exec("click " + widget(out, "Presets"));
        out = host.exec("click " + widget(out, "Back"));
        out = host.exec("click " + widget(out, "DLC Server"));
        // clickat at x 60 and the y of the Home text clicks that row of the saved server list.
        host.exec("clickat 60 " + textY(out, "Home"));
        host.exec("click " + widget(out, "Connect"));
        out = waitFor(host, "screen DlcServerMaLiLibScreen");
        assertTrue(out.contains("\"cool-mod (restart needed)\""), out);

        // Going to Servers and back to DLC must keep the item pending and Apply enabled.
        out = host.exec("click " + widget(out, "Servers"));
        assertTrue(out.startsWith("screen DlcServerManagerScreen"), out);
        out = host.exec("click " + widget(out, "DLC"));
        assertTrue(out.startsWith("screen DlcServerMaLiLibScreen") && out.contains("\"cool-mod (restart needed)\""), out);
        assertFalse(Pattern.compile("\"Apply\" \\(.*\\) disabled").matcher(out).find(), "Apply is on for the preset's item:\n" + out);
    }

    /**
     * Stops the server between the toggle and Apply, so Apply cannot reach it and a toast must say
     * so.
     */
    @Test
    void anApplyTheServerDoesNotTakeSaysSo() throws Exception {
        zip(serverDir.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Process server = startDlcServer();
        GameHost host = connectToDlcServer();
        String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
        out = host.exec("click " + (widget(out, "extra-mod") + 1));
        server.destroy();
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
        out = host.exec("click " + widget(out, "Apply"));
        // The toast may already be in the click's output or come later, so the output is only
        // waited on when it holds none.
        out = out.contains("toast: ") ? out : waitFor(host, "toast: ");
        assertTrue(out.contains("toast: Could not apply changes on the server."), out);
    }

    /**
     * Adds a server entry with a long host, resizes the edit screen, then saves. Both typed values
     * must be in servers.json5. No server is started because the entry is only saved locally.
     */
    @Test
    void aServerEntryAddedWithALongHostKeepsItAndWhatWasTypedAcrossAResize() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(game.resolve("dlc/ShownOnFirstRun"), "");
        GameHost host = GameHost.start("client", game);
        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        out = host.exec("click " + widget(out, "DLC Server"));
        // selectServer.add is the add button's label as it appears in the screen text.
        out = host.exec("click " + widget(out, "selectServer.add"));
        assertTrue(out.startsWith("screen DlcServerEditScreen"), out);
        String longHost = "dlc-server.a-rather-long-host-name.example.org";
        host.exec("type 0 Home");
        host.exec("type 1 " + longHost);
        out = host.exec("resize 500 300");
        out = host.exec("click " + widget(out, "Save"));
        assertTrue(out.startsWith("screen DlcServerListScreen"), out);
        String saved = Files.readString(game.resolve("config/dlc_manager/servers.json5"));
        assertTrue(saved.contains("\"" + longHost + "\"") && saved.contains("\"Home\""), saved);
    }

    /**
     * Deletes a file through the server file manager. After both confirmations the file manager is
     * back, the file is gone from serverDir, and the path field still names sub.
     */
    @Test
    void acceptingBothDeleteConfirmationsDeletesTheFileAndReturnsToTheFileManager() throws Exception {
        Files.createDirectories(serverDir.resolve("sub"));
        Files.writeString(serverDir.resolve("sub/old.txt"), "old");
        startDlcServer();
        GameHost host = connectToDlcServer();
        // openFilesAt enters sub and returns once old.txt is listed. The click on its row then
        // selects it.
        String out = openFilesAt(host, "sub", "old.txt");
        host.exec("clickat 60 " + textY(out, "old.txt"));
        out = host.exec("click " + widget(out, "Delete"));
        out = host.exec("click " + widget(out, "Confirm"));
        out = host.exec("click " + widget(out, "Confirm"));
        assertTrue(out.contains("screen DlcServerFileManagerScreen"), out);
        // The delete finishes after the screen returns, so the file is polled for up to 100 waits
        // of 100 ms.
        for (int i = 0; i < 100 && Files.exists(serverDir.resolve("sub/old.txt")); i++) {
            host.exec("wait 100");
        }
        assertFalse(Files.exists(serverDir.resolve("sub/old.txt")));
        assertTrue(host.exec("wait 300").contains("EditBox \"sub\""), "still in the directory");
    }

    /**
     * Starts a download of a large file, then goes up a directory while it runs. Once done, the
     * path field and the listing must describe the same directory.
     */
    @Test
    void goingUpWhileADownloadRunsKeepsThePathFieldOnTheListedDirectory() throws Exception {
        Files.createDirectories(serverDir.resolve("sub"));
        // 8 << 20 is 8,388,608 zero bytes, so the download takes some time.
        Files.write(serverDir.resolve("sub/big.bin"), new byte[8 << 20]);
        startDlcServer();
        GameHost host = connectToDlcServer();
        String out = openFilesAt(host, "sub", "big.bin");
        host.exec("clickat 60 " + textY(out, "big.bin"));
        // The file command sets where the client's chooser saves the download.
        host.exec("file " + game.resolve("big.bin"));
        host.exec("click " + widget(out, "Download"));
        // The File saved toast may already be in the Up click's output; otherwise the test waits
        // for it.
        if (!host.exec("click " + widget(out, "Up")).contains("toast: File saved.")) {
            waitFor(host, "toast: File saved.");
        }
        out = host.exec("wait 300");
        // Either both the sub path and big.bin are shown or neither is, so the path field always
        // matches what is listed.
        assertEquals(out.contains("EditBox \"sub\""), out.contains("\"big.bin\""), "the path field names the listed directory:\n" + out);
    }

    /**
     * Selects a/x.txt, goes up and deletes at once, before the root listing arrives. The delete
     * must remove the selected file and keep the root's file of the same name.
     */
    @Test
    void deletingAfterGoingUpBeforeTheListingArrivesDeletesTheSelectedFile() throws Exception {
        Files.createDirectories(serverDir.resolve("a"));
        Files.writeString(serverDir.resolve("a/x.txt"), "a");
        // The root file shares the name x.txt, so a delete that looked the name up in the new
        // directory would remove the wrong one.
        Files.writeString(serverDir.resolve("x.txt"), "root");
        startDlcServer();
        GameHost host = connectToDlcServer();
        String out = openFilesAt(host, "a", "x.txt");
        host.exec("clickat 60 " + textY(out, "x.txt"));
        host.exec("click " + widget(out, "Up"));
        out = host.exec("click " + widget(out, "Delete"));
        assertTrue(out.startsWith("screen ConfirmScreen"), out);
        // The wait lets the root listing arrive while the confirm dialog is open.
        host.exec("wait 500");
        out = host.exec("click " + widget(out, "Confirm"));
        host.exec("click " + widget(out, "Confirm"));
        // Polls until one of the two files is gone, at most 100 waits of 100 ms.
        for (int i = 0; i < 100 && Files.exists(serverDir.resolve("a/x.txt")) && Files.exists(serverDir.resolve("x.txt")); i++) {
            host.exec("wait 100");
        }
        assertFalse(Files.exists(serverDir.resolve("a/x.txt")), "the selected file is deleted");
        assertTrue(Files.exists(serverDir.resolve("x.txt")), "the root's file of the same name is kept");
    }

    /**
     * Clicks the drawn Select all box while the missing-DLC list is being fetched again. The click
     * must toggle select all, so a later Download starts nothing.
     */
    @Test
    void aClickOnTheDrawnSelectAllBoxWhileTheMissingListIsFetchedAgainTogglesSelectAll() throws Exception {
        Files.createDirectories(serverDir.resolve("dlc"));
        // Two remote entries point at port 1 on 127.0.0.1. They are listed by display name, and
        // the test waits for Beta Pack.
        Files.writeString(serverDir.resolve("dlc/remote.json5"), "{entries: ["
                + "{id: 'alpha', displayName: {en_us: 'Alpha Pack'}, directUrl: 'http://127.0.0.1:1/alpha.zip'},"
                + "{id: 'beta', displayName: {en_us: 'Beta Pack'}, directUrl: 'http://127.0.0.1:1/beta.zip'}]}");
        startDlcServer();
        // Joined as localhost: the DLC tab opens the download screen by itself once per server name in a client's
        // life, and the other remote-download case counts on that for 127.0.0.1.
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(game.resolve("dlc/ShownOnFirstRun"), "");
        GameHost host = GameHost.start("client", game);
        host.exec("join localhost:25565 Steve");
        String out = host.exec("click " + widget(host.exec("pause"), "DLC Server"));
        host.exec("type 0 " + dlcPort);
        host.exec("type 1 secret");
        host.exec("click " + widget(out, "Connect"));
        host.exec("click " + widget(waitFor(host, "screen DlcServerManagerScreen"), "DLC"));
        waitFor(host, "\"Beta Pack\"");
        // The resize makes the screen fetch the list again, and the checking text must be shown
        // during it.
        out = host.exec("resize 427 240");
        assertTrue(out.contains("\"Checking for missing DLCs...\""), out);
        // Clicks at x 16, four pixels below the Select all text, where its box is drawn.
        host.exec("clickat 16 " + (textY(out, "Select all") + 4));
        out = host.exec("wait 500");
        out = host.exec("click " + widget(out, "Download"));
        host.exec("wait 500");
        // A null status means the server started no download, which the test reads as the click
        // having cleared the selection.
        assertNull(remoteDownloadStatus(), "nothing is selected, so no download was started");
    }

    /**
     * Types a new DLC port on the Server config tab and then switches to Interface. Save there
     * must still be enabled and must write the typed port into the server's config.json5.
     */
    @Test
    void aPortTypedBeforeSwitchingTabIsSavedFromTheOtherTab() throws Exception {
        startDlcServer();
        GameHost host = connectToDlcServer();
        String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
        out = host.exec("click " + widget(out, "Server config"));
        // Takes the port one above the current one, or 65534 when the current one is 65535, so the
        // value differs and stays within the 16-bit port range.
        int newPort = dlcPort == 65535 ? 65534 : dlcPort + 1;
        // The port field is found by its current value, which is then replaced with the new port.
        host.exec("type " + widget(out, String.valueOf(dlcPort)) + " " + newPort);
        out = host.exec("click " + widget(out, "Interface"));
        assertTrue(out.startsWith("screen DlcServerConfigMaLiLibScreen"), out);
        assertFalse(Pattern.compile("\"Save\" \\(.*\\) disabled").matcher(out).find(), "the typed port is still unsaved:\n" + out);
        host.exec("click " + widget(out, "Save"));
        assertTrue(Files.readString(serverDir.resolve("config/dlc_manager/config.json5")).contains(" " + newPort),
                Files.readString(serverDir.resolve("config/dlc_manager/config.json5")));
    }

    /**
     * Pushes a local file through the push screen's two confirmations. The push screen must come
     * back while the push runs and still be shown after the file lands in serverDir.
     */
    @Test
    void acceptingBothPushConfirmationsReturnsToThePushScreenWhileThePushRuns() throws Exception {
        startDlcServer();
        GameHost host = connectToDlcServer();
        Files.writeString(game.resolve("push-me.txt"), "pushed");
        String out = waitFor(host, "screen DlcServerManagerScreen");
        out = host.exec("click " + widget(out, "Push files"));
        // Clicks at x 16, four pixels below the push-me.txt text, to tick that file's row.
        host.exec("clickat 16 " + (textY(out, "push-me.txt") + 4));
        out = host.exec("click " + widget(out, "Push"));
        out = host.exec("click " + widget(out, "Confirm"));
        out = host.exec("click " + widget(out, "Confirm"));
        assertTrue(out.contains("screen DlcServerPushScreen"), out);
        // Polls until the pushed file exists, at most 100 waits of 100 ms.
        for (int i = 0; i < 100 && !Files.exists(serverDir.resolve("push-me.txt")); i++) {
            host.exec("wait 100");
        }
        assertEquals("pushed", Files.readString(serverDir.resolve("push-me.txt")));
        out = host.exec("wait 300");
        assertTrue(out.contains("screen DlcServerPushScreen"), out);
    }

    @Test
    void enlargingTheWindowAfterScrollingTheQuickCommandsShowsTheTopRowsAgain() throws Exception {
        int rconPort;
        // Binding port 0 and closing the socket borrows a free port number for RCON.
        try (ServerSocket free = new ServerSocket(0)) {
            rconPort = free.getLocalPort();
        }
        // server.properties turns RCON on at that port with password rpw before the server starts.
        Files.writeString(serverDir.resolve("server.properties"), "enable-rcon=true\nrcon.port=" + rconPort + "\nrcon.password=rpw\n");
        startDlcServer();
        GameHost host = connectToDlcServer();
        String out = waitFor(host, "screen DlcServerManagerScreen");
        out = host.exec("click " + widget(out, "RCON"));
        waitFor(host, "EditBox \"" + rconPort + "\"");
        // The RCON port field is filled from server.properties, so only the password is typed.
        host.exec("type 1 rpw");
        host.exec("click " + widget(out, "Connect"));
        out = waitFor(host, "\"Quick commands\"");
        out = host.exec("click " + widget(out, "Quick commands"));
        // Two scroll steps move List players out of view, marked hidden and inactive. The taller
        // window must then show it without those marks.
        host.exec("scroll 100 100 -1");
        out = host.exec("scroll 100 100 -1");
        assertTrue(out.matches("(?s).*\"List players\" \\([^)]*\\) hidden inactive.*"), out);
        out = host.exec("resize 427 480");
        assertTrue(out.matches("(?s).*\"List players\" \\([^)]*\\)\n.*"), out);
    }

    /**
     * Selects at a fixed point and presses Download, which must start nothing. With the server
     * stopped, the same steps must fail with a toast and leave Download enabled. Escape must then
     * return to the DLC tab.
     */
    @Test
    void remoteDownloadStartsNothingWithoutASelectionAndCanBeRetriedAfterAFailedStart() throws Exception {
        Files.createDirectories(serverDir.resolve("dlc"));
        Files.writeString(serverDir.resolve("dlc/remote.json5"), "{entries: ["
                + "{id: 'alpha', displayName: {en_us: 'Alpha Pack'}, directUrl: 'http://127.0.0.1:1/alpha.zip'},"
                + "{id: 'beta', displayName: {en_us: 'Beta Pack'}, directUrl: 'http://127.0.0.1:1/beta.zip'}]}");
        Process server = startDlcServer();
        GameHost host = connectToDlcServer();
        String out = waitFor(host, "screen DlcServerManagerScreen");
        host.exec("click " + widget(out, "DLC"));
        out = waitFor(host, "\"Beta Pack\"");
        assertTrue(out.contains("screen DlcServerRemoteDownloadScreen"), out);
        // The click at the fixed point 16,59 comes before Download. The status check below expects
        // that no download was started.
        host.exec("clickat 16 59");
        out = host.exec("click " + widget(out, "Download"));
        host.exec("wait 500");
        assertNull(remoteDownloadStatus(), "no download was started");

        // Stopping the server makes the next Download fail to start, which must produce the
        // failure toast.
        server.destroy();
        server.waitFor(5, TimeUnit.SECONDS);
        host.exec("clickat 16 59");
        out = host.exec("click " + widget(out, "Download"));
        out = out.contains("toast: ") ? out : waitFor(host, "toast: ");
        assertTrue(out.contains("toast: Some DLCs could not be downloaded."), out);
        // A widget line that ends right after its bounds carries no disabled or inactive mark, so
        // Download can be pressed again.
        assertTrue(out.matches("(?s).*\"Download\" \\([^)]*\\)\n.*"), "Download can be pressed again:\n" + out);
        assertTrue(host.exec("key esc").startsWith("screen DlcServerMaLiLibScreen"), "Escape returns to the parent");
    }

    /**
     * DLC port set by the last startDlcServer call; it stays 0 in tests that never start a server.
     */
    private int dlcPort;
    /**
     * Server process kept by startDlcServer. It is null when a test started none, and
     * stopDlcServer ends it after each test.
     */
    private Process dlcServer;

    @AfterEach
    void stopDlcServer() throws InterruptedException {
        if (dlcServer != null) {
            dlcServer.destroy();
            dlcServer.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /** Starts the dedicated server of serverDir in its own JVM (DLC-server password "secret") and waits until it runs. */
    private Process startDlcServer() throws Exception {
        // serverConfig writes this test's server config with password secret; the port it returns
        // is kept for the client and remoteDownloadStatus.
        dlcPort = serverConfig(serverDir, "secret");
        Path log = serverDir.resolve("console.log");
        dlcServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.GameHost", "server", serverDir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits up to 200 times 50 ms for the start line in the log, then returns the process
        // whether or not the line appeared.
        for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("dedicated server started")); i++) {
            Thread.sleep(50);
        }
        return dlcServer;
    }

    /** The DLC server's remote download status, asked directly; null when no download was started. */
    private Object remoteDownloadStatus() {
        // Builds a server entry in code with the same host, port and password the client uses,
        // without going through any screen.
        DlcServerEntry entry = new DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = dlcPort;
        entry.password = "secret";
        // 3000 is the timeout argument passed to the status request.
        return DlcServerConnection.fetchRemoteDownloadStatus(entry, 3000);
    }

    /** Starts the client, joins the server and connects through the pause menu's "DLC Server": the manager is shown. */
    private GameHost connectToDlcServer() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(game.resolve("dlc/ShownOnFirstRun"), "");
        GameHost host = GameHost.start("client", game);
        host.exec("join 127.0.0.1:25565 Steve");
        String out = host.exec("pause");
        out = host.exec("click " + widget(out, "DLC Server"));
        host.exec("type 0 " + dlcPort);
        host.exec("type 1 secret");
        host.exec("click " + widget(out, "Connect"));
        out = waitFor(host, "screen DlcServerManagerScreen");
        assertTrue(out.startsWith("screen DlcServerManagerScreen"), out);
        return host;
    }

    /** From the server manager, opens Files and double-clicks the directory dir; returns once shown is listed. */
    private static String openFilesAt(GameHost host, String dir, String shown) {
        // Waits for the manager first, since callers may come straight from a screen change.
        String out = waitFor(host, "screen DlcServerManagerScreen");
        host.exec("click " + widget(out, "Files"));
        out = waitFor(host, "\"" + dir + "/\"");
        // Two clicks on the directory row open it like a double click. The method then waits until
        // the file named by shown is listed.
        host.exec("clickat 60 " + textY(out, dir + "/"));
        host.exec("clickat 60 " + textY(out, dir + "/"));
        return waitFor(host, "\"" + shown + "\"");
    }

    /** The y of the last screen's drawn string text. */
    private static int textY(String out, String text) {
        // Searches only from the last occurrence of screen onwards, so text from earlier screens
        // in the same output is ignored. Each text line has the form text x,y "..." and group 1
        // captures y.
        Matcher m = Pattern.compile("^text \\d+,(\\d+) \"" + Pattern.quote(text) + "\"$", Pattern.MULTILINE)
                .matcher(out.substring(out.lastIndexOf("screen ")));
        assertTrue(m.find(), "no text \"" + text + "\" in:\n" + out);
        return Integer.parseInt(m.group(1));
    }
}
