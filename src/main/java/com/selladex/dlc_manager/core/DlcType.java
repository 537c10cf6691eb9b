package com.selladex.dlc_manager.core;

/**
 * The kinds of DLC content. The declaration order is the order of the groups on screen, and
 * UNKNOWN (anything else, copied to a target its metadata names) comes last.
 */
public enum DlcType {
    /**
     * Item ids begin with the constant's name, so renaming a constant gives every item of that
     * kind a new id.
     */
    MOD("dlc_manager.type.mod"),
    RESOURCE_PACK("dlc_manager.type.resource_pack"),
    DATA_PACK("dlc_manager.type.data_pack"),
    TACZ_PACK("dlc_manager.type.tacz_pack"),
    UNKNOWN("dlc_manager.type.unknown");

    private final String displayKey;

    DlcType(String displayKey) {
        this.displayKey = displayKey;
    }

    public String getDisplayKey() {
        return this.displayKey;
    }
}
