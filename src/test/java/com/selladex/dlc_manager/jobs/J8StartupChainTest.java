/*
 * Drives an in-process client through the title screen's startup checks. With one update package
 * waiting in dlc/update and an enabled notice in dlc/notice.json5, the update prompt must appear
 * first. Choosing Skip this version must lead straight to the notice screen, record 1.1.0 in
 * config/dlc_manager/update/skip.json and extract nothing from the package.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J8: the title screen's startup checks prompt for a pending DLC update, then go on to the notice. */
class J8StartupChainTest {
    @TempDir
    Path game;

    @Test
    void startupPromptsForThePendingUpdateThenShowsTheNotice() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/notice.json5"), "{\"enabled\": true, \"title\": \"Pack news\", \"contents\": \"Hello\"}");
        // The manifest declares the step 1.0.0 to 1.1.0. Its files/a.txt entry would become
        // dlc/a.txt if applied, and the last assertion rules that out.
        zip(game.resolve("dlc/update/up-1.1.0.zip"),
                "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}", "files/a.txt", "a");
        GameHost host = GameHost.start("client", game);

        String out = waitFor(host, "screen DlcUpdatePromptScreen");
        assertTrue(out.startsWith("screen DlcUpdatePromptScreen \"DLC Update\""), out);
        out = host.exec("click " + widget(out, "Skip this version"));
        assertTrue(out.startsWith("screen DlcNoticeScreen"), out);
        assertTrue(out.contains("\"Pack news\""), out);
        assertTrue(Files.readString(game.resolve("config/dlc_manager/update/skip.json")).contains("\"1.1.0\""));
        assertFalse(Files.exists(game.resolve("dlc/a.txt")), "skipping applies nothing");
    }
}
