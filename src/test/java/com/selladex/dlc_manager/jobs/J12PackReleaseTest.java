/*
 * Exercises a client GameHost's startup check for a newer modpack release. The GitHub API address
 * is redirected to WebStandIn through the dlc_manager.githubApi system property. The release
 * folder holds a body text and two zips, one named for the client and one for the server, that
 * share a manifest going from 1.0.0 to 1.1.0. The test clicks Download on the offer screen. Only
 * the client zip must then land in dlc/update, and the update prompt for it must open next.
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
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J12: a newer GitHub release of the modpack is offered at startup; its client package lands in the update folder. */
class J12PackReleaseTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
    void startupOffersTheNewReleaseAndDownloadsItsClientPackage() throws Exception {
        // The folder path github/owner/pack/v1.1.0 follows the owner and repo of the githubRepoUrl
        // written into config.json5 below, with v1.1.0 as the tag.
        Path release = web.resolve("github/owner/pack/v1.1.0");
        Files.createDirectories(release);
        // body.md supplies the release text, which the offer screen must show as New maps.
        Files.writeString(release.resolve("body.md"), "New maps");
        String manifest = "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}";
        zip(release.resolve("pack-client.zip"), "manifest.json", manifest, "files/maps.txt", "maps");
        zip(release.resolve("pack-server.zip"), "manifest.json", manifest, "files/server.txt", "s");
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.createDirectories(game.resolve("config/dlc_manager"));
        Files.writeString(game.resolve("config/dlc_manager/config.json5"),
                "{\"update\": {\"githubRepoUrl\": \"https://github.com/owner/pack\"}}");
        WebStandIn server = WebStandIn.start(web, 0);
        try {
            // Set before GameHost.start so that the client started on the next line sees the
            // redirected address; the port is the one WebStandIn reports.
            System.setProperty("dlc_manager.githubApi", "http://localhost:" + server.port());
            GameHost host = GameHost.start("client", game);

            String out = waitFor(host, "screen DlcPackReleaseUpdateScreen");
            assertTrue(out.startsWith("screen DlcPackReleaseUpdateScreen \"Pack Update\""), out);
            assertTrue(out.contains("1.0.0 -> 1.1.0") && out.contains("New maps"), out);
            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "screen DlcUpdatePromptScreen");
            // The download is placed under its own file name in dlc/update, which is where the
            // update prompt reads packages from.
            assertTrue(Files.exists(game.resolve("dlc/update/pack-client.zip")));
            assertFalse(Files.exists(game.resolve("dlc/update/pack-server.zip")), "the server package is not the client's");
            assertTrue(out.startsWith("screen DlcUpdatePromptScreen"), out);
            assertTrue(out.contains("\"- 1.0.0 -> 1.1.0\""), out);
        } finally {
            // Stopping WebStandIn in finally releases its port even when an assertion above fails.
            server.stop();
        }
    }
}
