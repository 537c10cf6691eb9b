/*
 * Shows a title, a wrapped message and one centred button that returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcSingleButtonScreen extends Screen {

    private final Screen parent;
    private final Component message;
    private final Component buttonLabel;
    private List<FormattedCharSequence> lines;

    public DlcSingleButtonScreen(Screen parent, Component title, Component message, Component buttonLabel) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.buttonLabel = buttonLabel;
    }

    @Override
    protected void m_7856_() {
        // The button is 140 wide, centred horizontally and placed 40 px above the bottom edge.
        int buttonWidth = 140;
        int buttonHeight = 20;
        int x = (this.f_96543_ - buttonWidth) / 2;
        int y = this.f_96544_ - 40;
        this.m_142416_(Button.m_253074_(this.buttonLabel, button -> this.f_96541_.m_91152_(this.parent))
                .m_252987_(x, y, buttonWidth, buttonHeight)
                .m_253136_());
        // The message is wrapped to the screen width less 40. If no font is available, lines stays
        // null and m_88315_ draws only the title and the button.
        if (this.f_96547_ != null) {
            this.lines = this.f_96547_.m_92923_(this.message, this.f_96543_ - 40);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
        if (this.lines != null) {
            // Lines start at y 50, below the title at y 20, and each is spaced by the font's line
            // height plus 2 px.
            int y = 50;
            for (FormattedCharSequence line : this.lines) {
                guiGraphics.m_280364_(this.f_96547_, line, this.f_96543_ / 2, y, 0xFFFFFF);
                y += this.f_96547_.f_92710_ + 2;
            }
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
