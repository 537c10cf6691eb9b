/*
 * Mod entry point: it initializes ForgePlatformServices and then the core bootstrap before
 * anything else. On the client only, it hooks client setup onto the mod event bus. On every side
 * it then registers world sync and server commands.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.bootstrap.DlcBootstrap;
import com.selladex.dlc_manager.platform.ForgePlatformServices;
import com.selladex.dlc_manager.server.DlcServerCommands;
import com.selladex.dlc_manager.world.DlcWorldSync;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(DlcManager.MOD_ID)
public class DlcManager {
    public static final String MOD_ID = "dlc_manager";

    public DlcManager() {
        ForgePlatformServices.init();
        DlcBootstrap.initializeCore();

        // Only the client branch uses the mod bus; world sync and server commands register without
        // it.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // ===== 客户端注册（只在客户端执行） =====
        if (FMLEnvironment.dist == Dist.CLIENT) {
    DlcManagerClient.init(modBus);
        }

        // ===== 通用注册（客户端 + 服务端） =====
        DlcWorldSync.register();
    DlcServerCommands.register();
    }
}
