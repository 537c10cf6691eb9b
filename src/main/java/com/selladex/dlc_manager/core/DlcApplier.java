package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Makes the disk match the wanted states: an enabled item has a copy of its source in every target,
 * a disabled one none. Only items that differ from the disk are touched, and each is recorded in
 * {@link DlcConfig}. Selecting resource packs and reloading are left to the caller.
 */
public final class DlcApplier {
    private DlcApplier() {
    }

    /**
     * requiresRestart: a mod or config DLC changed. hotReloaded: in TRY_HOT_RELOAD mode something
     * changed and none of it needs a restart. failed: ids of the items that could not be written.
     */
    public record ApplyResult(boolean requiresRestart, boolean hotReloaded, List<String> failed) {
    }

    public static ApplyResult apply(List<DlcItem> items, ApplyMode mode) {
        boolean changed = false;
        boolean restart = false;
        List<String> failed = new ArrayList<>();
        for (DlcItem item : items) {
            // An UNKNOWN item without a target has nowhere to go.
            List<Path> targets = item == null ? List.of() : targetsOf(item);
            // Items whose disk state already matches are skipped, so they are neither recopied nor
            // recorded again.
            if (targets.isEmpty() || item.isEnabled() == isApplied(item)) {
                continue;
            }
            // Holds only the targets written in this run. Disabling leaves it empty, so the record
            // then keeps no targets.
            List<String> applied = new ArrayList<>();
            try {
                for (Path target : targets) {
                    if (item.isEnabled()) {
                        if (item.isConfigType()) {
                            // The backup comes before the delete so the original is moved aside
                            // rather than lost. backup() skips an existing backup, so reapplying
                            // keeps the first original.
                            DlcConfigDlcSupport.backup(target);
                        }
                        // Clearing the target first keeps files that are no longer in the source
                        // from lingering after an earlier copy.
                        deleteRecursive(target);
                        copyRecursive(item.getSourcePath(), target);
                        applied.add(toStored(target));
                    } else if (item.isConfigType()) {
                        DlcConfigDlcSupport.restore(target);
                    } else {
                        deleteRecursive(target);
                    }
                }
            } catch (IOException e) {
                // A failed item is neither recorded nor counted as changed. Targets finished
                // earlier in the loop stay as they were left.
                failed.add(item.getId());
                continue;
            }
            DlcConfig.DlcState state = new DlcConfig.DlcState();
            state.enabled = item.isEnabled();
            state.appliedTargets = applied;
            DlcConfig.setState(item.getId(), state);
            changed = true;
            // Mod and config changes need a restart. The other types can be reloaded.
            restart |= item.getType() == DlcType.MOD || item.isConfigType();
        }
        if (changed) {
            // The config is written once for the whole batch, and only if some item changed.
            DlcConfig.save();
        }
        // hotReloaded is false when nothing changed or when any change needs a restart.
        return new ApplyResult(restart, mode == ApplyMode.TRY_HOT_RELOAD && changed && !restart, failed);
    }

    /**
     * Applied now: a recorded enabled state with any target left, else a copy in every target (for
     * config DLCs a backup). Resource packs count only by the record, not by a same-named pack.
     */
    static boolean isApplied(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        // One recorded target that still exists is enough, even if the others are gone.
        if (state != null && state.enabled && state.appliedTargets != null) {
            for (String raw : state.appliedTargets) {
                if (raw != null && !raw.isBlank() && Files.exists(DlcPaths.gameDir().resolve(raw))) {
                    return true;
                }
            }
        }
        List<Path> targets = targetsOf(item);
        // A resource pack with no record never counts as applied, so an unrelated pack with the
        // same name is not mistaken for it.
        if (item.getType() == DlcType.RESOURCE_PACK || targets.isEmpty()) {
            return false;
        }
        for (Path target : targets) {
            // Without a record, every target must hold a copy (for config DLCs, a backup) for the
            // item to count as applied.
            if (item.isConfigType() ? !DlcConfigDlcSupport.hasBackupForTarget(target) : !Files.exists(target)) {
                return false;
            }
        }
        return true;
    }

    /** Where the item's copy goes, named like its source. */
    private static List<Path> targetsOf(DlcItem item) {
        Path source = item.getSourcePath();
        String name = source.getFileName().toString();
        switch (item.getType()) {
            case MOD:
                return List.of(DlcPaths.modsDir().resolve(name));
            case RESOURCE_PACK:
                return List.of(DlcPaths.resourcePacksDir().resolve(name));
            case DATA_PACK:
                // A data pack gets a copy in every configured datapack root.
                return DlcPathConfig.getDatapackRoots().stream().map(dir -> dir.resolve(name)).toList();
            case TACZ_PACK:
                return List.of(DlcPaths.taczDir().resolve(name));
            default:
                String raw = item.getAppliedTargetRaw();
                Path target = DlcPaths.resolveAppliedTarget(raw);
                if (target == null) {
                    return List.of();
                }
                // If the target is a directory, the copy goes inside it under the source's name.
                // Otherwise the target is the file itself.
                return List.of(DlcPaths.isAppliedTargetDirectory(raw, target, source) ? target.resolve(name) : target);
        }
    }

    // Relative to the game dir when inside it, as DlcConfig stores targets.
    private static String toStored(Path target) {
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path path = target.toAbsolutePath().normalize();
        // Example: with game dir /g, the target /g/mods/x.jar is stored as "mods/x.jar". A target
        // outside the game dir is stored as an absolute path.
        return path.startsWith(gameDir) ? gameDir.relativize(path).toString() : path.toString();
    }

    private static void copyRecursive(Path source, Path target) throws IOException {
        try (Stream<Path> walk = Files.walk(source)) {
            // For a single-file source the walk yields only that file. It relativizes to "", so
            // the copy is the target itself.
            for (Path path : walk.toList()) {
                // Resolving through a String keeps this working when source and target are on
                // different file systems.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.createDirectories(copy.getParent());
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their parents. A directory can only be deleted
            // once it is empty.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
