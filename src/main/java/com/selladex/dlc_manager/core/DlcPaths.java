/*
 * Collects path lookups for the game directory and the DLC folders, delegating to the platform
 * runtime and DlcPathConfig, and adds helpers that resolve stored applied target strings and guess
 * whether a target is a directory.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Files;
import java.nio.file.Path;

public class DlcPaths {
    public static Path gameDir() {
        return CrossPlatformRuntime.gameDir();
    }

    public static Path dlcRoot() {
        return DlcPathConfig.getDlcRoot();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    public static Path resourcePacksDir() {
        return DlcPathConfig.getResourcepackRoot();
    }

    public static Path taczDir() {
        return gameDir().resolve("tacz");
    }

    public static Path datapackStagingDir() {
        return DlcPathConfig.getDatapackRoot();
    }

    /**
     * Null or blank gives null; relative paths resolve against the game directory, then normalize,
     * e.g. "mods/a/../b.jar" becomes "<game>/mods/b.jar".
     */
    public static Path resolveAppliedTarget(String raw) {
        if (raw != null && !raw.isBlank()) {
            Path path = Path.of(raw);
            if (!path.isAbsolute()) {
                path = gameDir().resolve(path);
            }

            return path.normalize();
        } else {
            return null;
        }
    }

    /**
     * Checks in order: a trailing slash, then a source that is a directory, then a missing
     * resolved target counts as a directory; only an existing resolved path is tested directly,
     * and a null one gives false.
     */
    public static boolean isAppliedTargetDirectory(String raw, Path resolved, Path source) {
        if (raw != null && (raw.endsWith("/") || raw.endsWith("\\"))) {
            return true;
        } else if (source != null && Files.isDirectory(source)) {
            return true;
        } else {
            if (resolved == null) {
                return false;
            } else {
                return !Files.exists(resolved) ? true : Files.isDirectory(resolved);
            }
        }
    }
}
