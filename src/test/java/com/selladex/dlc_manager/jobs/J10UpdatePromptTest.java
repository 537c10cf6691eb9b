/*
 * Drives a client GameHost through the /dlcmanager update command, using an update zip placed in
 * dlc/update. Each test builds the game folder first and creates the ShownOnFirstRun file. It then
 * starts the host and checks the text output of each command, screen by screen. The accept path
 * goes from the prompt to a ConfirmScreen and then to the result screen. After that, the test
 * inspects the files under dlc and version.json. The escape path checks that nothing is written.
 */
package com.selladex.dlc_manager.jobs;

import com.google.gson.JsonParser;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J10: /dlcmanager update with a pending package prompts, applies it and shows the result. */
class J10UpdatePromptTest {
    @TempDir
    Path game;

    @Test
    void updateCommandAppliesThePendingPackage() throws Exception {
        Files.createDirectories(game.resolve("dlc/packs"));
        Files.writeString(game.resolve("dlc/packs/old.txt"), "old");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        // In the manifest, the delete list names packs/old.txt relative to dlc, and entries under
        // files/ carry the new content. The assertions below expect old.txt to be removed and
        // packs/maps.txt to appear under dlc.
        zip(game.resolve("dlc/update/up-1.1.0.zip"),
                "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"},"
                        + "\"changelog\":\"New maps\",\"delete\":[\"packs/old.txt\"]}",
                "files/packs/maps.txt", "maps");
        GameHost host = GameHost.start("client", game);

        String out = host.exec("cmd /dlcmanager update");
        assertTrue(out.startsWith("screen DlcUpdatePromptScreen \"DLC Update\""), out);
        // The prompt shows the old-to-new version line and the manifest's changelog text, both
        // quoted in the screen dump.
        assertTrue(out.contains("\"- 1.0.0 -> 1.1.0\"") && out.contains("\"New maps\""), out);
        // widget(out, label) finds the named widget in the screen text so that click can target
        // it. Pressing Update only leads to a ConfirmScreen; nothing is written yet.
        out = host.exec("click " + widget(out, "Update"));
        assertTrue(out.startsWith("screen ConfirmScreen"), out);
        host.exec("click " + widget(out, "Confirm"));
        // The result screen is polled for with waitFor rather than read from the Confirm click's
        // output, because it may appear only after that click returns.
        out = waitFor(host, "screen DlcUpdateResultScreen");

        assertTrue(out.startsWith("screen DlcUpdateResultScreen"), out);
        assertTrue(out.contains("\"Update applied.\""), out);
        assertEquals("maps", Files.readString(game.resolve("dlc/packs/maps.txt")));
        assertFalse(Files.exists(game.resolve("dlc/packs/old.txt")));
        // version.json records the new version under the key dlc, taken from the manifest's
        // dlcNew.
        assertEquals("1.1.0", JsonParser.parseString(Files.readString(game.resolve("dlc/version.json")))
                .getAsJsonObject().get("dlc").getAsString());
    }

    @Test
    void escapeReturnsToTheScreenUnderThePrompt() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        zip(game.resolve("dlc/update/up-1.1.0.zip"),
                "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}", "files/packs/maps.txt", "maps");
        GameHost host = GameHost.start("client", game);

        assertTrue(host.exec("cmd /dlcmanager update").startsWith("screen DlcUpdatePromptScreen"));
        // Escape leaves the prompt and lands on the title screen without applying anything, so
        // maps.txt must not exist under dlc/packs.
        String out = host.exec("key esc");
        assertTrue(out.startsWith("screen TitleScreen"), out);
        assertFalse(Files.exists(game.resolve("dlc/packs/maps.txt")));
    }
}
