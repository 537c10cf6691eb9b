package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonElement;

/**
 * One applied (or offered) update step, as kept in the history and sent by a server in its update
 * state; plain gson fields.
 */
public class DlcUpdateMeta {
    /**
     * These are null when a history file lacks the key. listUpdateHistoryFrom stops at an entry
     * whose dlcNew does not match its file name.
     */
    private String dlcOld;
    private String dlcNew;
    /**
     * This is package-private with no setter, so applyPackage sets it directly.
     */
    boolean hidden;
    private JsonElement changelog;

    public String getDlcOld() {
        return dlcOld;
    }

    public void setDlcOld(String dlcOld) {
        this.dlcOld = dlcOld;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    public void setDlcNew(String dlcNew) {
        this.dlcNew = dlcNew;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setChangelog(JsonElement changelog) {
        this.changelog = changelog;
    }

    public String resolveChangelog(String lang) {
        return DlcUpdateManifest.resolveText(changelog, lang);
    }
}
