package com.selladex.dlc_manager.world;

import com.selladex.dlc_manager.server.DlcServerListener;
import com.selladex.dlc_manager.server.DlcServerUpdateNotifier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Server-side game events of the mod: a player logging in is told about a pending self-update, and
 * the DLC server ({@link DlcServerListener}) runs from the server's start to its stop.
 */
public final class DlcWorldSync {
    private DlcWorldSync() {
    }

    /**
     * Start and stop are registered together, so the listener's socket and cancel flag follow the
     * server's life.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(DlcWorldSync::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(DlcServerListener::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(DlcServerListener::onServerStopping);
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are told about the pending update.
        if (event.getEntity() instanceof ServerPlayer player) {
            DlcServerUpdateNotifier.onPlayerJoin(player);
        }
    }
}
