package com.selladex.dlc_manager.client.server;

/**
 * The server's RCON settings from server.properties; the password itself is never sent.
 */
public class DlcServerRconInfo {
    public boolean enabled;
    public boolean passwordSet;
    public int port;
}
