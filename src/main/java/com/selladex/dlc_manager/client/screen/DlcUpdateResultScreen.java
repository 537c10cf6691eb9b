/*
 * Shows the outcome of an update apply: the title, a green or red message, and on success a
 * restart hint. On success it offers restart_now, which calls m_91395_ on the client, and
 * restart_later, which returns to the parent; on failure it offers only a back button.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 更新结果界面，提供“立即重启”“稍后重启”或返回操作。
 */
public class DlcUpdateResultScreen extends Screen {
    private final Screen parent;
    private final boolean success;
    private final Component message;

    public DlcUpdateResultScreen(Screen parent, boolean success, Component message) {
        super(Component.m_237115_("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.f_96544_ - 40;
        if (success) {
            Button restartNow = Button.m_253074_(Component.m_237115_("dlc_manager.restart_now"), button ->
                            Minecraft.m_91087_().m_91395_())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            Button restartLater = Button.m_253074_(Component.m_237115_("dlc_manager.restart_later"), button -> {
                // A DlcUpdateManagerScreen parent gets refreshData called on it before it is shown
                // again.
                if (this.parent instanceof DlcUpdateManagerScreen manager) {
                    manager.refreshData();
                }
                Minecraft.m_91087_().m_91152_(parent);
            })
                    .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(restartNow);
            this.m_142416_(restartLater);
        } else {
            // The single button is centred by offsetting it half its width left of the middle.
            Button back = Button.m_253074_(Component.m_237115_("gui.back"), button ->
                            Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(back);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // The title sits at y 40 and the message at 60, and only a successful result adds the
        // restart hint 14 lower at 74.
        int y = 40;
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 20;
        int color = success ? 0x9BE17A : 0xFF6B6B;
        guiGraphics.m_280653_(this.f_96547_, message, centerX, y, color);
        if (success) {
            y += 14;
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.restart"), centerX, y, 0xC8C8C8);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
