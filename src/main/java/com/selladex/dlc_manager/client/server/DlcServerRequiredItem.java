package com.selladex.dlc_manager.client.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One entry of the server's required-DLC list with its state: {@code hasFile} once downloaded,
 * {@code needsApply} when downloaded but not yet applied, {@code applied} when in use.
 */
public class DlcServerRequiredItem {
    public String id;
    public boolean inList;
    public boolean hidden;
    public boolean hasFile;
    public boolean needsApply;
    public boolean applied;
    public Map<String, String> tips;
    public Map<String, String> displayNames;
    public String name;
    /** Never null: the screen walks it without a check. */
    public List<String> dependencies = new ArrayList<>();
}
