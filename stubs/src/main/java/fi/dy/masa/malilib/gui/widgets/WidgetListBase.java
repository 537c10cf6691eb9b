// Stand-in for MaLiLib's WidgetListBase (fi.dy.masa.malilib.gui.widgets.WidgetListBase): a scrolled list. Subclasses
// give the rows (getAllEntries) and build one entry widget per row (createListEntryWidget); the list lays out as many
// as fit from the scroll bar's position down, and hands clicks, scrolling and keys to them (a click on a row beside
// its widgets is taken but selects nothing: the mod's lists have no selection listener). WIDGET is unbounded so that
// WidgetListConfigOptionsBase<?, ConfigOptionWrapper> is a legal type; entry widgets must be WidgetContainers.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.interfaces.ISelectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetListBase<TYPE, WIDGET> extends WidgetBase {
    protected final List<WidgetContainer> listWidgets = new ArrayList<>();
    private final GuiScrollBar scrollBar = new GuiScrollBar();
    private int shownScroll = -1;
    protected int browserEntryWidth;
    protected int browserEntryHeight = 22;

    public WidgetListBase(int x, int y, int width, int height, ISelectionListener<TYPE> selectionListener) {
        super(x, y, width, height);
        this.setSize(width, height);
    }

    /** The rows of the list, in display order. */
    protected abstract Collection<TYPE> getAllEntries();

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    protected int getBrowserEntryHeightFor(TYPE entry) {
        return this.browserEntryHeight;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.browserEntryWidth = width - 14;
    }

    public GuiScrollBar getScrollbar() {
        return this.scrollBar;
    }

    public void initGui() {
        this.refreshEntries();
    }

    /** Re-reads the rows and rebuilds the entry widgets shown from the scroll bar's position. */
    public void refreshEntries() {
        List<TYPE> entries = new ArrayList<>(this.getAllEntries());
        int bottom = this.y + this.height - 2;
        // The furthest scroll position is the first row of the longest tail that still fits.
        int max = entries.size();
        int used = this.y + 2;
        while (max > 0 && used + this.getBrowserEntryHeightFor(entries.get(max - 1)) <= bottom) {
            used += this.getBrowserEntryHeightFor(entries.get(--max));
        }
        this.scrollBar.setMaxValue(max);
        this.shownScroll = this.scrollBar.getValue();
        this.listWidgets.clear();
        int y = this.y + 2;
        for (int i = this.shownScroll; i < entries.size(); i++) {
            TYPE entry = entries.get(i);
            int entryHeight = this.getBrowserEntryHeightFor(entry);
            if (y + entryHeight > bottom) {
                break;
            }
            this.listWidgets.add((WidgetContainer) this.createListEntryWidget(this.x + 2, y, i, (i & 1) != 0, entry));
            y += entryHeight;
        }
    }

    private void syncScroll() {
        if (this.scrollBar.getValue() != this.shownScroll) {
            this.refreshEntries();
        }
    }

    /** Stand-in only: the entry widgets now on screen, top to bottom. */
    public List<WidgetContainer> getEntryWidgets() {
        this.syncScroll();
        return this.listWidgets;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        this.syncScroll();
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        for (WidgetContainer widget : new ArrayList<>(this.listWidgets)) {
            if (widget.onMouseClicked(mouseX, mouseY, mouseButton) || widget.isMouseOver(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double amount) {
        if (!this.isMouseOver(mouseX, mouseY) || amount == 0) {
            return false;
        }
        this.scrollBar.offsetValue(amount > 0 ? -1 : 1);
        this.syncScroll();
        return true;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (WidgetContainer widget : new ArrayList<>(this.listWidgets)) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        for (WidgetContainer widget : new ArrayList<>(this.listWidgets)) {
            if (widget.onCharTyped(charIn, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the rows are drawn; MaLiLib's list also draws its scroll bar here.
     */
    public void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.syncScroll();
        for (WidgetContainer widget : this.listWidgets) {
            widget.render(mouseX, mouseY, false, guiGraphics);
        }
    }
}
