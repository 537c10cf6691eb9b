package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the presets of every DLC root from {@code <dlcRoot>/presets.json5}:
 * {@code {"presets": [{"id", "displayName": {lang: text}, "tips": {lang: text}, "alarm",
 * "enable": [identifier...], "conflicts": [identifier...]}]}}.
 */
public final class DlcPresetLoader {
    private static final Gson GSON = new Gson();

    private DlcPresetLoader() {
    }

    /** In root order, then file order; a missing or unreadable file or entry is left out. */
    public static List<DlcPresetEntry> loadAll() {
        List<DlcPresetEntry> result = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            Path path = Json5Util.resolveConfigPath(root, "presets");
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try {
                JsonElement presets = JsonCaseUtil.getIgnoreCase(DcConfigIO.read(path, DcConfigIO.Layout.GENERIC), "presets");
                if (presets == null || !presets.isJsonArray()) {
                    continue;
                }
                for (JsonElement element : presets.getAsJsonArray()) {
                    try {
                        result.add(GSON.fromJson(element, DlcPresetEntry.class));
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
