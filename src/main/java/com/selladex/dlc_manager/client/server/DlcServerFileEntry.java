package com.selladex.dlc_manager.client.server;

/**
 * One entry of a server directory listing; {@code size} is in bytes.
 */
public class DlcServerFileEntry {
    public String name;
    public boolean dir;
    public long size;
}
