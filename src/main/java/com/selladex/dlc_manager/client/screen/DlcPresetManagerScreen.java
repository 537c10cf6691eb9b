/*
 * Shows a scrollable list of presets from DlcPresetRuntimeState, each row with a hand-drawn check
 * box button and a coloured label, plus a back button to the parent screen. m_7856_ reloads
 * presets and description lines, then creates one PresetToggleButton per non-null entry, keyed by
 * preset id in entryButtons. On every frame m_88315_ uses scrollIndex to move those buttons onto
 * visible rows and sets f_93624_ to false on the rest. A click goes through togglePreset, which
 * ignores blocked presets and sends enabling of an alarm preset through DlcAlarmConfirmScreen.
 * applyPresetEnabledState then stores the new state and notifies a DlcMaLiLibScreen or
 * DlcServerMaLiLibScreen parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcPresetManagerScreen extends Screen {
    /**
     * Row layout in pixels: rows 22 tall, a 14 px box at x 24, and labels 8 px right of the box,
     * so labels start at x 46.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int CHECKBOX_SIZE = 14;
    private static final int CHECKBOX_X = 24;
    private static final int LABEL_GAP = 8;

    private final Screen parent;
    private List<DlcPresetEntry> presets = List.of();
    /**
     * Looked up by preset id while rendering; a later entry with the same id replaces an earlier
     * one's mapping.
     */
    private final Map<String, PresetToggleButton> entryButtons = new HashMap<>();
    /**
     * Index of the first visible row; m_88315_ caps it at maxScroll and m_6050_ keeps it within
     * 0..maxScroll.
     */
    private int scrollIndex;
    private List<String> descLines = List.of();
    private Button backButton;

    public DlcPresetManagerScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.preset.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Presets have to be reloaded before buildEntryButtons below, which makes one button per
        // entry of the refreshed list.
        reloadPresets();

        int buttonWidth = 140;
        int buttonHeight = 20;
        // The back button sits 40 px above the bottom edge, under the list area, which ends 70 px
        // above it.
        int y = this.f_96544_ - 40;

        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.back"), b -> handleBack())
                .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(backButton);

        buildEntryButtons();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;

        for (String line : descLines) {
            guiGraphics.m_280137_(this.f_96547_, line, centerX, y, 0xC8C8C8);
            y += this.f_96547_.f_92710_ + 2;
        }

        // This list top must match getListTop, which m_6050_ uses: 20 + 18 + descLines * (font
        // height + 2) + 10.
        y += 10;
        int listTop = y;
        int listBottom = this.f_96544_ - 70;
        // Example: height 240, font height 9, two description lines give listTop 70 and listBottom
        // 170, so 100 / 22 = 4 rows fit; 10 presets then give maxScroll 6.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Capping here keeps the window valid when the list shrinks or the screen gets shorter
        // after scrolling.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int rowY = listTop;
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        for (int i = 0; i < presets.size(); i++) {
            DlcPresetEntry entry = presets.get(i);
            PresetToggleButton button = entryButtons.get(entry.getId());

            // rowY only advances for drawn rows, so the first visible entry always lands at
            // listTop.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.f_93624_ = false;
                }
                continue;
            }

            if (button != null) {
                button.f_93624_ = true;
                // Centres the 14 px box in the 22 px row, an offset of 4.
                button.m_253211_(rowY + (ROW_HEIGHT - CHECKBOX_SIZE) / 2);
                button.m_252865_(CHECKBOX_X);
                // Blocked state is read again each frame, so the button follows changes made
                // elsewhere.
                updateButtonState(button, entry);
            }

            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
            int color = blocked ? 0x888888 : 0xE6E6E6;
            // With a 9 px font the label sits (22 - 9) / 2 = 6 px below the row top.
            int labelY = rowY + (ROW_HEIGHT - this.f_96547_.f_92710_) / 2;
            guiGraphics.m_280056_(this.f_96547_, entry.resolveDisplayName(lang), CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP, labelY, color, false);

            // The tooltip appears anywhere in the row band except over the check box itself.
            if (isMouseOverRow(mouseX, mouseY, rowY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang);
            }

            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = presets.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        this.m_169413_();
        // Old buttons are dropped from the map before m_7856_ reloads presets and rebuilds them
        // for the new size.
        this.entryButtons.clear();
        this.m_7856_();
    }

    private void reloadPresets() {
        DlcPresetRuntimeState.reload();
        presets = DlcPresetRuntimeState.getPresets();
        descLines = splitLines(Component.m_237115_("dlc_manager.preset.desc").getString());
    }

    private void buildEntryButtons() {
        entryButtons.clear();
        for (DlcPresetEntry entry : presets) {
            if (entry == null) {
                continue;
            }
            PresetToggleButton button = new PresetToggleButton(entry.getId(), b -> togglePreset(entry));
            button.m_252865_(CHECKBOX_X);
            // Only a placeholder; m_88315_ sets the real y each frame.
            button.m_253211_(0);
            entryButtons.put(entry.getId(), button);
            this.m_142416_(button);
        }
    }

    /**
     * The new state is the opposite of the current one. Enabling an alarm preset opens a
     * confirmation showing its tip in the current language, and the state is applied only from
     * that screen's callback, with true. Disabling, or enabling a non-alarm preset, applies at
     * once.
     */
    private void togglePreset(DlcPresetEntry entry) {
        if (entry == null) {
            return;
        }
        if (DlcPresetRuntimeState.isPresetBlocked(entry.getId())) {
            return;
        }
        boolean enabled = !DlcPresetRuntimeState.isPresetEnabled(entry.getId());
        if (enabled && entry.isAlarm()) {
            String tip = entry.resolveTip(Minecraft.m_91087_().f_91066_.f_92075_);
            Minecraft.m_91087_().m_91152_(new DlcAlarmConfirmScreen(
                    this,
                    tip,
                    () -> applyPresetEnabledState(entry, true)
            ));
            return;
        }
        applyPresetEnabledState(entry, enabled);
    }

    private void applyPresetEnabledState(DlcPresetEntry entry, boolean enabled) {
        DlcPresetRuntimeState.setPresetEnabled(entry.getId(), enabled);
        // Only these two parent types are told about the change; any other parent is not notified.
        if (parent instanceof DlcMaLiLibScreen screen) {
            screen.refreshAfterStateChange();
        } else if (parent instanceof DlcServerMaLiLibScreen server) {
            server.refreshAfterPresetChange();
        }
    }

    private void updateButtonState(PresetToggleButton button, DlcPresetEntry entry) {
        boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
        button.m_93666_(Component.m_237119_());
        // Cleared while the preset is blocked; togglePreset also rejects blocked presets on its
        // own.
        button.f_93623_ = !blocked;
    }

    /**
     * Tooltip lines: the tip split on any line break, with empty lines kept as blank spacers (the
     * -1 limit keeps trailing ones) and other lines wrapped to maxWidth. Then, after a blank
     * separator if a tip came first, comes one dark red conflict line per blocker name. Nothing is
     * drawn when both parts are empty.
     */
    private void renderTooltip(GuiGraphics guiGraphics, DlcPresetEntry entry, int mouseX, int mouseY, String lang) {
        if (entry == null) {
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Capped at 260 px, or width minus 40 on narrow screens; for example, a width of 250 gives
        // 210.
        int maxWidth = Math.min(260, this.f_96543_ - 40);

        String tip = entry.resolveTip(lang);
        if (tip != null && !tip.isBlank()) {
            for (String line : tip.split("\\R", -1)) {
                if (line.isEmpty()) {
                    lines.add(FormattedCharSequence.f_13691_);
                } else {
                    lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
                }
            }
        }

        List<String> blockers = DlcPresetRuntimeState.getPresetBlockerNames(entry.getId(), lang);
        if (!blockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            for (String blocker : blockers) {
                Component line = Component.m_237110_("dlc_manager.preset.conflict", blocker)
                        .m_130940_(ChatFormatting.DARK_RED);
                lines.addAll(this.f_96547_.m_92923_(line, maxWidth));
            }
        }

        if (!lines.isEmpty()) {
            guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * Splits only on '\n' and drops empty segments, so "a\n\nb" gives [a, b]. Text with no '\n'
     * comes back as a single-element list. Blank or null text gives an empty list.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int rowY, int rowHeight) {
        // The row band spans the screen with 20 px side margins; the bottom edge is exclusive, so
        // adjacent rows never both match.
        return mouseX >= 20 && mouseX <= this.f_96543_ - 20 && mouseY >= rowY && mouseY < rowY + rowHeight;
    }

    private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
        // Hidden buttons count as not hovered, so a scrolled-out button cannot suppress a tooltip.
        if (button == null || !button.f_93624_) {
            return false;
        }
        int bx = button.m_252754_();
        int by = button.m_252907_();
        int bw = button.m_5711_();
        int bh = button.m_93694_();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Repeats the vertical arithmetic of m_88315_ so scrolling can work out the same list height
     * outside of rendering.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += descLines.size() * (this.f_96547_.f_92710_ + 2);
        y += 10;
        return y;
    }

    /**
     * The thumb height is proportional to the visible share, at least 12 px, and its offset is
     * scrollIndex / maxScroll of the free track. Example: track 100, 4 of 10 rows visible gives
     * thumb 40 and free track 60; scrollIndex 3 of 6 puts it at top + 30.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        float scrollRatio = maxScroll == 0 ? 0.0f : (float) scrollIndex / (float) maxScroll;
        int barY = top + Math.round(scrollRatio * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF22262C);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099);
    }

    private void handleBack() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    /**
     * A 14 by 14 button whose appearance comes entirely from m_87963_ below; each button keeps its
     * preset id so it can query status while drawing.
     */
    private class PresetToggleButton extends Button {
        private final String presetId;

        private PresetToggleButton(String presetId, OnPress onPress) {
            super(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, Component.m_237119_(), onPress, Button.f_252438_);
            this.presetId = presetId;
        }

        @Override
        protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // ON draws four 2 by 2 squares forming a tick inside an 8 px area, PART a filled 6 px
            // square, and any other status leaves the box empty.
            DlcPresetStatus status = resolvePresetStatus(presetId);
            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(presetId);
            boolean hovered = this.m_198029_();
            int x0 = this.m_252754_();
            int y0 = this.m_252907_();
            int x1 = x0 + this.m_5711_();
            int y1 = y0 + this.m_93694_();

            int border = borderColor(blocked, hovered);
            int bg = blocked ? 0xFF1C1C1C : (hovered ? 0xFF2A2A2A : 0xFF151515);
            // A background fill, then four 1 px strips for the top, bottom, left and right border.
            guiGraphics.m_280509_(x0, y0, x1, y1, bg);
            guiGraphics.m_280509_(x0, y0, x1, y0 + 1, border);
            guiGraphics.m_280509_(x0, y1 - 1, x1, y1, border);
            guiGraphics.m_280509_(x0, y0, x0 + 1, y1, border);
            guiGraphics.m_280509_(x1 - 1, y0, x1, y1, border);

            if (status == DlcPresetStatus.ON) {
                // Both marks pass true, so they are green, or grey when the preset is blocked.
                int color = checkColor(true, blocked);
                int size = 8;
                int cx = x0 + (this.m_5711_() - size) / 2;
                int cy = y0 + (this.m_93694_() - size) / 2;
                guiGraphics.m_280509_(cx, cy + 4, cx + 2, cy + 6, color);
                guiGraphics.m_280509_(cx + 2, cy + 6, cx + 4, cy + 8, color);
                guiGraphics.m_280509_(cx + 4, cy + 4, cx + 6, cy + 6, color);
                guiGraphics.m_280509_(cx + 6, cy + 2, cx + 8, cy + 4, color);
            } else if (status == DlcPresetStatus.PART) {
                int color = checkColor(true, blocked);
                int size = 6;
                int cx = x0 + (this.m_5711_() - size) / 2;
                int cy = y0 + (this.m_93694_() - size) / 2;
                guiGraphics.m_280509_(cx, cy, cx + size, cy + size, color);
            }
        }
    }

    /**
     * A server parent supplies the status itself; otherwise it comes from the local runtime state.
     */
    private DlcPresetStatus resolvePresetStatus(String presetId) {
        if (parent instanceof DlcServerMaLiLibScreen server) {
            return server.getPresetStatus(presetId);
        }
        return DlcPresetRuntimeState.getPresetStatus(presetId);
    }

    private static int checkColor(boolean enabled, boolean blocked) {
        if (blocked) {
            return 0xFF5E5E5E;
        }
        return enabled ? 0xFF7BFF4A : 0xFFE0E0E0;
    }

    private static int borderColor(boolean blocked, boolean hovered) {
        if (blocked) {
            return 0xFF3A3A3A;
        }
        return hovered ? 0xFFFFFFFF : 0xFF9A9A9A;
    }
}
