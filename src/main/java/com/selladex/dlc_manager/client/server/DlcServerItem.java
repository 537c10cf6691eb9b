package com.selladex.dlc_manager.client.server;

import java.util.List;
import java.util.Map;

/**
 * One DLC on the server. {@code type} is the lower-cased DlcType name ({@code mod},
 * {@code resource_pack}, {@code data_pack}, {@code tacz_pack}, {@code unknown}); {@code path} is
 * the folder relative to the DLC root, blank for the root. The apply request sends copies that
 * carry only {@code id} and {@code enabled}.
 */
public class DlcServerItem implements Cloneable {
    public String id;
    public boolean enabled;
    public String identifier;
    public String name;
    public Map<String, String> displayNames;
    public Map<String, String> tips;
    public String type;
    public String path;
    public List<String> dependencies;
    public List<String> conflicts;
    public boolean alarm;

    /** A shallow copy of this item that carries the given enabled state. */
    public DlcServerItem withEnabled(boolean enabled) {
        try {
            // Object.clone copies fields by reference, so the copy shares its maps and lists with
            // this item.
            DlcServerItem copy = (DlcServerItem) clone();
            copy.enabled = enabled;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
