/*
 * Answers the runtime facade from Forge: game and config dirs from FMLPaths, mod presence from
 * ModList, the game version from FMLLoader, and a fixed loader name. The language and player
 * queries first check the distribution and only then consult the nested lookups; otherwise they
 * return "en_us" or "".
 */
package com.selladex.dlc_manager.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import java.nio.file.Path;

/**
 * The Forge side of {@link CrossPlatformRuntime}. Client classes are only reached through
 * {@link ClientLookups}, which is loaded only when the game runs as a client.
 */
public final class ForgePlatformServices implements CrossPlatformRuntime.Provider {
    /**
     * Private, so init is the only way an instance is made.
     */
    private ForgePlatformServices() {
    }

    /** Installs the Forge provider; calling it again changes nothing. */
    public static void init() {
        CrossPlatformRuntime.install(new ForgePlatformServices());
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String mcVersion() {
        return FMLLoader.versionInfo().mcVersion();
    }

    @Override
    public String loaderName() {
        return "forge";
    }

    @Override
    public String languageCode() {
        // The side check precedes any reference to ClientLookups, so a dedicated server takes the
        // fallback without touching client types.
        return isClient() ? ClientLookups.languageCode() : "en_us";
    }

    @Override
    public String playerName() {
        return isClient() ? ClientLookups.playerName() : "";
    }

    @Override
    public String playerUuid() {
        return isClient() ? ClientLookups.playerUuid() : "";
    }

    private static boolean isClient() {
        // This is the physical side, so a client hosting its own world still counts as a client.
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    private static final class ClientLookups {
        static String languageCode() {
            Minecraft minecraft = Minecraft.m_91087_();
            // Falls back to "en_us" when either the instance or its f_91066_ is null.
            return minecraft == null || minecraft.f_91066_ == null ? "en_us" : minecraft.f_91066_.f_92075_;
        }

        static String playerName() {
            User user = user();
            return user == null ? "" : user.m_92546_();
        }

        static String playerUuid() {
            User user = user();
            return user == null ? "" : user.m_92545_();
        }

        private static User user() {
            Minecraft minecraft = Minecraft.m_91087_();
            // A null instance yields a null user, which playerName and playerUuid turn into "".
            return minecraft == null ? null : minecraft.m_91094_();
        }
    }
}
