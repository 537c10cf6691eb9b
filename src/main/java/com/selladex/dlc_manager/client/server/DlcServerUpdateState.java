package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;

import java.util.List;

/**
 * The server's update state: its versions, the version it was rolled back from (null if none),
 * the applied history, the pending updates and its pack-release settings.
 */
public class DlcServerUpdateState {
    public String baseVersion;
    public String dlcVersion;
    public String rollbackFrom;
    public String updateGithubRepo;
    public String modpackUrl;
    public List<DlcUpdateMeta> history;
    public List<DlcServerUpdateInfo> updates;
}
