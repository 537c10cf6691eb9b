package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;

import java.nio.file.Path;

/**
 * A DLC of the remote list that is downloaded on demand into its DLC root and then is an ordinary DLC.
 * Its download description (id, names, sources, file name) has the keys of a required entry and is
 * held as one, with the target folder as its folder.
 */
public class DlcRemoteEntry {
    /**
     * The root the list came from. writeInfoFile relativizes the entry's folder against it.
     */
    private final Path dlcRoot;
    /**
     * The file updateFileNameKey rewrites to record the downloaded name.
     */
    private final Path listFile;
    private final JsonObject info;
    private final DlcRequiredEntry source;

    /**
     * Package-private; entries are built by DlcRemoteRuntime.loadEntries.
     */
    DlcRemoteEntry(Path dlcRoot, Path listFile, JsonObject info, DlcRequiredEntry source) {
        this.dlcRoot = dlcRoot;
        this.listFile = listFile;
        this.info = info;
        this.source = source;
    }

    /**
     * The id, which is also used to find this entry's row when the list file is rewritten.
     */
    public String getKey() {
        return source.getIdentifier();
    }

    public String resolveDisplayName() {
        return source.resolveDisplayName();
    }

    public Path getDlcRoot() {
        return dlcRoot;
    }

    /** Where the file goes ({@code getRequiredDir()}), its sources, names and persisted file name. */
    public DlcRequiredEntry getSource() {
        return source;
    }

    Path getListFile() {
        return listFile;
    }

    /** The metadata written next to the downloaded file; null when the list gives none. */
    JsonObject getInfo() {
        return info;
    }
}
