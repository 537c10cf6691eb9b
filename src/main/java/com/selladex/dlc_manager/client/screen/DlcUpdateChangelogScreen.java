/*
 * Shows a changelog text as wrapped, scrollable lines with one confirm button. rebuildLines turns
 * the text into display lines in m_7856_ and after a resize; drawLines shows the slice starting at
 * scrollIndex, and the mouse wheel moves that index. Confirming and closing both go through
 * finish, which runs the optional onDone callback before returning to parent.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateChangelogScreen extends Screen {

    private final Screen parent;
    private final String changelog;
    private final Runnable onDone;

    private Button okButton;
    private List<FormattedCharSequence> lines = List.of();
    private int scrollIndex;

    public DlcUpdateChangelogScreen(Screen parent, String changelog, Runnable onDone) {
        super(Component.m_237115_("dlc_manager.update.changelog_title"));
        this.parent = parent;
        // A null changelog becomes empty text, which yields one blank line.
        this.changelog = changelog == null ? "" : changelog;
        this.onDone = onDone;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.f_96544_ - 40;
        this.okButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.changelog_button"), button -> finish())
                .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(this.okButton);
        rebuildLines();
    }

    /**
     * The wrap width depends on the screen width, so lines are rebuilt after a resize, which also
     * sends the view back to the top.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        rebuildLines();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int y = 20;
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 18;
        drawLines(guiGraphics, y);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawLines(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 10;
        // At least one line is always shown. For example, height 240 and start 38 give bottom 180
        // and 14 visible lines, so 20 lines allow scrolling up to index 6.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = this.lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Wheel scrolling has no upper bound, so the index is pulled back here on every frame.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            FormattedCharSequence line = this.lines.get(i);
            guiGraphics.m_280649_(this.f_96547_, line, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
    }

    private void rebuildLines() {
        List<FormattedCharSequence> built = new ArrayList<>();
        // The wrap width is the screen width less 48, but never below 40.
        int maxWidth = Math.max(40, this.f_96543_ - 48);
        // \R matches any line break, and the -1 limit keeps trailing empty parts, so blank lines,
        // including ones at the end, survive as empty rows.
        String[] parts = this.changelog.split("\\R", -1);
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                built.add(FormattedCharSequence.f_13691_);
                continue;
            }
            built.addAll(this.f_96547_.m_92923_(Component.m_237113_(part), maxWidth));
        }
        this.lines = built;
        this.scrollIndex = 0;
    }

    /**
     * Without a callback, this goes straight to parent.
     */
    private void finish() {
        if (this.onDone != null) {
            this.onDone.run();
            // The callback may already have opened another screen
            if (Minecraft.m_91087_().f_91080_ == this) {
                Minecraft.m_91087_().m_91152_(this.parent);
            }
        } else {
            Minecraft.m_91087_().m_91152_(this.parent);
        }
    }

    @Override
    public void m_7379_() {
        finish();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click on the OK button calls finish directly and returns, so the button's own
        // handler is not reached. Other clicks go to the button first, then to the screen.
        if (button == 0 && this.okButton != null && this.okButton.m_5953_(mouseX, mouseY)) {
            finish();
            return true;
        }
        if (this.okButton != null && this.okButton.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel up (positive delta) moves one line towards the top. The floor of 0 is applied
        // here, and the ceiling is applied in drawLines.
        int step = delta > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, this.scrollIndex + step);
        return true;
    }
}
