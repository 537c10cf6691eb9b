/*
 * Implements the bodies of the dlcmanager server subcommands. Each public handler returns 1 when
 * work was accepted or started and 0 when it was refused. Every handler first runs the same two
 * gates, isDedicatedServer then isServerSupportEnabled, and acts only after both pass. The update
 * and self-update handlers send an immediate message, do the check and download on a
 * CompletableFuture worker, and route the outcome messages back through execute.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class DlcServerCommandHandlers {
    private DlcServerCommandHandlers() {
    }

    /**
     * Sends only a hint message and does no update work itself; it returns 1 once both gates pass.
     */
    public static int handleServerManager(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        // isServerSupportEnabled sends its own failure message, so nothing more is sent here.
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        sendSuccess(source, Component.m_237115_("dlc_manager.server.command_open_hint"));
        return 1;
    }

    public static int handleServerUpdate(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }

        // Sent before the background work starts, so the caller gets feedback at once; the 1
        // returned below means the job was scheduled, not that it succeeded.
        sendSuccess(source, Component.m_237115_("dlc_manager.update.applying"));
        CompletableFuture.runAsync(() -> {
            DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
            boolean hasUpdate = check != null && check.hasUpdates();
            if (!hasUpdate) {
                execute(source, () -> sendSuccess(source, Component.m_237115_("dlc_manager.update.no_updates")));
                return;
            }
            // The outcome splits three ways: success sends the success and then the restart
            // message, isMissing sends the missing title, and anything else sends the generic
            // failure.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(check.getUpdates(), false);
            if (result.isSuccess()) {
                execute(source, () -> {
                    sendSuccess(source, Component.m_237115_("dlc_manager.update.success"));
                    sendSuccess(source, Component.m_237115_("dlc_manager.update.restart"));
                });
            } else if (result.isMissing()) {
                execute(source, () -> sendFailure(source, Component.m_237115_("dlc_manager.update.missing_title")));
            } else {
                execute(source, () -> sendFailure(source, Component.m_237115_("dlc_manager.update.failed")));
            }
        });
        return 1;
    }

    public static int handleServerUpdateManager(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        if (!DlcPathConfig.isUpdateManagerOn()) {
            sendFailure(source, Component.m_237115_("dlc_manager.update.no_updates"));
            return 0;
        }

        // Unlike handleServerUpdate, this check runs on the calling thread, and it only counts
        // pending updates without applying them.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        boolean hasUpdate = check != null && check.hasUpdates();
        if (hasUpdate) {
            // A null list counts as 0 rather than being dereferenced; the count fills the argument
            // of the update-list message.
            int count = check.getUpdates() == null ? 0 : check.getUpdates().size();
            sendSuccess(source, Component.m_237110_("dlc_manager.server.command_update_list", count));
            return 1;
        }
        sendSuccess(source, Component.m_237115_("dlc_manager.update.no_updates"));
        // Returns 0 even though a success-style message was sent, so the no-update case gives a
        // zero command result.
        return 0;
    }

    public static int handleServerSelfUpdate(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }

        sendSuccess(source, Component.m_237115_("dlc_manager.self_update.checking"));
        CompletableFuture.runAsync(() -> {
            DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
            // A null result, or one whose hasUpdate is false, ends the job with the none message,
            // and no download is attempted.
            if (result == null || !result.hasUpdate) {
                execute(source, () -> sendSuccess(source, Component.m_237115_("dlc_manager.self_update.none")));
                return;
            }
            DlcSelfUpdateService.DownloadResult download = DlcSelfUpdateService.downloadUpdate(result);
            if (download.success) {
                execute(source, () -> sendSuccess(source, Component.m_237115_("dlc_manager.self_update.restart")));
            } else {
                execute(source, () -> sendFailure(source, Component.m_237115_("dlc_manager.self_update.failed")));
            }
        });
        return 1;
    }

    public static int handleServerPush(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }

        sendFailure(source, Component.m_237115_("dlc_manager.server.command_push_unavailable"));
        return 0;
    }

    /**
     * Returns false for a null source or when m_81377_ yields no server; otherwise the result is
     * whatever m_6982_ reports for that server.
     */
    private static boolean isDedicatedServer(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        MinecraftServer server = source.m_81377_();
        return server != null && server.m_6982_();
    }

    /**
     * Reads the server-support flag on every call; when the flag is off, sends the disabled
     * message itself before returning false.
     */
    private static boolean isServerSupportEnabled(CommandSourceStack source) {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            sendFailure(source, Component.m_237115_("dlc_manager.server.command_disabled"));
            return false;
        }
        return true;
    }

    /**
     * Queues the runnable on the server through execute, so messages from the worker thread are
     * sent on the server thread; with no server it runs at once on the current thread.
     */
    private static void execute(CommandSourceStack source, Runnable runnable) {
        MinecraftServer server = source.m_81377_();
        if (server != null) {
            server.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Passes a supplier of the message together with false; every success message in this class
     * goes through here.
     */
    private static void sendSuccess(CommandSourceStack source, Component message) {
        source.m_288197_(() -> message, false);
    }

    private static void sendFailure(CommandSourceStack source, Component message) {
        source.m_81352_(message);
    }
}
