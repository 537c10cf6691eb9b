/*
 * Gathers the update state the client screens need and tracks whether the title-screen update
 * prompt has already been shown in this session. pollTitlePromptCandidate runs an update check
 * until it first returns a result, then the static flag it shares with isPrompted and markPrompted
 * blocks further prompts. loadClientSnapshot reads the installed version, decides whether a
 * rollback is in effect, picks the matching history and runs an update check, bundling all of it
 * into one snapshot for the row planner.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.List;

public final class DlcUpdateRuntime {
    /**
     * Static, so it lasts as long as the class is loaded; poll or markPrompted set it and nothing
     * here resets it.
     */
    private static boolean promptedThisSession = false;

    /**
     * Immutable holder: null versions become "" and null history an empty list, while rollbackFrom
     * may stay null.
     */
    public static final class ClientUpdateSnapshot {
        public final String baseVersion;
        public final String currentVersion;
        public final String rollbackFrom;
        public final boolean rolledBackMode;
        public final DlcUpdateService.UpdateCheckResult updateCheck;
        public final List<DlcUpdateMeta> history;

        private ClientUpdateSnapshot(
                String baseVersion,
                String currentVersion,
                String rollbackFrom,
                boolean rolledBackMode,
                DlcUpdateService.UpdateCheckResult updateCheck,
                List<DlcUpdateMeta> history
        ) {
            this.baseVersion = baseVersion == null ? "" : baseVersion;
            this.currentVersion = currentVersion == null ? "" : currentVersion;
            this.rollbackFrom = rollbackFrom;
            this.rolledBackMode = rolledBackMode;
            this.updateCheck = updateCheck;
            this.history = history == null ? List.of() : history;
        }
    }

    private DlcUpdateRuntime() {
    }

    /**
     * Returns null when already prompted, when there are no updates, or when the prompt is skipped
     * for these updates; the flag is set only on a non-null return, so each earlier call repeats
     * the update check.
     */
    public static DlcUpdateService.UpdateCheckResult pollTitlePromptCandidate() {
        if (promptedThisSession) {
            return null;
        }
        DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
        if (!result.hasUpdates()) {
            return null;
        }
        if (DlcUpdateService.isPromptSkippedForUpdate(result)) {
            return null;
        }
        promptedThisSession = true;
        return result;
    }

    public static boolean isPrompted() {
        return promptedThisSession;
    }

    public static void markPrompted() {
        promptedThisSession = true;
    }

    /**
     * Gives an empty string for a null result; otherwise builds the changelog in the current game
     * language.
     */
    public static String buildLocalizedChangelog(DlcUpdateService.UpdateCheckResult result) {
        if (result == null) {
            return "";
        }
        return DlcUpdateService.buildChangelogText(result.getUpdates(), CrossPlatformRuntime.languageCode());
    }

    public static boolean isUpdateManagerEnabled() {
        return DlcPathConfig.isUpdateManagerOn();
    }

    public static ClientUpdateSnapshot loadClientSnapshot(Path dlcRoot) {
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        String currentVersion = version == null ? "" : version.getDlc();
        String baseVersion = version == null ? "" : version.getBase();
        String rollbackFrom = version == null ? null : version.getRollbackFrom();
        // Example: rollbackFrom "1.4" with current "1.2" means rolled back; rollbackFrom "1.2"
        // equal to current, or blank or null, does not.
        boolean rolledBackMode = rollbackFrom != null && !rollbackFrom.isBlank() && !rollbackFrom.equals(currentVersion);

        List<DlcUpdateMeta> history = DlcUpdateRowPlanner.visibleOnly(DlcUpdateService.listUpdateHistory());
        // The history listed from rollbackFrom replaces the default history only when it has
        // visible entries.
        if (rolledBackMode) {
            List<DlcUpdateMeta> rolledHistory = DlcUpdateRowPlanner.visibleOnly(DlcUpdateService.listUpdateHistoryFrom(rollbackFrom));
            if (!rolledHistory.isEmpty()) {
                history = rolledHistory;
            }
        }

        // The check runs even in rollback mode; the planner then ignores its updates.
        DlcUpdateService.UpdateCheckResult updateCheck = DlcUpdateService.checkForUpdates();
        return new ClientUpdateSnapshot(baseVersion, currentVersion, rollbackFrom, rolledBackMode, updateCheck, history);
    }
}
