/*
 * Builds a temp game directory with a config naming two data pack roots and an empty state file,
 * then scans a dlc folder and applies enable changes. The scanner classifies each item into a
 * DlcType with an id "TYPE:dlc|relative path", and reads sidecar json5 metadata and the enabled
 * state. DlcApplier copies enabled items to their targets, removes disabled ones, records applied
 * targets in DlcConfig, and reports whether a restart or a hot reload is involved. Each new scan
 * reads back the state the previous apply stored.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.ForgePlatformServices;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DlcScannerApplierTest {
    @TempDir
    Path game;
    Path dlc;

    @BeforeEach
    void setUp() throws IOException {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        Files.createDirectories(game.resolve("config/dlc_manager"));
        // datapackRoot 'dp1;dp2' sends each data pack to two directories.
        Files.writeString(game.resolve("config/dlc_manager/config.json5"), "{paths: {datapackRoot: 'dp1;dp2'}}");
        Files.writeString(game.resolve("config/dlc_manager/state.json5"), "{\"stateById\": {}}");
        DlcPathConfig.load();
        DlcConfig.load();
        dlc = game.resolve("dlc");
        Files.createDirectories(dlc.resolve("update"));
    }

    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * Writes a one-entry zip holding a single byte. The entry's top folder, assets/ or data/, is
     * what separates resource packs from data packs.
     */
    private static void zip(Path path, String entry) throws IOException {
        Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
            zip.closeEntry();
        }
    }

    private static Map<String, DlcItem> scanById() {
        // Flattens the scan's grouped lists into a map by id. toMap throws if an id appears twice.
        return new DlcScanner().scan().values().stream().flatMap(List::stream)
                .collect(Collectors.toMap(DlcItem::getId, item -> item));
    }

    @Test
    void scanClassifiesItemsAndReadsTheirState() throws IOException {
        write(dlc.resolve("a.jar"), "mod");
        write(dlc.resolve("a.json5"), "{identifier: 'A', displayName: {'en-US': 'Mod A'}, dependencies: ['b'], hidden: true,}");
        write(game.resolve("mods/a.jar"), "mod");
        zip(dlc.resolve("packs/rp.zip"), "assets/x.png");
        zip(dlc.resolve("packs/dp.zip"), "data/x.json");
        write(dlc.resolve("folder/pack.mcmeta"), "{}");
        write(dlc.resolve("folder/assets/a.txt"), "x");
        // The content is not a valid zip, yet the gun.json sidecar with type tacz classifies
        // gun.zip as a TACZ pack.
        write(dlc.resolve("gun.zip"), "not a zip");
        write(dlc.resolve("gun.json"), "{\"type\": \"tacz\"}");
        write(dlc.resolve("other.bin"), "x");
        write(dlc.resolve("update/u.jar"), "x");
        write(dlc.resolve("ShownOnFirstRun"), "");
        write(dlc.resolve("big.jar.part"), "x");

        Map<String, DlcItem> items = scanById();

        // Six items result. Sidecars, update/, ShownOnFirstRun, the .part file and the files
        // inside folder/ are not listed on their own; folder counts as a resource pack because it
        // holds pack.mcmeta and assets.
        assertEquals(Map.of(
                "MOD:dlc|a.jar", DlcType.MOD,
                "RESOURCE_PACK:dlc|packs/rp.zip", DlcType.RESOURCE_PACK,
                "DATA_PACK:dlc|packs/dp.zip", DlcType.DATA_PACK,
                "RESOURCE_PACK:dlc|folder", DlcType.RESOURCE_PACK,
                "TACZ_PACK:dlc|gun.zip", DlcType.TACZ_PACK,
                "UNKNOWN:dlc|other.bin", DlcType.UNKNOWN),
                items.values().stream().collect(Collectors.toMap(DlcItem::getId, DlcItem::getType)));
        DlcItem mod = items.get("MOD:dlc|a.jar");
        // The copy at mods/a.jar makes the scan report the mod as enabled.
        assertTrue(mod.isEnabled(), "a copy in mods/ means enabled");
        assertEquals("A", mod.getIdentifier());
        // The display-name key 'en-US' is stored as en_us.
        assertEquals("Mod A", mod.getDisplayNames().get("en_us"));
        assertEquals(List.of("b"), mod.getDependencies());
        assertTrue(mod.isHidden());
        // The sidecar does not set this flag, so it is true by default.
        assertTrue(mod.isAllowEnableByAll());
        assertFalse(items.get("DATA_PACK:dlc|packs/dp.zip").isEnabled());
    }

    @Test
    void applyCopiesAndRemovesOnlyChangedItems() throws IOException {
        write(dlc.resolve("a.jar"), "mod");
        zip(dlc.resolve("dp.zip"), "data/x.json");
        zip(dlc.resolve("rp.zip"), "assets/x.png");
        write(dlc.resolve("kept.jar"), "new");
        // A copy already sits in mods with different content, and that is enough to count as
        // enabled.
        write(game.resolve("mods/kept.jar"), "old copy");
        Map<String, DlcItem> items = scanById();
        assertTrue(items.get("MOD:dlc|kept.jar").isEnabled());

        items.get("MOD:dlc|a.jar").setEnabled(true);
        items.get("DATA_PACK:dlc|dp.zip").setEnabled(true);
        // Only a.jar and dp.zip change state. rp.zip stays off and kept.jar stays on.
        DlcApplier.ApplyResult result = DlcApplier.apply(List.copyOf(items.values()), ApplyMode.TRY_HOT_RELOAD);

        // Enabling a mod requires a restart, so no hot reload is reported.
        assertTrue(result.requiresRestart());
        assertFalse(result.hotReloaded());
        assertEquals("mod", Files.readString(game.resolve("mods/a.jar")));
        assertTrue(Files.exists(game.resolve("dp1/dp.zip")) && Files.exists(game.resolve("dp2/dp.zip")));
        assertEquals("old copy", Files.readString(game.resolve("mods/kept.jar")), "unchanged item untouched");
        assertFalse(Files.exists(game.resolve("resourcepacks/rp.zip")));
        DlcConfig.DlcState state = DlcConfig.getState("DATA_PACK:dlc|dp.zip");
        assertTrue(state.enabled);
        // Targets are stored relative to the game directory, in the order of the data pack roots.
        assertEquals(List.of(Path.of("dp1", "dp.zip").toString(), Path.of("dp2", "dp.zip").toString()), state.appliedTargets);

        // A fresh scan sees the stored state; turning the data pack off and a pack on needs no restart.
        items = scanById();
        assertTrue(items.get("DATA_PACK:dlc|dp.zip").isEnabled());
        items.get("DATA_PACK:dlc|dp.zip").setEnabled(false);
        items.get("RESOURCE_PACK:dlc|rp.zip").setEnabled(true);
        result = DlcApplier.apply(List.copyOf(items.values()), ApplyMode.TRY_HOT_RELOAD);
        // Removing a data pack and adding a resource pack are handled by a hot reload: (false,
        // true, empty).
        assertEquals(new DlcApplier.ApplyResult(false, true, List.of()), result);
        assertFalse(Files.exists(game.resolve("dp1/dp.zip")) || Files.exists(game.resolve("dp2/dp.zip")));
        assertTrue(Files.exists(game.resolve("resourcepacks/rp.zip")));
        assertTrue(Files.exists(game.resolve("mods/a.jar")));

        items = scanById();
        items.get("RESOURCE_PACK:dlc|rp.zip").setEnabled(false);
        // In RESTART_ONLY mode the resource pack file is still removed, yet neither a restart nor
        // a hot reload is reported.
        assertEquals(new DlcApplier.ApplyResult(false, false, List.of()), DlcApplier.apply(List.copyOf(items.values()), ApplyMode.RESTART_ONLY));
        assertFalse(Files.exists(game.resolve("resourcepacks/rp.zip")));
        // A fresh scan with no changes leads to nothing being applied.
        assertEquals(new DlcApplier.ApplyResult(false, false, List.of()), DlcApplier.apply(List.copyOf(scanById().values()), ApplyMode.TRY_HOT_RELOAD));
    }

    @Test
    void configItemBacksUpAndRestoresTheTarget() throws IOException {
        write(dlc.resolve("opts.cfg"), "dlc settings");
        // The sidecar gives a target path relative to the game directory and marks the item as a
        // config.
        write(dlc.resolve("opts.json5"), "{target: 'config/game.cfg', config: true}");
        Path target = game.resolve("config/game.cfg");
        write(target, "original");

        // The .cfg item has no type of its own, so its id starts with UNKNOWN.
        DlcItem item = scanById().get("UNKNOWN:dlc|opts.cfg");
        assertFalse(item.isEnabled());
        item.setEnabled(true);
        DlcApplier.ApplyResult result = DlcApplier.apply(List.of(item), ApplyMode.TRY_HOT_RELOAD);

        // Enabling backs up the original target, overwrites it and requires a restart.
        assertEquals(new DlcApplier.ApplyResult(true, false, List.of()), result);
        assertEquals("dlc settings", Files.readString(target));
        assertTrue(DlcConfigDlcSupport.hasBackupForTarget(target));
        item = scanById().get("UNKNOWN:dlc|opts.cfg");
        // The rescan sees the item as enabled after the apply.
        assertTrue(item.isEnabled());

        // Disabling restores the backed-up original and removes the backup.
        item.setEnabled(false);
        assertTrue(DlcApplier.apply(List.of(item), ApplyMode.TRY_HOT_RELOAD).requiresRestart());
        assertEquals("original", Files.readString(target));
        assertFalse(DlcConfigDlcSupport.hasBackupForTarget(target));
    }
}
