package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Reads the required entries of one DLC root: every {@code .json5}/{@code .json} file in
 * {@code <dlcRoot>/required/} is one entry, named after its file.
 */
public final class DlcRequiredLoader {
    /** A reload hands back the entry read before from an unchanged file, so a name resolved on it reaches every holder. */
    private static final Map<Path, DlcRequiredEntry> ENTRIES = new ConcurrentHashMap<>();

    private DlcRequiredLoader() {
    }

    public static Path requiredDir(Path dlcRoot) {
        // The same folder holds descriptors, markers and downloaded files.
        return dlcRoot.resolve("required");
    }

    /** Never throws: a missing folder gives an empty list and an unreadable file is left out. */
    public static List<DlcRequiredEntry> load(Path dlcRoot) {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        Path dir = requiredDir(dlcRoot);
        if (!Files.isDirectory(dir)) {
            return entries;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so entries come in file-name order on every run.
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                // Only JSON-like names are descriptors. Downloaded jars and marker files in the
                // same folder are skipped.
                if (!Json5Util.isJsonLikeName(name) || !Files.isRegularFile(file)) {
                    continue;
                }
                try {
                    JsonObject json = DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
                    if (json != null) {
                        // A changed file replaces the entry and loses its resolved name. The base
                        // name cuts at the last dot, so "core.json5" gives "core".
                        entries.add(ENTRIES.compute(file, (key, old) -> old != null && old.json.equals(json) ? old
                                : new DlcRequiredEntry(json, file, dir, name.substring(0, name.lastIndexOf('.')))));
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return entries;
    }
}
