package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client entry points of the update manager; session state lives in {@link DlcUpdateRuntime}.
 */
public final class DlcUpdateClient {
    private DlcUpdateClient() {
    }

    /**
     * Does nothing while the update manager is switched off in the config.
     */
    public static void openUpdateManager(Screen parent) {
        // The config switch is read on every call, so turning it off takes effect without a
        // restart.
        if (DlcUpdateRuntime.isUpdateManagerEnabled()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateManagerScreen(parent));
        }
    }

    /**
     * The manual prompt (no "skip this update").
     */
    public static void showPrompt(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        // Unlike openUpdateManager, this opens even while the update manager is switched off in
        // the config.
        Minecraft.m_91087_().m_91152_(new DlcUpdatePromptScreen(parent, result));
    }

    /**
     * Both flag methods delegate to DlcUpdateRuntime, which holds the prompted flag.
     */
    public static boolean isPrompted() {
        return DlcUpdateRuntime.isPrompted();
    }

    public static void markPrompted() {
        DlcUpdateRuntime.markPrompted();
    }
}
