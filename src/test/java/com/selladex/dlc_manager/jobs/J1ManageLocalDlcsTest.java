package com.selladex.dlc_manager.jobs;

import com.google.gson.JsonObject;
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

/** J1: from the title screen's button, enable a DLC mod, apply and restart. */
class J1ManageLocalDlcsTest {
    @TempDir
    Path game;

    @Test
    void enablingAModAndApplyingPlacesItAndSavesItsState() throws Exception {
        zip(game.resolve("dlc/extra-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("screen");
        assertTrue(out.startsWith("screen TitleScreen"), out);
        out = host.exec("click " + widget(out, "DLC Manager"));
        assertTrue(out.startsWith("screen DlcMaLiLibScreen \"DLC Manager\""), out);
        out = host.exec("click " + (widget(out, "extra-mod") + 1));
        assertTrue(out.contains("\"extra-mod (restart needed)\""), out);
        assertFalse(Files.exists(game.resolve("mods/extra-mod.jar")), "nothing is placed before apply");

        out = host.exec("click " + widget(out, "Apply"));
        assertTrue(Files.exists(game.resolve("mods/extra-mod.jar")));
        JsonObject state = JsonParser.parseString(Files.readString(game.resolve("config/dlc_manager/state.json5")))
                .getAsJsonObject().getAsJsonObject("stateById").getAsJsonObject("MOD:dlc|extra-mod.jar");
        assertTrue(state.get("enabled").getAsBoolean());
        assertEquals("mods/extra-mod.jar", state.getAsJsonArray("appliedTargets").get(0).getAsString());

        out = host.exec("click " + widget(out, "Restart now"));
        assertTrue(host.isStopped(), out);
        assertTrue(out.contains("[host] Game stopping"));
    }

    @Test
    void applyThatCannotWriteTheModShowsAnErrorAndStaysOnTheScreen() throws Exception {
        zip(game.resolve("dlc/spare-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);
        Files.deleteIfExists(game.resolve("mods"));
        Files.writeString(game.resolve("mods"), "a file where the mods folder would be");

        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        out = host.exec("click " + (widget(out, "spare-mod") + 1));
        out = host.exec("click " + widget(out, "Apply"));
        assertTrue(out.contains("toast: DLC Manager - Error: MOD:dlc|spare-mod.jar\nscreen DlcMaLiLibScreen \"DLC Manager\""), out);
        assertTrue(out.contains("\"spare-mod (restart needed)\""), out);
        assertFalse(out.contains("Restart now"), out);
    }

    @Test
    void enableAllSkippingAConflictEnablesTheRestWithTheirDependencies() throws Exception {
        zip(game.resolve("dlc/base-lib.jar"), "META-INF/mods.toml", "");
        zip(game.resolve("dlc/addon.jar"), "META-INF/mods.toml", "");
        zip(game.resolve("dlc/hd-pack.zip"), "pack.mcmeta", "{}", "assets/a.txt", "");
        zip(game.resolve("dlc/low-pack.zip"), "pack.mcmeta", "{}", "assets/a.txt", "");
        Files.writeString(game.resolve("dlc/base-lib.json5"), "{ identifier: 'baselib', displayName: 'Base Lib' }");
        Files.writeString(game.resolve("dlc/addon.json5"), "{ identifier: 'addon', displayName: 'Addon', dependencies: ['baselib'] }");
        Files.writeString(game.resolve("dlc/hd-pack.json5"), "{ identifier: 'hd', displayName: 'HD Pack', conflicts: ['lowres'] }");
        Files.writeString(game.resolve("dlc/low-pack.json5"), "{ identifier: 'lowres', displayName: 'Low Pack' }");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        out = host.exec("click " + widget(out, "Enable all"));
        out = host.exec("click " + widget(out, "Confirm"));
        out = host.exec("click " + widget(out, "Skip conflicts and enable"));
        assertTrue(out.startsWith("screen DlcMaLiLibScreen"), "no dependency prompt:\n" + out);
        widget(out, "Addon (restart needed)");
        widget(out, "Base Lib (restart needed)");
        assertEquals(widget(out, "HD Pack") + 1, widget(out, "Off"));
    }

    @Test
    void applyingUnderTheModsFilterSelectsTheEnabledPackAndTheReloadSettlesIt() throws Exception {
        zip(game.resolve("dlc/cool-pack.zip"), "pack.mcmeta", "{\"pack\":{\"pack_format\":15}}", "assets/a/x.txt", "x");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        out = host.exec("click " + (widget(out, "cool-pack") + 1));
        out = host.exec("click " + widget(out, "Mods"));
        out = host.exec("click " + widget(out, "Apply"));
        assertTrue(Files.readString(game.resolve("options.txt")).contains("\"file/cool-pack.zip\""), out);
        host.exec("click " + widget(out, "Reload now"));
        out = waitFor(host, "screen TitleScreen");
        out = host.exec("click " + widget(out, "DLC Manager"));
        widget(out, "cool-pack");
    }
}
