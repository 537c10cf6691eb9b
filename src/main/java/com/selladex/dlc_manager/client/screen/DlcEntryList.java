/*
 * Scrolling list that mixes path headers, group headers and DlcItem rows, where each row's
 * checkbox writes straight back to its item's enabled flag. setEntries replaces the list contents
 * and rebuilds items from the DlcItemEntry rows only, in the same order, so getItems exposes the
 * live items that the checkboxes edit.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

public class DlcEntryList extends ObjectSelectionList<DlcEntryList.Entry> {
    private final List<DlcItem> items = new ArrayList<>();

    public DlcEntryList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        super(minecraft, width, height, top, bottom, itemHeight);
        m_93488_(false);
    }

    public void setEntries(List<Entry> entries) {
        // Existing children and items are cleared together, so items never holds rows from an
        // earlier call; header entries are added to the list but not to items.
        m_93516_();
        items.clear();
        for (Entry entry : entries) {
            m_7085_(entry);
            if (entry instanceof DlcItemEntry itemEntry) {
                items.add(itemEntry.getItem());
            }
        }
    }

    /**
     * Returns the backing list itself, which the next setEntries call clears and refills.
     */
    public List<DlcItem> getItems() {
        return items;
    }

    @Override
    protected int m_5756_() {
        // Places the scrollbar 6 px left of f_93388_.
        return this.f_93388_ - 6;
    }

    /**
     * Base row type; every row gives an empty narration component.
     */
    public static abstract class Entry extends ObjectSelectionList.Entry<Entry> {
        @Override
        public Component m_142172_() {
            return Component.m_237119_();
        }
    }

    /**
     * Path headers are indented 14 px and group headers 4 px, both drawn 6 px below the row top in
     * a fixed colour.
     */
    public static class PathHeaderEntry extends Entry {
        private final Component label;

        public PathHeaderEntry(Component label) {
            this.label = label;
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            int color = -6641743;
            guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, label, left + 14, top + 6, color, false);
        }
    }

    public static class GroupHeaderEntry extends Entry {
        private final Component label;

        public GroupHeaderEntry(Component label) {
            this.label = label;
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            int color = -3092272;
            guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_, label, left + 4, top + 6, color, false);
        }
    }

    /**
     * The checkbox starts from the item's enabled state and is moved on every render, because rows
     * change position when the list scrolls.
     */
    public static class DlcItemEntry extends Entry {
        private final DlcItem item;
        private final Checkbox checkbox;

        public DlcItemEntry(DlcItem item) {
            this.item = item;
            this.checkbox = new Checkbox(0, 0, 20, 20, Component.m_237119_(), item.isEnabled());
        }

        public DlcItem getItem() {
            return item;
        }

        @Override
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                            int mouseX, int mouseY, boolean hovering, float partialTick) {
            checkbox.m_252865_(left + 6);
            checkbox.m_253211_(top + 3);
            checkbox.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

            int color = -2039584;
            // The name starts at 30 px to clear the checkbox; on hover the translated label of the
            // item type is drawn 110 px in from the right edge.
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, item.getName(), left + 30, top + 7, color, false);

            if (hovering) {
                int infoColor = -8740097;
                guiGraphics.m_280614_(Minecraft.m_91087_().f_91062_,
                    Component.m_237115_(item.getType().getDisplayKey()), left + width - 110, top + 7, infoColor, false);
            }

            // Copies the checkbox state to the item on every frame, in addition to the copy made
            // in mouseClicked.
            item.setEnabled(checkbox.m_93840_());
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // A click the checkbox handles toggles it and updates the item at once; other clicks
            // fall through to the base entry handling.
            if (checkbox.m_6375_(mouseX, mouseY, button)) {
                item.setEnabled(checkbox.m_93840_());
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
    }
}
