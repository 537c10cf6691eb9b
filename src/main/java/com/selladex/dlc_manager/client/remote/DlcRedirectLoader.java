package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DLC root's link rows from {@code <dlcRoot>/redirect.json5}:
 * {@code {"redirects": [{"url", "displayName": {lang: text}, "tips": {lang: text},
 * "notice": {lang: text}, "hidden", "languages": [lang...]}]}}.
 */
public final class DlcRedirectLoader {
    private static final Gson GSON = new Gson();

    private DlcRedirectLoader() {
    }

    /** In file order; empty when there is no file, and a bad file or entry is left out. */
    public static List<DlcRedirectEntry> load(Path dlcRoot) {
        List<DlcRedirectEntry> result = new ArrayList<>();
        Path path = Json5Util.resolveConfigPath(dlcRoot, "redirect");
        if (!Files.isRegularFile(path)) {
            return result;
        }
        try {
            JsonElement redirects = JsonCaseUtil.getIgnoreCase(DcConfigIO.read(path, DcConfigIO.Layout.GENERIC), "redirects");
            if (redirects != null && redirects.isJsonArray()) {
                for (JsonElement element : redirects.getAsJsonArray()) {
                    try {
                        result.add(GSON.fromJson(element, DlcRedirectEntry.class));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
