// Stand-in for the game's PauseScreen (net.minecraft.client.gui.screens.PauseScreen): the in-game menu; Disconnect
// leaves the world and server and returns to the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Ignores showPauseMenu, which in the game hides the buttons when false, and Disconnect always
 * opens the title screen.
 */
public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_("menu.game"));
    }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 102;
        int y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null))
                .m_252987_(x, y, 204, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.sendFeedback"), b -> { }).m_252987_(x, y + 48, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> { }).m_252987_(x, y + 72, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.disconnect"), b -> {
            f_96541_.f_91074_ = null;
            f_96541_.setCurrentServer(null);
            f_96541_.m_91152_(new TitleScreen());
        }).m_252987_(x, y + 120, 204, 20).m_253136_());
    }
}
