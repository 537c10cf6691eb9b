/*
 * Turns update history and available updates into an ordered list of display rows, each tagged
 * with an action and a type. planClientRows and planServerRows share the same history pass: every
 * visible history entry becomes a ROLLBACK row, or a REUPDATE row when a rollback is in effect and
 * the entry's new version ranks above the current one. Outside rollback mode, each non-hidden
 * available update then adds an UPDATE row and sets hasVisibleUpdates. The client variant also
 * puts a manager rollback row first when the self-update history carries both versions.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo;

import java.util.ArrayList;
import java.util.List;

public final class DlcUpdateRowPlanner {
    /**
     * Action the planners assign to a row: ROLLBACK for history entries, REUPDATE for history
     * newer than the current version while rolled back, UPDATE for pending updates,
     * MANAGER_ROLLBACK for the manager's own self-update.
     */
    public enum Action {
        NONE,
        ROLLBACK,
        REUPDATE,
        UPDATE,
        MANAGER_ROLLBACK;
    }

    /**
     * Separates the manager's self-update row (MANAGER) from content update rows (UPDATE).
     */
    public enum Type {
        UPDATE,
        MANAGER;
    }

    /**
     * One planned row; oldVersion and newVersion hold the same values as meta's old and new
     * versions.
     */
    public static final class UpdateRow {
        public final DlcUpdateMeta meta;
        public final Action action;
        public final Type type;
        public final String oldVersion;
        public final String newVersion;

        public UpdateRow(DlcUpdateMeta meta, Action action, Type type, String oldVersion, String newVersion) {
            this.meta = meta;
            this.action = action;
            this.type = type;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }
    }

    public static final class PlanResult {
        public final List<UpdateRow> rows;
        /**
         * True only when at least one UPDATE row was added; history rows and the manager row never
         * set it.
         */
        public final boolean hasVisibleUpdates;

        public PlanResult(List<UpdateRow> rows, boolean hasVisibleUpdates) {
            this.rows = rows;
            this.hasVisibleUpdates = hasVisibleUpdates;
        }
    }

    private DlcUpdateRowPlanner() {
    }

    public static PlanResult planClientRows(
            List<DlcUpdateMeta> history,
            DlcSelfUpdateService.SelfUpdateHistory selfHistory,
            DlcUpdateService.UpdateCheckResult updateCheck,
            boolean rolledBackMode,
            String currentVersion
    ) {
        List<UpdateRow> rows = new ArrayList<>();
        boolean hasVisibleUpdates = false;
        // The manager row needs both versions non-blank; a fresh meta carries them so the row has
        // the same shape as the others, and it is always the first row.
        if (selfHistory != null && selfHistory.oldVersion != null && !selfHistory.oldVersion.isBlank()
                && selfHistory.newVersion != null && !selfHistory.newVersion.isBlank()) {
            DlcUpdateMeta managerMeta = new DlcUpdateMeta();
            managerMeta.setDlcOld(selfHistory.oldVersion);
            managerMeta.setDlcNew(selfHistory.newVersion);
            rows.add(new UpdateRow(managerMeta, Action.MANAGER_ROLLBACK, Type.MANAGER, selfHistory.oldVersion, selfHistory.newVersion));
        }

        for (DlcUpdateMeta meta : visibleOnly(history)) {
            String oldVersion = meta == null ? null : meta.getDlcOld();
            String newVersion = meta == null ? null : meta.getDlcNew();
            // Example: in rollback mode with current "1.2", an entry whose new version
            // compareVersions ranks above it, such as "1.4", gets REUPDATE, while one at "1.1"
            // gets ROLLBACK; outside rollback mode every history row is ROLLBACK.
            Action action = rolledBackMode && meta != null
                    && DlcUpdateService.compareVersions(newVersion, currentVersion) > 0
                    ? Action.REUPDATE : Action.ROLLBACK;
            rows.add(new UpdateRow(meta, action, Type.UPDATE, oldVersion, newVersion));
        }

        // While rolled back, pending updates are not listed at all, so hasVisibleUpdates stays
        // false.
        if (!rolledBackMode && updateCheck != null && updateCheck.hasUpdates()) {
            for (DlcUpdatePackage pkg : updateCheck.getUpdates()) {
                // Packages lacking a manifest or version are skipped, because the row's versions
                // come from there.
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
                    continue;
                }
                if (pkg.getManifest().isHidden()) {
                    continue;
                }
                // The row's meta holds only the old and new versions and the changelog copied from
                // the manifest.
                DlcUpdateMeta meta = new DlcUpdateMeta();
                meta.setDlcOld(pkg.getManifest().getVersion().getDlcOld());
                meta.setDlcNew(pkg.getManifest().getVersion().getDlcNew());
                meta.setChangelog(pkg.getManifest().getChangelog());
                rows.add(new UpdateRow(meta, Action.UPDATE, Type.UPDATE, meta.getDlcOld(), meta.getDlcNew()));
                hasVisibleUpdates = true;
            }
        }

        return new PlanResult(rows, hasVisibleUpdates);
    }

    public static PlanResult planServerRows(
            List<DlcUpdateMeta> history,
            List<DlcServerUpdateInfo> updates,
            boolean rolledBackMode,
            String currentVersion
    ) {
        List<UpdateRow> rows = new ArrayList<>();
        boolean hasVisibleUpdates = false;
        for (DlcUpdateMeta meta : visibleOnly(history)) {
            String oldVersion = meta == null ? null : meta.getDlcOld();
            String newVersion = meta == null ? null : meta.getDlcNew();
            Action action = rolledBackMode && meta != null
                    && DlcUpdateService.compareVersions(newVersion, currentVersion) > 0
                    ? Action.REUPDATE : Action.ROLLBACK;
            rows.add(new UpdateRow(meta, action, Type.UPDATE, oldVersion, newVersion));
        }

        // A null update list adds no rows; the same rollback-mode rule as in the client variant
        // applies.
        if (!rolledBackMode && updates != null) {
            for (DlcServerUpdateInfo info : updates) {
                if (info == null) {
                    continue;
                }
                // Hidden entries are skipped and do not count toward hasVisibleUpdates.
                if (info.hidden) {
                    continue;
                }
                DlcUpdateMeta meta = new DlcUpdateMeta();
                meta.setDlcOld(info.dlcOld);
                meta.setDlcNew(info.dlcNew);
                meta.setChangelog(info.changelog);
                rows.add(new UpdateRow(meta, Action.UPDATE, Type.UPDATE, info.dlcOld, info.dlcNew));
                hasVisibleUpdates = true;
            }
        }

        return new PlanResult(rows, hasVisibleUpdates);
    }

    /**
     * Returns a new list in input order without null or hidden entries; null or empty input yields
     * an immutable empty list, so callers must not add to the result.
     */
    public static List<DlcUpdateMeta> visibleOnly(List<DlcUpdateMeta> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        List<DlcUpdateMeta> out = new ArrayList<>();
        for (DlcUpdateMeta meta : input) {
            if (meta == null || meta.isHidden()) {
                continue;
            }
            out.add(meta);
        }
        return out;
    }
}
