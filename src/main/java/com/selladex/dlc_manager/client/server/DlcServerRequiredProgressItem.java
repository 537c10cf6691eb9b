package com.selladex.dlc_manager.client.server;

/**
 * Progress of one required entry inside a required download job.
 */
public class DlcServerRequiredProgressItem {
    public String id;
    public String error;
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
}
