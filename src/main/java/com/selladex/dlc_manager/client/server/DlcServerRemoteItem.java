package com.selladex.dlc_manager.client.server;

import java.util.Map;

/**
 * A remote-source DLC the server lacks, and its progress inside a remote download job.
 */
public class DlcServerRemoteItem extends DlcServerItemProgress {
    public String key;
    public String name;
    public Map<String, String> displayNames;
}
