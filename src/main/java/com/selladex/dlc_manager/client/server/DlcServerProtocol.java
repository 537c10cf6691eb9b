package com.selladex.dlc_manager.client.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The pieces of the DLC-server protocol that the client ({@link DlcServerConnection}) and the
 * mod's server half share: the operation names, the JSON line framing and the raw byte copies.
 * The protocol itself is described on {@link DlcServerConnection}.
 */
public final class DlcServerProtocol {
    /**
     * Gson instances are thread-safe, so one instance serves every connection.
     */
    public static final Gson GSON = new Gson();

    public static final String INFO = "info";
    public static final String APPLY = "apply";
    public static final String RESTART = "restart";
    public static final String REMOTE_MISSING = "remote_missing";
    public static final String REMOTE_START = "remote_start";
    public static final String REMOTE_STATUS = "remote_status";
    public static final String REQUIRED_LIST = "required_list";
    public static final String REQUIRED_START = "required_start";
    public static final String REQUIRED_STATUS = "required_status";
    public static final String REQUIRED_UNINSTALL = "required_uninstall";
    public static final String PUSH = "push";
    public static final String UPDATE_IMPORT = "update_import";
    public static final String UPDATE_STATE = "update_state";
    public static final String UPDATE_APPLY = "update_apply";
    public static final String UPDATE_ROLLBACK = "update_rollback";
    public static final String CONFIG_GET = "config_get";
    public static final String CONFIG_SAVE = "config_save";
    public static final String RCON_INFO = "rcon_info";
    public static final String FILES_LIST = "files_list";
    public static final String FILES_UPLOAD = "files_upload";
    public static final String FILES_DOWNLOAD = "files_download";
    public static final String FILES_DELETE = "files_delete";

    private DlcServerProtocol() {
    }

    /**
     * Writes the object as one UTF-8 JSON line (strings keep their newlines escaped).
     */
    public static void writeLine(OutputStream out, JsonObject line) throws IOException {
        // Gson escapes newlines inside strings, so the only raw '\n' is the terminator and framing
        // holds for any text.
        out.write((GSON.toJson(line) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads one JSON line byte by byte, so raw bytes after it stay in the stream.
     */
    public static JsonObject readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // A buffered reader would pull the raw payload bytes that follow the newline into its own
        // buffer and lose them.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("connection closed before the end of the line");
            }
            buffer.write(b);
        }
        // Decoding only after the whole line is collected keeps multi-byte UTF-8 characters whole.
        // An empty or non-object line makes getAsJsonObject throw.
        return JsonParser.parseString(buffer.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Copies exactly {@code size} bytes; a stream that ends sooner is an error.
     */
    public static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[8192];
        // A size of zero or less copies nothing.
        long left = size;
        while (left > 0) {
            // The cast cannot overflow because the minimum is at most 8192. No byte past size is
            // read, so the next frame stays in the stream.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException(left + " of " + size + " bytes missing");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    /**
     * Writes every file under {@code dir} to a zip, named by its path relative to {@code dir}
     * with '/' separators.
     */
    public static void zip(Path dir, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Path file : filesUnder(dir)) {
            // Windows paths use '\\', and zip entry names need '/'.
            zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
            Files.copy(file, zip);
            zip.closeEntry();
        }
        // finish rather than close, so the caller's stream stays open for the frames that follow.
        zip.finish();
    }

    /**
     * Every regular file under {@code dir}, at any depth, in path order.
     */
    public static List<Path> filesUnder(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorting gives the same entry order on every platform. Directories are skipped, so an
            // empty directory gives a zip with no entries.
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }
}
