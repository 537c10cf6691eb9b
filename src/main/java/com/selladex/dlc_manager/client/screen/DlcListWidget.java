package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

/**
 * The scrolled list of the local DLC manager. It shows the screen's own rows list, which the screen
 * refills in place before it recreates the widget.
 */
public class DlcListWidget extends WidgetListBase<DlcListRow, DlcListEntry> {
    /**
     * Held by reference, so the widget needs no copy when the screen refills it.
     */
    private final List<DlcListRow> rows;

    public DlcListWidget(int x, int y, int width, int height, List<DlcListRow> rows) {
        super(x, y, width, height, null);
        this.rows = rows;
        // Each row centres an 18 px button.
        this.browserEntryHeight = 22;
    }

    @Override
    protected Collection<DlcListRow> getAllEntries() {
        return this.rows;
    }

    @Override
    protected DlcListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcListRow entry) {
        // Height comes per row from getBrowserEntryHeightFor; listIndex is passed through
        // unchanged.
        return new DlcListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex);
    }
}
