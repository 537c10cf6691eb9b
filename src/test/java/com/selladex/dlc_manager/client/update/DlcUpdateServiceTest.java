/*
 * Covers the DLC content update service. Zip packages in the DLC root's update folder each carry a
 * manifest (from and to version, a changelog per language, optional base and delete lists) and
 * files under files/. The tests check that packages are chained by version starting at the
 * installed one and applied in order. They also cover the check for required base files, the
 * history of applied updates, rollback, and that a skipped prompt stays skipped. setUp points the
 * game directory at a fresh temp folder and reloads the path config before each test, so each test
 * starts at 1.0.0 with no packages.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DlcUpdateServiceTest {
    @TempDir
    Path game;
    Path dlc;

    @BeforeEach
    void setUp() {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        dlc = DlcPathConfig.getDlcRoot();
    }

    /**
     * The manifest JSON is built by string concatenation, so extra must be empty or start with a
     * comma, as in ",\"base\":[\"packs/core.txt\"]". Each map entry becomes a zip entry at files/
     * plus its key.
     */
    private void pkg(String name, String from, String to, String extra, Map<String, String> files) throws IOException {
        Path zip = dlc.resolve("update").resolve(name);
        Files.createDirectories(zip.getParent());
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("manifest.json"));
            z.write(("{\"version\":{\"dlcOld\":\"" + from + "\",\"dlcNew\":\"" + to + "\"},\"changelog\":{\"en_us\":\"log " + to + "\"}"
                    + extra + "}").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> file : files.entrySet()) {
                z.putNextEntry(new ZipEntry("files/" + file.getKey()));
                z.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static List<String> versions(List<DlcUpdatePackage> packages) {
        // Reduces a chain to its target versions for comparison.
        return packages.stream().map(p -> p.getManifest().getVersion().getDlcNew()).toList();
    }

    @Test
    void chainResolvesInOrderAndApplies() throws IOException {
        // Stored out of order; the second step's base file comes with the first step.
        pkg("a.zip", "1.1.0", "1.2.0", ",\"base\":[\"packs/core.txt\"]", Map.of("packs/extra.txt", "x"));
        pkg("b.zip", "1.0.0", "1.1.0", "", Map.of("packs/core.txt", "core", "required/lib.json5", "{}"));
        // c.zip goes from 0.9.0 to 1.0.0, which does not lead past the installed version, so it is
        // left out of the chain.
        pkg("c.zip", "0.9.0", "1.0.0", "", Map.of());

        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        // Order comes from the versions, not the file names: 1.0.0 → 1.1.0 from b.zip, then 1.1.0
        // → 1.2.0 from a.zip.
        assertEquals(List.of("1.1.0", "1.2.0"), versions(check.getUpdates()));
        List<DlcUpdatePackage> firstStep = DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.1.0", true);
        assertEquals(List.of("1.1.0"), versions(firstStep));
        // No package reaches 1.3.0, so no chain is returned.
        assertNull(DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.3.0", true));
        // Each step's changelog is headed by "from -> to", and steps are separated by a blank
        // line.
        assertEquals("1.0.0 -> 1.1.0\nlog 1.1.0\n\n1.1.0 -> 1.2.0\nlog 1.2.0",
                DlcUpdateService.buildChangelogText(check.getUpdates(), "en_us"));

        // packs/core.txt is not on disk, but the earlier step in the same run brings it, so the
        // whole chain applies without forcing.
        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(check.getUpdates(), false);
        assertTrue(result.isSuccess());
        // b.zip adds required/lib.json5, which counts as a required addition; none of the files is
        // a remote one.
        assertTrue(result.hasRequiredAdd());
        assertFalse(result.hasRemoteAdd());
        assertEquals("core", Files.readString(dlc.resolve("packs/core.txt")));
        assertTrue(Files.exists(dlc.resolve("packs/extra.txt")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("1.2.0", version.getDlc());
        // The changelog-shown marker stays at the version the update started from.
        assertEquals("1.0.0", version.getChangelogShown());
        assertEquals(List.of("1.1.0", "1.2.0"), DlcUpdateService.listUpdateHistory().stream().map(DlcUpdateMeta::getDlcNew).toList());
        // The manifest has only an en_us changelog, and that text is what a de_de request returns.
        assertEquals("log 1.2.0", DlcUpdateService.loadMetaForVersion("1.2.0").resolveChangelog("de_de"));
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates());
        // A chain computed at 1.0.0 no longer starts at the installed version: refused.
        assertFalse(DlcUpdateService.applyUpdates(firstStep, false).isSuccess());
        // The refused apply leaves the installed version where it was.
        assertEquals("1.2.0", DlcUpdateVersion.load(dlc).getDlc());
    }

    @Test
    void missingBaseFileStopsApplyUnlessForced() throws IOException {
        // The base file packs/core.txt is never created on disk in this test.
        pkg("a.zip", "1.0.0", "1.1.0", ",\"base\":[\"packs/core.txt\"]", Map.of("packs/new.txt", "n"));
        List<DlcUpdatePackage> updates = DlcUpdateService.checkForUpdates().getUpdates();

        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updates, false);
        // Without force, the missing base path is reported. No file is written and the installed
        // version does not move.
        assertTrue(result.isMissing());
        assertFalse(result.isSuccess());
        assertEquals(List.of("packs/core.txt"), result.getMissingPaths());
        assertFalse(Files.exists(dlc.resolve("packs/new.txt")));
        assertEquals("1.0.0", DlcUpdateVersion.load(dlc).getDlc());

        // Forcing applies the same package despite the missing base file.
        assertTrue(DlcUpdateService.applyUpdates(updates, true).isSuccess());
        assertTrue(Files.exists(dlc.resolve("packs/new.txt")));
        assertEquals("1.1.0", DlcUpdateVersion.load(dlc).getDlc());
    }

    @Test
    void rollbackRestoresFilesAndCanBeReapplied() throws IOException {
        Files.createDirectories(dlc);
        Files.writeString(dlc.resolve("a.txt"), "old");
        Files.writeString(dlc.resolve("c.txt"), "gone later");
        // a.zip deletes c.txt, overwrites a.txt and adds b.txt. b.zip then overwrites a.txt again.
        pkg("a.zip", "1.0.0", "1.1.0", ",\"delete\":[\"c.txt\"]", Map.of("a.txt", "new", "b.txt", "added"));
        pkg("b.zip", "1.1.0", "1.2.0", "", Map.of("a.txt", "newer"));
        assertTrue(DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates().getUpdates(), false).isSuccess());
        assertFalse(Files.exists(dlc.resolve("c.txt")));

        // 0.5.0 was never installed, so the rollback fails and the files keep their 1.2.0 content.
        assertFalse(DlcUpdateService.rollbackTo("0.5.0").isSuccess());
        assertEquals("newer", Files.readString(dlc.resolve("a.txt")));
        // Rolling back to 1.0.0 undoes both steps: a.txt and the deleted c.txt get their old
        // content back, and the added b.txt is removed.
        assertTrue(DlcUpdateService.rollbackTo("1.0.0").isSuccess());
        assertEquals("old", Files.readString(dlc.resolve("a.txt")));
        assertEquals("gone later", Files.readString(dlc.resolve("c.txt")));
        assertFalse(Files.exists(dlc.resolve("b.txt")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("1.0.0", version.getDlc());
        // rollbackFrom records the version that was rolled back from.
        assertEquals("1.2.0", version.getRollbackFrom());

        // Rolled back: no prompt, but the history from 1.2.0 and the packages stay for a re-update.
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates());
        // Passing true lists both packages even though the rolled-back state suppresses the
        // prompt.
        assertEquals(2, DlcUpdateService.checkForUpdates(true).getUpdates().size());
        assertEquals(2, DlcUpdateService.listUpdateHistoryFrom("1.2.0").size());
        // Asking for the chain to 1.2.0 yields both steps, so re-applying it walks again from the
        // installed 1.0.0.
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo("1.1.0", "1.2.0", true);
        assertEquals(List.of("1.1.0", "1.2.0"), versions(chain));
        assertTrue(DlcUpdateService.applyUpdates(chain, false).isSuccess());
        assertEquals("newer", Files.readString(dlc.resolve("a.txt")));
        // A successful apply clears the rollback marker.
        assertNull(DlcUpdateVersion.load(dlc).getRollbackFrom());
    }

    @Test
    void skippedUpdateIsNotPromptedAgainUntilANewerOne() throws IOException {
        pkg("a.zip", "1.0.0", "1.1.0", "", Map.of());
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        assertFalse(DlcUpdateService.isPromptSkippedForUpdate(check));
        // The skip is stored, so a fresh check offering the same update counts as skipped.
        DlcUpdateService.skipPromptForUpdate(check);
        assertTrue(DlcUpdateService.isPromptSkippedForUpdate(DlcUpdateService.checkForUpdates()));

        pkg("b.zip", "1.1.0", "1.2.0", "", Map.of());
        // A newer package extends the offered chain to 1.2.0, so the earlier skip no longer
        // matches and the prompt returns.
        assertFalse(DlcUpdateService.isPromptSkippedForUpdate(DlcUpdateService.checkForUpdates()));
    }
}
