package com.selladex.dlc_manager.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.server.DlcServerProtocol;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The file operations of the DLC server (list, upload, download, delete, push) on the server's game
 * dir. Every path is relative to it with '/'; absolute paths and paths with ".." are refused.
 */
final class DlcServerFiles {
    private DlcServerFiles() {
    }

    /** The path under the game dir; {@code allowRoot} lets "" name the game dir itself. */
    private static Path resolve(String rel, boolean allowRoot) throws IOException {
        // Backslashes become '/' first, so "a\..\b" is caught by the ".." test.
        String raw = rel == null ? "" : rel.replace('\\', '/');
        Path root = CrossPlatformRuntime.gameDir().toAbsolutePath().normalize();
        Path resolved = root.resolve(raw).normalize();
        // ".." is refused only as a whole segment, so a name like "a..b" is allowed. The
        // startsWith test after normalising keeps every result under the root.
        if (raw.matches("(.*/)?\\.\\.(/.*)?") || raw.startsWith("/") || Path.of(raw).isAbsolute() || !resolved.startsWith(root)
                || (!allowRoot && resolved.equals(root))) {
            throw new IOException("not a path inside the server root: " + rel);
        }
        return resolved;
    }

    /** The directory's entries by name; directories have size 0. */
    static List<DlcServerFileEntry> list(String rel) throws IOException {
        List<DlcServerFileEntry> entries = new ArrayList<>();
        try (Stream<Path> children = Files.list(resolve(rel, true))) {
            for (Path child : children.sorted().toList()) {
                DlcServerFileEntry entry = new DlcServerFileEntry();
                entry.name = child.getFileName().toString();
                entry.dir = Files.isDirectory(child);
                // An IOException on any child ends the listing with that exception.
                entry.size = entry.dir ? 0 : Files.size(child);
                entries.add(entry);
            }
        }
        return entries;
    }

    static void upload(String rel, long size, InputStream in) throws IOException {
        receive(in, resolve(rel, false), size, false);
    }

    /** Every listed file's bytes follow the request in order; "diff" leaves files that already hold the same bytes. */
    static void push(JsonObject request, InputStream in) throws IOException {
        JsonArray files = request.getAsJsonArray("files");
        List<Path> targets = new ArrayList<>();
        // Every path is checked before any bytes are read, so a refused path means nothing is
        // written.
        for (JsonElement file : files) {
            targets.add(resolve(file.getAsJsonObject().get("path").getAsString(), false));
        }
        boolean diff = request.has("mode") && "diff".equals(request.get("mode").getAsString());
        for (int i = 0; i < targets.size(); i++) {
            // Sizes pair with files by index. In diff mode a file that is left alone still has its
            // bytes read, which keeps the stream in step.
            receive(in, targets.get(i), files.get(i).getAsJsonObject().get("size").getAsLong(), diff);
        }
    }

    /** Writes the reply line with the size, then the file's bytes, or those of a zip of the directory. */
    static void download(String rel, OutputStream out) throws IOException {
        Path path = resolve(rel, true);
        if (!Files.isDirectory(path)) {
            send(path, out);
            return;
        }
        // Zipped to a temp file first, since the reply line needs the size before any bytes are
        // sent. The finally block removes the temp file.
        Path zip = Files.createTempFile("dlc-server", ".zip");
        try {
            try (OutputStream file = Files.newOutputStream(zip)) {
                DlcServerProtocol.zip(path, file);
            }
            send(zip, out);
        } finally {
            Files.deleteIfExists(zip);
        }
    }

    /** A directory goes with everything in it. */
    static void delete(String rel) throws IOException {
        Path path = resolve(rel, false);
        if (!Files.exists(path)) {
            throw new IOException("no such file: " + rel);
        }
        DlcApplier.deleteRecursive(path);
    }

    /**
     * Reads {@code size} bytes into a .part file beside the target, then moves it over the target
     * (parents created); with {@code keepSame} a target with the same bytes stays untouched.
     */
    static void receive(InputStream in, Path target, long size, boolean keepSame) throws IOException {
        Files.createDirectories(target.getParent());
        // A transfer stopped midway leaves the target untouched; only a complete copy is moved
        // over it.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try {
            try (OutputStream out = Files.newOutputStream(part)) {
                DlcServerProtocol.copy(in, out, size);
            }
            // mismatch returns -1 only when the contents are identical.
            if (!keepSame || !Files.isRegularFile(target) || Files.mismatch(part, target) >= 0) {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a move nothing is left here. After a kept target or a failure, the .part file
            // is removed.
            Files.deleteIfExists(part);
        }
    }

    private static void send(Path file, OutputStream out) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.addProperty("size", Files.size(file));
        DlcServerProtocol.writeLine(out, reply);
        Files.copy(file, out);
        out.flush();
    }
}
