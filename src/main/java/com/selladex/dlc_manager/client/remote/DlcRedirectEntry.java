package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.List;
import java.util.Map;

/**
 * A link row of the DLC manager: content that is not shipped but fetched from a web page the
 * player opens. Read from the pack's redirect file by gson.
 */
public class DlcRedirectEntry {
    /**
     * The field names are the JSON keys gson fills, so renaming a field changes the file format.
     */
    private String url;
    private Map<String, String> displayName;
    private Map<String, String> tips;
    private Map<String, String> notice;
    /**
     * False when the key is absent.
     */
    private boolean hidden;
    private List<String> languages;

    public String getRedirectUrl() {
        return url;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** True when no languages are listed or lang is one of them. */
    public boolean isAvailableFor(String lang) {
        if (languages == null || languages.isEmpty()) {
            return true;
        }
        // Both sides go through normalizeLangKey, so only the normalized forms are compared.
        String key = JsonCaseUtil.normalizeLangKey(lang);
        return languages.stream().anyMatch(listed -> JsonCaseUtil.normalizeLangKey(listed).equals(key));
    }

    /** The name for lang, else en_us, else the first one, else the URL. */
    public String resolveDisplayName(String lang) {
        String name = JsonCaseUtil.resolveLocalized(displayName, lang);
        // With no URL either, the blank name is returned as it is.
        return name.isBlank() && url != null ? url : name;
    }

    /** "" when there is none. */
    public String resolveTip(String lang) {
        return JsonCaseUtil.resolveLocalized(tips, lang);
    }

    /** The extra text of the open-link prompt; "" when there is none. */
    public String resolveNotice(String lang) {
        return JsonCaseUtil.resolveLocalized(notice, lang);
    }
}
