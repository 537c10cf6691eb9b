/*
 * Keeps each DLC's enabled flag and applied target paths in a static map persisted as a JSON
 * config under the dlc_manager config directory. load must run first: it migrates legacy files,
 * resolves the config path, reads the map, then makes stored target paths and id keys relative to
 * the game directory and disables states whose targets are gone, saving only if any of those steps
 * changed something. getState and setState work on the in-memory map, so changes reach disk only
 * through save.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DlcConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, DlcState>>() {
    }.getType();
    private static Path configPath;
    /**
     * Keyed by DLC id; keys may embed a root path (see migrateIdKey), and values may be null.
     */
    private static Map<String, DlcState> stateById = new HashMap<>();

    public static void load() {
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        Path legacy = configDir.resolve("state.json");
        // The legacy state.json is migrated first; then the resolved config path is migrated and
        // its result becomes the path used for reading and saving.
        Json5Util.migrateLegacy(legacy, GSON);
        configPath = Json5Util.resolveConfigPath(configDir, "state");
        configPath = Json5Util.migrateLegacy(configPath, GSON);
        if (configPath != null && Files.exists(configPath)) {
            try {
                JsonObject root = DcConfigIO.read(configPath, DcConfigIO.Layout.GENERIC);
                if (root != null) {
                    DlcConfigData data = GSON.fromJson(root, DlcConfigData.class);
                    if (data != null && data.stateById != null) {
                        stateById = new HashMap<>(data.stateById);
                    }
                }
            } catch (Exception ignored) {
                // Any read or parse failure discards what was loaded and starts from an empty map.
                stateById = new HashMap<>();
            }
        }

        // Each migration is called before "|| migrated", so short-circuiting never skips one;
        // paths are rewritten before normalizeEnabledStates checks them on disk.
        boolean migrated = migrateStoredPaths();
        migrated = migrateStateIds() || migrated;
        migrated = normalizeEnabledStates() || migrated;
        if (migrated) {
            save();
        }

    }

    /**
     * Writes the whole map to configPath, which load must have set; an IOException is ignored,
     * leaving the file as it was.
     */
    public static void save() {
        try {
            Files.createDirectories(configPath.getParent());
            DlcConfigData data = new DlcConfigData();
            data.stateById = stateById;
            JsonObject root = GSON.toJsonTree(data).getAsJsonObject();
            DcConfigIO.write(configPath, root, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }

    }

    public static DlcState getState(String id) {
        return stateById.get(id);
    }

    public static void setState(String id, DlcState state) {
        stateById.put(id, state);
    }

    public static Map<String, DlcState> getAllStates() {
        // Read-only view that still reflects later setState calls.
        return Collections.unmodifiableMap(stateById);
    }

    // Rewrites absolute applied target paths inside the game directory as paths relative to it.
    private static boolean migrateStoredPaths() {
        if (stateById != null && !stateById.isEmpty()) {
            // Both the lexical game path and its real path with symlinks resolved are kept; the
            // real path stays null if it cannot be resolved.
            Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
            Path gameReal = null;

            try {
                gameReal = gameDir.toRealPath();
            } catch (Exception ignored) {
            }

            boolean changed = false;
            for (DlcState state : stateById.values()) {
                if (state == null || state.appliedTargets == null || state.appliedTargets.isEmpty()) {
                    continue;
                }

                List<String> migrated = new ArrayList<>();
                boolean localChanged = false;
                // Null or blank entries never reach the new list, but that list is stored only
                // when some entry was converted, so otherwise they remain.
                for (String raw : state.appliedTargets) {
                    if (raw != null && !raw.isBlank()) {
                        Path path = Path.of(raw);
                        if (!path.isAbsolute()) {
                            migrated.add(raw);
                        } else {
                            Path normalized = path.toAbsolutePath().normalize();
                            boolean converted = false;
                            // The real-path match comes first so targets reached through a symlink
                            // still convert, e.g. a path resolving to "/g/mods/x" with real game
                            // dir "/g" becomes "mods/x".
                            if (gameReal != null) {
                                try {
                                    Path pathReal = normalized.toRealPath();
                                    if (pathReal.startsWith(gameReal)) {
                                        migrated.add(gameReal.relativize(pathReal).toString());
                                        localChanged = true;
                                        converted = true;
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            // Lexical fallback when the real path fails, e.g. because the target
                            // no longer exists.
                            if (!converted && normalized.startsWith(gameDir)) {
                                migrated.add(gameDir.relativize(normalized).toString());
                                localChanged = true;
                                converted = true;
                            }

                            // Targets outside the game directory stay absolute, only normalized.
                            if (!converted) {
                                migrated.add(normalized.toString());
                            }
                        }
                    }
                }

                if (localChanged) {
                    state.appliedTargets = migrated;
                    changed = true;
                }
            }
            return changed;
        } else {
            return false;
        }
    }

    private static boolean migrateStateIds() {
        if (stateById != null && !stateById.isEmpty()) {
            Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
            Path gameReal = null;

            try {
                gameReal = gameDir.toRealPath();
            } catch (Exception ignored) {
            }

            boolean changed = false;
            // The rebuilt map replaces stateById only when at least one key changed.
            Map<String, DlcState> migrated = new HashMap<>();
            for (Map.Entry<String, DlcState> entry : stateById.entrySet()) {
                String key = entry.getKey();
                DlcState state = entry.getValue();
                String newKey = migrateIdKey(key, gameDir, gameReal);
                if (!newKey.equals(key)) {
                    changed = true;
                }

                // On key collisions an enabled state wins over a disabled one.
                DlcState existing = migrated.get(newKey);
                // Otherwise the entry met first keeps the key, which follows HashMap iteration
                // order.
                if (existing == null) {
                    migrated.put(newKey, state);
                } else if (state != null && state.enabled && !existing.enabled) {
                    migrated.put(newKey, state);
                }
            }

            if (changed) {
                stateById = migrated;
            }

            return changed;
        } else {
            return false;
        }
    }

    // Disables states whose applied targets are missing or no longer exist on disk.
    private static boolean normalizeEnabledStates() {
        if (stateById != null && !stateById.isEmpty()) {
            boolean changed = false;
            for (DlcState state : stateById.values()) {
                if (state == null || !state.enabled) {
                    continue;
                }

                // An enabled state with no recorded targets is disabled.
                if (state.appliedTargets == null || state.appliedTargets.isEmpty()) {
                    state.enabled = false;
                    changed = true;
                } else {
                    boolean allExist = true;
                    for (String raw : state.appliedTargets) {
                        // A blank or null entry counts as a missing target.
                        if (raw != null && !raw.isBlank()) {
                            Path path = resolveStoredPath(raw);
                            if (!Files.exists(path)) {
                                allExist = false;
                                break;
                            }
                        } else {
                            allExist = false;
                            break;
                        }
                    }

                    if (!allExist) {
                        state.enabled = false;
                        changed = true;
                    }
                }
            }
            return changed;
        } else {
            return false;
        }
    }

    /**
     * Null maps to the game directory itself; relative paths resolve against it and absolute ones
     * are returned unchanged.
     */
    private static Path resolveStoredPath(String raw) {
        if (raw == null) {
            return DlcPaths.gameDir();
        } else {
            Path path = Path.of(raw);
            return path.isAbsolute() ? path : DlcPaths.gameDir().resolve(raw);
        }
    }

    // Keys look like "prefix:root|suffix"; an absolute root inside the game directory is made relative.
    private static String migrateIdKey(String key, Path gameDir, Path gameReal) {
        if (key == null) {
            return "";
        } else {
            // The root lies between the first colon and the last pipe, e.g. "a:/g/x|b" with game
            // dir "/g" becomes "a:x|b".
            int colon = key.indexOf(':');
            int pipe = key.lastIndexOf('|');
            // Keys without a colon before their last pipe are returned unchanged.
            if (colon >= 0 && pipe >= 0 && pipe > colon) {
                String prefix = key.substring(0, colon + 1);
                String rootPart = key.substring(colon + 1, pipe);
                String suffix = key.substring(pipe);
                // Blank or relative roots, and root strings that Path.of rejects, leave the key
                // unchanged.
                if (rootPart.isBlank()) {
                    return key;
                } else {
                    try {
                        Path rootPath = Path.of(rootPart);
                        if (!rootPath.isAbsolute()) {
                            return key;
                        } else {
                            Path normalized = rootPath.toAbsolutePath().normalize();
                            if (gameReal != null) {
                                try {
                                    Path rootReal = normalized.toRealPath();
                                    if (rootReal.startsWith(gameReal)) {
                                        // As in migrateStoredPaths, the real-path match is tried
                                        // before the lexical one.
                                        return prefix + gameReal.relativize(rootReal) + suffix;
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            if (normalized.startsWith(gameDir)) {
                                return prefix + gameDir.relativize(normalized) + suffix;
                            } else {
                                return key;
                            }
                        }
                    } catch (Exception e) {
                        return key;
                    }
                }
            } else {
                return key;
            }
        }
    }

    /**
     * Mutable; the load migrations edit these fields in place.
     */
    public static class DlcState {
        public boolean enabled;
        public List<String> appliedTargets;
    }

    /**
     * Shape of the JSON root: one object field, stateById, holding the whole map.
     */
    private static class DlcConfigData {
        Map<String, DlcState> stateById;

    }
}
