package com.selladex.dlc_manager.client.selfupdate;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Updates the mod's own jar; used on the dedicated server too (no client classes).
 * <p>
 * Source: the GitHub-shaped releases URL in the system property {@code dlc_manager.selfUpdateUrl}
 * (e.g. {@code https://api.github.com/repos/OWNER/REPO/releases}); blank or unset means no source
 * and no update. A release's tag is the version (a leading "v" ignored), its first {@code .jar}
 * asset the mod. The running version is that of {@code mods/dlc_manager-<version>.jar}, else
 * {@link #VERSION} (the one mods.toml declares).
 * <p>
 * A download writes {@code mods/dlc_manager-<latest>.jar}, moves the previous jar to
 * {@code <configDir>/dlc_manager/update/self/} and records the step in
 * {@code <configDir>/dlc_manager/update/self_update.json} ({@link SelfUpdateHistory}). Rollback
 * puts the previous jar back and drops the new one and the record. Both take effect on restart.
 */
public final class DlcSelfUpdateService {
    /** The version in mods.toml. */
    static final String VERSION = "1.0.0";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    /**
     * Group 1 is everything between the prefix and ".jar". For example, "dlc_manager-1.2.0.jar"
     * gives "1.2.0".
     */
    private static final Pattern JAR = Pattern.compile("dlc_manager-(.+)\\.jar");

    private DlcSelfUpdateService() {
    }

    public static class SelfUpdateResult {
        public boolean hasUpdate;
        public String currentVersion;
        public String latestVersion;
        String downloadUrl;
    }

    public static class DownloadResult {
        public boolean success;
    }

    public static class SelfUpdateHistory {
        public String oldVersion;
        public String newVersion;
        String oldJar;
        String newJar;
    }

    /**
     * Never null; a failed look-up reports no update.
     */
    public static SelfUpdateResult checkForUpdate() {
        SelfUpdateResult result = new SelfUpdateResult();
        Path current = currentJar();
        result.currentVersion = current == null ? VERSION : versionOf(current);
        String url = System.getProperty("dlc_manager.selfUpdateUrl", "").trim();
        if (url.isEmpty()) {
            return result;
        }
        try {
            for (DlcPackReleaseUpdateService.Release release : DlcPackReleaseUpdateService.fetchReleases(url)) {
                // Releases listing no assets are passed over.
                if (release.assets == null) {
                    continue;
                }
                String version = release.version();
                // Each release is compared with the best found so far, starting from the running
                // version. The result is the highest version above it, whatever order the releases
                // come in.
                String newest = result.latestVersion == null ? result.currentVersion : result.latestVersion;
                DlcPackReleaseUpdateService.Asset jar = release.assets.stream()
                        .filter(a -> a.name != null && a.name.endsWith(".jar")).findFirst().orElse(null);
                // A newer release with no .jar asset is ignored.
                if (jar != null && DlcUpdateService.compareVersions(version, newest) > 0) {
                    result.latestVersion = version;
                    result.downloadUrl = jar.browser_download_url;
                }
            }
        } catch (IOException | RuntimeException e) {
            // The loop stops at the first failure. Anything found before it is still reported as
            // an update.
            LOGGER.warn("[dlc-manager] self update check failed: {}", e.toString());
        }
        result.hasUpdate = result.latestVersion != null;
        return result;
    }

    /**
     * Never null.
     */
    public static DownloadResult downloadUpdate(SelfUpdateResult result) {
        DownloadResult out = new DownloadResult();
        if (result == null || !result.hasUpdate) {
            return out;
        }
        try {
            // The running jar is found before downloading, because afterwards the new jar would be
            // the newest match.
            Path old = currentJar();
            Path jar = DlcDownloadService.download(result.downloadUrl, DlcPaths.modsDir(), "dlc_manager-" + result.latestVersion + ".jar", null, null);
            SelfUpdateHistory history = new SelfUpdateHistory();
            history.oldVersion = result.currentVersion;
            history.newVersion = result.latestVersion;
            history.newJar = jar.getFileName().toString();
            Files.createDirectories(selfDir());
            // When the download has the same name as the running jar, nothing is moved and oldJar
            // stays null. rollbackToPrevious then returns false.
            if (old != null && !old.equals(jar)) {
                // An earlier kept jar with the same name is overwritten.
                Files.move(old, selfDir().resolve(old.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                history.oldJar = old.getFileName().toString();
            }
            Files.writeString(historyFile(), GSON.toJson(history));
            out.success = true;
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] self update download failed: {}", e.toString());
        }
        return out;
    }

    public static boolean isPromptSkippedForUpdate(SelfUpdateResult result) {
        // The skip is recorded under "self" together with the specific latest version.
        return result != null && DlcUpdateService.isSkipped("self", result.latestVersion);
    }

    public static void skipPromptForUpdate(SelfUpdateResult result) {
        DlcUpdateService.markSkipped("self", result.latestVersion);
    }

    /** The last self-update not rolled back; null when there is none. */
    public static SelfUpdateHistory loadHistory() {
        try {
            return Files.isRegularFile(historyFile()) ? GSON.fromJson(Files.readString(historyFile()), SelfUpdateHistory.class) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Puts the previous jar back in the mods folder; false when no previous jar was kept.
     */
    public static boolean rollbackToPrevious() {
        SelfUpdateHistory history = loadHistory();
        // This also returns false when the kept jar has gone from the self folder.
        if (history == null || history.oldJar == null || !Files.isRegularFile(selfDir().resolve(history.oldJar))) {
            return false;
        }
        try {
            // The new jar is removed before the old one returns, so only one dlc_manager jar is
            // left in mods.
            Files.deleteIfExists(DlcPaths.modsDir().resolve(history.newJar));
            Files.move(selfDir().resolve(history.oldJar), DlcPaths.modsDir().resolve(history.oldJar), StandardCopyOption.REPLACE_EXISTING);
            // Dropping the record makes a second rollback return false.
            Files.delete(historyFile());
            return true;
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] self update rollback failed: {}", e.toString());
            return false;
        }
    }

    /** The newest {@code dlc_manager-<version>.jar} in the mods folder, or null. */
    private static Path currentJar() {
        if (!Files.isDirectory(DlcPaths.modsDir())) {
            return null;
        }
        try (Stream<Path> list = Files.list(DlcPaths.modsDir())) {
            return list.filter(p -> JAR.matcher(p.getFileName().toString()).matches())
                    .max((a, b) -> DlcUpdateService.compareVersions(versionOf(a), versionOf(b))).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static String versionOf(Path jar) {
        Matcher matcher = JAR.matcher(jar.getFileName().toString());
        // A name that does not match the pattern counts as VERSION.
        return matcher.matches() ? matcher.group(1) : VERSION;
    }

    private static Path selfDir() {
        return DlcUpdateService.stateDir().resolve("self");
    }

    private static Path historyFile() {
        return DlcUpdateService.stateDir().resolve("self_update.json");
    }
}
