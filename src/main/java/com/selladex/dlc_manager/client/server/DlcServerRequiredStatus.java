package com.selladex.dlc_manager.client.server;

import java.util.List;

/**
 * Progress of the server's current required download job; {@code error} is set when it failed.
 */
public class DlcServerRequiredStatus {
    public boolean finished;
    public boolean success;
    public String error;
    public List<DlcServerRequiredProgressItem> items;
    public long totalBytes;
    public long downloadedBytes;
    public int totalCount;
    public int completedCount;
}
