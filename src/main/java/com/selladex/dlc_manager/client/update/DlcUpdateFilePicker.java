package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native file dialogs (LWJGL's tinyfd, shipped with the game). Each returns null when cancelled.
 */
public final class DlcUpdateFilePicker {
    private DlcUpdateFilePicker() {
    }

    public static Path pickUpdateZip(String title) {
        // No .zip filter is passed, so any file can be chosen here.
        return pickAnyFile(title);
    }

    public static Path pickAnyFile(String title) {
        // The default path and filter arguments are null and multiple selection is off, so the
        // dialog shows all files and returns one path.
        return toPath(TinyFileDialogs.tinyfd_openFileDialog(title, null, null, null, false));
    }

    /**
     * The answer may be a folder; the caller then puts {@code defaultFileName} in it.
     */
    public static Path pickSaveFile(String title, String defaultFileName) {
        return toPath(TinyFileDialogs.tinyfd_saveFileDialog(title, defaultFileName, null, null));
    }

    private static Path toPath(String answer) {
        // A blank answer counts as a cancel, like null.
        return answer == null || answer.isBlank() ? null : Path.of(answer);
    }
}
