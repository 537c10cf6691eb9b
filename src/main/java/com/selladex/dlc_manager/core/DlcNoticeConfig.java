package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * The notice a DLC pack brings, read from {@code <dlcRoot>/notice.json5}:
 * {@code enabled}, {@code showFrequency} ("once" or "always"), {@code title{lang}},
 * {@code subhead{enabled, text{lang}}}, {@code contents{lang}} (markdown) and {@code contentUrl}
 * (one URL or {lang: url}) for contents fetched from the web. A text may also be a plain string.
 * The player's "never show again" lives in {@code <configDir>/dlc_manager/notice_state.json5}
 * as {@code neverShow}.
 */
public class DlcNoticeConfig {
    private static DlcNoticeConfig cached;
    private static Path cachedPath;
    /**
     * The cache is keyed by path and modification time. A changed DLC root or an edited file
     * triggers a reload.
     */
    private static long cachedModified;

    private boolean enabled;
    private ShowFrequency showFrequency = ShowFrequency.ALWAYS;
    private LocalizedText title = new LocalizedText(Map.of());
    private Subhead subhead = new Subhead();
    private LocalizedText contents = new LocalizedText(Map.of());
    private LocalizedText contentUrl = new LocalizedText(Map.of());
    private boolean neverShow;

    public enum ShowFrequency {
        /** Shown once ever; no "never show" box. */
        ONCE,
        /** Shown each time until the player ticks "never show". */
        ALWAYS
    }

    public static class LocalizedText {
        private final Map<String, String> values;

        LocalizedText(Map<String, String> values) {
            this.values = values;
        }

        /** The text for lang, else en_us, else any, else "". */
        public String resolve(String lang) {
            return JsonCaseUtil.resolveLocalized(values, lang);
        }
    }

    public static class Subhead {
        public boolean enabled;
        public LocalizedText text = new LocalizedText(Map.of());
    }

    /**
     * Never null; without a notice file the notice is off. Kept until the file changes, since the
     * title screen asks for it every frame.
     */
    public static synchronized DlcNoticeConfig load() {
        Path path = Json5Util.resolveConfigPath(DlcPathConfig.getDlcRoot(), "notice");
        // 0 when there is none; no exception on this per-frame path.
        long modified = path.toFile().lastModified();
        // Only the notice file is watched. neverShow is reread only on a notice reload, while
        // setNeverShow updates the cached object directly.
        if (cached == null || !path.equals(cachedPath) || modified != cachedModified) {
            // A fresh object means nothing carries over from an older file. If reading fails, the
            // defaults stay and the notice is off.
            cached = new DlcNoticeConfig();
            cachedPath = path;
            cachedModified = modified;
            try {
                cached.readFrom(DcConfigIO.read(path, DcConfigIO.Layout.GENERIC));
            } catch (Exception ignored) {
            }
            try {
                JsonObject state = DcConfigIO.read(statePath(), DcConfigIO.Layout.GENERIC);
                cached.neverShow = JsonCaseUtil.getBoolean(state, "neverShow", false);
            } catch (Exception ignored) {
            }
        }
        return cached;
    }

    private void readFrom(JsonObject root) {
        if (root == null) {
            return;
        }
        // A notice file that exists but has no "enabled" key counts as enabled.
        enabled = JsonCaseUtil.getBoolean(root, "enabled", true);
        // String.valueOf turns a missing key into "null", so anything but "once" keeps ALWAYS.
        if ("once".equalsIgnoreCase(String.valueOf(JsonCaseUtil.getString(root, "showFrequency")).trim())) {
            showFrequency = ShowFrequency.ONCE;
        }
        title = text(root, "title");
        JsonObject sub = JsonCaseUtil.getObjectIgnoreCase(root, "subhead");
        if (sub != null) {
            // A subhead that is present is shown unless it says "enabled": false.
            subhead.enabled = JsonCaseUtil.getBoolean(sub, "enabled", true);
            subhead.text = text(sub, "text");
        }
        contents = text(root, "contents");
        contentUrl = text(root, "contentUrl");
    }

    private static LocalizedText text(JsonObject obj, String key) {
        return new LocalizedText(JsonCaseUtil.readLangMap(JsonCaseUtil.getIgnoreCase(obj, key)));
    }

    private static Path statePath() {
        return Json5Util.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "notice_state");
    }

    public boolean isNoticeEnabled() {
        return enabled;
    }

    public ShowFrequency getShowFrequency() {
        return showFrequency;
    }

    public boolean isNeverShow() {
        return neverShow;
    }

    /** Kept in the notice state file at once. */
    public void setNeverShow(boolean neverShow) {
        // The field is set before the write, so a failed write still hides the notice for this
        // session.
        this.neverShow = neverShow;
        JsonObject state = new JsonObject();
        state.addProperty("neverShow", neverShow);
        try {
            DcConfigIO.write(statePath(), state, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    public LocalizedText getTitle() {
        return title;
    }

    public Subhead getSubhead() {
        return subhead;
    }

    public LocalizedText getContents() {
        return contents;
    }

    /** Null when the contents are local only. */
    public String getContentUrl(String lang) {
        String url = contentUrl.resolve(lang);
        // A blank value counts as no URL. Otherwise the URL is returned trimmed.
        return url.isBlank() ? null : url.trim();
    }

    /**
     * Fetches the contents for lang from its URL (blocking; call it off the render thread). Null
     * when there is no URL or the fetch fails, so the caller keeps the local contents.
     */
    public String resolveContents(String lang) {
        String url = getContentUrl(lang);
        try {
            return url == null ? null : DlcDownloadService.fetchText(url);
        } catch (IOException e) {
            return null;
        }
    }
}
