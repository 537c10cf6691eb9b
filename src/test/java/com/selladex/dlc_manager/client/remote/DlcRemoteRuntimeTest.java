/*
 * Runs DlcRemoteRuntime against a WebStandIn host. remote.json5 lists 'pack', whose file exists on
 * the host and which has a subfolder, a display name and resource-pack info, and 'gone', whose URL
 * has no file behind it. The test checks that a shortage is prompted once, that download reports
 * each entry's outcome and writes the chosen fileName back into remote.json5, and that the file
 * then scans as an ordinary resource-pack item. The order matters, because each poll changes what
 * the next poll returns.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.ForgePlatformServices;
import host.WebStandIn;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DlcRemoteRuntimeTest {
    @Test
    void missingEntriesArePromptedOnceAndDownloadedIntoOrdinaryDlcs(@TempDir Path web, @TempDir Path game) throws Exception {
        Files.createDirectories(web.resolve("r"));
        Files.writeString(web.resolve("r/pack.zip"), "zip bytes");
        WebStandIn stand = WebStandIn.start(web, 0);
        try {
            FMLPaths.setGameDir(game);
            ForgePlatformServices.init();
            DlcPathConfig.load();
            DlcConfig.load();
            Path dlc = Files.createDirectories(game.resolve("dlc"));
            String url = "http://localhost:" + stand.port() + "/files/r/";
            Files.writeString(dlc.resolve("remote.json5"), "{entries: [{id: 'pack', path: 'extra', directUrl: '" + url + "pack.zip',"
                    + " displayName: {en_us: 'Nice Pack'}, info: {type: 'resourcepack'}},"
                    + " {id: 'gone', directUrl: '" + url + "gone.zip'}]}");

            List<DlcRemoteEntry> missing = DlcRemoteRuntime.pollMissingForManagerPrompt();
            assertEquals(List.of("pack", "gone"), missing.stream().map(DlcRemoteEntry::getKey).toList());
            // The same shortage is not offered a second time.
            assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());

            List<String> errors = new ArrayList<>();
            // Returns false because one of the two entries failed. The listener records, for each
            // entry in order, whether an error came back.
            assertFalse(DlcRemoteRuntime.download(missing, new DlcRequiredRuntime.Listener<>() {
                public void progress(DlcRemoteEntry entry, long done, long total) {
                }

                public void finished(DlcRemoteEntry entry, String error) {
                    errors.add(entry.getKey() + ":" + (error != null));
                }
            }, null));
            assertEquals(List.of("pack:false", "gone:true"), errors);
            assertEquals("pack.zip", DcConfigIO.read(dlc.resolve("remote.json5"), DcConfigIO.Layout.GENERIC)
                    .getAsJsonArray("entries").get(0).getAsJsonObject().get("fileName").getAsString());
            DlcItem item = new DlcScanner().scan().get(DlcType.RESOURCE_PACK).get(0);
            // The 'path' value puts the file in an extra folder under dlc, and the scanner still
            // finds it there.
            assertEquals(dlc.resolve("extra/pack.zip"), item.getSourcePath());
            assertEquals("Nice Pack", item.getDisplayNames().get("en_us"));
            // collectMissing is not affected by polling and still lists the failed entry.
            assertEquals(List.of("gone"), DlcRemoteRuntime.collectMissing().stream().map(DlcRemoteEntry::getKey).toList());

            // once nothing is missing the next shortage prompts again
            Files.writeString(dlc.resolve("remote.json5"), "{entries: [{id: 'pack', path: 'extra', fileName: 'pack.zip'}]}");
            assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
            assertFalse(DlcRemoteRuntime.hasMissing());
            Files.delete(dlc.resolve("extra/pack.zip"));
            // Deleting the file makes a new shortage, and the poll offers it again.
            assertEquals(1, DlcRemoteRuntime.pollMissingForManagerPrompt().size());
        } finally {
            stand.stop();
        }
    }
}
