package com.selladex.dlc_manager.client.server;

import java.util.List;

/**
 * Progress of the server's current remote download job.
 */
public class DlcServerRemoteStatus {
    public boolean finished;
    public boolean success;
    public List<DlcServerRemoteItem> items;
    public long totalBytes;
    public long downloadedBytes;
    public int totalCount;
    public int completedCount;
}
