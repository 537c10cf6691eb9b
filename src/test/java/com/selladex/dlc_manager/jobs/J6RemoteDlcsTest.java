/*
 * Checks that opening the manager with a remote.json5 entry whose file is missing first shows a
 * download screen, and that Download fetches the zip from a local web server into the dlc folder.
 * The API base address is set by a system property before the client starts, and the host and the
 * web server are both shut down in finally. After the download the manager opens with a toast and
 * lists the pack by its display name. The downloaded file name is also written back into
 * remote.json5.
 */
package com.selladex.dlc_manager.jobs;

import host.GameHost;
import host.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static host.GameHostTestSupport.waitFor;
import static host.GameHostTestSupport.widget;
import static host.GameHostTestSupport.zip;
import static org.junit.jupiter.api.Assertions.*;

/** J6: opening the manager offers the missing remote DLC, which is fetched from Modrinth into the DLC root. */
class J6RemoteDlcsTest {
    @TempDir
    Path game;
    @TempDir
    Path web;

    @Test
    void openingTheManagerDownloadsTheMissingRemoteDlcIntoTheRoot() throws Exception {
        // The served zip sits under the project id coolpack, and its name carries the version id
        // from the entry.
        Path served = zip(web.resolve("modrinth/coolpack/coolpack-forge-1.20.1-1.2.0.zip"), "pack.mcmeta", "{\"pack\":{\"pack_format\":15}}");
        Files.createDirectories(game.resolve("dlc"));
        Files.createFile(game.resolve("dlc/ShownOnFirstRun"));
        Files.writeString(game.resolve("dlc/remote.json5"), "{entries: [{id: 'cool', modrinthProjectId: 'coolpack',"
                + " modrinthVersionId: '1.2.0', displayName: {en_us: 'Cool Pack'}}]}");
        // Port 0 lets the server take any free port, which is read back for the API property.
        WebStandIn webStandIn = WebStandIn.start(web, 0);
        System.setProperty("dlc_manager.modrinthApi", "http://localhost:" + webStandIn.port());
        GameHost host = GameHost.start("client", game);
        try {
            String out = host.exec("cmd /dlcmanager");
            assertTrue(out.contains("screen DlcRemoteDownloadScreen \"Missing DLCs\""), out);
            // The entry's display name is drawn after the screen opens, so the test waits for it
            // before clicking Download.
            out = waitFor(host, "\"Cool Pack\"");

            host.exec("click " + widget(out, "Download"));
            out = waitFor(host, "screen DlcMaLiLibScreen");
            assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(game.resolve("dlc/coolpack-forge-1.20.1-1.2.0.zip")));
            assertTrue(Files.readString(game.resolve("dlc/remote.json5")).contains("coolpack-forge-1.20.1-1.2.0.zip"), "fileName saved");
            assertTrue(out.contains("toast: Missing DLCs downloaded.\nscreen DlcMaLiLibScreen"), out);
            assertTrue(out.contains("\"Cool Pack\""), "the download is listed as a DLC:\n" + out);
            // With its only remote entry now present, the manager offers no Get missing button.
            assertFalse(out.contains("\"Get missing\""), out);
        } finally {
            host.close();
            webStandIn.stop();
        }
    }
}
