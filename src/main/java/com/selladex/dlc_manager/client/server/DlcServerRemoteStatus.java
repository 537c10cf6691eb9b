package com.selladex.dlc_manager.client.server;

import java.util.List;

/**
 * Progress of the server's current remote download job.
 */
public class DlcServerRemoteStatus extends DlcServerJobStatus {
    public List<DlcServerRemoteItem> items;
}
