package com.selladex.dlc_manager.client.server;

/**
 * Progress of a server download job, summed over its items.
 */
public class DlcServerJobStatus {
    public boolean finished;
    public boolean success;
    public long totalBytes;
    public long downloadedBytes;
    public int totalCount;
    public int completedCount;
}
