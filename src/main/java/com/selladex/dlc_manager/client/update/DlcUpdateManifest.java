package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonElement;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.List;

/**
 * The {@code manifest.json} of an update package (layout in {@link DlcUpdatePackage}), read with gson.
 */
public class DlcUpdateManifest {
    /**
     * Field names match the JSON keys. An absent key leaves the field null, or false for hidden.
     */
    private VersionInfo version;
    private boolean hidden;
    private JsonElement changelog;
    private List<String> base;
    private List<String> delete;

    /**
     * Either name may be null when the manifest leaves it out. listPackages drops only packages
     * with no version block at all.
     */
    public static class VersionInfo {
        private String dlcOld;
        private String dlcNew;

        public String getDlcOld() {
            return dlcOld;
        }

        public String getDlcNew() {
            return dlcNew;
        }
    }

    public VersionInfo getVersion() {
        return version;
    }

    /**
     * A hidden package is applied like any other but is left out of the lists, and it makes the
     * prompt forced.
     */
    public boolean isHidden() {
        return hidden;
    }

    public JsonElement getChangelog() {
        return changelog;
    }

    public String resolveChangelog(String lang) {
        return resolveText(changelog, lang);
    }

    /** Files (relative to the DLC root) the package expects to find. */
    List<String> getBase() {
        // An absent or null list reads as empty, so callers can iterate without a null check.
        return base == null ? List.of() : base;
    }

    /** Files (relative to the DLC root) the package removes. */
    List<String> getDelete() {
        return delete == null ? List.of() : delete;
    }

    /**
     * A text is either a string or a {lang: text} object: the exact language, else en_us, else the
     * first entry. Null gives "".
     */
    static String resolveText(JsonElement text, String lang) {
        return JsonCaseUtil.resolveLocalized(JsonCaseUtil.readLangMap(text), lang);
    }
}
