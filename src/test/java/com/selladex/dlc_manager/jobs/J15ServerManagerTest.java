package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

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
}
