package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J7: the startup check offers a required file from CurseForge and installs it; the manager uninstalls it. */
class J7RequiredDlcTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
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
}
