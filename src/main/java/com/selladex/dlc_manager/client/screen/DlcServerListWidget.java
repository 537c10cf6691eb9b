package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

/**
 * The MaLiLib list of DlcServerMaLiLibScreen. It shows the screen's own rows list, so the screen
 * rebuilds that list and re-creates or re-inits the widget. Folder and item rows are 24 px high to
 * hold their 18 px buttons; group headers carry text only and are 18 px.
 */
public class DlcServerListWidget extends WidgetListBase<DlcServerListRow, DlcServerListEntry> {
    private final List<DlcServerListRow> rows;
    private final DlcServerMaLiLibScreen screen;

    public DlcServerListWidget(int x, int y, int width, int height, List<DlcServerListRow> rows, DlcServerMaLiLibScreen screen) {
        super(x, y, width, height, null);
        this.rows = rows;
        this.screen = screen;
        // This is the height of folder and item rows. getBrowserEntryHeightFor overrides it only
        // for group headers.
        this.browserEntryHeight = 24;
    }

    @Override
    protected Collection<DlcServerListRow> getAllEntries() {
        // This is the screen's live list, not a copy, so edits the screen makes show up when the
        // widget is refreshed or rebuilt.
        return this.rows;
    }

    @Override
    protected int getBrowserEntryHeightFor(DlcServerListRow row) {
        return row.getType() == DlcServerListRow.RowType.GROUP_HEADER ? 18 : this.browserEntryHeight;
    }

    @Override
    protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow row) {
        // The per-row height is passed in so each entry widget matches the 18 or 24 px slot the
        // list reserved.
        return new DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(row), isOdd, row, listIndex, this.screen);
    }
}
