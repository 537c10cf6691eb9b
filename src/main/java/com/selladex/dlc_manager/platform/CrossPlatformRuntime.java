package com.selladex.dlc_manager.platform;

import java.nio.file.Path;

/**
 * What the mod asks of the loader and the game, behind one facade. The loader's services install
 * the provider first thing ({@link ForgePlatformServices#init()}).
 */
public final class CrossPlatformRuntime {
    /**
     * volatile, so a provider installed on one thread is seen by all. Until install runs, every
     * call below throws NullPointerException.
     */
    private static volatile Provider provider;

    private CrossPlatformRuntime() {
    }

    /** The client values (language, player) fall back to "en_us" and "" where there is no client. */
    public interface Provider {
        Path gameDir();

        Path configDir();

        boolean isModLoaded(String modId);

        String mcVersion();

        String loaderName();

        String languageCode();

        String playerName();

        String playerUuid();
    }

    public static void install(Provider services) {
        // A later call replaces the provider.
        provider = services;
    }

    public static Path gameDir() {
        return provider.gameDir();
    }

    public static Path configDir() {
        return provider.configDir();
    }

    public static boolean isModLoaded(String modId) {
        return provider.isModLoaded(modId);
    }

    public static String mcVersion() {
        return provider.mcVersion();
    }

    public static String loaderName() {
        return provider.loaderName();
    }

    /** The client language, e.g. "en_us". */
    public static String languageCode() {
        return provider.languageCode();
    }

    public static String playerName() {
        return provider.playerName();
    }

    public static String playerUuid() {
        return provider.playerUuid();
    }
}
