/*
 * Asks the user what to do with a link: open it, copy it to the clipboard, or cancel, and each
 * choice returns to the parent screen. buildLines wraps the prompt, the url and an optional
 * notice. It also computes contentHeight and textTop, which m_7856_ uses to place the button row
 * and m_88315_ uses as the starting y. A null url or notice is stored as an empty string, so later
 * code never checks for null.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcRedirectConfirmScreen extends Screen {
    private final Screen parent;
    private final String url;
    private final String notice;
    private List<FormattedCharSequence> promptLines = List.of();
    private List<FormattedCharSequence> urlLines = List.of();
    private List<FormattedCharSequence> noticeLines = List.of();
    private int textTop;
    /**
     * Total height of the header, prompt, url and notice blocks, including the gaps between them.
     */
    private int contentHeight;

    public DlcRedirectConfirmScreen(Screen parent, String url, String notice) {
        super(Component.m_237115_("dlc_manager.redirect.title"));
        this.parent = parent;
        this.url = url == null ? "" : url;
        this.notice = notice == null ? "" : notice;
    }

    @Override
    protected void m_7856_() {
        // Has to run first, because the button row's y depends on textTop and contentHeight.
        buildLines();

        int buttonHeight = 20;
        int gap = 8;
        int openWidth = Math.max(60, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.redirect.open")) + 12);
        int copyWidth = Math.max(80, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.redirect.copy")) + 12);
        int cancelWidth = Math.max(60, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.confirm_no")) + 12);
        // All three buttons take the widest size, each being its text width plus 12 with minimums
        // of 60, 80 and 60 px.
        int buttonWidth = Math.max(openWidth, Math.max(copyWidth, cancelWidth));
        int totalWidth = buttonWidth * 3 + gap * 2;
        int startX = (this.f_96543_ - totalWidth) / 2;
        // Buttons sit 8 px below the content but never lower than 28 px above the bottom edge.
        int y = Math.min(this.f_96544_ - 28, textTop + contentHeight + 8);

        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.redirect.open"), b -> {
            Util.m_137581_().m_137646_(url);
            Minecraft.m_91087_().m_91152_(parent);
        }).m_252987_(startX, y, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.redirect.copy"), b -> {
            Minecraft.m_91087_().f_91068_.m_90911_(url);
            Minecraft.m_91087_().m_91152_(parent);
        }).m_252987_(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.confirm_no"), b ->
                Minecraft.m_91087_().m_91152_(parent)
        ).m_252987_(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).m_253136_());
    }

    private void buildLines() {
        // Wrap width is 360 px, or width minus 40 on narrow screens.
        int maxWidth = Math.min(360, this.f_96543_ - 40);
        promptLines = this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.redirect.prompt"), maxWidth);
        urlLines = this.f_96547_.m_92923_(Component.m_237113_(url), maxWidth);

        List<FormattedCharSequence> noticeOut = new ArrayList<>();
        if (!notice.isBlank()) {
            // Every line break in the notice is kept; empty lines become blank spacers and others
            // are wrapped.
            for (String line : notice.split("\\R", -1)) {
                if (line.isEmpty()) {
                    noticeOut.add(FormattedCharSequence.f_13691_);
                } else {
                    noticeOut.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
                }
            }
        }
        noticeLines = noticeOut;

        int lh = this.f_96547_.f_92710_;
        // Example: font height 9, a 2-line prompt and a 1-line url give 9 + 10 + 22 + 8 + 11 = 60;
        // a 2-line notice adds 8 + 22 for 90.
        int total = lh + 10 + promptLines.size() * (lh + 2) + 8 + urlLines.size() * (lh + 2);
        if (!noticeLines.isEmpty()) {
            total += 8 + noticeLines.size() * (lh + 2);
        }
        contentHeight = total;
        // Centres the content 14 px above the middle, never closer than 6 px to the top; height
        // 240 and content 90 give 150 / 2 - 14 = 61.
        textTop = Math.max(6, (this.f_96544_ - contentHeight) / 2 - 14);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int y = textTop;
        int centerX = this.f_96543_ / 2;

        Component header = Component.m_237115_("dlc_manager.redirect.header").m_130940_(ChatFormatting.BOLD);
        float titleScale = 1.1f;
        int titleHeight = Math.round(this.f_96547_.f_92710_ * titleScale);
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        // Coordinates are divided by the scale so the scaled header ends up centred at centerX;
        // with centerX 200 and text width 100, x = (200 - 55) / 1.1, about 131, which draws from
        // about 144 to 254.
        float titleX = (centerX - this.f_96547_.m_92852_(header) * titleScale / 2f) / titleScale;
        float titleY = y / titleScale;
        guiGraphics.m_280614_(this.f_96547_, header, (int) titleX, (int) titleY, 0xE6E6E6, false);
        guiGraphics.m_280168_().m_85849_();
        // Advances by the scaled header height, round(9 * 1.1) = 10 for a 9 px font.
        y += titleHeight + 10;

        for (FormattedCharSequence line : promptLines) {
            guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xE6E6E6);
            y += this.f_96547_.f_92710_ + 2;
        }

        y += 8;
        for (FormattedCharSequence line : urlLines) {
            guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xBFD7FF);
            y += this.f_96547_.f_92710_ + 2;
        }

        if (!noticeLines.isEmpty()) {
            y += 8;
            for (FormattedCharSequence line : noticeLines) {
                guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xE6E6E6);
                y += this.f_96547_.f_92710_ + 2;
            }
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }
}
