package com.selladex.dlc_manager.client.required;

/**
 * One element of a required entry's {@code dependencies}: the id of another required entry.
 */
public class DlcRequiredDependency {
    /**
     * Null when the element had neither a string nor an id key.
     */
    private final String identifier;

    public DlcRequiredDependency(String identifier) {
        this.identifier = identifier;
    }

    /** May be null or blank; callers skip those. */
    public String getIdentifier() {
        return identifier;
    }
}
