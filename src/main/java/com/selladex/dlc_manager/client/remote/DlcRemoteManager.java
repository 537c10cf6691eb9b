/*
 * Static entry point for remote DLC: each method forwards to DlcRemoteRuntime unchanged, except
 * tryShowFromManager, which also opens a download screen when the runtime reports missing entries.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class DlcRemoteManager {
    private DlcRemoteManager() {
    }

    /**
     * Polls the runtime for entries missing for the manager prompt; with an empty list it leaves
     * the current screen alone and returns false, otherwise it opens DlcRemoteDownloadScreen over
     * parent and returns true.
     */
    public static boolean tryShowFromManager(Screen parent) {
        List<DlcRemoteEntry> missing = DlcRemoteRuntime.pollMissingForManagerPrompt();
        if (missing.isEmpty()) {
            return false;
        }
        Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(parent, missing));
        return true;
    }

    public static boolean hasMissing() {
        return DlcRemoteRuntime.hasMissing();
    }

    public static List<DlcRemoteEntry> collectMissing() {
        return DlcRemoteRuntime.collectMissing();
    }

    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        DlcRemoteRuntime.writeInfoFile(dlcRoot, entry, fileName);
    }

    public static void updateFileNameKey(DlcRemoteEntry entry, String newName) {
        DlcRemoteRuntime.updateFileNameKey(entry, newName);
    }
}
