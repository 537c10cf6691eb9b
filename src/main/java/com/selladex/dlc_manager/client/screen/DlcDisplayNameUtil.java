package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

/**
 * The name shown for a DLC: its display name in the client language (then en_us, then any), else
 * its plain name, else its identifier. Never null.
 */
public final class DlcDisplayNameUtil {
    private DlcDisplayNameUtil() {
    }

    public static String resolveDisplayName(DlcItem item) {
        if (item == null) {
            return "";
        }
        // Any display names take priority over a set plain name; the localised lookup result is
        // returned as it comes.
        if (!item.getDisplayNames().isEmpty()) {
            return JsonCaseUtil.resolveLocalized(item.getDisplayNames(), CrossPlatformRuntime.languageCode());
        }
        // A blank plain name falls through to the identifier.
        if (item.getName() != null && !item.getName().isBlank()) {
            return item.getName();
        }
        return item.getIdentifier() != null ? item.getIdentifier() : "";
    }

    /** The name of the item with this identifier, or the identifier itself when none is known. */
    public static String resolveDisplayName(String identifier) {
        if (identifier == null) {
            return "";
        }
        DlcItem item = DlcRuntimeState.getItemByIdentifier(identifier);
        // An identifier unknown to DlcRuntimeState is shown as itself.
        return item != null ? resolveDisplayName(item) : identifier;
    }
}
