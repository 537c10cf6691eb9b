package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the mod's config files. Reading accepts JSON5 as people write it (comments,
 * trailing commas, unquoted keys, single quotes); writing gives pretty JSON, which is valid JSON5.
 */
public final class DcConfigIO {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * How a file is laid out when written. Only the plain layout exists so far.
     */
    public enum Layout {
        GENERIC
    }

    private DcConfigIO() {
    }

    /**
     * Null when the file holds no object (empty, or a bare value).
     */
    public static JsonObject read(Path path, Layout layout) throws IOException {
        // Comments and trailing commas are removed first. Lenient parsing then accepts the
        // unquoted keys and single-quoted strings that are left.
        String text = stripCommentsAndTrailingCommas(Files.readString(path, StandardCharsets.UTF_8));
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        JsonElement element = JsonParser.parseReader(reader);
        // An empty file or a bare value such as 5 or "x" gives null here rather than an exception.
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** Creates the parent folders as needed. */
    public static void write(Path path, JsonObject root, Layout layout) throws IOException {
        Files.createDirectories(path.getParent());
        // The trailing line separator makes the written file end with a newline.
        Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * The entries of the array under key (matched ignoring case) mapped by gson, in file order. A
     * missing or unreadable file, or one without that array, gives an empty list; an entry gson
     * cannot map is left out.
     */
    public static <T> List<T> readList(Path path, String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        try {
            // Any failure while reading the file or finding the array lands in the outer catch, so
            // the caller gets an empty list.
            for (JsonElement element : JsonCaseUtil.getIgnoreCase(read(path, Layout.GENERIC), key).getAsJsonArray()) {
                try {
                    // This catch is per entry, so one entry gson cannot map skips only itself and
                    // the rest are kept.
                    result.add(GSON.fromJson(element, type));
                } catch (RuntimeException ignored) {
                }
            }
        } catch (Exception ignored) {
            // no file, or no array under key
        }
        return result;
    }

    // Drops // and /* */ comments and a comma that comes right before } or ], outside strings.
    private static String stripCommentsAndTrailingCommas(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && text.charAt(j) != c) {
                    j += text.charAt(j) == '\\' ? 2 : 1;
                }
                out.append(text, i, Math.min(j + 1, n));
                i = j;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
                // This stops before the '\n', so the newline itself is kept.
                while (i + 1 < n && text.charAt(i + 1) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
            } else if (c == '}' || c == ']') {
                // This looks back over output already written. Comments are gone by then, so "1,
                // // x\n]" also loses its comma.
                int k = out.length() - 1;
                while (k >= 0 && Character.isWhitespace(out.charAt(k))) {
                    k--;
                }
                if (k >= 0 && out.charAt(k) == ',') {
                    out.deleteCharAt(k);
                }
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
