/*
 * Holds the client's loaded presets, which of them are switched on, and the DLC overrides they
 * push into DlcRuntimeState, all as static shared state. Each mutator changes ENABLED_PRESETS,
 * then refreshes entry statuses, rebuilds the blocking maps and applies overrides. Statuses must
 * come first, because applyOverrides reads PART to decide which DLCs to force on.
 * LAST_APPLIED_IDENTIFIERS remembers what was overridden last, so identifiers no longer wanted go
 * back to their baseline. Statuses are persisted through DlcPresetStateStore, and presetDirty
 * marks toggles that have not been saved yet.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DlcPresetRuntimeState {
    /**
     * Keyed by preset id in load order, which sets the iteration order of getPresets and of the
     * saved status maps.
     */
    private static final Map<String, DlcPresetEntry> PRESETS_BY_ID = new LinkedHashMap<>();
    /**
     * setPresetEnabled does not check that an id is loaded, so an id here may have no entry; every
     * loop that looks entries up skips such ids.
     */
    private static final Set<String> ENABLED_PRESETS = new LinkedHashSet<>();
    /**
     * Every DLC identifier that the last applyOverrides forced on or off, so the next call or
     * clearAll can revert those no longer wanted.
     */
    private static final Set<String> LAST_APPLIED_IDENTIFIERS = new LinkedHashSet<>();
    /**
     * Non-final because rebuildBlocks and clearAll swap in fresh maps instead of clearing these in
     * place.
     */
    private static Map<String, Set<String>> BLOCKED_DLC = new LinkedHashMap<>();
    private static Map<String, Set<String>> BLOCKED_PRESET = new LinkedHashMap<>();
    /**
     * Set only by setPresetEnabled when the enabled set actually changes; reload, restore and both
     * sync methods reset it.
     */
    private static boolean presetDirty = false;

    private DlcPresetRuntimeState() {}

    /**
     * A duplicate id keeps the later entry at the earlier entry's position, since
     * LinkedHashMap.put on an existing key keeps its slot.
     */
    public static void reload() {
        // Unsaved toggles survive a reload; otherwise the persisted statuses are used.
        Set<String> previousEnabled = presetDirty ? new LinkedHashSet<>(ENABLED_PRESETS) : null;
        List<DlcPresetEntry> entries = DlcPresetLoader.loadAll();
        PRESETS_BY_ID.clear();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null || entry.getId().isBlank()) {
                continue;
            }
            PRESETS_BY_ID.put(entry.getId(), entry);
        }
        ENABLED_PRESETS.clear();
        // In this branch presetDirty stays true, so the restored toggles still count as unsaved;
        // previously enabled ids that no longer load are dropped.
        if (presetDirty && previousEnabled != null) {
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                if (previousEnabled.contains(entry.getId())) {
                    ENABLED_PRESETS.add(entry.getId());
                    // ON here is provisional; updateEntryStatusesFromRuntime below may lower it to
                    // PART.
                    entry.setStatus(DlcPresetStatus.ON);
                } else {
                    entry.setStatus(DlcPresetStatus.OFF);
                }
            }
        } else {
            Map<String, DlcPresetStatus> saved = DlcPresetStateStore.loadPresetStatus();
            for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
                if (entry == null) {
                    continue;
                }
                // Ids missing from the saved map start OFF, and a saved PART also counts as
                // enabled through isEnabled.
                DlcPresetStatus status = saved.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
                entry.setStatus(status);
                if (status.isEnabled()) {
                    ENABLED_PRESETS.add(entry.getId());
                }
            }
            presetDirty = false;
        }
        // Must run before applyOverrides so a PART preset forces only its already enabled DLCs.
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
    }

    /**
     * Copies the list, but callers get the same entry objects, whose status this class keeps
     * changing.
     */
    public static List<DlcPresetEntry> getPresets() {
        return new ArrayList<>(PRESETS_BY_ID.values());
    }

    public static boolean isPresetEnabled(String id) {
        return id != null && ENABLED_PRESETS.contains(id);
    }

    /**
     * Computed live from DlcRuntimeState, not read from the entry, so it can differ from
     * entry.getStatus() until the next refresh.
     */
    public static DlcPresetStatus getPresetStatus(String id) {
        if (id == null || id.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(id)) {
            return DlcPresetStatus.OFF;
        }
        return computeStatus(entry);
    }

    public static Set<String> getEnabledPresetIds() {
        return new LinkedHashSet<>(ENABLED_PRESETS);
    }

    /**
     * Null ids and ids with no loaded entry are dropped, and a null set switches every preset off;
     * the state now matches a snapshot, so it is no longer dirty.
     */
    public static void restoreEnabledPresets(Set<String> presetIds) {
        ENABLED_PRESETS.clear();
        if (presetIds != null) {
            for (String id : presetIds) {
                if (id != null && PRESETS_BY_ID.containsKey(id)) {
                    ENABLED_PRESETS.add(id);
                }
            }
        }
        updateEntryStatusesFromRuntime();
        rebuildBlocks();
        applyOverrides();
        presetDirty = false;
    }

    /**
     * Returns false only for a blank id or a blocked enable; a request that changes nothing still
     * returns true. A newly enabled preset is marked ON directly instead of computed, so
     * applyOverrides forces all of its enable identifiers on.
     */
    public static boolean setPresetEnabled(String id, boolean enabled) {
        if (id == null || id.isBlank()) {
            return false;
        }
        if (enabled) {
            // Blocked only applies to presets that are currently off, so re-enabling an already
            // enabled preset is never refused here.
            if (isPresetBlocked(id)) {
                return false;
            }
            // add returns false when the id is already enabled, so there is nothing to rebuild or
            // mark dirty.
            if (!ENABLED_PRESETS.add(id)) {
                return true;
            }
        } else {
            if (!ENABLED_PRESETS.remove(id)) {
                return true;
            }
        }
        updateEntryStatus(id, enabled ? DlcPresetStatus.ON : DlcPresetStatus.OFF);
        rebuildBlocks();
        applyOverrides();
        presetDirty = true;
        return true;
    }

    public static boolean isPresetBlocked(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return false;
        }
        // An enabled preset is never reported as blocked, although rebuildBlocks never records one
        // as a key anyway.
        if (ENABLED_PRESETS.contains(presetId)) {
            return false;
        }
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        return blockers != null && !blockers.isEmpty();
    }

    /**
     * Blocker ids whose preset is no longer loaded are skipped, so the list can be shorter than
     * the blocker set.
     */
    public static List<String> getPresetBlockerNames(String presetId, String lang) {
        Set<String> blockers = BLOCKED_PRESET.get(presetId);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    public static boolean isDlcBlocked(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return false;
        }
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        return blockers != null && !blockers.isEmpty();
    }

    public static List<String> getDlcBlockerNames(String identifier, String lang) {
        Set<String> blockers = BLOCKED_DLC.get(identifier);
        if (blockers == null || blockers.isEmpty()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String id : blockers) {
            DlcPresetEntry entry = PRESETS_BY_ID.get(id);
            if (entry != null) {
                names.add(entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * The rollback must run while LAST_APPLIED_IDENTIFIERS still holds the identifiers; clearing
     * first would leave the overrides in place.
     */
    public static void clearAll() {
        rollbackLastAppliedToBaseline();
        PRESETS_BY_ID.clear();
        ENABLED_PRESETS.clear();
        LAST_APPLIED_IDENTIFIERS.clear();
        BLOCKED_DLC = new LinkedHashMap<>();
        BLOCKED_PRESET = new LinkedHashMap<>();
        presetDirty = false;
    }

    /**
     * Recomputes every loaded preset's status and saves all of them, but applies no overrides and
     * rebuilds no blocks.
     */
    public static void syncStatusFromRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        Map<String, DlcPresetStatus> statusMap = new LinkedHashMap<>();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId()) ? computeStatus(entry) : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
            statusMap.put(entry.getId(), status);
        }
        DlcPresetStateStore.savePresetStatus(statusMap);
        presetDirty = false;
    }

    /**
     * Adopts the given statuses as they are, without computing them; ids missing from the map
     * become OFF. Blocks are rebuilt but no overrides are applied; applyOverridesToRuntime does
     * that separately.
     */
    public static void syncStatusFromExternal(Map<String, DlcPresetStatus> statuses) {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        if (statuses == null) {
            statuses = Map.of();
        }
        Map<String, DlcPresetStatus> normalized = new LinkedHashMap<>();
        ENABLED_PRESETS.clear();
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = statuses.getOrDefault(entry.getId(), DlcPresetStatus.OFF);
            entry.setStatus(status);
            normalized.put(entry.getId(), status);
            if (status.isEnabled()) {
                ENABLED_PRESETS.add(entry.getId());
            }
        }
        DlcPresetStateStore.savePresetStatus(normalized);
        presetDirty = false;
        rebuildBlocks();
    }

    public static void applyOverridesToRuntime() {
        if (PRESETS_BY_ID.isEmpty()) {
            return;
        }
        rebuildBlocks();
        applyOverrides();
    }

    /**
     * Example: enabled A conflicts with x, and disabled B enables x and y. Then BLOCKED_DLC is {x:
     * [A]} and BLOCKED_PRESET is {B: [A]}.
     */
    private static void rebuildBlocks() {
        // DLC identifier -> enabled presets that list it as a conflict
        Map<String, Set<String>> dlcBlockers = new LinkedHashMap<>();
        // disabled preset id -> enabled presets conflicting with one of its DLCs
        Map<String, Set<String>> presetBlockers = new LinkedHashMap<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            for (String conflict : preset.getConflicts()) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                dlcBlockers.computeIfAbsent(conflict, key -> new LinkedHashSet<>()).add(presetId);
            }
        }
        // With no conflicts from enabled presets, no disabled preset can be blocked, so the second
        // pass is skipped.
        if (!dlcBlockers.isEmpty()) {
            for (DlcPresetEntry preset : PRESETS_BY_ID.values()) {
                if (preset == null) {
                    continue;
                }
                if (ENABLED_PRESETS.contains(preset.getId())) {
                    continue;
                }
                for (String enable : preset.getEnable()) {
                    if (enable == null || enable.isBlank()) {
                        continue;
                    }
                    Set<String> blockers = dlcBlockers.get(enable);
                    if (blockers != null && !blockers.isEmpty()) {
                        presetBlockers.computeIfAbsent(preset.getId(), key -> new LinkedHashSet<>()).addAll(blockers);
                    }
                }
            }
        }
        BLOCKED_DLC = dlcBlockers;
        BLOCKED_PRESET = presetBlockers;
    }

    /**
     * Stops at the first enable identifier that is missing from the runtime or disabled and
     * returns PART; a preset with no usable enable identifiers is ON.
     */
    private static DlcPresetStatus computeStatus(DlcPresetEntry entry) {
        if (entry == null) {
            return DlcPresetStatus.OFF;
        }
        if (!ENABLED_PRESETS.contains(entry.getId())) {
            return DlcPresetStatus.OFF;
        }
        boolean allEnabled = true;
        for (String identifier : entry.getEnable()) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null || !item.isEnabled()) {
                allEnabled = false;
                break;
            }
        }
        return allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
    }

    /**
     * Only writes a status that changed, leaving entries that are already right untouched.
     */
    private static void updateEntryStatusesFromRuntime() {
        for (DlcPresetEntry entry : PRESETS_BY_ID.values()) {
            if (entry == null) {
                continue;
            }
            DlcPresetStatus status = ENABLED_PRESETS.contains(entry.getId()) ? computeStatus(entry) : DlcPresetStatus.OFF;
            if (status != entry.getStatus()) {
                entry.setStatus(status);
            }
        }
    }

    private static void updateEntryStatus(String id, DlcPresetStatus status) {
        if (id == null) {
            return;
        }
        DlcPresetEntry entry = PRESETS_BY_ID.get(id);
        if (entry == null) {
            return;
        }
        if (status == entry.getStatus()) {
            return;
        }
        entry.setStatus(status);
    }

    /**
     * Example: enabled A (ON) enables x and y and conflicts with z; enabled B conflicts with y.
     * desiredEnable is {x}, desiredDisable is {z, y}; if the last run touched {x, w}, only w is
     * reverted.
     */
    private static void applyOverrides() {
        Set<String> desiredEnable = new LinkedHashSet<>();
        Set<String> desiredDisable = new LinkedHashSet<>();
        for (String presetId : ENABLED_PRESETS) {
            DlcPresetEntry preset = PRESETS_BY_ID.get(presetId);
            if (preset == null) {
                continue;
            }
            // A partially applied preset only keeps the DLCs that are already enabled.
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : preset.getEnable()) {
                if (enable == null || enable.isBlank()) {
                    continue;
                }
                // In PART mode only identifiers already enabled in the runtime are kept, so none
                // is newly turned on.
                if (partial) {
                    DlcItem item = DlcRuntimeState.getItemByIdentifier(enable);
                    if (item != null && item.isEnabled()) {
                        desiredEnable.add(enable);
                    }
                    continue;
                }
                desiredEnable.add(enable);
            }
            for (String conflict : preset.getConflicts()) {
                if (conflict == null || conflict.isBlank()) {
                    continue;
                }
                desiredDisable.add(conflict);
            }
        }
        // Conflicts win over enables.
        desiredEnable.removeAll(desiredDisable);
        // Identifiers touched last time but no longer wanted are reverted to their baseline.
        Set<String> toRevert = new LinkedHashSet<>(LAST_APPLIED_IDENTIFIERS);
        Set<String> desiredAll = new LinkedHashSet<>(desiredEnable);
        desiredAll.addAll(desiredDisable);
        toRevert.removeAll(desiredAll);
        // Identifiers unknown to the runtime get no override but are still recorded in
        // LAST_APPLIED_IDENTIFIERS.
        for (String identifier : desiredEnable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), true);
            }
        }
        for (String identifier : desiredDisable) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                DlcRuntimeState.setOverride(item.getId(), false);
            }
        }
        for (String identifier : toRevert) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item != null) {
                // With no baseline, the override is dropped rather than forced to a value.
                Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
                if (baseline != null) {
                    DlcRuntimeState.setOverride(item.getId(), baseline);
                } else {
                    DlcRuntimeState.clearOverride(item.getId());
                }
            }
        }
        LAST_APPLIED_IDENTIFIERS.clear();
        LAST_APPLIED_IDENTIFIERS.addAll(desiredAll);
    }

    /**
     * Reverts without emptying LAST_APPLIED_IDENTIFIERS; clearAll empties it right after.
     */
    private static void rollbackLastAppliedToBaseline() {
        if (LAST_APPLIED_IDENTIFIERS.isEmpty()) {
            return;
        }
        for (String identifier : LAST_APPLIED_IDENTIFIERS) {
            DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
            if (item == null) {
                continue;
            }
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.getId(), baseline);
            } else {
                DlcRuntimeState.clearOverride(item.getId());
            }
        }
    }
}
