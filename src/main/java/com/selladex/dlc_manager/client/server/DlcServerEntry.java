package com.selladex.dlc_manager.client.server;

import java.util.Locale;

/**
 * A saved DLC server: where its DLC-server port listens (not the game port), the password for it,
 * and the RCON settings remembered by the RCON screen. Persisted by {@link DlcServerList}.
 */
public class DlcServerEntry {
    public String name;
    public String host;
    public int port;
    public boolean useTcp;
    public String password;
    /** Zero or less means no RCON port was saved. */
    public int rconPort;
    public String rconPassword;

    /**
     * The trimmed, lower-cased host. The port is not part of the key, so an entry found by key can
     * take a new port.
     */
    public String getKey() {
        // The port is left out of the key, so an entry found by key can take a new port.
        return this.host == null ? "" : this.host.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank name falls back to the host as typed (untrimmed); a null host gives an empty string.
     */
    public String getDisplayName() {
        if (this.name != null && !this.name.isBlank()) {
            return this.name;
        }
        return this.host == null ? "" : this.host;
    }
}
