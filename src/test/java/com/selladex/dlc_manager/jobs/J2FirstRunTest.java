/*
 * Checks the first-run flow on a client whose dlc folder holds one resource pack and no
 * ShownOnFirstRun marker. The first screen must be the manager listing the pack, and the marker
 * must exist afterwards. The test then closes the manager, joins a world and leaves it, and checks
 * that the new title screen is not replaced by the manager.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J2: the first title screen opens the manager once and leaves the marker. */
class J2FirstRunTest {
    @TempDir
    Path game;

    @Test
    void firstRunOpensTheManagerOnceAndWritesTheMarker() throws Exception {
        zip(game.resolve("dlc/cool-pack.zip"), "pack.mcmeta", "{\"pack\":{\"pack_format\":15}}", "assets/a/x.txt", "x");
        GameHost host = GameHost.start("client", game);

        String out = host.exec("screen");
        assertTrue(out.startsWith("screen DlcMaLiLibScreen"), out);
        assertTrue(out.contains("\"cool-pack\""), out);
        assertTrue(Files.exists(game.resolve("dlc/ShownOnFirstRun")));

        assertTrue(host.exec("key esc").startsWith("screen TitleScreen"));
        // While a world is open there is no screen, so leaving builds a fresh title screen, which
        // is where a second first-run open would show up.
        assertTrue(host.exec("join localhost:25565 Alice").startsWith("screen none"));
        assertTrue(host.exec("leave").startsWith("screen TitleScreen"), "a new title screen does not reopen it");
    }
}
