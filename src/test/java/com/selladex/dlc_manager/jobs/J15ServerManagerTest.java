package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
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
    @TempDir
    Path game;
    @TempDir
    Path serverDir;

    @Test
    void pauseMenuPasswordDlcTabApplyPlacesTheModOnTheServerAndRestartsIt() throws Exception {
        int port = serverConfig(serverDir, "secret");
        zip(serverDir.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Path log = serverDir.resolve("console.log");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.GameHost", "server", serverDir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("dedicated server started")); i++) {
                Thread.sleep(50);
            }
            Files.createDirectories(game.resolve("dlc"));
            Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
            GameHost host = GameHost.start("client", game);
            host.exec("join 127.0.0.1:25565 Steve");

            String out = host.exec("pause");
            out = host.exec("click " + widget(out, "DLC Server"));
            assertTrue(out.startsWith("screen DlcServerPasswordScreen") && out.contains("\"Server: 127.0.0.1\""), out);
            host.exec("type 0 " + port);
            host.exec("type 1 secret");
            host.exec("click " + widget(out, "Connect"));
            out = waitFor(host, "screen DlcServerManagerScreen");
            assertTrue(out.startsWith("screen DlcServerManagerScreen"), out);
            String saved = Files.readString(game.resolve("config/dlc_manager/servers.json5"));
            assertTrue(saved.contains("\"secret\"") && saved.contains(" " + port), saved);

            out = host.exec("click " + widget(out, "DLC"));
            assertTrue(out.startsWith("screen DlcServerMaLiLibScreen"), out);
            out = host.exec("click " + (widget(out, "extra-mod") + 1));
            assertTrue(out.contains("\"extra-mod (restart needed)\""), out);
            assertFalse(Files.exists(serverDir.resolve("mods/extra-mod.jar")), "nothing is placed before apply");

            host.exec("click " + widget(out, "Apply"));
            out = waitFor(host, "screen ConfirmScreen");
            assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
            assertTrue(Files.exists(serverDir.resolve("mods/extra-mod.jar")));
            assertTrue(Files.readString(serverDir.resolve("config/dlc_manager/state.json5")).contains("mods/extra-mod.jar"));

            host.exec("click " + widget(out, "Yes"));
            assertTrue(server.waitFor(10, TimeUnit.SECONDS), "the server stops to restart");
            assertTrue(Files.readString(log).contains("[host] stopping server"));
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void aToggleMadeWhileApplyIsRunningStaysPendingAndIsAppliedNext() throws Exception {
        int port = serverConfig(serverDir, "secret");
        // A large mod makes the server's apply take real time, so the second toggle falls inside it.
        StringBuilder data = new StringBuilder();
        Random random = new Random(1);
        while (data.length() < 8_000_000) {
            data.append(Long.toString(random.nextLong(), 36));
        }
        zip(serverDir.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"", "data.txt", data.toString());
        zip(serverDir.resolve("dlc/other-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Process server = startServer();
        try {
            GameHost host = connect(port);
            String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
            out = host.exec("click " + (widget(out, "extra-mod") + 1));
            host.exec("click " + widget(out, "Apply"));
            out = host.exec("click " + (widget(out, "other-mod") + 1));
            assertTrue(out.contains("\"other-mod (restart needed)\""), out);

            out = waitFor(host, "screen ConfirmScreen");
            assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
            assertTrue(Files.exists(serverDir.resolve("mods/extra-mod.jar")));
            assertFalse(Files.exists(serverDir.resolve("mods/other-mod.jar")), "the later toggle was not in the first apply");
            out = host.exec("click " + widget(out, "No"));
            assertTrue(out.contains("\"other-mod (restart needed)\"") && out.contains("\"extra-mod\""), out);
            assertFalse(Pattern.compile("\"Apply\" \\(.*\\) disabled").matcher(out).find(), "Apply is on for the later toggle:\n" + out);

            host.exec("click " + widget(out, "Apply"));
            out = waitFor(host, "screen ConfirmScreen");
            assertTrue(out.startsWith("screen ConfirmScreen \"Restart Server\""), out);
            assertTrue(Files.exists(serverDir.resolve("mods/other-mod.jar")), "the later toggle reaches the server");
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void aServerConfigSaveThatFailsKeepsTheEditsUnsaved() throws Exception {
        int port = serverConfig(serverDir, "secret");
        Process server = startServer();
        try {
            GameHost host = connect(port);
            String out = host.exec("click " + widget(host.exec("screen"), "DLC"));
            out = host.exec("click " + widget(out, "Server config"));
            assertTrue(out.startsWith("screen DlcServerConfigMaLiLibScreen"), out);
            host.exec("type " + widget(out, "secret") + " changed");
            out = host.exec("wait 100");
            assertFalse(Pattern.compile("\"Save\" \\(.*\\) disabled").matcher(out).find(), out);

            server.destroy();
            assertTrue(server.waitFor(10, TimeUnit.SECONDS));
            out = host.exec("click " + widget(out, "Save"));
            assertTrue(out.startsWith("screen ConfirmScreen \"Could not save the server config.\""), out);
            out = host.exec("click " + widget(out, "OK"));
            assertTrue(out.startsWith("screen DlcServerConfigMaLiLibScreen"), out);
            assertFalse(Pattern.compile("\"Save\" \\(.*\\) disabled").matcher(out).find(), "the edit can be saved again:\n" + out);
            out = host.exec("click " + widget(out, "Cancel"));
            assertTrue(out.startsWith("screen ConfirmScreen \"Discard changes\""), out);
        } finally {
            server.destroy();
            server.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /** Starts the dedicated server of serverDir in its own JVM and waits until it has started. */
    private Process startServer() throws Exception {
        Path log = serverDir.resolve("console.log");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.GameHost", "server", serverDir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int i = 0; i < 200 && !(Files.exists(log) && Files.readString(log).contains("dedicated server started")); i++) {
            Thread.sleep(50);
        }
        return server;
    }

    /** Starts the client, joins the server and connects to its DLC port from the pause menu: the manager is shown. */
    private GameHost connect(int port) throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);
        host.exec("join 127.0.0.1:25565 Steve");
        String out = host.exec("pause");
        out = host.exec("click " + widget(out, "DLC Server"));
        host.exec("type 0 " + port);
        host.exec("type 1 secret");
        host.exec("click " + widget(out, "Connect"));
        out = waitFor(host, "screen DlcServerManagerScreen");
        assertTrue(out.startsWith("screen DlcServerManagerScreen"), out);
        return host;
    }
}
