package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.ForgePlatformServices;
import host.WebStandIn;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DlcRequiredRuntimeTest {
    @TempDir
    static Path web;
    static WebStandIn stand;
    static String files;
    @TempDir
    Path game;
    Path required;

    @BeforeAll
    static void start() throws IOException {
        // Each file holds its own path as content.
        for (String file : List.of("modrinth/mr/mrlib-forge-1.20.1-1.0.0.jar", "curseforge/77/cflib-forge-1.20.1-1.0.0.jar",
                "direct/directlib.jar", "direct/app.jar", "direct/lib.jar", "direct/base.jar")) {
            Files.createDirectories(web.resolve(file).getParent());
            Files.writeString(web.resolve(file), file);
        }
        stand = WebStandIn.start(web, 0);
        String base = "http://localhost:" + stand.port();
        files = base + "/files/direct/";
        System.setProperty("dlc_manager.modrinthApi", base);
        System.setProperty("dlc_manager.curseforgeApi", base);
    }

    @AfterAll
    static void stop() {
        stand.stop();
        System.clearProperty("dlc_manager.modrinthApi");
        System.clearProperty("dlc_manager.curseforgeApi");
    }

    @BeforeEach
    void setUp() throws IOException {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        required = game.resolve("dlc/required");
        Files.createDirectories(required);
    }

    /**
     * The entry's file base name serves as its identifier, as the keys returned by load show.
     */
    private void entry(String base, String json) throws IOException {
        Files.writeString(required.resolve(base + ".json5"), json);
    }

    private static Map<String, DlcRequiredEntry> load() {
        return DlcRequiredRuntime.buildIndex(DlcRequiredRuntime.loadAllEntries());
    }

    @Test
    void sourcesAreTriedInPriorityOrderAndFallBackWhenOneHasNoMatch() throws IOException {
        // The first %s is the CurseForge file id or version and the second is the direct file
        // name. The project ids match the host's folders.
        String sources = "curseforgeProjectId: 77, curseforgeFileId: '%s', modrinthProjectId: 'mr', modrinthVersionId: '1.0.0', directUrl: '"
                + files + "%s'";
        entry("a", "{" + sources.formatted("1.0.0", "directlib.jar") + "}");
        entry("b", "{downloadPriority: 'directUrl', " + sources.formatted("1.0.0", "directlib.jar") + "}");
        entry("c", "{downloadPriority: ['curseforge'], " + sources.formatted("9.9.9", "directlib.jar") + "}");
        entry("d", "{downloadPriority: 'modrinth', modrinthVersionId: '9.9.9', directUrl: '" + files + "gone.jar'}");
        Map<String, DlcRequiredEntry> entries = load();
        // With no priority given, the CurseForge source is used first.
        assertEquals("cflib-forge-1.20.1-1.0.0.jar", DlcRequiredRuntime.downloadEntry(entries.get("a"), null, null).getFileName().toString());
        assertEquals("directlib.jar", DlcRequiredRuntime.downloadEntry(entries.get("b"), null, null).getFileName().toString());
        // CurseForge is preferred but has no 9.9.9 file, so the Modrinth source is used instead.
        assertEquals("mrlib-forge-1.20.1-1.0.0.jar", DlcRequiredRuntime.downloadEntry(entries.get("c"), null, null).getFileName().toString());
        // Modrinth has no 9.9.9 and gone.jar does not exist, so every source fails.
        assertThrows(IOException.class, () -> DlcRequiredRuntime.downloadEntry(entries.get("d"), null, null));
        assertTrue(entries.get("b").isDirectUrlPriority());
        assertTrue(entries.get("a").isCurseForgePriority());
        // A single named source is put first, and the remaining sources follow in lower case.
        assertEquals(List.of("modrinth", "curseforge", "directurl"), entries.get("d").getDownloadPriorityList());
        assertFalse(entries.get("d").isCurseForgePriority() || entries.get("d").isDirectUrlPriority());
    }

    @Test
    void aFileNotMatchingItsHashOrSizeIsRefusedAndDeleted() throws IOException {
        Path file = Files.writeString(game.resolve("x.jar"), "abc");
        // The hash does not match, so the file is deleted as well as refused.
        IOException hash = assertThrows(IOException.class, () -> DlcRequiredRuntime.verify(file, "SHA-1", "sha1:00", 3));
        assertEquals("hash mismatch", hash.getMessage());
        assertFalse(Files.exists(file));
        Files.writeString(file, "abc");
        // This call passes even though 99 differs from the three-byte size.
        DlcRequiredRuntime.verify(file, "SHA-1", "A9993E364706816ABA3E25717850C26C9CD0D89D", 99);
        // With no hash, a size of 2 against the three-byte file fails, and the file is deleted.
        assertEquals("size mismatch", assertThrows(IOException.class, () -> DlcRequiredRuntime.verify(file, null, null, 2)).getMessage());
        assertFalse(Files.exists(file));
    }

    @Test
    void installPullsInDependenciesAndUninstallKeepsWhatOthersNeed() throws IOException {
        // 'ghost' has no entry file, so it cannot be installed.
        entry("app", "{dependencies: ['lib', 'ghost'], target: 'mods', directUrl: '" + files + "app.jar'}");
        entry("lib", "{dependencies: [{id: 'base'}], target: 'mods', directUrl: '" + files + "lib.jar'}");
        entry("base", "{target: 'mods/base-renamed.jar', directUrl: '" + files + "base.jar'}");
        Map<String, DlcRequiredEntry> entries = load();
        List<DlcRequiredEntry> plan = DlcRequiredRuntime.collectDependencies(List.of(entries.get("app")));
        // Dependencies come before their dependents, and the undefined ghost is left out of the
        // plan.
        assertEquals(List.of("base", "lib", "app"), plan.stream().map(DlcRequiredEntry::getIdentifier).toList());
        // The dependents map still lists ghost, because it is built from declared ids.
        assertEquals(Map.of("base", Set.of("lib"), "lib", Set.of("app"), "ghost", Set.of("app")),
                DlcRequiredRuntime.buildDependents(List.copyOf(entries.values())));

        List<String> done = new java.util.ArrayList<>();
        // finished is called for each entry in plan order, with no errors.
        assertTrue(DlcRequiredRuntime.install(List.of(entries.get("app")), new DlcRequiredRuntime.Listener<>() {
            public void progress(DlcRequiredEntry entry, long got, long total) {
            }

            public void finished(DlcRequiredEntry entry, String error) {
                done.add(entry.getIdentifier() + (error == null ? "" : " " + error));
            }
        }, null));
        assertEquals(List.of("base", "lib", "app"), done);
        // A folder target keeps the downloaded name, and a target ending in a file name renames
        // the file.
        assertTrue(Files.exists(game.resolve("mods/app.jar")) && Files.exists(game.resolve("mods/base-renamed.jar")));
        assertEquals("lib.jar", load().get("lib").getRequiredFileName());
        // An entry loaded before the install (as a screen holds it) knows the file a dependency got.
        assertEquals("lib.jar", entries.get("lib").getResolvedFileName());
        // Once everything is installed, nothing is missing or waiting to be applied.
        assertFalse(DlcRequiredRuntime.hasMissingOrApply());

        DlcRequiredRuntime.uninstall(List.of(load().get("app"), load().get("lib")));
        assertFalse(Files.exists(game.resolve("mods/app.jar")) || Files.exists(game.resolve("mods/lib.jar")));
        // base was not in the uninstall list, so it stays.
        assertTrue(Files.exists(game.resolve("mods/base-renamed.jar")));
        assertTrue(DlcRequiredRuntime.entryNeedsApply(load().get("app")));
        // the player removed app: gone from disk it is missing, but the start-up prompt leaves it alone
        Files.delete(required.resolve("app.jar"));
        // The copy kept in dlc/required is gone, so app counts as a missing download.
        assertEquals(List.of("app"), DlcRequiredRuntime.collectMissingDownloads().stream().map(DlcRequiredEntry::getIdentifier).toList());
        assertTrue(DlcRequiredRuntime.collectMissingDownloadsForPrompt().isEmpty());
    }

    @Test
    void theTitlePromptFiresOncePerRunAndASkipHoldsUnlessForced() throws IOException {
        entry("hidden", "{hidden: true, directUrl: '" + files + "lib.jar'}");
        // A hidden entry alone raises no prompt.
        assertTrue(DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt().isEmpty());
        entry("app", "{dependencies: ['hidden'], directUrl: '" + files + "app.jar'}");
        // Once app depends on it, the hidden entry is offered too, ahead of its dependent.
        assertEquals(List.of("hidden", "app"), DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt().stream()
                .map(DlcRequiredEntry::getIdentifier).toList());
        assertTrue(DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt().isEmpty());
        // Polling only marks the prompt as shown. The shortage is still reported.
        assertTrue(DlcRequiredRuntime.hasMissingDownloadsForPrompt());

        assertFalse(DlcRequiredRuntime.hasSkipMarker());
        DlcRequiredRuntime.markSkipped();
        assertTrue(DlcRequiredRuntime.hasSkipMarker());
        // A file named Force in dlc/required cancels the skip marker and raises the force marker.
        Files.createFile(required.resolve("Force"));
        assertFalse(DlcRequiredRuntime.hasSkipMarker());
        assertTrue(DlcRequiredRuntime.hasForceMarker());
    }
}
