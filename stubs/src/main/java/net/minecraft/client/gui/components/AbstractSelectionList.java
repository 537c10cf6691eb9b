// Stand-in for the game's AbstractSelectionList (net.minecraft.client.gui.components.AbstractSelectionList): a
// vertically scrolling list of entries, one row of itemHeight each from the top (plus 4 px), 220 px wide and centred.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        extends AbstractContainerEventHandler implements Renderable {
    private static final int ROW_WIDTH = 220;
    protected final int f_93387_;
    protected int f_93388_;
    protected int f_93390_;
    protected int f_93391_;
    private final List<E> entries = new ArrayList<>();
    private double scroll;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.f_93388_ = width;
        this.f_93390_ = top;
        this.f_93391_ = bottom;
        this.f_93387_ = itemHeight;
    }

    /** Whether the dirt background is drawn; nothing is drawn in the stand-in. */
    public void m_93488_(boolean renderBackground) {
    }

    protected final void m_93516_() {
        entries.clear();
        scroll = 0;
    }

    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    @Override
    public List<E> m_6702_() {
        return entries;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the entry rows are drawn; the game's list also draws its background, the selection
        // outline and the scrollbar.
        E hovered = entryAt(mouseX, mouseY);
        int left = f_93388_ / 2 - ROW_WIDTH / 2 + 2;
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + f_93387_ >= f_93390_ && top <= f_93391_) {
                entries.get(i).m_6311_(guiGraphics, i, top, left, ROW_WIDTH, f_93387_ - 4, mouseX, mouseY,
                        entries.get(i) == hovered, partialTick);
            }
        }
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY < f_93391_ && mouseX >= 0 && mouseX < f_93388_;
    }

    /** A click on a row goes to its entry, which then has the focus. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only clicks on entry rows are taken; the game's list also starts scrollbar drags and
        // handles header clicks.
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            m_7522_(entry);
            return true;
        }
        return false;
    }

    /** One notch scrolls half a row, within the list's length. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int max = Math.max(0, entries.size() * f_93387_ - (f_93391_ - f_93390_ - 4));
        scroll = Math.max(0, Math.min(max, scroll - delta * f_93387_ / 2.0));
        return true;
    }

    private int rowTop(int index) {
        return f_93390_ + 4 - (int) scroll + index * f_93387_;
    }

    private E entryAt(double mouseX, double mouseY) {
        if (!m_5953_(mouseX, mouseY) || mouseX >= m_5756_() || Math.abs(mouseX - f_93388_ / 2.0) > ROW_WIDTH / 2.0) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - f_93390_ + scroll - 4);
        int index = offset / f_93387_;
        return offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
