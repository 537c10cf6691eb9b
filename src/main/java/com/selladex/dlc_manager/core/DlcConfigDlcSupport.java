package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Config DLCs overwrite a file outside the DLC root (an UNKNOWN item whose metadata says
 * "config": true). The original is moved aside to {@code <target>.dlcbak} while the DLC is applied
 * and moved back when it is removed; an empty backup file stands for "there was no original".
 * The backup's presence is what marks such an item as applied.
 */
public final class DlcConfigDlcSupport {
    private DlcConfigDlcSupport() {
    }

    public static boolean isConfigType(DlcItem item) {
        return item != null && item.isConfigType();
    }

    public static boolean hasBackupForTarget(Path target) {
        return target != null && Files.exists(backupPath(target));
    }

    private static Path backupPath(Path target) {
        return target.resolveSibling(target.getFileName() + ".dlcbak");
    }

    /** Moves the original aside; does nothing when a backup exists already. */
    static void backup(Path target) throws IOException {
        Path backup = backupPath(target);
        // An existing backup is kept, so applying twice does not replace the original with the
        // DLC's own copy.
        if (Files.exists(backup)) {
            return;
        }
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) {
            Files.move(target, backup);
        } else {
            // This empty marker records that there was no original, and it still marks the item as
            // applied.
            Files.createFile(backup);
        }
    }

    /** Removes the applied copy and puts the original back. */
    static void restore(Path target) throws IOException {
        Path backup = backupPath(target);
        if (!Files.exists(backup)) {
            return;
        }
        // The copy is deleted first because a plain Files.move fails when the target exists.
        DlcApplier.deleteRecursive(target);
        // An empty marker means there was no original, so the target is left absent.
        if (Files.isRegularFile(backup) && Files.size(backup) == 0) {
            Files.delete(backup);
        } else {
            Files.move(backup, target);
        }
    }
}
