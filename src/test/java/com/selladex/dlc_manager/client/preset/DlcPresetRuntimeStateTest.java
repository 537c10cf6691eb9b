/*
 * Takes one preset through being enabled, partly and fully applied, saved and disabled, checking
 * the overrides that DlcPresetRuntimeState writes into DlcRuntimeState. Four mod jars, A, B, C and
 * X, each get a json5 sidecar. presets.json5 defines p1, which enables A and b and conflicts with
 * X, p2, which enables X, and an entry whose enable value is a string instead of a list. Both
 * runtime classes keep static state, so overrides and presets are cleared before each phase.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.ForgePlatformServices;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DlcPresetRuntimeStateTest {
    @TempDir
    Path game;

    @Test
    void presetSwitchesExactlyItsItemsAndReportsItsStatus() throws Exception {
        FMLPaths.setGameDir(game);
        ForgePlatformServices.init();
        DlcPathConfig.load();
        Path dlc = Files.createDirectories(game.resolve("dlc"));
        for (String id : List.of("A", "B", "C", "X")) {
            Files.writeString(dlc.resolve(id + ".jar"), id);
            Files.writeString(dlc.resolve(id + ".json5"), "{identifier: '" + id + "'}");
        }
        Files.writeString(dlc.resolve("presets.json5"), """
                // two presets; the second wants what the first forbids
                {presets: [
                  {id: 'p1', displayName: {en_us: 'Pack One'}, enable: ['A', 'b'], conflicts: ['X']},
                  {id: 'p2', enable: ['X']},
                  {id: 'broken', enable: 'A'},
                ]}
                """);
        Files.writeString(dlc.resolve("redirect.json5"), "{redirects: []}");

        List<DlcItem> items = new DlcScanner().scan().get(DlcType.MOD);
        // presets.json5 and redirect.json5 sit in the same folder but must not become DLC items.
        assertEquals(4, items.size(), "the data files are no DLC items");
        DlcRuntimeState.clearOverrides();
        DlcRuntimeState.updateItemIndex(items);
        // Every item starts with a baseline of off, which disabling a preset must restore.
        items.forEach(item -> DlcRuntimeState.updateBaseline(item.getId(), false));
        // Relies on the scan returning the items in the order A, B, C, X.
        DlcItem a = items.get(0), b = items.get(1), c = items.get(2), x = items.get(3);

        DlcPresetRuntimeState.clearAll();
        DlcPresetRuntimeState.reload();
        // The entry whose enable is a string is dropped. The other two keep their file order.
        assertEquals(List.of("p1", "p2"), DlcPresetRuntimeState.getPresets().stream().map(DlcPresetEntry::getId).toList());
        assertEquals(DlcPresetStatus.OFF, DlcPresetRuntimeState.getPresetStatus("p1"));

        assertTrue(DlcPresetRuntimeState.setPresetEnabled("p1", true));
        assertEquals(Boolean.TRUE, DlcRuntimeState.getOverride(a.getId()));
        // p1 lists 'b' in lower case, yet B is switched on, so ids match without regard to case.
        assertEquals(Boolean.TRUE, DlcRuntimeState.getOverride(b.getId()));
        assertEquals(Boolean.FALSE, DlcRuntimeState.getOverride(x.getId()));
        // The conflict forces X off. C belongs to no preset and keeps no override.
        assertNull(DlcRuntimeState.getOverride(c.getId()));
        assertTrue(DlcPresetRuntimeState.isPresetBlocked("p2"));
        assertFalse(DlcPresetRuntimeState.setPresetEnabled("p2", true));
        // p1 is named for de_de through its en_us display name, the only one it has.
        assertEquals(List.of("Pack One"), DlcPresetRuntimeState.getDlcBlockerNames("X", "de_de"));

        // Enabled but its items not yet applied: PART until all of them are on.
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresetStatus("p1"));
        a.setEnabled(true);
        b.setEnabled(true);
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("p1"));
        b.setEnabled(false);
        DlcPresetRuntimeState.syncStatusFromRuntime();
        assertEquals(Map.of("p1", DlcPresetStatus.PART, "p2", DlcPresetStatus.OFF), DlcPresetStateStore.loadPresetStatus());
        // The saved file holds the status in the spelling "Part".
        assertTrue(Files.readString(game.resolve("config/dlc_manager/preset_state.json5")).contains("\"Part\""));

        // A new session takes the saved status back; turning the preset off restores the baseline.
        DlcPresetRuntimeState.clearAll();
        DlcRuntimeState.clearOverrides();
        DlcPresetRuntimeState.reload();
        // After reload the saved status still counts as enabled, although no overrides were set in
        // this session.
        assertTrue(DlcPresetRuntimeState.isPresetEnabled("p1"));
        assertTrue(DlcPresetRuntimeState.setPresetEnabled("p1", false));
        assertEquals(DlcPresetStatus.OFF, DlcPresetRuntimeState.getPresetStatus("p1"));
        assertEquals(Boolean.FALSE, DlcRuntimeState.getOverride(a.getId()));
        // Both A and X fall back to their baseline of off, and p2 is no longer blocked.
        assertEquals(Boolean.FALSE, DlcRuntimeState.getOverride(x.getId()));
        assertFalse(DlcPresetRuntimeState.isPresetBlocked("p2"));
    }
}
