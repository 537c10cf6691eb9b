/*
 * Checks that the client adds an enabled DLC resource pack to options.txt only once a player has
 * joined a world. The test fills a temp game folder: the same pack zip in dlc and in
 * resourcepacks, a second pack other.zip, a state file marking the DLC pack enabled and applied,
 * and an options line that lists other.zip but not the DLC pack. It then starts a client host,
 * waits with no player, joins, and waits for the reload message before reading options.txt again.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J16: the first client tick with a player selects the enabled DLC resource pack that options.txt lacks. */
class J16ResourcePackSyncTest {
    @TempDir
    Path game;

    @Test
    void firstTickInAWorldSelectsTheEnabledPackAndKeepsTheOthers() throws Exception {
        String[] pack = {"pack.mcmeta", "{\"pack\":{\"pack_format\":15}}", "assets/a/x.txt", "x"};
        zip(game.resolve("dlc/cool-pack.zip"), pack);
        zip(game.resolve("resourcepacks/cool-pack.zip"), pack);
        zip(game.resolve("resourcepacks/other.zip"), pack);
        // Created up front, as J2's first run would leave it, so the test starts past the
        // first-run step.
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.createDirectories(game.resolve("config/dlc_manager"));
        // The state key pairs the kind with the pack's path under dlc, and appliedTargets names
        // the copy already placed in resourcepacks.
        Files.writeString(game.resolve("config/dlc_manager/state.json5"), "{stateById: {\"RESOURCE_PACK:dlc|cool-pack.zip\":"
                + " {enabled: true, appliedTargets: [\"resourcepacks/cool-pack.zip\"]}}}");
        // Only vanilla and other.zip are selected at the start, so any cool-pack entry later can
        // only come from the sync.
        Files.writeString(game.resolve("options.txt"), "lang:en_us\nresourcePacks:[\"vanilla\",\"file/other.zip\"]\n");
        GameHost host = GameHost.start("client", game);

        // The host waits with no player joined, and options.txt must still lack cool-pack
        // afterwards.
        host.exec("wait 200");
        assertFalse(Files.readString(game.resolve("options.txt")).contains("cool-pack"), "no sync without a player");
        host.exec("join localhost:25565 Alice");
        String out = waitFor(host, "[host] resource packs reloaded");
        assertTrue(out.contains("[host] resource packs reloaded"), out);
        // The expected line keeps vanilla and other.zip in their places and appends the DLC pack
        // at the end.
        assertTrue(Files.readAllLines(game.resolve("options.txt"))
                .contains("resourcePacks:[\"vanilla\",\"file/other.zip\",\"file/cool-pack.zip\"]"), out);
    }
}
