package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.core.DlcNoticeConfig;

/**
 * Decides when the DLC notice pops up by itself: at most once a session, from the title screen or
 * the manager (whichever comes first), never after the player ticked "never show", and for a
 * ONCE notice only the first time ever (then it is recorded as never show).
 */
public final class DlcNoticeRuntime {
    /**
     * Lives only for this JVM run and is not stored, so every launch gets one turn.
     */
    private static boolean shownThisSession;

    private DlcNoticeRuntime() {
    }

    /** The notice to pop up now, or null (see above). */
    public static synchronized DlcNoticeConfig consumeTitleNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (shownThisSession || !config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }
        shownThisSession = true;
        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.ONCE) {
            // Marked when the notice first pops up, not when the player closes it.
            config.setNeverShow(true);
        }
        return config;
    }

    /** The title screen and the manager share the one turn a session. */
    public static DlcNoticeConfig consumeManagerNoticeConfig() {
        return consumeTitleNoticeConfig();
    }

    /** The notice on request: null only when there is none. */
    public static DlcNoticeConfig forceNoticeConfig() {
        // Ignores never-show and the session flag, and does not use up the session's turn.
        DlcNoticeConfig config = DlcNoticeConfig.load();
        return config.isNoticeEnabled() ? config : null;
    }

    public static boolean isNoticeEnabled() {
        return DlcNoticeConfig.load().isNoticeEnabled();
    }
}
