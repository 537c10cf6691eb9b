/*
 * Drives an in-process client through the update manager opened from the title screen's U button.
 * Packages arrive from a local file, from a URL served by a WebStandIn, or as zips already placed
 * in dlc/update. Each test reads the host's screen dump after every command and finds buttons by
 * label with widget. It polls with waitFor, because applies, rollbacks and downloads finish
 * asynchronously. Beyond the basic import, apply and rollback, the tests check guards: repeated
 * Confirm clicks, row buttons, Escape and resize while a download runs, and scrolling to the last
 * row.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J9: the title's update button opens the manager; an imported package is listed and applied from its row. */
class J9UpdateManagerTest {
    @TempDir
    Path game;

    @Test
    void importedPackageIsListedAndAppliedFromItsRow() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Path pkg = updatePackage();
        GameHost host = GameHost.start("client", game);

        // The title screen's U button opens the manager screen.
        String out = host.exec("click " + widget(host.exec("screen"), "U"));
        assertTrue(out.startsWith("screen DlcUpdateManagerScreen \"Update Manager\""), out);
        // The host's file command is given the package before Import file is clicked, and the
        // package then shows up as dlc/update/up.zip.
        host.exec("file " + pkg);
        out = host.exec("click " + widget(out, "Import file"));
        assertTrue(Files.exists(game.resolve("dlc/update/up.zip")));
        // An import goes straight to a confirm screen naming the version step.
        assertTrue(out.startsWith("screen ConfirmScreen") && out.contains("1.0.0 to 1.1.0"), out);
        // Cancelling keeps the imported package, so it still appears as the row "1.0.0 -> 1.1.0".
        out = host.exec("click " + widget(out, "Cancel"));
        assertTrue(out.contains("\"1.0.0 -> 1.1.0\""), out);

        out = host.exec("click " + widget(out, "Update"));
        host.exec("click " + widget(out, "Confirm"));
        // The apply finishes asynchronously, so the result screen is polled for.
        out = waitFor(host, "screen DlcUpdateResultScreen");
        assertTrue(out.startsWith("screen DlcUpdateResultScreen") && out.contains("\"Update applied.\""), out);
        assertEquals("maps", Files.readString(game.resolve("dlc/packs/maps.txt")));
        out = host.exec("click " + widget(out, "Later"));
        assertTrue(out.startsWith("screen DlcUpdateManagerScreen") && out.contains("\"Current version: 1.1.0\""), out);
        // widget throws an AssertionError when no widget has that label, so this line checks that
        // the manager now offers Roll back.
        widget(out, "Roll back");
    }

    @Test
    void aSecondConfirmDuringAnApplyDoesNotApplyAgain() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.createDirectories(game.resolve("dlc/packs"));
        Files.writeString(game.resolve("dlc/packs/maps.txt"), "old maps");
        // The package both replaces packs/maps.txt and adds packs/extra.txt, so the rollback can
        // be checked for restoring one file and removing the other.
        zip(game.resolve("web/up.zip"), "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}",
                "files/packs/maps.txt", "new maps", "files/packs/extra.txt", "extra");
        WebStandIn web = WebStandIn.start(game.resolve("web"), 0);
        try {
            GameHost host = GameHost.start("client", game);
            String out = host.exec("click " + widget(host.exec("screen"), "U"));
            out = host.exec("click " + widget(out, "Import from URL"));
            // The empty label matches the unlabelled URL text field.
            host.exec("type " + widget(out, "") + " http://localhost:" + web.port() + "/files/up.zip");
            host.exec("click " + widget(out, "Download"));
            // The first pass covers a URL import. The second uses Re-apply from the manager to
            // repeat the same double-Confirm check on an already rolled-back package.
            out = confirmTwiceAndRollBack(host, waitFor(host, "screen ConfirmScreen"));
            confirmTwiceAndRollBack(host, host.exec("click " + widget(out, "Re-apply")));
        } finally {
            web.stop();
        }
    }

    /** An update package from 1.0.0 to 1.1.0 bringing packs/maps.txt, ready to import. */
    private Path updatePackage() throws IOException {
        return zip(game.resolve("downloads/up.zip"),
                "manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}", "files/packs/maps.txt", "maps");
    }

    /** Accepts the confirm screen again while it stays up; one apply ran when its rollback restores the files. Returns the manager. */
    private String confirmTwiceAndRollBack(GameHost host, String confirm) throws Exception {
        String again = host.exec("click " + widget(confirm, "Confirm"));
        // A second Confirm is sent only if the first click left the confirm screen showing. If the
        // screen has already moved on, the extra click is skipped.
        if (again.startsWith("screen ConfirmScreen")) {
            host.exec("click " + widget(again, "Confirm"));
        }
        waitFor(host, "screen DlcUpdateResultScreen");
        // Waiting another 500 ms gives any second apply time to start before the result screen is
        // checked again.
        String out = host.exec("wait 500");
        assertTrue(out.startsWith("screen DlcUpdateResultScreen") && out.contains("\"Update applied.\""), out);
        out = host.exec("click " + widget(out, "Later"));
        // Clicks Roll back, then Confirm on the confirm screen it opens. The screen that follows
        // must no longer be a confirm screen.
        out = host.exec("click " + widget(host.exec("click " + widget(out, "Roll back")), "Confirm"));
        assertFalse(out.startsWith("screen ConfirmScreen"), "the rollback's confirm screen cannot be accepted again:\n" + out);
        out = waitFor(host, "screen DlcUpdateResultScreen");
        assertTrue(out.contains("\"Rollback complete.\""), out);
        assertEquals("old maps", Files.readString(game.resolve("dlc/packs/maps.txt")), "the rollback restores what the one apply replaced");
        assertFalse(Files.exists(game.resolve("dlc/packs/extra.txt")), "the rollback removes what the one apply added");
        return host.exec("click " + widget(out, "Later"));
    }

    @Test
    void aRunningRollbackKeepsTheRowButtonsOff() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Path pkg = updatePackage();
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "U"));
        host.exec("file " + pkg);
        // Confirm is clicked on the screen that Import file returns, so the import is applied at
        // once.
        host.exec("click " + widget(host.exec("click " + widget(out, "Import file")), "Confirm"));
        out = host.exec("click " + widget(waitFor(host, "\"Update applied.\""), "Later"));
        out = host.exec("click " + widget(host.exec("click " + widget(out, "Roll back")), "Confirm"));
        // With (?s) the pattern can span lines. It requires a line where the "Roll back" widget's
        // parenthesised part is followed by " inactive".
        assertTrue(out.startsWith("screen DlcUpdateManagerScreen") && out.matches("(?s).*\"Roll back\" \\([^)]*\\) inactive\n.*"),
                "Roll back cannot start a second rollback while this one runs:\n" + out);
        assertTrue(waitFor(host, "screen DlcUpdateResultScreen").contains("\"Rollback complete.\""));
    }

    @Test
    void escapeAndAResizeDuringAUrlDownloadKeepTheScreenUntilItEnds() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        String out = host.exec("click " + widget(host.exec("screen"), "U"));
        out = host.exec("click " + widget(out, "Import from URL"));
        // A socket that never answers keeps the download running until it is closed.
        try (ServerSocket silent = new ServerSocket(0)) {
            host.exec("type " + widget(out, "") + " http://127.0.0.1:" + silent.getLocalPort() + "/up.zip");
            host.exec("click " + widget(out, "Download"));
            out = host.exec("key esc");
            assertTrue(out.startsWith("screen DlcUpdateUrlScreen"), "Escape cannot leave mid-download:\n" + out);
            // The same inactive-line pattern as above is checked on Back, after a resize to 500 by
            // 300.
            out = host.exec("resize 500 300");
            assertTrue(out.matches("(?s).*\"Back\" \\([^)]*\\) inactive\n.*"), "Back stays off after a resize:\n" + out);
        }
        out = waitFor(host, "\"Download failed");
        assertTrue(out.startsWith("screen DlcUpdateUrlScreen") && out.contains("\"Download failed"), "the failure is shown where the user is:\n" + out);
    }

    @Test
    void scrollingReachesTheLastRowOfTheList() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        // Packages 0 to 6 chain 1.0.0 -> 1.1.0 up to 1.6.0 -> 1.7.0. The last row, 1.6.0 -> 1.7.0,
        // is the one that must come into view.
        for (int i = 0; i < 7; i++) {
            zip(game.resolve("dlc/update/up-" + i + ".zip"), "manifest.json",
                    "{\"version\":{\"dlcOld\":\"1." + i + ".0\",\"dlcNew\":\"1." + (i + 1) + ".0\"}}", "files/packs/m" + i + ".txt", "m");
        }
        GameHost host = GameHost.start("client", game);

        host.exec("click " + widget(host.exec("screen"), "U"));
        // At 427 by 230 the last row must start off-screen, which the next assertion checks before
        // scrolling.
        String out = host.exec("resize 427 230");
        assertFalse(out.contains("\"1.6.0 -> 1.7.0\""), out);
        for (int i = 0; i < 3; i++) {
            // Three scroll steps of -1 at point (100, 100) must bring the seventh row into view.
            out = host.exec("scroll 100 100 -1");
        }
        assertTrue(out.contains("\"1.6.0 -> 1.7.0\""), out);
    }

    @Test
    void escapeReturnsFromTheUrlScreenAndTheManagerToTheirParents() throws Exception {
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        GameHost host = GameHost.start("client", game);

        // Escape is checked one level at a time: from the URL screen back to the manager, then
        // from the manager back to the title screen.
        String out = host.exec("click " + widget(host.exec("screen"), "U"));
        assertTrue(host.exec("click " + widget(out, "Import from URL")).startsWith("screen DlcUpdateUrlScreen"));
        out = host.exec("key esc");
        assertTrue(out.startsWith("screen DlcUpdateManagerScreen"), out);
        out = host.exec("key esc");
        assertTrue(out.startsWith("screen TitleScreen"), out);
    }
}
