/*
 * Holds one pending tooltip in static fields shared by every screen in the package: set records
 * the lines and mouse position, render draws them, and clear drops them.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

final class DlcTooltipContext {

    private static List<FormattedCharSequence> lines;
    private static int mouseX;
    private static int mouseY;

    private DlcTooltipContext() {
    }

    static void clear() {
        lines = null;
    }

    static void set(List<FormattedCharSequence> tooltipLines, int x, int y) {
        // Null or empty input is ignored, so a tooltip set earlier stays in place.
        if (tooltipLines == null || tooltipLines.isEmpty()) {
            return;
        }
        lines = tooltipLines;
        mouseX = x;
        mouseY = y;
    }

    /**
     * Does not reset the state, so the same tooltip is drawn every frame until clear is called.
     */
    static void render(GuiGraphics guiGraphics, Font font) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        guiGraphics.m_280245_(font, lines, mouseX, mouseY);
    }
}
