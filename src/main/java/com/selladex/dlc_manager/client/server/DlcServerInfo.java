package com.selladex.dlc_manager.client.server;

import java.util.List;

/**
 * Reply of the info operation: the server's DLCs (hidden ones left out), the number of remote and
 * required DLCs it lacks, and its base and DLC versions.
 */
public class DlcServerInfo {
    public List<DlcServerItem> items;
    public int remoteMissing;
    public int requiredMissing;
    public boolean hasRequired;
    public String baseVersion;
    public String dlcVersion;
}
