package com.selladex.dlc_manager.bootstrap;

import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Start-up common to client and dedicated server: settings, stored DLC states and the DLC root.
 * Touches no client class.
 */
public final class DlcBootstrap {
    private DlcBootstrap() {
    }

    public static void initializeCore() {
        DlcPathConfig.load();
        DlcConfig.load();
        try {
            // Runs after DlcPathConfig.load() because the root comes from that config. A failure
            // to create it is swallowed and start-up goes on.
            Files.createDirectories(DlcPathConfig.getDlcRoot());
        } catch (IOException ignored) {
        }
    }
}
