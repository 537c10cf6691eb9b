package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The remote server's config as MaLiLib options for DlcServerConfigMaLiLibScreen: the sections
 * server, ui, paths and downloads of its config file, one option per key. Each option is named by
 * its translation key. Defaults are the local config's values; sizes stay whole MB and timeouts
 * whole seconds, as in the file. Only the port is kept in range (1..65535), like the older
 * DlcServerConfigScreen does.
 */
public final class DlcServerConfigClient {
    /**
     * Declared above the static block, so it is filled before any local() call there. It is read
     * once, at class initialization.
     */
    private static final JsonObject LOCAL = DlcPathConfig.toJson();
    // section -> JSON key -> option, in screen order
    private static final Map<String, Map<String, ConfigBase<?>>> SECTIONS = new LinkedHashMap<>();

    static {
        // Registration order becomes both the screen order and the key order in toJson(), since
        // both maps are LinkedHashMaps.
        bool("server", "serverSupport", "dlc_manager.config.ui.serverSupport");
        // This is the only clamped option; the server file stores the port as a plain int.
        integer("server", "serverPort", "dlc_manager.config.ui.serverPort", 1, 65535);
        text("server", "serverPassword", "dlc_manager.config.ui.serverPassword");
        bool("ui", "isEnableAllButtonShown", "dlc_manager.config.ui.isEnableAllButtonShown");
        bool("ui", "isUpdateManagerOn", "dlc_manager.config.ui.isUpdateManagerOn");
        bool("ui", "isSelfUpdateAutoCheckOn", "dlc_manager.config.ui.isSelfUpdateAutoCheckOn");
        bool("ui", "isPresetFuncOn", "dlc_manager.config.ui.isPresetFuncOn");
        text("paths", "dlcRoot", "dlc_manager.config.dlc_root");
        text("paths", "taczRoot", "dlc_manager.config.tacz_root");
        text("paths", "resourcepackRoot", "dlc_manager.config.resourcepack_root");
        text("paths", "datapackRoot", "dlc_manager.config.datapack_root");
        // The full int range means no clamping, so the server's own value, even 0 or negative,
        // shows and saves as it is.
        integer("downloads", "maxConcurrentDownloads", "dlc_manager.config.download.max_concurrent", Integer.MIN_VALUE, Integer.MAX_VALUE);
        integer("downloads", "maxSegmentsPerFile", "dlc_manager.config.download.max_segments", Integer.MIN_VALUE, Integer.MAX_VALUE);
        // The JSON key counts whole MB, whatever its translation key says; no conversion to bytes
        // happens here.
        integer("downloads", "minSegmentMB", "dlc_manager.config.download.min_segment_bytes", Integer.MIN_VALUE, Integer.MAX_VALUE);
        integer("downloads", "maxRetryCount", "dlc_manager.config.download.max_retry", Integer.MIN_VALUE, Integer.MAX_VALUE);
        integer("downloads", "connectTimeoutSeconds", "dlc_manager.config.download.connect_timeout", Integer.MIN_VALUE, Integer.MAX_VALUE);
        integer("downloads", "taskTimeoutSeconds", "dlc_manager.config.download.task_timeout", Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private DlcServerConfigClient() {
    }

    public static List<IConfigBase> getServerConfigs() {
        return configs("server");
    }

    public static List<IConfigBase> getUiConfigs() {
        return configs("ui");
    }

    public static List<IConfigBase> getPathConfigs() {
        return configs("paths");
    }

    public static List<IConfigBase> getDownloadConfigs() {
        return configs("downloads");
    }

    /**
     * Resets every option, then takes each key present in {@code root} (sections and keys matched
     * ignoring case). A value that is no primitive, or no number for a number option, keeps the
     * default.
     */
    public static void loadFromJson(JsonObject root) {
        // Sections are visited in registration order; sections and keys in root that are not
        // registered are ignored.
        for (Map.Entry<String, Map<String, ConfigBase<?>>> section : SECTIONS.entrySet()) {
            JsonObject source = JsonCaseUtil.getObjectIgnoreCase(root, section.getKey());
            for (Map.Entry<String, ConfigBase<?>> option : section.getValue().entrySet()) {
                // The reset runs before the lookup, so a key absent from this root never keeps a
                // value from an earlier load.
                option.getValue().resetToDefault();
                JsonElement value = JsonCaseUtil.getIgnoreCase(source, option.getKey());
                if (value != null && value.isJsonPrimitive()) {
                    option.getValue().setValueFromString(value.getAsString());
                }
            }
        }
    }

    /**
     * The options in the shape {@code {server, ui, paths, downloads}} that the server saves.
     */
    public static JsonObject toJson() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Map<String, ConfigBase<?>>> section : SECTIONS.entrySet()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, ConfigBase<?>> option : section.getValue().entrySet()) {
                ConfigBase<?> config = option.getValue();
                // Booleans and integers go out as JSON booleans and numbers; every other option
                // goes out as a string.
                if (config instanceof ConfigBoolean value) {
                    out.addProperty(option.getKey(), value.getBooleanValue());
                } else if (config instanceof ConfigInteger value) {
                    out.addProperty(option.getKey(), value.getIntegerValue());
                } else {
                    out.addProperty(option.getKey(), config.getStringValue());
                }
            }
            root.add(section.getKey(), out);
        }
        return root;
    }

    private static List<IConfigBase> configs(String section) {
        // A new list on every call, but it holds the shared option instances, so edits made on the
        // screen are what toJson() writes.
        return new ArrayList<>(SECTIONS.get(section).values());
    }

    private static JsonElement local(String section, String key) {
        // Throws if the section is missing; returns null for a missing key, which then fails in
        // bool, integer or text.
        return LOCAL.getAsJsonObject(section).get(key);
    }

    private static void add(String section, String key, ConfigBase<?> config) {
        // A section is created on its first option, which fixes the section order in SECTIONS.
        SECTIONS.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, config);
    }

    private static void bool(String section, String key, String name) {
        add(section, key, new ConfigBoolean(name, local(section, key).getAsBoolean(), ""));
    }

    private static void integer(String section, String key, String name, int min, int max) {
        add(section, key, new ConfigInteger(name, local(section, key).getAsInt(), min, max, ""));
    }

    private static void text(String section, String key, String name) {
        add(section, key, new ConfigString(name, local(section, key).getAsString(), ""));
    }
}
