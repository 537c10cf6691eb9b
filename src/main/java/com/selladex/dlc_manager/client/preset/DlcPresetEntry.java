package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.List;
import java.util.Map;

/**
 * A preset a DLC pack defines: a named set of DLC identifiers to enable and of identifiers it
 * turns off. Read from the pack's presets file by gson; the status is set at runtime.
 */
public class DlcPresetEntry {
    private String id;
    /**
     * Keys are language codes, as passed to JsonCaseUtil.resolveLocalized.
     */
    private Map<String, String> displayName;
    private Map<String, String> tips;
    private boolean alarm;
    private List<String> enable;
    private List<String> conflicts;
    /**
     * Transient, so gson neither reads nor writes it; every load starts OFF.
     */
    private transient DlcPresetStatus status = DlcPresetStatus.OFF;

    public String getId() {
        return id;
    }

    public DlcPresetStatus getStatus() {
        return status;
    }

    public void setStatus(DlcPresetStatus status) {
        this.status = status;
    }

    /** The DLC identifiers the preset enables; never null. */
    public List<String> getEnable() {
        // Returns the parsed list itself, or an immutable empty list when absent, so callers must
        // not add to it.
        return enable == null ? List.of() : enable;
    }

    /** The DLC identifiers the preset keeps disabled; never null. */
    public List<String> getConflicts() {
        return conflicts == null ? List.of() : conflicts;
    }

    /** Enabling asks for confirmation first. */
    public boolean isAlarm() {
        return alarm;
    }

    /** The name for lang, else en_us, else the first one, else the id. */
    public String resolveDisplayName(String lang) {
        String name = JsonCaseUtil.resolveLocalized(displayName, lang);
        // A blank or missing name falls back to the id, which may itself be null.
        return name.isBlank() ? id : name;
    }

    /** The tip for lang, else en_us, else the first one; "" when there is none. */
    public String resolveTip(String lang) {
        return JsonCaseUtil.resolveLocalized(tips, lang);
    }
}
