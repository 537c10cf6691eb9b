// Stand-in for MaLiLib's WidgetListEntryBase (fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase): one row of a
// WidgetListBase, holding its entry.
package fi.dy.masa.malilib.gui.widgets;

public class WidgetListEntryBase<TYPE> extends WidgetContainer {
    protected final TYPE entry;

    /**
     * listIndex is not kept here; MaLiLib's entry stores it.
     */
    public WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
    }
}
