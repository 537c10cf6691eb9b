package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Extra text the pack shows on the required screens, from {@code <dlcRoot>/required_notice.json5}:
 * {@code downloadDesc} and {@code manageDesc}, each a string or {lang: text}.
 */
public class DlcRequiredNotice {
    /**
     * Null without a file; then every resolve returns null.
     */
    private final JsonObject json;

    private DlcRequiredNotice(JsonObject json) {
        this.json = json;
    }

    /** Never throws; without a file every text is null. */
    public static DlcRequiredNotice load() {
        try {
            // Only the first DLC root is read, unlike the required and remote lists, which come
            // from every root.
            Path path = Json5Util.resolveConfigPath(DlcPathConfig.getDlcRoot(), "required_notice");
            if (Files.isRegularFile(path)) {
                return new DlcRequiredNotice(DcConfigIO.read(path, DcConfigIO.Layout.GENERIC));
            }
        } catch (Exception ignored) {
        }
        return new DlcRequiredNotice(null);
    }

    public String resolveDownloadDesc() {
        return resolve("downloadDesc");
    }

    public String resolveManageDesc() {
        return resolve("manageDesc");
    }

    private String resolve(String key) {
        JsonElement value = JsonCaseUtil.getIgnoreCase(json, key);
        // An absent key gives null, distinguishing it from a present but empty text.
        return value == null ? null : JsonCaseUtil.resolveLocalized(JsonCaseUtil.readLangMap(value), CrossPlatformRuntime.languageCode());
    }
}
