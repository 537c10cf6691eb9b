/*
 * Walks a client GameHost from the title screen into the DLC manager and its config screen. There
 * it switches the enable-all button off and points the DLC root at extras, then saves. Two mod
 * jars tell the lists apart, one under dlc and one under extras. After Save the manager must list
 * only new-mod and no longer show Enable all. The written config.json5 must hold both changed
 * values.
 */
package com.selladex.dlc_manager.jobs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J14: from the manager's config button, change the DLC folder and hide enable-all; Save writes them and the manager follows. */
class J14LocalConfigTest {
    @TempDir
    Path game;

    @Test
    void savingTheConfigScreenWritesTheFileAndTheManagerFollowsIt() throws Exception {
        // zip has to create the dlc folder itself, because ShownOnFirstRun is created inside it
        // two lines later without a createDirectories call.
        zip(game.resolve("dlc/old-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        zip(game.resolve("extras/new-mod.jar"), "META-INF/mods.toml", "modLoader=\"javafml\"");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        // Before any change, the manager lists old-mod from dlc and shows the Enable all button.
        assertTrue(out.contains("\"old-mod\"") && out.contains("\"Enable all\""), out);
        out = host.exec("click " + widget(out, "Config"));
        assertTrue(out.startsWith("screen DlcPathConfigScreen"), out);
        // The toggle is found by its current label, which carries the ON state.
        host.exec("click " + widget(out, "Show enable/disable all: ON"));
        out = host.exec("scroll 200 100 -1");
        // The DLC root field is found by its current text, dlc, after the scroll. type then
        // replaces it with extras.
        out = host.exec("type " + widget(out, "dlc") + " extras");
        out = host.exec("click " + widget(out, "Save"));

        assertTrue(out.startsWith("screen DlcMaLiLibScreen"), out);
        assertTrue(out.contains("\"new-mod\"") && !out.contains("old-mod"), out);
        assertFalse(out.contains("Enable all"), out);
        // config.json5 is parsed with Gson's JSON parser, so the saved file must also be valid
        // plain JSON.
        JsonObject config = JsonParser.parseString(Files.readString(game.resolve("config/dlc_manager/config.json5")))
                .getAsJsonObject();
        assertEquals("extras", config.getAsJsonObject("paths").get("dlcRoot").getAsString());
        assertFalse(config.getAsJsonObject("ui").get("isEnableAllButtonShown").getAsBoolean());
    }
}
