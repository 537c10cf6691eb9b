package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One update package: a zip that takes the DLC folder from one version to the next. Packages lie in
 * {@code <dlcRoot>/update/*.zip}. Layout:
 * <pre>
 * manifest.json   {"version": {"dlcOld": "1.0.0", "dlcNew": "1.1.0"},
 *                  "hidden": false,
 *                  "changelog": "text" or {"en_us": "text", "zh_cn": "..."},
 *                  "base": ["packs/core.zip"],        files the package expects (missing ones stop an
 *                                                     apply unless it is forced)
 *                  "delete": ["packs/old.zip"]}       files it removes
 * files/&lt;path&gt;    the payload: written to {@code <dlcRoot>/<path>}, replacing what is there
 * </pre>
 * Paths are relative to the DLC root, with '/'. A payload file under {@code required/} adds to the
 * required-download list, {@code remote.json5} (or {@code remote.json}) to the remote list.
 */
public final class DlcUpdatePackage {
    /**
     * Looked up at the zip root under this exact name. A manifest inside a folder is not found.
     */
    static final String MANIFEST = "manifest.json";
    /**
     * The prefix is case-sensitive. It is stripped to give the DLC-relative path, so
     * "files/packs/a.zip" is listed as "packs/a.zip".
     */
    static final String FILES = "files/";
    private static final Gson GSON = new Gson();

    private final Path path;
    private final DlcUpdateManifest manifest;
    private final List<String> files;

    private DlcUpdatePackage(Path path, DlcUpdateManifest manifest, List<String> files) {
        this.path = path;
        this.manifest = manifest;
        this.files = files;
    }

    /**
     * Null when the zip cannot be read or has no manifest.
     */
    public static DlcUpdatePackage fromZip(Path zip) {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(MANIFEST);
            if (entry == null) {
                return null;
            }
            DlcUpdateManifest manifest;
            try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                manifest = GSON.fromJson(reader, DlcUpdateManifest.class);
            }
            List<String> files = new ArrayList<>();
            // Directory entries are skipped. The list keeps the zip's entry order, which is the
            // order applyPackage writes the files in. Names are not normalized here; inRoot
            // rejects paths that leave the root at apply time.
            for (ZipEntry each : Collections.list(file.entries())) {
                if (!each.isDirectory() && each.getName().startsWith(FILES)) {
                    files.add(each.getName().substring(FILES.length()));
                }
            }
            // Gson returns null for an empty manifest, which is treated like a missing one.
            return manifest == null ? null : new DlcUpdatePackage(zip, manifest, files);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    Path getPath() {
        return path;
    }

    /** The payload paths, relative to the DLC root. */
    List<String> getFiles() {
        return files;
    }
}
