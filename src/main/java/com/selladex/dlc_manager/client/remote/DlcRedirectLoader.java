package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Path;
import java.util.List;

/**
 * Reads a DLC root's link rows from {@code <dlcRoot>/redirect.json5}:
 * {@code {"redirects": [{"url", "displayName": {lang: text}, "tips": {lang: text},
 * "notice": {lang: text}, "hidden", "languages": [lang...]}]}}.
 */
public final class DlcRedirectLoader {
    private DlcRedirectLoader() {
    }

    /** In file order; empty when there is no file, and a bad file or entry is left out. */
    public static List<DlcRedirectEntry> load(Path dlcRoot) {
        // Each element of the redirects array becomes one DlcRedirectEntry, whose field names are
        // the keys read.
        return DcConfigIO.readList(Json5Util.resolveConfigPath(dlcRoot, "redirect"), "redirects", DlcRedirectEntry.class);
    }
}
