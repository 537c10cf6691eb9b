package com.selladex.dlc_manager.client.server;

/**
 * Byte progress and outcome of one item inside a server download job.
 */
public class DlcServerItemProgress {
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
}
