/*
 * Runs a dedicated-server GameHost whose self-update check is pointed at WebStandIn through the
 * dlc_manager.selfUpdateUrl property, with a 1.3.0 jar release available. Alice joins as an
 * operator and must receive exactly one notice naming 1.0.0 -> 1.3.0. Bob joins without op and
 * must receive nothing. Afterwards the 1.3.0 jar must not be present in mods.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static host.GameHostTestSupport.serverConfig;
import static host.GameHostTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/** J13 on a dedicated server: an operator who logs in is told of a newer mod release; other players are not. */
class J13JoinNoticeTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
    void operatorJoiningIsToldOfTheModUpdateAndOthersAreNot() throws Exception {
        Files.createDirectories(web.resolve("github/owner/dlcm/v1.3.0"));
        Files.writeString(web.resolve("github/owner/dlcm/v1.3.0/dlc_manager-1.3.0.jar"), "jar 1.3.0");
        // serverConfig writes the server's config with the given password. The self-update check
        // is left at its default.
        serverConfig(game, "pw"); // the self-update auto-check is on by default
        WebStandIn releases = WebStandIn.start(web, 0);
        // The property is set before the server starts, so the started server reads the releases
        // URL from it.
        System.setProperty("dlc_manager.selfUpdateUrl", "http://localhost:" + releases.port() + "/repos/owner/dlcm/releases");
        GameHost host = GameHost.start("server", game);
        try {
            String notice = "DLC Manager update available on the server: 1.0.0 -> 1.3.0";
            host.exec("join Alice op");
            assertTrue(waitFor(host, "[to Alice]").contains("[to Alice] " + notice));
            // The test reads getPlayers() in join order, so Alice is index 0. Her message list
            // must hold the notice once and nothing else.
            assertEquals(List.of(notice), host.server().getPlayers().get(0).getMessages());

            // Appending the wait 300 output gives a notice time to show up, so its absence for Bob
            // is checked after a delay, not just on the join output.
            String out = host.exec("join Bob") + host.exec("wait 300");
            assertFalse(out.contains("[to Bob]"), out);
            assertEquals(List.of(), host.server().getPlayers().get(1).getMessages());
            assertFalse(Files.exists(game.resolve("mods/dlc_manager-1.3.0.jar")), "the notice does not download");
        } finally {
            // Closing the host and stopping WebStandIn in finally frees both even when an
            // assertion fails.
            host.close();
            releases.stop();
        }
    }
}
