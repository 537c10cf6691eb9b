/*
 * Sends a joining player a message when a newer version is available, after checking server
 * support, m_20310_(2), the auto-check flag and m_6982_. Only one background self-update check
 * runs per process, claimed through CHECKED. Its result is kept in lastResult and reused for later
 * joiners.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DlcServerUpdateNotifier {
    private static final AtomicBoolean CHECKED = new AtomicBoolean(false);
    private static volatile DlcSelfUpdateService.SelfUpdateResult lastResult;

    private DlcServerUpdateNotifier() {
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            return;
        }
        if (player == null || !player.m_20310_(2)) {
            return;
        }
        if (!DlcPathConfig.isSelfUpdateAutoCheckOn()) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null || !server.m_6982_()) {
            return;
        }
        // Once the check has been claimed, later joins only read the cached result; a join while
        // the check is still running finds lastResult null and gets no message.
        if (CHECKED.get()) {
            sendIfUpdate(player);
            return;
        }
        // compareAndSet lets exactly one thread start the check, even if two joins pass the get
        // above at the same time.
        if (!CHECKED.compareAndSet(false, true)) {
            sendIfUpdate(player);
            return;
        }
        CompletableFuture.runAsync(() -> {
            DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
            lastResult = result;
            if (result != null && result.hasUpdate) {
                // Sent back through server.execute, so the player is messaged on the server
                // thread; CHECKED stays set whatever the result, so the check is not repeated.
                server.execute(() -> sendIfUpdate(player));
            }
        });
    }

    private static void sendIfUpdate(ServerPlayer player) {
        DlcSelfUpdateService.SelfUpdateResult result = lastResult;
        if (result == null || !result.hasUpdate) {
            return;
        }
        // Null versions become empty strings, so neither translation argument is null.
        String current = result.currentVersion == null ? "" : result.currentVersion;
        String latest = result.latestVersion == null ? "" : result.latestVersion;
        player.m_213846_(Component.m_237110_("dlc_manager.server.self_update_available", current, latest));
    }
}
