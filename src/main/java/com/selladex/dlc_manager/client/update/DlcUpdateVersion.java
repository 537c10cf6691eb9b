package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The installed versions, kept in {@code <dlcRoot>/version.json}:
 * {@code {"base": "1.0.0", "dlc": "1.2.0", "rollbackFrom": null, "changelogShown": "1.0.0"}}.
 * base is the modpack's base version, dlc the version the applied updates reached, rollbackFrom
 * the version a rollback left (rolled back while it differs from dlc), changelogShown the last
 * version whose changelog was shown. A missing file reads as base and dlc 1.0.0.
 */
public class DlcUpdateVersion {
    static final String FILE = "version.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson builds objects through the no-argument constructor, so a key absent from the file keeps
     * these defaults. An explicit null replaces them.
     */
    String base = "1.0.0";
    String dlc = "1.0.0";
    String rollbackFrom;
    String changelogShown;

    /**
     * Never null: a null root, a missing or unreadable file gives the defaults.
     */
    public static DlcUpdateVersion load(Path dlcRoot) {
        if (dlcRoot != null && Files.isRegularFile(dlcRoot.resolve(FILE))) {
            try {
                DlcUpdateVersion version = GSON.fromJson(Files.readString(dlcRoot.resolve(FILE)), DlcUpdateVersion.class);
                // Gson gives null for an empty file, which falls through to the defaults.
                if (version != null) {
                    return version;
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return new DlcUpdateVersion();
    }

    public String getBase() {
        return base;
    }

    public String getDlc() {
        return dlc;
    }

    public String getRollbackFrom() {
        return rollbackFrom;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    public void setChangelogShown(String changelogShown) {
        this.changelogShown = changelogShown;
    }

    /**
     * Errors are swallowed here. write() throws instead, so an update step can abort on failure.
     */
    public void save(Path dlcRoot) {
        try {
            write(dlcRoot);
        } catch (IOException ignored) {
        }
    }

    void write(Path dlcRoot) throws IOException {
        // Creates the DLC root if it is absent, so the first write succeeds.
        Files.createDirectories(dlcRoot);
        Files.writeString(dlcRoot.resolve(FILE), GSON.toJson(this));
    }
}
