/*
 * Drives a dedicated server host from its console and checks the /dlcmanager server replies: a
 * fixed hint, then the update count before and after an update zip appears in dlc/update. The host
 * is closed in finally, so a failed assertion does not leave the server running.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.serverConfig;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J17: the dedicated server's /dlcmanager server commands, run from its console. */
class J17ServerCommandsTest {
    @TempDir
    Path game;

    @Test
    void serverCommandHintsAndCountsPendingUpdates() throws Exception {
        serverConfig(game, "pw");
        GameHost host = GameHost.start("server", game);
        try {
            assertEquals("Open DLC Manager on your client to manage this server.", host.exec("/dlcmanager server").trim());
            assertEquals("No updates available.", host.exec("/dlcmanager server updatemanager").trim());

            // An update package holds a manifest.json with old and new versions and its payload
            // under files/, and one such zip brings the count to 1.
            zip(game.resolve("dlc/update/up.zip"),
                    "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}", "files/packs/maps.txt", "maps");
            assertEquals("1 DLC update(s) available.", host.exec("/dlcmanager server updatemanager").trim());
            // Applying the payload files/packs/maps.txt would create dlc/packs/maps.txt, so its
            // absence shows that the command only counts.
            assertFalse(Files.exists(game.resolve("dlc/packs/maps.txt")), "updatemanager only counts");
        } finally {
            host.close();
        }
    }
}
