/*
 * Checks the notice screen built from dlc/notice.json5. It opens by itself once the client has
 * started, and it draws the title, the subhead and the markdown contents as plain text lines. A
 * ticked never-show box is kept in notice_state.json5. After that, opening the manager must not
 * bring the notice back, but the title screen's Notice button still opens it, with the box shown
 * ticked.
 */
package com.selladex.dlc_manager.jobs;

import com.google.gson.JsonParser;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static org.junit.jupiter.api.Assertions.*;

/** J5: the notice opens once by itself (end of the startup checks); "never show" is kept; the title button forces it. */
class J5NoticesTest {
    @TempDir
    Path game;

    @Test
    void noticeOpensOnceAndIsKeptClosedButTheTitleButtonForcesIt() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.writeString(game.resolve("dlc/notice.json5"), "{title: {en_us: \"Season news\"},"
                + " subhead: {text: {en_us: \"Week 1\"}}, contents: {en_us: \"# Welcome\\n\\nSome **bold** text\"}}");
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        // The notice appears only after the startup checks, not in the first dump, so the test
        // polls for it.
        String out = waitFor(host, "screen DlcNoticeScreen");
        assertTrue(out.startsWith("screen DlcNoticeScreen"), out);
        // The markdown marks are not drawn: the heading shows as Welcome and the bold span joins
        // its line as Some bold text.
        for (String drawn : new String[]{"Season news", "Week 1", "Welcome", "Some bold text"}) {
            assertTrue(out.contains("\"" + drawn + "\""), drawn + " in:\n" + out);
        }
        // The checkbox is found by its unticked label, and Got it is then looked up in the same
        // earlier dump.
        host.exec("click " + widget(out, "[ ] Don't show again"));
        out = host.exec("click " + widget(out, "Got it"));
        assertTrue(out.startsWith("screen TitleScreen"), out);
        assertTrue(JsonParser.parseString(Files.readString(game.resolve("config/dlc_manager/notice_state.json5")))
                .getAsJsonObject().get("neverShow").getAsBoolean());

        out = host.exec("click " + widget(out, "DLC Manager"));
        assertTrue(out.startsWith("screen DlcMaLiLibScreen"), "the manager does not show it again:\n" + out);
        // Escape leaves the manager for the title screen, and that screen's Notice button opens
        // the notice even though never-show is set.
        out = host.exec("click " + widget(host.exec("key esc"), "Notice"));
        assertTrue(out.startsWith("screen DlcNoticeScreen") && out.contains("\"[x] Don't show again\""), out);
    }
}
