/*
 * Checks how a redirect.json5 in the dlc folder becomes rows in the manager. It writes one visible
 * redirect with a notice and one hidden redirect. The visible row must appear under the External
 * downloads heading, and the hidden one must be left out. The Mods filter must also leave the row
 * out. Back in the All view, the row's confirm screen is opened twice: Copy link returns to the
 * manager with the link copied, and Open reports the URI to the host before returning.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.*;

/** J4: the DLC root's redirect list shows as rows in the unfiltered manager; a row's button copies or opens its link. */
class J4RedirectRowsTest {
    @TempDir
    Path game;

    @Test
    void redirectRowsOpenTheConfirmScreenWhichCopiesOrOpensTheLink() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(game.resolve("dlc/redirect.json5"), "{redirects: ["
                + "{url: \"https://example.org/maps\", displayName: {en_us: \"Map pack\"}, notice: {en_us: \"Free download\"}},"
                + "{url: \"https://example.org/secret\", displayName: {en_us: \"Secret\"}, hidden: true}]}");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "DLC Manager"));
        assertTrue(out.contains("\"External downloads\"") && out.contains("\"Map pack\""), out);
        assertFalse(out.contains("Secret"), "hidden rows are left out");
        String mods = host.exec("click " + widget(out, "Mods"));
        assertFalse(mods.contains("Map pack"), "only the unfiltered view lists them");
        // Clicking All brings back the unfiltered list, and the row's Open button is looked up in
        // that new dump.
        out = host.exec("click " + widget(host.exec("click " + widget(mods, "All")), "Open"));
        assertTrue(out.startsWith("screen DlcRedirectConfirmScreen"), out);
        assertTrue(out.contains("\"https://example.org/maps\"") && out.contains("\"Free download\""), out);

        out = host.exec("click " + widget(out, "Copy link"));
        assertTrue(out.startsWith("screen DlcMaLiLibScreen"), out);
        assertEquals("https://example.org/maps", host.minecraft().f_91068_.m_90876_());
        // The row's Open leads to the confirm screen, whose own button is also labelled Open, so
        // widget runs on two successive dumps.
        out = host.exec("click " + widget(host.exec("click " + widget(out, "Open")), "Open"));
        assertTrue(out.startsWith("[host] open URI https://example.org/maps\nscreen DlcMaLiLibScreen"), out);
    }
}
