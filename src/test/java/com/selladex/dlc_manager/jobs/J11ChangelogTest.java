/*
 * Checks that a client GameHost opens the changelog screen by itself at startup. It is started
 * with version.json recording dlc 1.1.0 but changelogShown 1.0.0, and with a history file named
 * 1.1.0.json. The history entry holds changelog text per language, and the en_us text is the one
 * the screen is expected to show. Pressing Continue must lead to the title screen and write 1.1.0
 * into changelogShown.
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
import static org.junit.jupiter.api.Assertions.*;

/** J11: after an update was applied, the startup checks show its changelog once and save that it was shown. */
class J11ChangelogTest {
    @TempDir
    Path game;

    @Test
    void startupShowsTheChangelogOfTheAppliedUpdateAndSavesItShown() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        // changelogShown lags dlc by one version here. That gap, together with the matching
        // history entry, is what the test expects the startup check to act on.
        Files.writeString(game.resolve("dlc/version.json"), "{\"base\":\"1.0.0\",\"dlc\":\"1.1.0\",\"changelogShown\":\"1.0.0\"}");
        Path history = Files.createDirectories(game.resolve("config/dlc_manager/update/history"));
        Files.writeString(history.resolve("1.1.0.json"),
                "{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\",\"changelog\":{\"en_us\":\"New maps\",\"zh_cn\":\"x\"}}");
        GameHost host = GameHost.start("client", game);

        String out = waitFor(host, "screen DlcUpdateChangelogScreen");
        assertTrue(out.startsWith("screen DlcUpdateChangelogScreen \"Changelog\""), out);
        assertTrue(out.contains("\"1.0.0 -> 1.1.0\"") && out.contains("\"New maps\""), out);
        out = host.exec("click " + widget(out, "Continue"));
        assertTrue(out.startsWith("screen TitleScreen"), out);
        // After Continue, version.json is read back and changelogShown must now equal the applied
        // version.
        assertEquals("1.1.0", JsonParser.parseString(Files.readString(game.resolve("dlc/version.json")))
                .getAsJsonObject().get("changelogShown").getAsString());
    }
}
