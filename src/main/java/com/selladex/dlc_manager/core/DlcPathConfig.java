/*
 * Holds every setting in one Settings object that load() and applyJson() replace as a whole
 * through a volatile field, so the getters read the current values without locking. applyJson()
 * turns the current values into a Gson tree, overwrites each key that the input gives in a usable
 * kind, and maps the tree back into a new Settings. load() resets to defaults before it merges the
 * file, and toJson() builds the same tree, so save() writes exactly the sections and fields of the
 * nested classes. The path getters resolve the raw strings against the game dir on every call and
 * fall back to a default folder when nothing is listed.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The mod's own settings, kept in {@code <configDir>/dlc_manager/config.json5}. The file has the
 * sections server, ui, paths, downloads, notice and update; each key is a field name of the section
 * classes below. Download sizes and timeouts are whole MB and seconds in the file, while the getters
 * give bytes and milliseconds. A path value may list several paths separated by ';', each relative
 * to the game dir unless absolute. applyJson() and the setters change the values in memory; save()
 * writes them.
 */
public final class DlcPathConfig {
    /**
     * A plain Gson is enough here because it only maps Settings to and from trees; the pretty
     * layout on disk comes from DcConfigIO's own Gson on write.
     */
    private static final Gson GSON = new Gson();
    /**
     * Declared long so that minSegmentMB * MB is computed in long arithmetic: a value of 4 gives
     * 4194304 bytes.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * Replaced whole, never merged field by field, except by setServerPort, which writes into the
     * current object.
     */
    private static volatile Settings settings = new Settings();

    private DlcPathConfig() {
    }

    /**
     * Field names here and in the section classes are the section and key names in the file.
     * Renaming one makes an existing file's value for it be ignored, and the default is written
     * under the new name on the next save.
     */
    private static final class Settings {
        ServerSection server = new ServerSection();
        UiSection ui = new UiSection();
        PathSection paths = new PathSection();
        DownloadSection downloads = new DownloadSection();
        NoticeSection notice = new NoticeSection();
        UpdateSection update = new UpdateSection();
    }

    private static final class ServerSection {
        boolean serverSupport;
        int serverPort = 25585;
        String serverPassword = "";
    }

    private static final class UiSection {
        boolean isEnableAllButtonShown = true;
        boolean isUpdateManagerOn = true;
        boolean isSelfUpdateAutoCheckOn = true;
        boolean isPresetFuncOn = true;
        boolean isServerSupportOn = true;
        boolean isUButtomShown = true;
        boolean isConfigButtonShown = true;
        boolean isShowOnFirstRun = true;
        int alarmWaitingTime = 3;
        /**
         * Offsets are [dx, dy] pairs. coerce accepts only two-element int arrays from the file,
         * and offset() reads indices 0 and 1.
         */
        int[] titleButtonOffset = {0, 0};
        int[] titleUpdateButtonOffset = {0, 0};
        boolean titleUpdateButtonLeftOfTitle;
    }

    private static final class PathSection {
        String dlcRoot = "dlc";
        String taczRoot = "tacz";
        String resourcepackRoot = "resourcepacks";
        String datapackRoot = "datapacks";
    }

    private static final class DownloadSection {
        int maxConcurrentDownloads = 3;
        int maxSegmentsPerFile = 4;
        int minSegmentMB = 1;
        int maxRetryCount = 3;
        int connectTimeoutSeconds = 10;
        int taskTimeoutSeconds = 300;
    }

    private static final class NoticeSection {
        // main_menu_button, main_menu_panel or manager_button
        String displayMode = "main_menu_button";
        int panelWidth = 220;
        int panelHeight = 140;
        int[] buttonOffset = {0, 0};
        int[] panelOffset = {0, 0};
    }

    private static final class UpdateSection {
        String githubRepoUrl = "";
        String modpackUrl = "";
    }

    private static Path getConfigPath() {
        return Json5Util.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "config");
    }

    /** Defaults, then the file; a missing file is written with the defaults. */
    public static void load() {
        // Resetting first means keys missing from the file get defaults, not values left over from
        // an earlier load or applyJson.
        settings = new Settings();
        Path path = getConfigPath();
        if (!Files.exists(path)) {
            // The defaults are written for the player to edit; if that write fails, save() returns
            // false and the defaults stay in memory.
            save();
            return;
        }
        // A malformed file, or one that holds no object, leaves the defaults in place, and the
        // error is not reported.
        try {
            JsonObject root = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
            if (root != null) {
                applyJson(root);
            }
        } catch (Exception ignored) {
        }
    }

    /** False when the file could not be written. */
    public static boolean save() {
        try {
            DcConfigIO.write(getConfigPath(), toJson(), DcConfigIO.Layout.GENERIC);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** All settings in the file's shape (the remote config editor uses server, ui, paths, downloads). */
    public static JsonObject toJson() {
        // Gson builds a fresh tree from the current object on each call, so applyJson can change
        // the result without touching settings.
        return GSON.toJsonTree(settings).getAsJsonObject();
    }

    /**
     * Takes every known key present in {@code root} (sections and keys matched ignoring case) and
     * keeps the current value for keys that are absent or of the wrong kind. Does not save.
     */
    public static synchronized void applyJson(JsonObject root) {
        // Starting from the current values is what keeps every absent or rejected key unchanged.
        JsonObject merged = toJson();
        // Only sections the class knows are visited; unknown sections in root, and unknown keys
        // within a section, are ignored.
        for (String sectionKey : merged.keySet()) {
            JsonObject source = JsonCaseUtil.getObjectIgnoreCase(root, sectionKey);
            if (source == null) {
                continue;
            }
            JsonObject section = merged.getAsJsonObject(sectionKey);
            for (String key : new ArrayList<>(section.keySet())) {
                JsonElement value = coerce(section.get(key), JsonCaseUtil.getIgnoreCase(source, key));
                if (value != null) {
                    section.add(key, value);
                }
            }
        }
        // A new Settings replaces the old one in a single assignment, so readers see either all of
        // the old values or all of the new ones.
        settings = GSON.fromJson(merged, Settings.class);
    }

    // Converts value to the kind of current (boolean, int, string or int pair); null rejects it.
    private static JsonElement coerce(JsonElement current, JsonElement value) {
        // A missing key or an explicit null keeps the current value.
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            // For example, [5, "7"] becomes [5, 7]. A three-element array is rejected by the size
            // check, and a non-array value throws and is rejected in the catch.
            if (current.isJsonArray()) {
                JsonArray pair = new JsonArray();
                for (JsonElement element : value.getAsJsonArray()) {
                    pair.add(element.getAsInt());
                }
                return pair.size() == 2 ? pair : null;
            }
            // An object or array given for a scalar key is rejected.
            if (!value.isJsonPrimitive()) {
                return null;
            }
            JsonPrimitive primitive = current.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return new JsonPrimitive(value.getAsBoolean());
            }
            // All number fields are int, so a numeric string such as "8080" is accepted; a
            // non-numeric string throws and is rejected.
            if (primitive.isNumber()) {
                return new JsonPrimitive(value.getAsInt());
            }
            // Anything else is a string field; a number or boolean given for it is stored as its
            // text.
            return new JsonPrimitive(value.getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<Path> resolvePaths(String raw, String fallback) {
        List<Path> result = new ArrayList<>();
        Path gameDir = CrossPlatformRuntime.gameDir().toAbsolutePath().normalize();
        // For example, "dlc; /srv/packs ;" gives [<gameDir>/dlc, /srv/packs]. An absolute part
        // stays as it is, because Path.resolve returns an absolute argument unchanged.
        for (String part : (raw == null ? "" : raw).split(";")) {
            if (!part.isBlank()) {
                result.add(gameDir.resolve(part.trim()).normalize());
            }
        }
        // The fallback keeps the list non-empty, so get(0) in the single-path getters always finds
        // an element.
        if (result.isEmpty()) {
            result.add(gameDir.resolve(fallback).normalize());
        }
        return result;
    }

    private static int[] offset(int[] offset, int defX, int defY) {
        // For example, a default of (10, 20) with an offset of {3, -5} gives {13, 15}.
        return new int[]{defX + offset[0], defY + offset[1]};
    }

    public static boolean isServerSupportOnServer() {
        return settings.server.serverSupport;
    }

    public static int getServerPort() {
        return settings.server.serverPort;
    }

    public static String getServerPassword() {
        return settings.server.serverPassword;
    }

    public static boolean isServerSupportOn() {
        return settings.ui.isServerSupportOn;
    }

    public static boolean isEnableAllButtonShown() {
        return settings.ui.isEnableAllButtonShown;
    }

    public static boolean isUpdateManagerOn() {
        return settings.ui.isUpdateManagerOn;
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return settings.ui.isSelfUpdateAutoCheckOn;
    }

    public static boolean isPresetFuncOn() {
        return settings.ui.isPresetFuncOn;
    }

    public static boolean isUButtomShown() {
        return settings.ui.isUButtomShown;
    }

    public static boolean isConfigButtonShown() {
        return settings.ui.isConfigButtonShown;
    }

    public static boolean isShowOnFirstRun() {
        return settings.ui.isShowOnFirstRun;
    }

    /** Seconds the alarm confirmation waits before it can be accepted. */
    public static int getAlarmWaitingTime() {
        return settings.ui.alarmWaitingTime;
    }

    /** The default position moved by the configured offset [dx, dy]. */
    public static int[] computeTitleButtonPosition(int screenW, int screenH, int w, int h, int defX, int defY) {
        return offset(settings.ui.titleButtonOffset, defX, defY);
    }

    public static int[] computeTitleUpdateButtonPosition(int screenW, int screenH, int w, int h, int defX, int defY) {
        return offset(settings.ui.titleUpdateButtonOffset, defX, defY);
    }

    public static boolean shouldPlaceTitleUpdateButtonLeftOfTitle() {
        return settings.ui.titleUpdateButtonLeftOfTitle;
    }

    public static boolean isNoticeDisplayModeMainMenuButton() {
        // Compared ignoring case. A value that matches none of the three names makes all three
        // checks false.
        return "main_menu_button".equalsIgnoreCase(settings.notice.displayMode);
    }

    public static boolean isNoticeDisplayModeMainMenuPanel() {
        return "main_menu_panel".equalsIgnoreCase(settings.notice.displayMode);
    }

    public static boolean isNoticeDisplayModeManagerButton() {
        return "manager_button".equalsIgnoreCase(settings.notice.displayMode);
    }

    public static int getNoticePanelWidth() {
        return settings.notice.panelWidth;
    }

    public static int getNoticePanelHeight() {
        return settings.notice.panelHeight;
    }

    public static int[] computeNoticeButtonPosition(int screenW, int screenH, int w, int h, int defX, int defY) {
        return offset(settings.notice.buttonOffset, defX, defY);
    }

    public static int[] computeNoticePanelPosition(int screenW, int screenH, int w, int h, int defX, int defY) {
        return offset(settings.notice.panelOffset, defX, defY);
    }

    public static String getDlcRootRaw() {
        // The string as it stands in the file, neither split on ';' nor resolved.
        return settings.paths.dlcRoot;
    }

    public static List<Path> getDlcRoots() {
        return resolvePaths(settings.paths.dlcRoot, "dlc");
    }

    public static Path getDlcRoot() {
        // The first listed root; any further ';'-separated roots appear only in getDlcRoots.
        return getDlcRoots().get(0);
    }

    public static String getTaczRootRaw() {
        return settings.paths.taczRoot;
    }

    public static String getResourcepackRootRaw() {
        return settings.paths.resourcepackRoot;
    }

    public static Path getResourcepackRoot() {
        // Only the first listed path is used; later ';'-separated entries are ignored here.
        return resolvePaths(settings.paths.resourcepackRoot, "resourcepacks").get(0);
    }

    public static String getDatapackRootRaw() {
        return settings.paths.datapackRoot;
    }

    public static List<Path> getDatapackRoots() {
        return resolvePaths(settings.paths.datapackRoot, "datapacks");
    }

    public static Path getDatapackRoot() {
        return getDatapackRoots().get(0);
    }

    public static int getMaxConcurrentDownloads() {
        return settings.downloads.maxConcurrentDownloads;
    }

    public static int getMaxSegmentsPerFile() {
        return settings.downloads.maxSegmentsPerFile;
    }

    public static long getMinSegmentBytes() {
        // Computed in long via MB, so the product is not limited to int range.
        return settings.downloads.minSegmentMB * MB;
    }

    public static int getMaxRetryCount() {
        return settings.downloads.maxRetryCount;
    }

    public static int getConnectTimeoutMs() {
        // Seconds times 1000 in int: the default of 10 gives 10000.
        return settings.downloads.connectTimeoutSeconds * 1000;
    }

    public static int getTaskTimeoutMs() {
        return settings.downloads.taskTimeoutSeconds * 1000;
    }

    public static String getUpdateGithubRepoUrl() {
        return settings.update.githubRepoUrl;
    }

    public static String getModpackUrl() {
        return settings.update.modpackUrl;
    }


    public static void setServerPort(int value) {
        // Changes only the live settings; the change is lost on the next load or applyJson unless
        // save() runs first.
        settings.server.serverPort = value;
    }

}
