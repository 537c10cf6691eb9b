package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

/**
 * One row of the server DLC list: a type group header, a folder header over the items below it, or
 * one item.
 */
public class DlcServerListRow {
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM
    }

    private final RowType type;
    private final DlcType groupType;
    private final String label;
    private final List<DlcServerItem> items;
    private final boolean rootPath;
    private final DlcServerItem item;

    /**
     * Each factory sets only the fields its kind uses. The rest are null or false, so only the
     * getters matching getType() are meaningful.
     */
    private DlcServerListRow(RowType type, DlcType groupType, String label, List<DlcServerItem> items, boolean rootPath, DlcServerItem item) {
        this.type = type;
        this.groupType = groupType;
        this.label = label;
        this.items = items;
        this.rootPath = rootPath;
        this.item = item;
    }

    public static DlcServerListRow groupHeader(DlcType type) {
        // Group headers carry just their type; label, items and item stay null.
        return new DlcServerListRow(RowType.GROUP_HEADER, type, null, null, false, null);
    }

    /**
     * {@code items} are the items under the folder, switched together by the header's button; the
     * root folder's header has no button.
     */
    public static DlcServerListRow pathHeader(String label, List<DlcServerItem> items, boolean rootPath) {
        // The list is kept as passed, not copied, so the header's button acts on exactly the
        // caller's items.
        return new DlcServerListRow(RowType.PATH_HEADER, null, label, items, rootPath, null);
    }

    public static DlcServerListRow item(DlcServerItem item) {
        // An item row has no label or items of its own; everything comes from the wrapped item.
        return new DlcServerListRow(RowType.ITEM, null, null, null, false, item);
    }

    public RowType getType() {
        return this.type;
    }

    public DlcType getGroupType() {
        return this.groupType;
    }

    public String getLabel() {
        return this.label;
    }

    public List<DlcServerItem> getItems() {
        return this.items;
    }

    public boolean isRootPath() {
        return this.rootPath;
    }

    public DlcServerItem getItem() {
        return this.item;
    }
}
