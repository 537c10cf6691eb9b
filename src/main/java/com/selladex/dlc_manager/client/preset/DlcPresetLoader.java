package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the presets of every DLC root from {@code <dlcRoot>/presets.json5}:
 * {@code {"presets": [{"id", "displayName": {lang: text}, "tips": {lang: text}, "alarm",
 * "enable": [identifier...], "conflicts": [identifier...]}]}}.
 */
public final class DlcPresetLoader {
    private DlcPresetLoader() {
    }

    /** In root order, then file order; a missing or unreadable file or entry is left out. */
    public static List<DlcPresetEntry> loadAll() {
        List<DlcPresetEntry> result = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            // "presets" is both the file's base name and its list key. Entries are not merged, so
            // an id defined in two roots appears twice.
            result.addAll(DcConfigIO.readList(Json5Util.resolveConfigPath(root, "presets"), "presets", DlcPresetEntry.class));
        }
        return result;
    }
}
