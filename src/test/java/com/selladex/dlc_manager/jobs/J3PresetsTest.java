/*
 * Walks the manager's presets screen on a client whose dlc folder has one mod jar, a json5 giving
 * it the identifier cool, and a presets file whose starter preset enables cool. Each host.exec
 * click returns the new screen dump, and widget looks up a button's index in a dump by its label.
 * The test checks that viewing the presets changes nothing, and that switching starter on marks
 * cool-mod as needing a restart. It also checks that preset_state.json5 is written only on Apply,
 * and that Apply copies the jar into mods.
 */
package com.selladex.dlc_manager.jobs;

import com.google.gson.JsonParser;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J3: from the manager's presets button, turn a preset on: its mod is switched on, and apply saves the status. */
class J3PresetsTest {
    @TempDir
    Path game;

    @Test
    void turningAPresetOnOverridesItsItemsAndApplySavesItsStatus() throws Exception {
        zip(game.resolve("dlc/cool-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.writeString(game.resolve("dlc/cool-mod.json5"), "{identifier: \"cool\"}");
        Files.writeString(game.resolve("dlc/presets.json5"),
                "{presets: [{id: \"starter\", displayName: {en_us: \"Starter kit\"}, enable: [\"cool\"]}]}");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        // Each step reads the dump returned by the previous click, so the lookups have to follow
        // the screens in order.
        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        assertTrue(out.contains("\"cool-mod\""), out);
        out = host.exec("click " + widget(out, "Presets"));
        assertTrue(out.startsWith("screen DlcPresetManagerScreen") && out.contains("\"Starter kit\""), out);
        out = host.exec("click " + widget(out, "Back"));
        assertTrue(out.contains("\"cool-mod\""), "opening the presets alone changes nothing:\n" + out);

        out = host.exec("click " + widget(out, "Presets"));
        // The preset's toggle is taken as the widget right after Back in the presets dump, and
        // clicking it switches starter on.
        host.exec("click " + (widget(out, "Back") + 1));
        // out still holds the presets screen dump here, so this Back index belongs to that screen.
        out = host.exec("click " + widget(out, "Back"));
        assertTrue(out.startsWith("screen DlcMaLiLibScreen") && out.contains("\"cool-mod (restart needed)\""), out);
        assertFalse(Files.exists(game.resolve("config/dlc_manager/preset_state.json5")), "saved only on apply");

        out = host.exec("click " + widget(out, "Apply"));
        // Apply leaves a confirm screen open, and by then the jar and the preset state are already
        // on disk.
        assertTrue(out.startsWith("screen ConfirmScreen"), out);
        assertTrue(Files.exists(game.resolve("mods/cool-mod.jar")));
        assertEquals("On", JsonParser.parseString(Files.readString(game.resolve("config/dlc_manager/preset_state.json5")))
                .getAsJsonObject().getAsJsonObject("presetStatus").get("starter").getAsString());
    }
}
