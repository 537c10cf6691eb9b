package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Key lookups that ignore letter case, for hand-edited config files and remote replies.
 */
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * The exact key wins; otherwise the first key equal ignoring case. Null when absent.
     */
    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // The exact key is checked first, so an earlier key differing only in case cannot shadow
        // it.
        if (obj.has(key)) {
            return obj.get(key);
        }
        // Gson keeps insertion order, so "first" means first in the file.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Null when the key is absent or its value is not an object.
     */
    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static String getString(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = getIgnoreCase(obj, key);
        // A string or number counts as true only when its text is "true", ignoring case. JSON null
        // gives the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * A text per language, {"en-US": "..."} with normalised keys; a plain string counts as en_us.
     */
    public static Map<String, String> readLangMap(JsonElement element) {
        Map<String, String> result = new LinkedHashMap<>();
        if (element != null && element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Objects and arrays are skipped. Keys that normalise alike ("en-US", "en_us")
                // keep the later value.
                if (entry.getValue().isJsonPrimitive()) {
                    result.put(normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
                }
            }
        } else if (element != null && element.isJsonPrimitive()) {
            result.put("en_us", element.getAsString());
        }
        return result;
    }

    /**
     * "en-US " becomes "en_us", the form the game and the lang-keyed maps use.
     */
    public static String normalizeLangKey(String lang) {
        if (lang == null) {
            return null;
        }
        return lang.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Picks the text for a language: that language, then en_us, then the first entry, then "".
     */
    public static String resolveLocalized(Map<String, String> values, String lang) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String key = normalizeLangKey(lang);
        if (key != null && values.containsKey(key)) {
            return values.get(key);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        // A map from readLangMap is insertion-ordered, so this is the first entry in the file.
        return values.values().iterator().next();
    }
}
