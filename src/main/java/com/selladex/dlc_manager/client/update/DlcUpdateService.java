package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * DLC updates from the packages in {@code <dlcRoot>/update} (format in {@link DlcUpdatePackage}):
 * check, chain, apply, rollback, import, prompt skip and changelog text. The dedicated server uses
 * it too, so no client classes here.
 * <p>
 * State besides {@code <dlcRoot>/version.json} ({@link DlcUpdateVersion}) lies in
 * {@code <configDir>/dlc_manager/update/}: {@code history/<dlcNew>.json} (the {@link DlcUpdateMeta}
 * of each applied package, kept after a rollback so it can be re-applied),
 * {@code backup/<dlcNew>/files/<path>} (the files that package replaced or deleted) with
 * {@code backup/<dlcNew>/created.json} (the paths it added), and {@code skip.json}
 * ({@code {kind: skipped target}} for the "skip this update" buttons).
 */
public final class DlcUpdateService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Each run of digits is one version part, and everything else is a separator.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /**
     * Stands for an unset or blank dlc in version.json.
     */
    private static final String DEFAULT_VERSION = "1.0.0";

    private DlcUpdateService() {
    }

    public static final class UpdateCheckResult {
        private final DlcUpdateVersion current;
        private final List<DlcUpdatePackage> updates;

        private UpdateCheckResult(DlcUpdateVersion current, List<DlcUpdatePackage> updates) {
            this.current = current;
            this.updates = updates;
        }

        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        /** The chain from the current version, in the order it is applied. */
        public List<DlcUpdatePackage> getUpdates() {
            return updates;
        }

        public DlcUpdateVersion getCurrent() {
            return current;
        }
    }

    public static final class UpdateApplyResult {
        private final boolean success;
        private final boolean missing;
        private final List<String> missingPaths;
        private final boolean requiredAdd;
        private final boolean remoteAdd;

        private UpdateApplyResult(boolean success, boolean missing, List<String> missingPaths, boolean requiredAdd, boolean remoteAdd) {
            this.success = success;
            this.missing = missing;
            this.missingPaths = missingPaths;
            this.requiredAdd = requiredAdd;
            this.remoteAdd = remoteAdd;
        }

        public boolean isSuccess() {
            return success;
        }

        /** Nothing was applied because base files are missing (see {@link #getMissingPaths()}). */
        public boolean isMissing() {
            return missing;
        }

        public List<String> getMissingPaths() {
            return missingPaths;
        }

        /** A payload wrote to the required-download list. */
        public boolean hasRequiredAdd() {
            return requiredAdd;
        }

        /** A payload wrote the remote list. */
        public boolean hasRemoteAdd() {
            return remoteAdd;
        }
    }

    public static final class UpdateRollbackResult {
        private final boolean success;

        private UpdateRollbackResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static Path getUpdateDir() {
        Path root = DlcPathConfig.getDlcRoot();
        // Null when no DLC root is configured.
        return root == null ? null : root.resolve("update");
    }

    public static void ensureUpdateDir() {
        try {
            // If getUpdateDir is null, createDirectories throws a RuntimeException, which ends up
            // as this warning.
            Files.createDirectories(getUpdateDir());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[dlc-manager] cannot create the update folder", e);
        }
    }

    public static UpdateCheckResult checkForUpdates() {
        return checkForUpdates(false);
    }

    /**
     * The chain of packages from the current version to the newest one reachable. After a rollback
     * the plain check offers nothing (the user went back on purpose); {@code includeRolledBack}
     * offers the chain anyway.
     */
    public static UpdateCheckResult checkForUpdates(boolean includeRolledBack) {
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        // chain with a null end goes as far as the packages lead.
        List<DlcUpdatePackage> updates = !includeRolledBack && isRolledBack(version)
                ? List.of() : chain(listPackages(), currentDlc(version), null);
        return new UpdateCheckResult(version, updates);
    }

    /**
     * The chain ending at {@code dlcNew}, starting at the current version when {@code fromCurrent}
     * (else at {@code dlcOld}); null when {@code dlcNew} cannot be reached.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String dlcOld, String dlcNew, boolean fromCurrent) {
        String start = fromCurrent ? currentDlc(DlcUpdateVersion.load(DlcPathConfig.getDlcRoot())) : dlcOld;
        List<DlcUpdatePackage> chain = chain(listPackages(), start, dlcNew);
        // chain can stop short at a dead end, so the last step must land exactly on dlcNew. An
        // empty chain, including the case where the start already equals dlcNew, gives null.
        return !chain.isEmpty() && Objects.equals(newOf(chain.get(chain.size() - 1)), dlcNew) ? chain : null;
    }

    public static boolean isPromptSkippedForUpdate(UpdateCheckResult result) {
        // The skip is keyed by the final target, so a newer package that extends the chain brings
        // the prompt back.
        return result != null && result.hasUpdates() && isSkipped("update", target(result));
    }

    public static void skipPromptForUpdate(UpdateCheckResult result) {
        if (result != null && result.hasUpdates()) {
            markSkipped("update", target(result));
        }
    }

    /**
     * Applies the packages in order; each step is saved as it completes (version, history,
     * backup). Unless {@code forceMissing}, nothing is applied while a base file is missing (a
     * file an earlier package of the list brings counts as present). A list that does not start
     * at the installed version fails and changes nothing.
     */
    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> updates, boolean forceMissing) {
        Path root = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(root);
        // This is checked before anything is written, so a stale list leaves the folder and
        // version.json unchanged.
        if (root == null || updates == null || updates.isEmpty()
                || !currentDlc(version).equals(updates.get(0).getManifest().getVersion().getDlcOld())) {
            return new UpdateApplyResult(false, false, List.of(), false, false);
        }
        if (!forceMissing) {
            List<String> missing = new ArrayList<>();
            Set<String> provided = new HashSet<>();
            // provided grows only after a package's own base is checked, so a file counts as
            // present only when an earlier package writes it. Example: A writes packs/x.zip and B
            // lists packs/x.zip as base; it is not missing even when it is absent on disk. Each
            // missing path is reported once.
            for (DlcUpdatePackage pkg : updates) {
                for (String rel : pkg.getManifest().getBase()) {
                    if (!provided.contains(rel) && !Files.exists(root.resolve(rel)) && !missing.contains(rel)) {
                        missing.add(rel);
                    }
                }
                provided.addAll(pkg.getFiles());
            }
            if (!missing.isEmpty()) {
                return new UpdateApplyResult(false, true, missing, false, false);
            }
        }
        if (version.changelogShown == null || version.changelogShown.isBlank()) {
            // So the changelog of what is applied now is shown after the restart.
            version.changelogShown = currentDlc(version);
        }
        boolean requiredAdd = false;
        boolean remoteAdd = false;
        try {
            // version.json is written after every package, so a failure mid-list leaves dlc at the
            // last package that finished, and a new check starts from there.
            for (DlcUpdatePackage pkg : updates) {
                for (String rel : pkg.getFiles()) {
                    requiredAdd |= rel.startsWith("required/");
                    remoteAdd |= rel.equals("remote.json5") || rel.equals("remote.json");
                }
                applyPackage(root, pkg);
                version.dlc = newOf(pkg);
                // Reaching or passing the version a rollback left ends the rolled-back state.
                // Example: rollbackFrom 1.2.0 and dlc reaches 1.2.0, so it is cleared and the
                // plain check offers updates again.
                if (version.rollbackFrom != null && compareVersions(version.dlc, version.rollbackFrom) >= 0) {
                    version.rollbackFrom = null;
                }
                version.write(root);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[dlc-manager] update failed", e);
            return new UpdateApplyResult(false, false, List.of(), false, false);
        }
        return new UpdateApplyResult(true, false, List.of(), requiredAdd, remoteAdd);
    }

    /**
     * Order: deletions, then payload, then created.json, then the history entry. Every replaced or
     * deleted file is copied to the backup first.
     */
    private static void applyPackage(Path root, DlcUpdatePackage pkg) throws IOException {
        String ver = newOf(pkg);
        Path backup = stateDir().resolve("backup").resolve(ver);
        // A backup left by an earlier apply of the same version is cleared. Otherwise keep() would
        // not overwrite it and stale copies would be restored.
        DlcApplier.deleteRecursive(backup);
        List<String> created = new ArrayList<>();
        for (String rel : pkg.getManifest().getDelete()) {
            Path target = inRoot(root, rel);
            // Only regular files are removed. A listed folder or a missing path is ignored.
            if (Files.isRegularFile(target)) {
                keep(target, backup.resolve("files").resolve(rel));
                Files.delete(target);
            }
        }
        try (ZipFile zip = new ZipFile(pkg.getPath().toFile())) {
            for (String rel : pkg.getFiles()) {
                Path target = inRoot(root, rel);
                if (Files.exists(target)) {
                    keep(target, backup.resolve("files").resolve(rel));
                } else {
                    // A path the delete list just removed also lands here. rollbackTo deletes
                    // created paths before restoring backups, so the original still comes back.
                    created.add(rel);
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(new ZipEntry(DlcUpdatePackage.FILES + rel))) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Written even when nothing was backed up, because rollbackTo needs a backup folder for
        // every step.
        Files.createDirectories(backup);
        Files.writeString(backup.resolve("created.json"), GSON.toJson(created));
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.setDlcOld(pkg.getManifest().getVersion().getDlcOld());
        meta.setDlcNew(ver);
        meta.setChangelog(pkg.getManifest().getChangelog());
        meta.hidden = pkg.getManifest().isHidden();
        Files.createDirectories(stateDir().resolve("history"));
        // The entry is named by dlcNew, so applying the same version again replaces it.
        Files.writeString(stateDir().resolve("history").resolve(ver + ".json"), GSON.toJson(meta));
    }

    /**
     * Undoes the applied steps from the current version back to {@code targetVersion}, restoring
     * their backups. Fails without touching anything when a step on the way has no history or
     * backup.
     */
    public static UpdateRollbackResult rollbackTo(String targetVersion) {
        Path root = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(root);
        List<String> steps = new ArrayList<>();
        String cursor = currentDlc(version);
        // This first pass only checks. It walks back newest first and fails before any file is
        // touched if a step has no history, no backup folder or repeats. A target not on the path
        // runs into a step without history and fails.
        while (root != null && targetVersion != null && !cursor.equals(targetVersion)) {
            DlcUpdateMeta meta = loadMetaForVersion(cursor);
            if (meta == null || meta.getDlcOld() == null || steps.contains(cursor)
                    || !Files.isDirectory(stateDir().resolve("backup").resolve(cursor))) {
                return new UpdateRollbackResult(false);
            }
            steps.add(cursor);
            cursor = meta.getDlcOld();
        }
        // A null root or target, or already being at the target, leaves nothing to undo and counts
        // as a failure.
        if (steps.isEmpty()) {
            return new UpdateRollbackResult(false);
        }
        try {
            // Steps are undone newest first, so each backup restores the files as they were before
            // that step.
            for (String step : steps) {
                Path backup = stateDir().resolve("backup").resolve(step);
                List<String> created = GSON.fromJson(Files.readString(backup.resolve("created.json")),
                        new TypeToken<List<String>>() {}.getType());
                // Added paths are removed before backed-up files come back, so a path the step
                // both deleted and rewrote ends up as its backup copy.
                for (String rel : created) {
                    Files.deleteIfExists(inRoot(root, rel));
                }
                Path files = backup.resolve("files");
                if (Files.isDirectory(files)) {
                    try (Stream<Path> walk = Files.walk(files)) {
                        for (Path file : walk.filter(Files::isRegularFile).toList()) {
                            Path target = inRoot(root, files.relativize(file).toString());
                            Files.createDirectories(target.getParent());
                            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                // Only the backup goes. The history entry stays so the step can be offered and
                // applied again.
                DlcApplier.deleteRecursive(backup);
            }
            // The first rollbackFrom is kept across repeated rollbacks. Example: going from 1.3.0
            // back to 1.2.0 sets 1.3.0, and going on back to 1.1.0 keeps 1.3.0.
            if (!isRolledBack(version)) {
                version.rollbackFrom = currentDlc(version);
            }
            version.dlc = targetVersion;
            version.write(root);
            return new UpdateRollbackResult(true);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[dlc-manager] rollback failed", e);
            return new UpdateRollbackResult(false);
        }
    }

    /**
     * A package can be imported when it names both versions and goes forward.
     */
    public static boolean isImportPackageValid(Path zip) {
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zip);
        DlcUpdateManifest.VersionInfo info = pkg == null ? null : pkg.getManifest().getVersion();
        // dlcNew must be strictly newer: "1.0" -> "1.0.0" compares equal and is rejected.
        return info != null && info.getDlcOld() != null && !info.getDlcOld().isBlank()
                && info.getDlcNew() != null && compareVersions(info.getDlcNew(), info.getDlcOld()) > 0;
    }

    /**
     * Copies the zip into the update folder (a zip already there stays as it is).
     */
    public static boolean importUpdatePackage(Path zip) {
        Path dir = getUpdateDir();
        if (dir == null) {
            return false;
        }
        try {
            Files.createDirectories(dir);
            Path target = dir.resolve(zip.getFileName().toString());
            // Only the very same file is left in place. A different zip with the same name is
            // replaced.
            if (!Files.exists(target) || !Files.isSameFile(zip, target)) {
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] import failed", e);
            return false;
        }
    }

    /** The applied history up to the current version, oldest first. */
    public static List<DlcUpdateMeta> listUpdateHistory() {
        return listUpdateHistoryFrom(currentDlc(DlcUpdateVersion.load(DlcPathConfig.getDlcRoot())));
    }

    /** The history that led to {@code version}, oldest first. */
    public static List<DlcUpdateMeta> listUpdateHistoryFrom(String version) {
        List<DlcUpdateMeta> out = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String cursor = version;
        // visited stops a loop in the history. An entry whose dlcNew differs from its file name
        // ends the walk.
        while (cursor != null && visited.add(cursor)) {
            DlcUpdateMeta meta = loadMetaForVersion(cursor);
            if (meta == null || !cursor.equals(meta.getDlcNew())) {
                break;
            }
            out.add(meta);
            cursor = meta.getDlcOld();
        }
        // Entries are collected newest first while walking back, hence the reverse.
        Collections.reverse(out);
        return out;
    }

    /** The history entry of the package that led to {@code version}; null when there is none. */
    public static DlcUpdateMeta loadMetaForVersion(String version) {
        Path file = stateDir().resolve("history").resolve(version + ".json");
        try {
            // Missing, unreadable and malformed entries all read as null.
            return Files.isRegularFile(file) ? GSON.fromJson(Files.readString(file), DlcUpdateMeta.class) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * One section a package, "old -> new" then its changelog, blank changelogs left out; "" for
     * null.
     */
    public static String buildChangelogText(List<DlcUpdatePackage> updates, String lang) {
        StringBuilder builder = new StringBuilder();
        for (DlcUpdatePackage pkg : updates == null ? List.<DlcUpdatePackage>of() : updates) {
            String log = pkg.getManifest().resolveChangelog(lang);
            if (log.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append("\n\n");
            }
            // Example section: "1.0.0 -> 1.1.0\nAdded packs". Sections are separated by one blank
            // line.
            builder.append(pkg.getManifest().getVersion().getDlcOld()).append(" -> ").append(newOf(pkg))
                    .append("\n").append(log.trim());
        }
        return builder.toString();
    }

    /**
     * Compares the numbers in two versions in order ("1.10" > "1.9", a missing part is 0); null
     * counts as no numbers.
     */
    public static int compareVersions(String a, String b) {
        List<Long> x = numbers(a);
        List<Long> y = numbers(b);
        // Examples: "1.10" vs "1.9" gives 10 > 9, "1.2" vs "1.2.0" gives 0, and "v2-beta3" reads
        // as [2, 3].
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            int c = Long.compare(i < x.size() ? x.get(i) : 0L, i < y.size() ? y.get(i) : 0L);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Whether "skip this update" was pressed for {@code key} in {@code kind} (update, pack, self). */
    public static boolean isSkipped(String kind, String key) {
        JsonObject skips = readSkips();
        // One target is stored per kind, so marking a new key replaces the old one.
        return key != null && skips.has(kind) && key.equals(skips.get(kind).getAsString());
    }

    public static void markSkipped(String kind, String key) {
        JsonObject skips = readSkips();
        skips.addProperty(kind, key);
        try {
            Files.createDirectories(stateDir());
            Files.writeString(stateDir().resolve("skip.json"), GSON.toJson(skips));
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] cannot save skip", e);
        }
    }

    /** {@code <configDir>/dlc_manager/update}, where the update services keep their state. */
    public static Path stateDir() {
        return CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("update");
    }

    private static JsonObject readSkips() {
        try {
            // A missing or malformed skip.json reads as no skips.
            return JsonParser.parseString(Files.readString(stateDir().resolve("skip.json"))).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static List<Long> numbers(String version) {
        List<Long> out = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(version == null ? "" : version);
        while (matcher.find()) {
            out.add(Long.parseLong(matcher.group()));
        }
        return out;
    }

    private static List<DlcUpdatePackage> listPackages() {
        Path dir = getUpdateDir();
        if (dir == null || !Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            // The name test ignores case. Sorting by path makes chain's pick among equal
            // candidates independent of listing order.
            return list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    .sorted()
                    .map(DlcUpdatePackage::fromZip)
                    .filter(p -> p != null && p.getManifest().getVersion() != null)
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * From {@code from}, repeatedly takes the package starting there that goes furthest (not past
     * {@code to} when given), until {@code to} or a dead end.
     */
    private static List<DlcUpdatePackage> chain(List<DlcUpdatePackage> packages, String from, String to) {
        List<DlcUpdatePackage> out = new ArrayList<>();
        String cursor = from;
        // Every step moves strictly forward, so the loop ends.
        while (cursor != null && !cursor.equals(to)) {
            DlcUpdatePackage next = null;
            for (DlcUpdatePackage pkg : packages) {
                String newVersion = newOf(pkg);
                // Example: with 1.0.0->1.1.0, 1.0.0->1.2.0 and 1.2.0->1.3.0, starting at 1.0.0
                // gives 1.2.0 then 1.3.0. With end 1.1.0 it gives only 1.0.0->1.1.0.
                if (cursor.equals(pkg.getManifest().getVersion().getDlcOld()) && compareVersions(newVersion, cursor) > 0
                        && (to == null || compareVersions(newVersion, to) <= 0)
                        && (next == null || compareVersions(newVersion, newOf(next)) > 0)) {
                    next = pkg;
                }
            }
            if (next == null) {
                break;
            }
            out.add(next);
            cursor = newOf(next);
        }
        return out;
    }

    private static String newOf(DlcUpdatePackage pkg) {
        return pkg.getManifest().getVersion().getDlcNew();
    }

    private static String target(UpdateCheckResult result) {
        return newOf(result.getUpdates().get(result.getUpdates().size() - 1));
    }

    private static String currentDlc(DlcUpdateVersion version) {
        return version.dlc == null || version.dlc.isBlank() ? DEFAULT_VERSION : version.dlc;
    }

    private static boolean isRolledBack(DlcUpdateVersion version) {
        // A rollbackFrom equal to dlc counts as not rolled back.
        return version.rollbackFrom != null && !version.rollbackFrom.isBlank() && !version.rollbackFrom.equals(version.dlc);
    }

    private static Path inRoot(Path root, String rel) throws IOException {
        // Rejects a path that climbs out of the root, such as "../mods/x.jar", and one that
        // resolves to the root itself, such as ".".
        Path target = root.resolve(rel).normalize();
        if (!target.startsWith(root.normalize()) || target.equals(root.normalize())) {
            throw new IOException("path outside the DLC folder: " + rel);
        }
        return target;
    }

    private static void keep(Path file, Path copy) throws IOException {
        // The first copy wins, so the file as it was before this package is what gets restored.
        if (!Files.exists(copy)) {
            Files.createDirectories(copy.getParent());
            Files.copy(file, copy);
        }
    }
}
