package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcApplier;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Modpack releases on GitHub: the repository {@code https://github.com/OWNER/REPO} is read through
 * {@code <githubApi>/repos/OWNER/REPO/releases} (system property {@code dlc_manager.githubApi},
 * default {@code https://api.github.com}). A release's tag names what it brings: {@code BASE+DLC}
 * (e.g. {@code 1.0.0+1.2.0}, a leading "v" ignored) or just {@code DLC} on the current base; its
 * body is the changelog (text or a {lang: text} JSON object). Its {@code .zip} assets are update
 * packages ({@link DlcUpdatePackage}): a name containing "server" is for the server only, one
 * containing "client" for the client only, any other for both. Drafts and prereleases are left
 * out. Releases newer than the current (base, dlc) are pending; the newest is the target.
 */
public final class DlcPackReleaseUpdateService {
    private static final Gson GSON = new Gson();

    private DlcPackReleaseUpdateService() {
    }

    public enum Side {
        CLIENT,
        SERVER
    }

    /**
     * Progress of a download of several files; {@code stepIndex} counts from 0, {@code total} is 0
     * or less when unknown.
     */
    @FunctionalInterface
    public interface Progress {
        void update(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress);
    }

    /** One GitHub release, as the API gives it. */
    public static class Release {
        /**
         * Field names match the GitHub JSON keys, so Gson fills them without annotations.
         */
        public String tag_name;
        public String body;
        public boolean draft;
        public boolean prerelease;
        public List<Asset> assets;

        /** The tag without a leading "v". */
        public String version() {
            // Only a "v" at the very start is dropped, after trimming: " V1.2.0" gives "1.2.0".
            // fetchReleases drops untagged releases, so tag_name is not null here.
            return tag_name.trim().replaceFirst("^[vV]", "");
        }
    }

    public static class Asset {
        public String name;
        public long size;
        public String browser_download_url;
    }

    public static class CheckResult {
        public String currentBase;
        public String targetBase;
        public String currentDlc;
        public String targetDlc;
        public String modpackUrl;
        public String error;
        /**
         * Set only by checkForUpdates; while null, assets finds nothing and canDownload is false.
         */
        private Side side;
        /** The pending releases, oldest first. */
        private final List<Release> releases = new ArrayList<>();

        public boolean hasUpdate() {
            // Either part being newer counts: current 1.0.0 + 1.2.0 and target 1.0.0 + 1.3.0 gives
            // true.
            return DlcUpdateService.compareVersions(targetBase, currentBase) > 0
                    || DlcUpdateService.compareVersions(targetDlc, currentDlc) > 0;
        }

        /** Whether the pending releases carry packages for this result's side. */
        public boolean canDownload() {
            return !assets(this).isEmpty();
        }

        /** Each pending release's tag and notes, oldest first. */
        public String resolveCombinedChangelog(String lang) {
            StringBuilder builder = new StringBuilder();
            for (Release release : releases) {
                String body = release.body == null ? "" : release.body.trim();
                // A body that looks like a {lang: text} object is resolved for the language; if
                // parsing fails, the raw text is kept.
                if (body.startsWith("{")) {
                    try {
                        body = DlcUpdateManifest.resolveText(JsonParser.parseString(body), lang).trim();
                    } catch (RuntimeException ignored) {
                    }
                }
                // A release with empty notes is left out entirely, its tag included.
                if (body.isBlank()) {
                    continue;
                }
                if (!builder.isEmpty()) {
                    builder.append("\n\n");
                }
                builder.append(release.tag_name).append("\n").append(body);
            }
            return builder.toString();
        }
    }

    public static class DownloadResult {
        public boolean success;
        public boolean canceled;
        public String message;

        private DownloadResult(boolean success, boolean canceled, String message) {
            this.success = success;
            this.canceled = canceled;
            this.message = message;
        }
    }

    /**
     * Never throws: a failure leaves no update and its reason in {@code error}. Blank current
     * versions count as 1.0.0.
     */
    public static CheckResult checkForUpdates(String modpackUrl, String repoUrl, String currentBase, String currentDlc, Side side) {
        CheckResult result = new CheckResult();
        result.side = side;
        result.modpackUrl = modpackUrl;
        // The same 1.0.0 default feeds baseOf, which gives this base to tags that have no '+'.
        result.currentBase = currentBase == null || currentBase.isBlank() ? "1.0.0" : currentBase;
        result.currentDlc = currentDlc == null || currentDlc.isBlank() ? "1.0.0" : currentDlc;
        result.targetBase = result.currentBase;
        result.targetDlc = result.currentDlc;
        try {
            String[] parts = URI.create(repoUrl.trim()).getPath().replaceAll("^/+|/+$", "").replaceAll("\\.git$", "").split("/");
            if (parts.length < 2) {
                throw new IOException("not a repository url: " + repoUrl);
            }
            // Trailing slashes are trimmed so the joined URL never holds "//".
            String api = System.getProperty("dlc_manager.githubApi", "https://api.github.com").replaceAll("/+$", "");
            for (Release release : fetchReleases(api + "/repos/" + parts[0] + "/" + parts[1] + "/releases")) {
                // Releases at or below the current versions are dropped. A tag without '+' takes
                // the current base, so it counts only if its DLC is newer.
                if (compare(baseOf(release, result), dlcOf(release), result.currentBase, result.currentDlc) > 0) {
                    result.releases.add(release);
                }
            }
            // Sorted oldest first, so the last one is the target and packages are downloaded in
            // release order.
            result.releases.sort((a, b) -> compare(baseOf(a, result), dlcOf(a), baseOf(b, result), dlcOf(b)));
            if (!result.releases.isEmpty()) {
                Release target = result.releases.get(result.releases.size() - 1);
                result.targetBase = baseOf(target, result);
                result.targetDlc = dlcOf(target);
            }
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; the class name keeps error non-null, so a failure
            // is never mistaken for success.
            result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        return result;
    }

    /**
     * The published releases at a GitHub-shaped releases URL (a list, or one release for
     * {@code .../latest}): drafts, prereleases and untagged ones are left out.
     */
    public static List<Release> fetchReleases(String url) throws IOException {
        String text = DlcDownloadService.fetchText(url);
        if (text == null) {
            throw new IOException("no answer from " + url);
        }
        JsonElement json = JsonParser.parseString(text);
        // The .../latest endpoint returns a single object rather than an array.
        Release[] releases = json.isJsonArray() ? GSON.fromJson(json, Release[].class) : new Release[]{GSON.fromJson(json, Release.class)};
        return Stream.of(releases).filter(r -> !r.draft && !r.prerelease && r.tag_name != null).toList();
    }

    public static boolean isPromptSkippedForUpdate(CheckResult result, Side side) {
        // The skip key holds the exact target, so skipping one target still prompts for a later
        // one.
        return result != null && DlcUpdateService.isSkipped("pack_" + side.name().toLowerCase(Locale.ROOT), result.targetBase + "+" + result.targetDlc);
    }

    public static void skipPromptForUpdate(CheckResult result, Side side) {
        DlcUpdateService.markSkipped("pack_" + side.name().toLowerCase(Locale.ROOT), result.targetBase + "+" + result.targetDlc);
    }

    /** Whether every client package of the pending releases already lies in the update folder. */
    public static boolean hasDownloadedClientPackages(CheckResult result) {
        List<Asset> assets = assets(result);
        Path dir = DlcUpdateService.getUpdateDir();
        try {
            for (Asset asset : assets) {
                Path file = dir.resolve(asset.name);
                // The size is compared as well, so a partial file counts as missing.
                if (!Files.isRegularFile(file) || Files.size(file) != asset.size) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        // With no packages, nothing counts as downloaded.
        return !assets.isEmpty();
    }

    /** Downloads the client packages into the update folder. */
    public static DownloadResult downloadClientPackages(CheckResult result, Progress progress, BooleanSupplier cancel) {
        return download(result, DlcUpdateService.getUpdateDir(), null, 0, progress, cancel);
    }

    /**
     * Downloads the server packages to a temporary folder and hands each to the server, which
     * imports it into its update folder.
     */
    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, int timeoutMs, Progress progress, BooleanSupplier cancel) {
        try {
            Path temp = Files.createTempDirectory("dlc-pack");
            try {
                return download(result, temp, entry, timeoutMs, progress, cancel);
            } finally {
                // Deleted in every case, including failure and cancel.
                DlcApplier.deleteRecursive(temp);
            }
        } catch (IOException e) {
            return new DownloadResult(false, false, e.getMessage());
        }
    }

    private static DownloadResult download(CheckResult result, Path dir, DlcServerEntry entry, int timeoutMs, Progress progress, BooleanSupplier cancel) {
        List<Asset> assets = assets(result);
        // Checked before anything is fetched, so an empty result never reports success.
        if (assets.isEmpty()) {
            return new DownloadResult(false, false, "no packages");
        }
        try {
            for (int i = 0; i < assets.size(); i++) {
                int step = i;
                Asset asset = assets.get(i);
                // Overall progress is (step + fraction) / count: the second of two files, half
                // done, gives (1 + 0.5) / 2 = 0.75. While the total is unknown, the current file
                // counts as 0.
                Path file = DlcDownloadService.download(asset.browser_download_url, dir, asset.name, (done, total) ->
                        progress.update(step, assets.size(), asset.name, done, total,
                                (step + (total > 0 ? (float) done / total : 0f)) / assets.size()), cancel);
                // Each package is imported right after its download. The first failure stops the
                // loop, and packages imported before it stay on the server. On the client path
                // entry is null and no import happens.
                if (entry != null && !DlcServerConnection.importUpdatePackage(entry, timeoutMs, file)) {
                    return new DownloadResult(false, false, "server import failed: " + asset.name);
                }
            }
            return new DownloadResult(true, false, null);
        } catch (DlcDownloadService.DownloadCanceledException e) {
            return new DownloadResult(false, true, null);
        } catch (IOException e) {
            return new DownloadResult(false, false, e.getMessage());
        }
    }

    private static List<Asset> assets(CheckResult result) {
        List<Asset> out = new ArrayList<>();
        // A name carrying the other side's marker is left out, so "pack-server.zip" is skipped on
        // the client. A name carrying both markers is skipped on both sides.
        String other = result.side == Side.SERVER ? "client" : "server";
        for (Release release : result.side == null ? List.<Release>of() : result.releases) {
            for (Asset asset : release.assets == null ? List.<Asset>of() : release.assets) {
                String name = asset.name == null ? "" : asset.name.toLowerCase(Locale.ROOT);
                if (name.endsWith(".zip") && !name.contains(other)) {
                    out.add(asset);
                }
            }
        }
        return out;
    }

    private static String baseOf(Release release, CheckResult result) {
        int plus = release.version().indexOf('+');
        // "1.0.0+1.2.0" gives "1.0.0".
        return plus < 0 ? result.currentBase : release.version().substring(0, plus);
    }

    private static String dlcOf(Release release) {
        // Without '+', indexOf gives -1, so the whole version is the DLC: "1.3.0" gives "1.3.0".
        return release.version().substring(release.version().indexOf('+') + 1);
    }

    private static int compare(String baseA, String dlcA, String baseB, String dlcB) {
        // The base decides first, so 2.0.0 + 1.0.0 is newer than 1.0.0 + 5.0.0.
        int c = DlcUpdateService.compareVersions(baseA, baseB);
        return c != 0 ? c : DlcUpdateService.compareVersions(dlcA, dlcB);
    }
}
