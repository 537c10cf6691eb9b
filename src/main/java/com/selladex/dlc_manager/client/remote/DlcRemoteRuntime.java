package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The remote list of each DLC root, {@code <dlcRoot>/remote.json5} = {@code {entries: [...]}}. An entry
 * has the keys of a required entry ({@code id} is needed; {@code fileName} is written back after a
 * download) plus {@code path}, its folder relative to the DLC root (default the root), and {@code info},
 * the metadata written beside the downloaded file as {@code <name without extension>.json5} (default:
 * its displayName). An entry is missing while its file is not in its folder. Downloading works without
 * a screen (the dedicated server uses {@link #collectMissing} and {@link #download}).
 */
public final class DlcRemoteRuntime {
    /**
     * Guarded by the class lock of pollMissingForManagerPrompt.
     */
    private static boolean prompted;

    private DlcRemoteRuntime() {
    }

    /**
     * The missing entries the first time the manager finds some in this run, then nothing until
     * nothing is missing any more; otherwise the manager and the download screen reopen each other.
     */
    public static synchronized List<DlcRemoteEntry> pollMissingForManagerPrompt() {
        // Example: the first poll finds 2 missing, returns them and sets prompted. Later polls
        // return nothing while anything is missing. Once nothing is missing, prompted clears, so a
        // newly missing entry prompts again.
        List<DlcRemoteEntry> missing = collectMissing();
        boolean show = !prompted && !missing.isEmpty();
        prompted = !missing.isEmpty();
        return show ? missing : List.of();
    }

    public static boolean hasMissing() {
        return !collectMissing().isEmpty();
    }

    public static List<DlcRemoteEntry> collectMissing() {
        // Read from disk on every call; nothing is cached.
        return loadEntries().stream().filter(DlcRemoteRuntime::isMissing).toList();
    }

    public static boolean isMissing(DlcRemoteEntry entry) {
        // Missing means findDownloadedFile finds no file in the entry's folder.
        return DlcRequiredRuntime.findDownloadedFile(entry.getSource()) == null;
    }

    /** Every entry of every DLC root; never throws. */
    private static List<DlcRemoteEntry> loadEntries() {
        List<DlcRemoteEntry> result = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            Path file = Json5Util.resolveConfigPath(root, "remote");
            try {
                // A root without a list, or with one of another shape, throws here and is skipped.
                // One malformed element also drops the rest of that root's entries.
                for (JsonElement element : JsonCaseUtil.getIgnoreCase(DcConfigIO.read(file, DcConfigIO.Layout.GENERIC), "entries").getAsJsonArray()) {
                    JsonObject json = element.getAsJsonObject();
                    JsonElement id = JsonCaseUtil.getIgnoreCase(json, "id");
                    JsonElement path = JsonCaseUtil.getIgnoreCase(json, "path");
                    // Entries with a blank id are left out.
                    if (id != null && !id.getAsString().isBlank()) {
                        // An absent path is the root itself; "mods" gives <root>/mods.
                        Path dir = root.resolve(path == null ? "" : path.getAsString()).normalize();
                        // configPath is null, so the required entry writes nothing itself; the
                        // list file is updated here instead. The id serves as base name for the
                        // <id>.* fallback search.
                        result.add(new DlcRemoteEntry(root, file, JsonCaseUtil.getObjectIgnoreCase(json, "info"),
                                new DlcRequiredEntry(json, null, dir, id.getAsString())));
                    }
                }
            } catch (Exception ignored) {
                // no list in this root, or one not shaped as documented
            }
        }
        return result;
    }

    /**
     * Downloads the entries one after another into their folders, each followed by
     * {@link #updateFileNameKey} and {@link #writeInfoFile}. Returns false when one failed (the rest
     * still run); a cancel stops the batch with {@link DlcDownloadService.DownloadCanceledException}.
     */
    public static boolean download(List<DlcRemoteEntry> entries, DlcRequiredRuntime.Listener<DlcRemoteEntry> listener,
                                   BooleanSupplier cancel) throws DlcDownloadService.DownloadCanceledException {
        return DlcRequiredRuntime.runBatch(entries, listener, (entry, progress) -> {
            Path file = DlcRequiredRuntime.downloadEntry(entry.getSource(), progress, cancel);
            // The name the file actually got is recorded, which can differ from the list's
            // fileName. The info file is named after it too.
            updateFileNameKey(entry, file.getFileName().toString());
            writeInfoFile(entry.getDlcRoot(), entry, file.getFileName().toString());
        });
    }

    /** Writes the entry's metadata beside {@code fileName} in the entry's folder under {@code dlcRoot}. */
    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        // Copied so that adding displayName below does not change the entry's own info object.
        JsonObject info = entry.getInfo() == null ? new JsonObject() : entry.getInfo().deepCopy();
        // A displayName already in info, in any case, wins over the entry's names.
        if (JsonCaseUtil.getIgnoreCase(info, "displayName") == null && !entry.getSource().getDisplayNames().isEmpty()) {
            JsonObject names = new JsonObject();
            entry.getSource().getDisplayNames().forEach(names::addProperty);
            info.add("displayName", names);
        }
        // dot <= 0 keeps the whole name. For example, "pack-1.2.zip" gives "pack-1.2.json5" and
        // ".cfg" gives ".cfg.json5".
        int dot = fileName.lastIndexOf('.');
        // The entry's folder relative to its own root, re-based onto dlcRoot. For example, root
        // /a, folder /a/mods and dlcRoot /b give /b/mods.
        Path dir = dlcRoot.resolve(entry.getDlcRoot().relativize(entry.getSource().getRequiredDir()).toString());
        try {
            // With no info and no display names, no file is written.
            if (info.size() > 0) {
                // A write failure is ignored; the download still counts.
                DcConfigIO.write(dir.resolve((dot <= 0 ? fileName : fileName.substring(0, dot)) + ".json5"), info, DcConfigIO.Layout.GENERIC);
            }
        } catch (IOException ignored) {
        }
    }

    /** Persists the downloaded file's name in the entry's list file. */
    public static synchronized void updateFileNameKey(DlcRemoteEntry entry, String newName) {
        // This only updates the in-memory entry, because its configPath is null and no descriptor
        // is written.
        DlcRequiredRuntime.updateFileNameKey(entry.getSource(), newName);
        try {
            // Re-read so that changes to other rows since loading are kept.
            JsonObject json = DcConfigIO.read(entry.getListFile(), DcConfigIO.Layout.GENERIC);
            for (JsonElement element : JsonCaseUtil.getIgnoreCase(json, "entries").getAsJsonArray()) {
                // Every row with this id gets the name, not only the first.
                if (element.isJsonObject() && entry.getKey().equals(JsonCaseUtil.getString(element.getAsJsonObject(), "id"))) {
                    element.getAsJsonObject().addProperty("fileName", newName);
                }
            }
            // Any read or shape failure skips the write and leaves the list as it was; the
            // in-memory name is already set.
            DcConfigIO.write(entry.getListFile(), json, DcConfigIO.Layout.GENERIC);
        } catch (Exception ignored) {
        }
    }
}
