package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the local DLC list: a type header, a folder header over its items, an item, or the
 * redirect header and its link rows. Fields a row type does not use are null.
 */
public class DlcListRow {
    /**
     * Fields each type fills: GROUP_HEADER groupType; PATH_HEADER label, items, rootPath; ITEM
     * item; REDIRECT_HEADER label; REDIRECT_ITEM redirectEntry.
     */
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    private final RowType type;
    private final DlcType groupType;
    private final String label;
    private final List<DlcItem> items;
    private final boolean rootPath;
    private final DlcItem item;
    private final DlcRedirectEntry redirectEntry;

    /**
     * Private so that rows come only from the factories, each setting just its own fields and
     * leaving the rest null or false.
     */
    private DlcListRow(RowType type, DlcType groupType, String label, List<DlcItem> items, boolean rootPath,
                       DlcItem item, DlcRedirectEntry redirectEntry) {
        this.type = type;
        this.groupType = groupType;
        this.label = label;
        this.items = items;
        this.rootPath = rootPath;
        this.item = item;
        this.redirectEntry = redirectEntry;
    }

    public static DlcListRow groupHeader(DlcType type) {
        return new DlcListRow(RowType.GROUP_HEADER, type, null, null, false, null, null);
    }

    /** The header keeps the given list itself, so its group button sees the items' live states. */
    public static DlcListRow pathHeader(String label, List<DlcItem> items, boolean rootPath) {
        return new DlcListRow(RowType.PATH_HEADER, null, label, items, rootPath, null, null);
    }

    public static DlcListRow item(DlcItem item) {
        return new DlcListRow(RowType.ITEM, null, null, null, false, item, null);
    }

    public static DlcListRow redirectHeader(String label) {
        return new DlcListRow(RowType.REDIRECT_HEADER, null, label, null, false, null, null);
    }

    public static DlcListRow redirectItem(DlcRedirectEntry entry) {
        return new DlcListRow(RowType.REDIRECT_ITEM, null, null, null, false, null, entry);
    }

    public RowType getType() {
        return type;
    }

    /**
     * Null unless this is a group header.
     */
    public DlcType getGroupType() {
        return groupType;
    }

    /**
     * Set only for path and redirect headers.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Null unless a path header; any change to the list passed to pathHeader shows here.
     */
    public List<DlcItem> getItems() {
        return items;
    }

    /** True for the header over the items that sit directly in the DLC root. */
    public boolean isRootPath() {
        return rootPath;
    }

    /**
     * Null unless an item row.
     */
    public DlcItem getItem() {
        return item;
    }

    /**
     * Null unless a redirect link row.
     */
    public DlcRedirectEntry getRedirectEntry() {
        return redirectEntry;
    }
}
