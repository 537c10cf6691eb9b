package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Required entries of all DLC roots: what is missing or not yet applied, dependencies, the persisted
 * keys of each entry, the markers, and downloading and applying without a screen (the dedicated server
 * uses {@link #install}, {@link #uninstall} and {@link #entryNeedsApply}). No client class is used here.
 * <p>
 * Markers are plain files in the first root's {@code required/} folder: {@code Skipped} (written when
 * the player skips the prompt), {@code Force} and {@code ForceRestart} (put there by the pack maker).
 * An entry's file counts as downloaded when its {@code fileName} (else the direct URL's file name)
 * exists in its folder, or else any {@code <base>.*} file there that is not JSON-like or {@code .part}.
 */
public final class DlcRequiredRuntime {
    /**
     * Once set, it stays set for the rest of the run.
     */
    private static volatile boolean prompted;

    private DlcRequiredRuntime() {
    }

    /** Progress and outcome of one entry of a batch; {@code error} is null on success. */
    public interface Listener<T> {
        void progress(T entry, long done, long total);

        void finished(T entry, String error);
    }

    /** The work a batch does for one entry, reporting its download's progress. */
    public interface Step<T> {
        void run(T entry, DlcDownloadService.Progress progress) throws IOException;
    }

    /** The entries to prompt for at the title screen, once per run, and none after a skip. */
    public static synchronized List<DlcRequiredEntry> pollMissingDownloadsForTitlePrompt() {
        // The skip marker is checked on every call, so a Force marker added later lets the prompt
        // show.
        if (prompted || hasSkipMarker()) {
            return List.of();
        }
        List<DlcRequiredEntry> missing = collectMissingDownloadsForPrompt();
        // Set only when there is something to show, so a poll that finds nothing leaves later
        // polls free to prompt.
        prompted = !missing.isEmpty();
        return missing;
    }

    public static void markPrompted() {
        // Lets a screen opened another way stop the title prompt.
        prompted = true;
    }

    public static void markSkipped() {
        try {
            // The first root may have no required folder yet.
            Files.createDirectories(marker("Skipped").getParent());
            // An empty file; only its existence counts.
            Files.write(marker("Skipped"), new byte[0]);
        } catch (IOException ignored) {
        }
    }

    /** A skip does not count while the pack forces the download. */
    public static boolean hasSkipMarker() {
        // Force overrides Skipped; with both present, the prompt is not skipped.
        return Files.exists(marker("Skipped")) && !hasForceMarker();
    }

    public static boolean hasForceMarker() {
        return Files.exists(marker("Force"));
    }

    public static boolean hasForceRestartMarker() {
        return Files.exists(marker("ForceRestart"));
    }

    private static Path marker(String name) {
        // Markers always live in the first root, whichever root the entries came from.
        return DlcRequiredLoader.requiredDir(DlcPathConfig.getDlcRoot()).resolve(name);
    }

    public static List<DlcRequiredEntry> loadEntries() {
        // Not-in-list entries are dropped here but kept by loadAllEntries so dependencies can
        // still resolve.
        return loadAllEntries().stream().filter(DlcRequiredEntry::isInList).toList();
    }

    /** Every entry of every DLC root, hidden and not-in-list ones included. */
    public static List<DlcRequiredEntry> loadAllEntries() {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            entries.addAll(DlcRequiredLoader.load(root));
        }
        return entries;
    }

    /** By id; the first entry with an id wins. */
    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        Map<String, DlcRequiredEntry> index = new HashMap<>();
        for (DlcRequiredEntry entry : entries) {
            if (!entry.getIdentifier().isBlank()) {
                // The first entry wins, in root order and then file-name order.
                index.putIfAbsent(entry.getIdentifier(), entry);
            }
        }
        return index;
    }

    /** Dependency id to the ids of the entries that depend on it. */
    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        Map<String, Set<String>> dependents = new HashMap<>();
        for (DlcRequiredEntry entry : entries) {
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String id = dep.getIdentifier();
                if (id != null && !id.isBlank()) {
                    // Entries sharing a dependency id collect into one set.
                    dependents.computeIfAbsent(id, key -> new HashSet<>()).add(entry.getIdentifier());
                }
            }
        }
        return dependents;
    }

    /** The roots and what they depend on, each once, dependencies first; unknown ids are left out. */
    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        return collectDependencies(roots, loadAllEntries());
    }

    private static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots, List<DlcRequiredEntry> all) {
        // Roots come first, so buildIndex's first-wins prefers them over a loaded entry with the
        // same id. A root absent from the loaded lists can still be found.
        List<DlcRequiredEntry> known = new ArrayList<>(roots);
        known.addAll(all);
        Map<String, DlcRequiredEntry> index = buildIndex(known);
        List<DlcRequiredEntry> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DlcRequiredEntry root : roots) {
            addWithDependencies(root, index, seen, result);
        }
        return result;
    }

    private static void addWithDependencies(DlcRequiredEntry entry, Map<String, DlcRequiredEntry> index,
                                            Set<String> seen, List<DlcRequiredEntry> result) {
        // Keyed by id, so repeated ids and cycles are visited once. With A depending on B and B on
        // A, starting at A gives [B, A].
        if (!seen.add(entry.getIdentifier())) {
            return;
        }
        for (DlcRequiredDependency dep : entry.getDependencies()) {
            // Unknown and null ids find nothing in the index and are skipped.
            DlcRequiredEntry target = index.get(dep.getIdentifier());
            if (target != null) {
                addWithDependencies(target, index, seen, result);
            }
        }
        // Post-order: an entry's dependencies come before it.
        result.add(entry);
    }

    public static boolean hasMissingDownloads() {
        return !collectMissingDownloads().isEmpty();
    }

    /** Only entries not hidden and not uninstalled by the player, with their dependencies. */
    public static boolean hasMissingDownloadsForPrompt() {
        return !collectMissingDownloadsForPrompt().isEmpty();
    }

    public static boolean hasMissingOrApply() {
        return !collectMissingOrApply().isEmpty();
    }

    public static List<DlcRequiredEntry> collectMissingDownloads() {
        return loadEntries().stream().filter(entry -> findDownloadedFile(entry) == null).toList();
    }

    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        List<DlcRequiredEntry> all = loadAllEntries();
        // Only visible, in-list entries the player has not removed are roots. Their dependencies
        // are still collected when hidden or removed.
        List<DlcRequiredEntry> roots = all.stream()
                .filter(entry -> entry.isInList() && !entry.isHidden() && !entry.userRemoved).toList();
        // Dependencies that are not in the list are traversed but never prompted for.
        return collectDependencies(roots, all).stream()
                .filter(entry -> entry.isInList() && findDownloadedFile(entry) == null).toList();
    }

    public static List<DlcRequiredEntry> collectMissingOrApply() {
        return loadEntries().stream().filter(entry -> findDownloadedFile(entry) == null || entryNeedsApply(entry)).toList();
    }

    public static boolean hasMissingAppliedTargets() {
        return loadEntries().stream().anyMatch(DlcRequiredRuntime::entryNeedsApply);
    }

    /** Downloaded, but some target does not hold the file yet. */
    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        String name = findDownloadedFile(entry);
        // A .jar or .zip target must exist as that file; a folder target must hold the file by
        // name.
        return name != null && entry.resolveAppliedTargets().stream().anyMatch(target -> !Files.exists(targetFile(target, name)));
    }

    /** The name of the entry's downloaded file in its folder; null when it is not there. */
    public static String findDownloadedFile(DlcRequiredEntry entry) {
        // The guessed name is tried first, then any <base>.* file in the folder.
        String name = guessFileName(entry);
        Path path = entry.resolveRequiredPath(name);
        if (path != null && Files.isRegularFile(path)) {
            return name;
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank() || entry.getRequiredDir() == null || !Files.isDirectory(entry.getRequiredDir())) {
            return null;
        }
        // For example, base "core" matches "core.jar" and also "core.json5". The descriptor,
        // JSON-like names and .part files are skipped below.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path file : stream) {
                String found = file.getFileName().toString();
                // The first match in directory order wins, and that order is not defined.
                if (!file.equals(entry.getConfigPath()) && usableName(found) && Files.isRegularFile(file)) {
                    return found;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /** Without the network: the persisted file name, else the direct URL's; null when neither is usable. */
    public static String guessFileName(DlcRequiredEntry entry) {
        for (String raw : new String[]{entry.getRequiredFileName(), DlcDownloadUtil.extractFileNameFromUrl(entry.getDirectUrl())}) {
            // A name is sanitized before the check, so a JSON-like name from a URL is never taken
            // as the download.
            String name = DlcDownloadUtil.sanitizeFileName(raw);
            if (name != null && usableName(name)) {
                return name;
            }
        }
        return null;
    }

    private static boolean usableName(String name) {
        // Names ending in .part, in any case, are excluded along with JSON-like ones.
        return !Json5Util.isJsonLikeName(name) && !name.toLowerCase(Locale.ROOT).endsWith(".part");
    }

    /** Writes {@code fileName} only when the entry has none yet. */
    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        if (entry.getRequiredFileName() == null || entry.getRequiredFileName().isBlank()) {
            updateFileNameKey(entry, fileName);
        } else {
            // An existing persisted name is left on disk; only the name shown in memory changes.
            entry.setResolvedFileName(fileName);
        }
    }

    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        // Memory is updated before the file, so a failed write still leaves the entry updated for
        // this run.
        entry.setResolvedFileName(fileName);
        entry.requiredFileName = fileName;
        writeKey(entry.getConfigPath(), "fileName", new JsonPrimitive(fileName));
    }

    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        entry.userRemoved = userRemoved;
        writeKey(entry.getConfigPath(), "userRemoved", new JsonPrimitive(userRemoved));
    }

    /**
     * The class lock serializes read-modify-write of descriptors, so a concurrent fileName write
     * and userRemoved write do not drop each other's key.
     */
    private static synchronized void writeKey(Path path, String key, JsonElement value) {
        if (path == null) {
            return;
        }
        try {
            // A missing or unreadable-as-null file yields an object with only this key. Other read
            // failures skip the write.
            JsonObject json = Files.exists(path) ? DcConfigIO.read(path, DcConfigIO.Layout.GENERIC) : null;
            json = json == null ? new JsonObject() : json;
            json.add(key, value);
            DcConfigIO.write(path, json, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    /**
     * Downloads the roots and their dependencies that are not there yet and copies each into its
     * targets, one after another. Returns false when an entry failed (the others still run);
     * a cancel stops the batch with {@link DlcDownloadService.DownloadCanceledException}.
     */
    public static boolean install(List<DlcRequiredEntry> roots, Listener<DlcRequiredEntry> listener, BooleanSupplier cancel)
            throws DlcDownloadService.DownloadCanceledException {
        // The dependency walk includes not-in-list entries, but only in-list ones are installed.
        List<DlcRequiredEntry> entries = collectDependencies(roots).stream().filter(DlcRequiredEntry::isInList).toList();
        return runBatch(entries, listener, (entry, progress) -> {
            // An entry already downloaded is not fetched again but is still applied and marked not
            // removed.
            if (findDownloadedFile(entry) == null) {
                Path file = downloadEntry(entry, progress, cancel);
                updateFileNameKey(entry, file.getFileName().toString());
            }
            applyEntry(entry);
            // Reached only after a successful apply, so a failed entry keeps its userRemoved
            // value.
            updateUserRemoved(entry, false);
        });
    }

    /**
     * Runs the step for each entry in turn and tells the listener its progress and outcome. Returns
     * false when a step failed (the rest still run); a cancel stops the batch.
     */
    public static <T> boolean runBatch(List<T> entries, Listener<T> listener, Step<T> step)
            throws DlcDownloadService.DownloadCanceledException {
        boolean ok = true;
        for (T entry : entries) {
            String error = null;
            try {
                // The progress lambda reports against this entry.
                step.run(entry, (done, total) -> listener.progress(entry, done, total));
            } catch (DlcDownloadService.DownloadCanceledException e) {
                throw e;
            } catch (IOException e) {
                ok = false;
                // Falls back to toString when the exception has no message.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            listener.finished(entry, error);
        }
        return ok;
    }

    private static void applyEntry(DlcRequiredEntry entry) throws IOException {
        String name = findDownloadedFile(entry);
        if (name == null) {
            // Also thrown when the file was saved under a name findDownloadedFile does not accept,
            // such as a JSON-like name.
            throw new IOException("download incomplete");
        }
        for (Path target : entry.resolveAppliedTargets()) {
            Path file = targetFile(target, name);
            // An existing file at a target is kept, not replaced.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.copy(entry.resolveRequiredPath(name), file);
            }
        }
    }

    /** Removes the entries' copies from their targets (the download stays); marks them removed by the player. */
    public static void uninstall(List<DlcRequiredEntry> entries) throws IOException {
        for (DlcRequiredEntry entry : entries) {
            // Null when there is no download. Folder targets then give null and are skipped, while
            // .jar/.zip targets are still deleted.
            String name = findDownloadedFile(entry);
            for (Path target : entry.resolveAppliedTargets()) {
                Path file = targetFile(target, name);
                if (file != null) {
                    // A delete failure throws and stops the remaining entries.
                    Files.deleteIfExists(file);
                }
            }
            // Marked removed even when no copy was found.
            updateUserRemoved(entry, true);
        }
    }

    // A .jar or .zip target is the file itself; any other target is a folder.
    private static Path targetFile(Path target, String fileName) {
        // Compared case-insensitively: "mods" is a folder and "mods/x.JAR" is the file. A path
        // without a file name counts as a folder.
        String name = target.getFileName() == null ? "" : target.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return target;
        }
        return fileName == null ? null : target.resolve(fileName);
    }

    private record Candidate(String url, String fileName, String algorithm, String hash, long size) {
    }

    /**
     * Downloads the entry into its folder from its sources in {@link DlcRequiredEntry#getDownloadPriorityList()}
     * order, moving on when a source has no match or its file fails, and checks the file against the
     * source's hash (else its size). Returns the file; the caller persists its name.
     */
    public static Path downloadEntry(DlcRequiredEntry entry, DlcDownloadService.Progress progress, BooleanSupplier cancel)
            throws IOException {
        // When every source fails, the last failure is the one thrown.
        IOException last = null;
        for (String source : entry.getDownloadPriorityList()) {
            List<Candidate> candidates;
            try {
                // A lookup failure moves on to the next source.
                candidates = candidates(entry, source);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and turns the interrupt into a cancel.
                Thread.currentThread().interrupt();
                throw new DlcDownloadService.DownloadCanceledException("interrupted");
            } catch (IOException e) {
                last = e;
                continue;
            }
            for (Candidate candidate : candidates) {
                try {
                    // The name comes from the candidate, else from the URL, else the entry's base
                    // name.
                    String name = DlcDownloadUtil.sanitizeFileName(candidate.fileName());
                    if (name == null) {
                        name = DlcDownloadService.suggestFileName(candidate.url());
                    }
                    if (name == null) {
                        name = entry.getBaseName();
                    }
                    Path file = DlcDownloadService.download(candidate.url(), entry.getRequiredDir(), name, progress, cancel);
                    // verify deletes a mismatched file before throwing, and the next candidate is
                    // tried.
                    verify(file, candidate.algorithm(), candidate.hash(), candidate.size());
                    entry.setResolvedFileName(file.getFileName().toString());
                    return file;
                } catch (DlcDownloadService.DownloadCanceledException e) {
                    throw e;
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        // Without any candidate or failure, for example no ids and no URLs, this reports a missing
        // URL.
        throw last != null ? last : new IOException("missing download url");
    }

    private static List<Candidate> candidates(DlcRequiredEntry entry, String source) throws IOException, InterruptedException {
        String mcVersion = CrossPlatformRuntime.mcVersion();
        String loader = CrossPlatformRuntime.loaderName();
        List<Candidate> list = new ArrayList<>();
        // CurseForge is used only with a file id and Modrinth only with a version id; a project id
        // alone selects nothing.
        if (source.equals("curseforge") && notBlank(entry.getCurseforgeFileId())) {
            CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                    entry.getCurseforgeProjectId(), entry.getCurseforgeFileId(), mcVersion, loader);
            if (file != null && notBlank(file.url)) {
                boolean sha1 = notBlank(file.sha1);
                // SHA-1 is preferred, else MD5. A blank MD5 leaves only the size check.
                list.add(new Candidate(file.url, file.fileName, sha1 ? "SHA-1" : "MD5", sha1 ? file.sha1 : file.md5, file.size));
            }
        } else if (source.equals("modrinth") && notBlank(entry.getModrinthVersionId())) {
            ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                    entry.getModrinthProjectId(), entry.getModrinthVersionId(), mcVersion, loader);
            if (version != null && notBlank(version.url)) {
                boolean sha1 = notBlank(version.sha1);
                // SHA-1 is preferred, else SHA-512.
                list.add(new Candidate(version.url, version.fileName, sha1 ? "SHA-1" : "SHA-512", sha1 ? version.sha1 : version.sha512, version.size));
            }
        } else if (source.equals("directurl")) {
            for (String url : entry.getDirectUrls()) {
                // Direct URLs carry no hash or size, so only a failed download rejects them.
                list.add(new Candidate(url, null, null, null, -1));
            }
        }
        return list;
    }

    /** Deletes the file and fails when it does not match the hash, or without a hash the size (0 or less: unknown). */
    static void verify(Path file, String algorithm, String hash, long size) throws IOException {
        String problem = null;
        // A given hash replaces the size check entirely; the comparison ignores case after
        // normalizeHash.
        if (notBlank(hash)) {
            if (!DlcDownloadUtil.normalizeHash(hash).equalsIgnoreCase(String.valueOf(DlcDownloadUtil.computeHashHex(file, algorithm)))) {
                problem = "hash mismatch";
            }
        } else if (size > 0 && Files.size(file) != size) {
            problem = "size mismatch";
        }
        if (problem != null) {
            Files.deleteIfExists(file);
            throw new IOException(problem);
        }
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }
}
