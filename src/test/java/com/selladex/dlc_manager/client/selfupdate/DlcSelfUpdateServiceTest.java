/*
 * Runs the mod's self-update cycle against a local HTTP server that serves release jars from a
 * temporary web directory: check, download, history and rollback. The release URL comes from a
 * system property. With it unset, the check reports no update. tearDown clears the property and
 * stops the server so the endpoint does not carry over into another test.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;

import host.WebStandIn;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DlcSelfUpdateServiceTest {
    @TempDir
    Path game;
    @TempDir
    Path web;
    WebStandIn server;

    @AfterEach
    void tearDown() {
        System.clearProperty("dlc_manager.selfUpdateUrl");
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void downloadsNewerReleaseKeepsPreviousJarAndRollsBack() throws IOException {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        Path mods = game.resolve("mods");
        Files.createDirectories(mods);
        // The installed jar's file name carries the version the check reports as current, 1.0.0.
        Files.writeString(mods.resolve("dlc_manager-1.0.0.jar"), "old jar");
        // There are two releases, one older (0.9.0) and one newer (v1.1.0). The check reports the
        // newer one as 1.1.0, without the leading v.
        for (String tag : new String[]{"0.9.0", "v1.1.0"}) {
            Files.createDirectories(web.resolve("github/o/r/" + tag));
            Files.writeString(web.resolve("github/o/r/" + tag + "/mod-" + tag + ".jar"), "jar " + tag);
        }
        // The URL property is not set yet, so no update is reported.
        assertFalse(DlcSelfUpdateService.checkForUpdate().hasUpdate);

        // Port 0 lets the server take a free port, which is read back through port().
        server = WebStandIn.start(web, 0);
        System.setProperty("dlc_manager.selfUpdateUrl", "http://localhost:" + server.port() + "/repos/o/r/releases");
        DlcSelfUpdateService.SelfUpdateResult check = DlcSelfUpdateService.checkForUpdate();
        assertTrue(check.hasUpdate);
        assertEquals("1.0.0", check.currentVersion);
        assertEquals("1.1.0", check.latestVersion);

        // The download writes the new jar as dlc_manager-1.1.0.jar and takes the 1.0.0 jar out of
        // mods. Rollback still restores its content later.
        assertTrue(DlcSelfUpdateService.downloadUpdate(check).success);
        assertEquals("jar v1.1.0", Files.readString(mods.resolve("dlc_manager-1.1.0.jar")));
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
        DlcSelfUpdateService.SelfUpdateHistory history = DlcSelfUpdateService.loadHistory();
        assertEquals("1.0.0", history.oldVersion);
        assertEquals("1.1.0", history.newVersion);
        // Once 1.1.0 is installed it equals the latest release, so no further update is offered.
        assertFalse(DlcSelfUpdateService.checkForUpdate().hasUpdate);

        // Rollback brings back the old jar, removes the new one and clears the history. With no
        // history left, a second rollback returns false.
        assertTrue(DlcSelfUpdateService.rollbackToPrevious());
        assertEquals("old jar", Files.readString(mods.resolve("dlc_manager-1.0.0.jar")));
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.1.0.jar")));
        assertNull(DlcSelfUpdateService.loadHistory());
        assertFalse(DlcSelfUpdateService.rollbackToPrevious());
    }
}
