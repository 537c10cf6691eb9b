package com.selladex.dlc_manager.client.server;

import java.util.List;

/**
 * Progress of the server's current required download job; {@code error} is set when it failed.
 */
public class DlcServerRequiredStatus extends DlcServerJobStatus {
    public String error;
    public List<DlcServerRequiredProgressItem> items;
}
