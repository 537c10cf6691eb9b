/*
 * Holds the saved DLC servers and the last selected key in static state shared by every caller.
 * load replaces both from the servers config file, callers read or change them through the getters
 * and setters, and save writes the current state back, so changes stay in memory only until save
 * runs.
 */
package com.selladex.dlc_manager.client.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved servers and the last selected key, stored as {@code {entries:[...], lastSelectedKey}}
 * in {@code <configDir>/dlc_manager/servers.json5} beside the mod's other configs.
 */
public final class DlcServerList {
    private static final Gson GSON = new Gson();
    /**
     * getEntries hands out this list itself, so callers that edit it in place change what the next
     * save writes.
     */
    private static List<DlcServerEntry> entries = new ArrayList<>();
    private static String lastSelectedKey;

    private DlcServerList() {
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    public static void load() {
        // Reset before reading, so a missing file or any exception during the read leaves an empty
        // list and no key rather than the earlier state.
        entries = new ArrayList<>();
        lastSelectedKey = null;
        try {
            JsonObject root = DcConfigIO.read(path(), DcConfigIO.Layout.GENERIC);
            Data data = root == null ? null : GSON.fromJson(root, Data.class);
            if (data != null) {
                if (data.entries != null) {
                    // Copied into a new ArrayList so the held list can always be changed in place.
                    entries = new ArrayList<>(data.entries);
                }
                lastSelectedKey = data.lastSelectedKey;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Write errors are dropped, as for the mod's state file.
     */
    public static void save() {
        try {
            Path path = path();
            Data data = new Data();
            data.entries = entries;
            data.lastSelectedKey = lastSelectedKey;
            // Only IOException is caught here, so a runtime error while building the JSON tree
            // still reaches the caller.
            DcConfigIO.write(path, GSON.toJsonTree(data).getAsJsonObject(), DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    public static List<DlcServerEntry> getEntries() {
        return entries;
    }

    public static void setEntries(List<DlcServerEntry> list) {
        // A null list gives an empty one, and the given list is copied, so later changes to the
        // caller's list do not reach the saved state.
        entries = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static String getLastSelectedKey() {
        return lastSelectedKey;
    }

    public static void setLastSelectedKey(String key) {
        lastSelectedKey = key;
    }

    private static Path path() {
        return Json5Util.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "servers");
    }

    private static final class Data {
        List<DlcServerEntry> entries;
        String lastSelectedKey;
    }
}
