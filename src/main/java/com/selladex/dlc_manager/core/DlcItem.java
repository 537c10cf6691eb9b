package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One scanned DLC: a file or pack folder in a DLC root, with the metadata from its sidecar file.
 * {@code enabled} is the wanted state; the scanner presets it from what is applied on disk.
 */
public class DlcItem {
    private final String id;
    private final DlcType type;
    private final Path sourcePath;
    String name;
    String identifier;
    Map<String, String> displayNames = new LinkedHashMap<>();
    Map<String, String> tooltips = new LinkedHashMap<>();
    /**
     * Immutable empty lists by default, so these are never null unless the scanner sets null.
     */
    List<String> dependencies = List.of();
    List<String> conflicts = List.of();
    boolean hidden;
    boolean alarm;
    /**
     * Defaults to true, so only metadata can opt an item out.
     */
    boolean allowEnableByAll = true;
    boolean configType;
    String appliedTargetRaw;
    /**
     * This is the wanted state, not the disk state. DlcApplier compares it with isApplied() to
     * decide what to touch.
     */
    private boolean enabled;

    /**
     * Package-private, so items are only built inside this package.
     */
    DlcItem(String id, DlcType type, Path sourcePath) {
        this.id = id;
        this.type = type;
        this.sourcePath = sourcePath;
    }

    public String getId() {
        return id;
    }

    public DlcType getType() {
        return type;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    /** The plain name: the file name without its extension, or the folder name. */
    public String getName() {
        return name;
    }

    /** The author-given key used by dependencies, conflicts and presets; may be null. */
    public String getIdentifier() {
        return identifier;
    }

    /** Display names by language ("en_us" ...); empty when the metadata gives none. */
    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public Map<String, String> getTooltips() {
        return tooltips;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public boolean isAllowEnableByAll() {
        return allowEnableByAll;
    }

    public boolean isConfigType() {
        return configType;
    }

    /** The metadata target of an UNKNOWN item, relative to the game dir; null when none. */
    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The screens mark edited items; nothing reads the mark, so it is not kept. */
    public void setDirty(boolean dirty) {
    }
}
