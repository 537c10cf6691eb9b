/*
 * Checks /dlcmanager selfupdate on a client GameHost. WebStandIn publishes releases 1.1.0 and
 * 1.2.0, and mods holds dlc_manager-1.0.0.jar. The self-update screen must report current 1.0.0
 * and latest 1.2.0. After Download, a ConfirmScreen offers a restart. By then the 1.2.0 jar must
 * be in mods and the 1.0.0 jar moved to config/dlc_manager/update/self with its content intact.
 * Restart now must stop the host.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.*;

/** J13: /dlcmanager selfupdate finds the newest release jar, puts it in mods/ and keeps the old one aside. */
class J13SelfUpdateTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
    void selfUpdateDownloadsTheNewestJarAndKeepsThePreviousAside() throws Exception {
        // Two releases are laid out, so choosing 1.2.0 over 1.1.0 shows that the newest one is
        // picked. Each jar's content is the text jar plus its version, so each file can be
        // identified later.
        for (String v : new String[]{"1.1.0", "1.2.0"}) {
            Files.createDirectories(web.resolve("github/owner/dlcm/v" + v));
            Files.writeString(web.resolve("github/owner/dlcm/v" + v + "/dlc_manager-" + v + ".jar"), "jar " + v);
        }
        Files.createDirectories(game.resolve("mods"));
        // The current version, 1.0.0, is expected to be read from this jar's name in mods.
        Files.writeString(game.resolve("mods/dlc_manager-1.0.0.jar"), "jar 1.0.0");
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        WebStandIn server = WebStandIn.start(web, 0);
        try {
            System.setProperty("dlc_manager.selfUpdateUrl", "http://localhost:" + server.port() + "/repos/owner/dlcm/releases");
            GameHost host = GameHost.start("client", game);

            host.exec("cmd /dlcmanager selfupdate");
            // The test waits for the latest-version text itself rather than the screen name, so
            // the checks run only once the lookup result is on screen.
            String out = waitFor(host, "\"Latest version: 1.2.0\"");
            assertTrue(out.startsWith("screen DlcSelfUpdateScreen \"DLC Manager Update\""), out);
            assertTrue(out.contains("\"Current version: 1.0.0\"") && out.contains("\"Latest version: 1.2.0\""), out);
            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "screen ConfirmScreen");

            assertTrue(out.startsWith("screen ConfirmScreen") && out.contains("Restart to finish"), out);
            assertEquals("jar 1.2.0", Files.readString(game.resolve("mods/dlc_manager-1.2.0.jar")));
            assertFalse(Files.exists(game.resolve("mods/dlc_manager-1.0.0.jar")));
            // Comparing the moved jar's content shows the old jar was kept aside unchanged, not
            // just that some file exists there.
            assertEquals("jar 1.0.0", Files.readString(game.resolve("config/dlc_manager/update/self/dlc_manager-1.0.0.jar")));
            host.exec("click " + widget(out, "Restart now"));
            // Restart now is expected to stop the host rather than leave it running.
            assertTrue(host.isStopped());
        } finally {
            server.stop();
        }
    }
}
