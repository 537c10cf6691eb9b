/*
 * Checks when DlcNoticeManager opens a DlcNoticeScreen, given the showFrequency in
 * dlc/notice.json5, the static session flag in DlcNoticeRuntime and a saved never-show setting. It
 * also checks that code-block and HTML lines are drawn as plain text. setUp points FMLPaths at a
 * fresh game directory, then initialises platform services and path config in that order, creates
 * the dlc folder and clears the session flag.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DlcNoticeManagerTest {
    @TempDir
    Path game;
    Minecraft mc;

    @BeforeEach
    void setUp() throws Exception {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        Files.createDirectories(game.resolve("dlc"));
        mc = new Minecraft(game);
        newSession();
    }

    // A new game launch: the once-a-session flag starts clear.
    private static void newSession() throws Exception {
        // shownThisSession is private and static, so reflection is the only way here to reset it
        // between tests and between simulated launches.
        Field shown = DlcNoticeRuntime.class.getDeclaredField("shownThisSession");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    private void notice(String frequency) throws Exception {
        Files.writeString(game.resolve("dlc/notice.json5"),
                "{showFrequency: '" + frequency + "', title: {en_us: 'Hi'}, contents: 'Body'}");
    }

    /**
     * Asserts that the show method's return value agrees with whether f_91080_ holds a
     * DlcNoticeScreen. It calls m_91152_(null) before asserting, and returns the value so it can
     * sit inside assertTrue or assertFalse.
     */
    private boolean opened(boolean result) {
        boolean shown = mc.f_91080_ instanceof DlcNoticeScreen;
        mc.m_91152_(null);
        assertEquals(result, shown);
        return result;
    }

    @Test
    void alwaysShowsOncePerSessionUntilNeverShow() throws Exception {
        notice("always");
        assertTrue(opened(DlcNoticeManager.showFromTitle(new TitleScreen())));
        assertFalse(opened(DlcNoticeManager.tryShowFromManager(null)), "not twice in one session");
        // forceShow ignores the once-a-session flag.
        assertTrue(opened(DlcNoticeManager.forceShow(null)));

        newSession();
        assertTrue(opened(DlcNoticeManager.tryShowFromManager(null)));
        // Never-show blocks both automatic paths in a later session, but not forceShow.
        DlcNoticeConfig.load().setNeverShow(true);
        newSession();
        assertFalse(opened(DlcNoticeManager.showFromTitle(null)));
        assertFalse(opened(DlcNoticeManager.tryShowFromManager(null)));
        assertTrue(opened(DlcNoticeManager.forceShow(null)), "on request it still opens");
    }

    @Test
    void onceShowsOnlyInTheFirstSessionAndDisabledNever() throws Exception {
        notice("once");
        assertTrue(opened(DlcNoticeManager.tryShowFromManager(null)));
        newSession();
        // With "once", a second session shows nothing, yet the notice still counts as enabled.
        assertFalse(opened(DlcNoticeManager.showFromTitle(null)));
        assertTrue(DlcNoticeManager.isNoticeEnabled());

        Files.writeString(game.resolve("dlc/notice.json5"), "{enabled: false, title: 'Off'}");
        // The rewritten file gets a modification time far from that of the earlier write, and
        // isNoticeEnabled must then reflect the new content.
        Files.setLastModifiedTime(game.resolve("dlc/notice.json5"), FileTime.fromMillis(1000));
        assertFalse(DlcNoticeManager.isNoticeEnabled());
        // A disabled notice stays closed even when forced.
        assertFalse(opened(DlcNoticeManager.forceShow(null)));
    }

    @Test
    void codeAndHtmlBlocksShowTheirText() throws Exception {
        Files.writeString(game.resolve("dlc/notice.json5"),
                "{title: 'Hi', contents: 'Run this:\\n\\n```\\n/warp spawn\\n/home\\n```\\n\\n<div>See you</div>'}");
        assertTrue(DlcNoticeManager.forceShow(null));
        List<String> drawn = mc.render(-1, -1).drawnTexts().stream().map(GuiGraphics.DrawnText::text).toList();
        assertTrue(drawn.containsAll(List.of("Run this:", "/warp spawn", "/home", "<div>See you</div>")), drawn.toString());
    }
}
