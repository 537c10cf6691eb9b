/*
 * Loads and saves the per-preset status values in one JSON5 file under the config directory.
 * loadPresetStatus finds the presetStatus object by case-insensitive key, keeps only primitive
 * entries and maps each through DlcPresetStatus.fromString, in file order. savePresetStatus writes
 * the whole given map back through toConfigValue, so ids missing from that map disappear from the
 * file. Both build the path anew through statePath on each call.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the player's preset statuses in {@code <configDir>/dlc_manager/preset_state.json5} as
 * {@code {"presetStatus": {"<preset id>": "On" | "Part" | "Off"}}}.
 */
public final class DlcPresetStateStore {
    private DlcPresetStateStore() {
    }

    private static Path statePath() {
        // Load and save both go through this one path, so they always meet the same file.
        return Json5Util.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "preset_state");
    }

    /** Empty when there is no file or it cannot be read. */
    public static Map<String, DlcPresetStatus> loadPresetStatus() {
        Map<String, DlcPresetStatus> result = new LinkedHashMap<>();
        try {
            // Any exception, including an unreadable or malformed file, lands in the catch below
            // and returns whatever was collected so far.
            JsonObject statuses = JsonCaseUtil.getObjectIgnoreCase(DcConfigIO.read(statePath(), DcConfigIO.Layout.GENERIC), "presetStatus");
            if (statuses != null) {
                for (Map.Entry<String, JsonElement> entry : statuses.entrySet()) {
                    // Objects or arrays under an id are skipped instead of failing the whole load.
                    if (entry.getValue().isJsonPrimitive()) {
                        result.put(entry.getKey(), DlcPresetStatus.fromString(entry.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /** Replaces the stored statuses; a write failure is ignored. */
    public static void savePresetStatus(Map<String, DlcPresetStatus> statuses) {
        JsonObject map = new JsonObject();
        // The iteration order of the given map becomes the order of keys in the file.
        statuses.forEach((id, status) -> map.addProperty(id, status.toConfigValue()));
        JsonObject root = new JsonObject();
        root.add("presetStatus", map);
        try {
            DcConfigIO.write(statePath(), root, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }
}
