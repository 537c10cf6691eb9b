package com.selladex.dlc_manager.client.rcon;

import java.util.List;

/**
 * The fixed buttons of the RCON quick screen: labelled separators, each followed by plain vanilla
 * server commands that need no player name (op, deop, kick and ban live on the players screen).
 */
public final class DlcRconQuickCommandCatalog {
    /**
     * Order is button order: each separator heads the commands after it, up to the next separator.
     * List.of makes the catalog immutable.
     */
    private static final List<QuickCommandItem> ITEMS = List.of(
            separator("dlc_manager.server.rcon_quick.server"),
            command("dlc_manager.server.rcon_quick.list", "list"),
            command("dlc_manager.server.rcon_quick.save_all", "save-all"),
            command("dlc_manager.server.rcon_quick.whitelist_list", "whitelist list"),
            command("dlc_manager.server.rcon_quick.say_restart", "say The server will restart soon."),
            separator("dlc_manager.server.rcon_quick.world"),
            command("dlc_manager.server.rcon_quick.time_day", "time set day"),
            command("dlc_manager.server.rcon_quick.time_night", "time set night"),
            command("dlc_manager.server.rcon_quick.weather_clear", "weather clear"),
            command("dlc_manager.server.rcon_quick.weather_rain", "weather rain"),
            command("dlc_manager.server.rcon_quick.keep_inventory_on", "gamerule keepInventory true"),
            command("dlc_manager.server.rcon_quick.keep_inventory_off", "gamerule keepInventory false"),
            separator("dlc_manager.server.rcon_quick.difficulty"),
            command("dlc_manager.server.rcon_quick.peaceful", "difficulty peaceful"),
            command("dlc_manager.server.rcon_quick.easy", "difficulty easy"),
            command("dlc_manager.server.rcon_quick.normal", "difficulty normal"),
            command("dlc_manager.server.rcon_quick.hard", "difficulty hard"));

    private DlcRconQuickCommandCatalog() {
    }

    public static List<QuickCommandItem> commandItems() {
        // Returns the same immutable list on every call.
        return ITEMS;
    }

    private static QuickCommandItem separator(String labelKey) {
        // Separators carry "" as their command rather than null.
        return new QuickCommandItem(true, labelKey, "");
    }

    private static QuickCommandItem command(String labelKey, String command) {
        return new QuickCommandItem(false, labelKey, command);
    }

    /**
     * A separator starts a new labelled row and has no command.
     */
    public record QuickCommandItem(boolean separator, String labelKey, String command) {
    }
}
