// Stand-in for MaLiLib's GuiScrollBar (fi.dy.masa.malilib.gui.GuiScrollBar): the scroll position of a list, as the
// index of its first shown entry, kept within 0..max.
package fi.dy.masa.malilib.gui;

/**
 * The selection listener is dropped here; MaLiLib's list keeps it and tells it of row selections.
 */
public class GuiScrollBar {
    private int value;
    private int maxValue;

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(value, this.maxValue));
    }

    public void offsetValue(int offset) {
        this.setValue(this.value + offset);
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(0, maxValue);
        this.setValue(this.value);
    }
}
