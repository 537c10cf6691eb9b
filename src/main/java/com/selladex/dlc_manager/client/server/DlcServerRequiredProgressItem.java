package com.selladex.dlc_manager.client.server;

/**
 * Progress of one required entry inside a required download job.
 */
public class DlcServerRequiredProgressItem extends DlcServerItemProgress {
    public String id;
    public String error;
}
