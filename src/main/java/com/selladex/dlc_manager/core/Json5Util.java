package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Naming rules for the mod's JSON5 files: "name.json5" is the current form, "name.json" the old one.
 */
public final class Json5Util {
    private Json5Util() {
    }

    /**
     * dir/baseName.json5, or dir/baseName.json when only the old file exists.
     */
    public static Path resolveConfigPath(Path dir, String baseName) {
        Path json5 = dir.resolve(baseName + ".json5");
        Path json = dir.resolve(baseName + ".json");
        // .json5 wins when both exist. The .json5 path also comes back when neither exists, so new
        // files get the current form.
        return !Files.exists(json5) && Files.exists(json) ? json : json5;
    }

    /**
     * An existing ".json" file is rewritten as ".json5" beside it (unless that exists already) and
     * removed; the ".json5" path is returned. Any other path comes back unchanged, as does a
     * ".json" file that cannot be read.
     */
    public static Path migrateLegacy(Path path, Gson gson) {
        if (path == null || !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")
                || !Files.exists(path)) {
            return path;
        }
        String name = path.getFileName().toString();
        // This drops the five characters of ".json" whatever their case: "a.JSON" becomes
        // "a.json5".
        Path target = path.resolveSibling(name.substring(0, name.length() - 5) + ".json5");
        try {
            // An existing .json5 is kept as it is, and the old file is deleted without being
            // merged into it.
            if (!Files.exists(target)) {
                JsonObject root = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
                Files.writeString(target, gson.toJson(root));
            }
            // The old file is deleted only after the write succeeds, so a failure leaves it in
            // place.
            Files.delete(path);
            return target;
        } catch (Exception e) {
            return path;
        }
    }

    public static boolean isJsonLikeName(String fileName) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".json") || lower.endsWith(".json5");
    }
}
