// Stand-in for Forge's ModList (net.minecraftforge.fml.ModList): ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        Collections.addAll(loaded, "minecraft", "forge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in only: the host names the mods that are loaded besides the game and Forge. */
    public void addLoaded(String... ids) {
        Collections.addAll(loaded, ids);
    }
}
