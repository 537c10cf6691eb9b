/*
 * Loads a hand-written JSON5 config with comments, unquoted keys, single quotes, trailing commas
 * and mismatched value types. It checks which values are taken, which fall back to defaults, and
 * how paths and units are derived. It then checks that applyJson followed by save and load
 * round-trips. FMLPaths is pointed at the temp game directory first, so the file is read from
 * config/dlc_manager there.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.ForgePlatformServices;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DlcPathConfigTest {
    @TempDir
    Path game;

    @Test
    void roundTripsThroughItsJson5File() throws Exception {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        Path file = game.resolve("config/dlc_manager/config.json5");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                // hand-edited
                {
                  server: {serverSupport: true, serverPort: 'x'},
                  UI: {isPresetFuncOn: false, isUButtomShown: "false",},
                  paths: {dlcRoot: 'extra; /abs/dlc ', /* two roots */},
                  downloads: {minSegmentMB: 5, connectTimeoutSeconds: 7, taskTimeoutSeconds: {}},
                  notice: {displayMode: 'MAIN_MENU_PANEL', panelOffset: [3, -4]},
                }
                """);
        DlcPathConfig.load();

        assertTrue(DlcPathConfig.isServerSupportOnServer());
        // 'x' is no number, so serverPort stays 25585.
        assertEquals(25585, DlcPathConfig.getServerPort(), "a bad value keeps the default");
        assertFalse(DlcPathConfig.isPresetFuncOn());
        // The string "false" is read as the boolean false.
        assertFalse(DlcPathConfig.isUButtomShown());
        assertTrue(DlcPathConfig.isEnableAllButtonShown(), "absent keys keep the default");
        // dlcRoot is split on ';' and each part is trimmed. The relative "extra" resolves against
        // the game directory, while "/abs/dlc" stays absolute. The first root is the primary one.
        assertEquals(List.of(game.resolve("extra"), Path.of("/abs/dlc").toAbsolutePath()), DlcPathConfig.getDlcRoots());
        assertEquals(game.resolve("extra"), DlcPathConfig.getDlcRoot());
        // Sizes are given in MB and times in seconds: 5 MB is 5 × 1024 × 1024 bytes and 7 s is
        // 7000 ms. taskTimeoutSeconds is an object, so it keeps the default of 300 s.
        assertEquals(5L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        assertEquals(7000, DlcPathConfig.getConnectTimeoutMs());
        assertEquals(300_000, DlcPathConfig.getTaskTimeoutMs());
        assertTrue(DlcPathConfig.isNoticeDisplayModeMainMenuPanel());
        // For these arguments, with the panel offset [3, -4] and the main-menu panel mode, the
        // computed position is {13, 6}.
        assertArrayEquals(new int[]{13, 6}, DlcPathConfig.computeNoticePanelPosition(800, 600, 100, 50, 10, 10));

        // The config screen's text values become numbers.
        DlcPathConfig.applyJson(JsonParser.parseString("{downloads: {taskTimeoutSeconds: '90', minSegmentMB: '3'}}").getAsJsonObject());
        assertTrue(DlcPathConfig.save());
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(90, saved.getAsJsonObject("downloads").get("taskTimeoutSeconds").getAsInt());
        assertEquals(3, saved.getAsJsonObject("downloads").get("minSegmentMB").getAsInt());

        // The remote editor's partial JSON changes only what it names.
        DlcPathConfig.applyJson(JsonParser.parseString("{ui: {isEnableAllButtonShown: false}}").getAsJsonObject());
        DlcPathConfig.save();
        DlcPathConfig.load();
        assertEquals(90_000, DlcPathConfig.getTaskTimeoutMs());
        assertEquals(3L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        assertFalse(DlcPathConfig.isEnableAllButtonShown());
        assertFalse(DlcPathConfig.isPresetFuncOn());
        // The raw root string is kept exactly as written, with its spaces.
        assertEquals("extra; /abs/dlc ", DlcPathConfig.getDlcRootRaw());
    }
}
