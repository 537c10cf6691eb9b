/*
 * Drives the DLC path configuration screen through a Minecraft client in a temporary game
 * directory. It toggles, types and scrolls as a user would, presses Save or Cancel, and then
 * reloads DlcPathConfig from disk to see what was persisted. Platform services and the config are
 * set up before the client and screen are built, because the screen starts from the loaded values.
 * Widgets are reached by their fixed position in the screen's child list.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DlcPathConfigScreenTest {
    @TempDir
    Path game;
    Minecraft mc;

    // Rows in order: 0 server support, 1 port, ..., 16 task timeout, ..., 23 modpack URL; then 24 Save and 25 Cancel.
    private AbstractWidget widget(int index) {
        // The cast assumes the child at that index is a widget, and the indices used below (0, 1,
        // 7, 16, 24, 25) depend on the row order listed above.
        return (AbstractWidget) mc.f_91080_.m_6702_().get(index);
    }

    private void click(AbstractWidget widget) {
        // Aims at the widget's centre: its x plus half its width, and its y plus half its height.
        // It then presses and releases button 0 there.
        double x = widget.m_252754_() + widget.m_5711_() / 2.0;
        double y = widget.m_252907_() + widget.m_93694_() / 2.0;
        mc.pressMouse(x, y, 0);
        mc.releaseMouse(x, y, 0);
    }

    @Test
    void saveKeepsTheEditsAndCancelDropsThem() {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        mc = new Minecraft(game);
        TitleScreen parent = new TitleScreen();

        mc.m_91152_(new DlcPathConfigScreen(parent));
        click(widget(0));
        ((EditBox) widget(1)).m_94144_("not a port");
        ((EditBox) widget(7)).m_94144_(" packs;more ");
        EditBox taskTimeout = (EditBox) widget(16);
        // Row 16 starts out not visible. Twelve scroll steps of -1 at (200, 100) are what this
        // test uses to bring it into view.
        assertFalse(taskTimeout.f_93624_, "below the fold until scrolled to");
        for (int i = 0; i < 12; i++) {
            mc.scrollMouse(200, 100, -1);
        }
        assertTrue(taskTimeout.f_93624_);
        taskTimeout.m_94144_("42");
        click(widget(24));

        // Saving returns to the very TitleScreen instance the config screen was opened from.
        assertSame(parent, mc.f_91080_);
        DlcPathConfig.load();
        assertTrue(DlcPathConfig.isServerSupportOnServer());
        // Row 1 held text that is no number, so the reloaded port is still 25585.
        assertEquals(25585, DlcPathConfig.getServerPort(), "text that is no number keeps the value");
        // " packs;more " is split on the semicolon and trimmed, so the second root resolves to
        // game/more.
        assertEquals(game.resolve("more"), DlcPathConfig.getDlcRoots().get(1));
        // The row holds seconds, so "42" becomes 42 × 1000 = 42 000 ms.
        assertEquals(42_000, DlcPathConfig.getTaskTimeoutMs());

        mc.m_91152_(new DlcPathConfigScreen(parent));
        ((EditBox) widget(16)).m_94144_("7");
        // Cancel also returns to the parent, but the "7" typed into row 16 is not written, so the
        // reload still gives 42 000.
        click(widget(25));
        assertSame(parent, mc.f_91080_);
        DlcPathConfig.load();
        assertEquals(42_000, DlcPathConfig.getTaskTimeoutMs());
    }
}
