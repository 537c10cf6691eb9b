package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonElement;

/**
 * One pending update package on the server. {@code changelog} is the package manifest's changelog
 * as it stands (a text or a language-to-text object).
 */
public class DlcServerUpdateInfo {
    public boolean hidden;
    public String dlcOld;
    public String dlcNew;
    /**
     * Kept as a raw JsonElement because it may be a string or an object.
     */
    public JsonElement changelog;
}
