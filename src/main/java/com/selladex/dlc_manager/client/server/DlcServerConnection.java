package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.selladex.dlc_manager.client.server.DlcServerProtocol.GSON;

/**
 * Client of the DLC server that the mod's server half runs inside a dedicated server on its
 * {@code serverPort}, checked against its {@code serverPassword}.
 *
 * <p>Protocol (names and framing helpers in {@link DlcServerProtocol}): one TCP connection a
 * request to {@code entry.host:entry.port}; the timeout argument is the connect timeout and the
 * read timeout.
 * <ol>
 * <li>The client sends one UTF-8 JSON line {@code {"op":..., "password":..., args...}}.</li>
 * <li>An upload carries byte counts in that line ({@code size}, or {@code files[i].size} for push)
 * and exactly those raw bytes follow the line.</li>
 * <li>The server answers one JSON line {@code {"ok":true, "result":...}} ({@code result} only for
 * ops that return data) or {@code {"ok":false, "error":"text"}}. A wrong password, or server
 * support switched off, is an {@code ok:false} for every op.</li>
 * <li>A download reply carries {@code size} and exactly those raw bytes follow it.</li>
 * </ol>
 * Server paths are relative to the server's game dir with '/' separators; "" is the root. The
 * server refuses absolute paths and paths leading out of it.
 * <pre>
 * op                 request args                           ok reply
 * info               player, uuid (absent in the 2-arg call) result: DlcServerInfo
 * apply              changes: [DlcServerItem{id, enabled}]   requiresRestart (beside ok)
 * restart            -                                       -, then the server stops
 * remote_missing     -                                       result: [DlcServerRemoteItem]
 * remote_start       keys: [String], empty = all missing     result: DlcServerRemoteStatus
 * remote_status      -                                       result: DlcServerRemoteStatus
 * required_list      -                                       result: [DlcServerRequiredItem]
 * required_start     ids: [String] (download, then apply)    result: DlcServerRequiredStatus
 * required_status    -                                       result: DlcServerRequiredStatus
 * required_uninstall ids: [String]                           -
 * push               mode, player, uuid (absent in the 5-arg call),
 *                    files: [{path, size}], then each file's bytes in that order    -
 * update_import      name (zip file name), size, then bytes  -
 * update_state       -                                       result: DlcServerUpdateState
 * update_apply       dlcOld, dlcNew                          -
 * update_rollback    version                                 -
 * config_get         -                                       result: {server, ui, paths, downloads}
 * config_save        config: {server, ui, paths, downloads}  -
 * rcon_info          -                                       result: DlcServerRconInfo
 * files_list         path                                    result: [DlcServerFileEntry]
 * files_upload       path, size, then bytes                  - (parents created, overwrites)
 * files_download     path                                    size, then bytes (a directory as a zip)
 * files_delete       path                                    - (a directory recursively)
 * </pre>
 * Push sends files under their paths relative to the client's game dir, directories expanded
 * into their files; mode {@code "overwrite"} writes every file, {@code "diff"} leaves files whose
 * bytes are already the same.
 *
 * <p>Failures: an {@code ok:false} or I/O error gives null (false for boolean ops), except that
 * {@code applyChangesWithResponse}, {@code applyUpdate} and {@code rollbackUpdate} hand back an
 * {@code ok:false} reply as a response (null only on an I/O error),
 * {@code fetchRequiredList} and {@code startRequiredDownload} throw an IOException carrying the
 * server's error text, which their screen shows, and push throws I/O errors.
 */
public final class DlcServerConnection {
    /**
     * A TypeToken keeps the element type, which a plain List.class would lose when Gson parses the
     * result array.
     */
    private static final Type REMOTE_ITEMS = new TypeToken<List<DlcServerRemoteItem>>() {
    }.getType();
    private static final Type REQUIRED_ITEMS = new TypeToken<List<DlcServerRequiredItem>>() {
    }.getType();
    private static final Type FILE_ENTRIES = new TypeToken<List<DlcServerFileEntry>>() {
    }.getType();

    private DlcServerConnection() {
    }

    public static class ApplyResponse {
        public boolean ok;
        public boolean requiresRestart;
    }

    public static class UpdateResponse {
        public boolean ok;
    }

    /**
     * Also the password check: null when the server is unreachable or refuses the password.
     */
    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs) {
        // This request sends no player or uuid.
        return fetch(entry, timeoutMs, request(DlcServerProtocol.INFO), DlcServerInfo.class);
    }

    public static DlcServerInfo fetchServerInfo(DlcServerEntry entry, int timeoutMs, String playerName, String playerUuid) {
        JsonObject request = request(DlcServerProtocol.INFO);
        request.addProperty("player", playerName);
        request.addProperty("uuid", playerUuid);
        return fetch(entry, timeoutMs, request, DlcServerInfo.class);
    }

    public static ApplyResponse applyChangesWithResponse(DlcServerEntry entry, int timeoutMs, List<DlcServerItem> changes) {
        JsonObject request = request(DlcServerProtocol.APPLY);
        request.add("changes", GSON.toJsonTree(changes));
        // A null reply gives a null response. An ok:false reply gives ok false with
        // requiresRestart unset.
        return GSON.fromJson(reply(entry, timeoutMs, request), ApplyResponse.class);
    }

    public static boolean restartServer(DlcServerEntry entry, int timeoutMs) {
        // The server stops after answering, so this is true only if the reply arrived first.
        return done(entry, timeoutMs, request(DlcServerProtocol.RESTART), null, null);
    }

    public static List<DlcServerRemoteItem> fetchRemoteMissingList(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.REMOTE_MISSING), REMOTE_ITEMS);
    }

    public static DlcServerRemoteStatus startRemoteDownload(DlcServerEntry entry, int timeoutMs, List<String> keys) {
        JsonObject request = request(DlcServerProtocol.REMOTE_START);
        request.add("keys", GSON.toJsonTree(keys));
        return fetch(entry, timeoutMs, request, DlcServerRemoteStatus.class);
    }

    public static DlcServerRemoteStatus fetchRemoteDownloadStatus(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.REMOTE_STATUS), DlcServerRemoteStatus.class);
    }

    public static List<DlcServerRequiredItem> fetchRequiredList(DlcServerEntry entry, int timeoutMs) throws IOException {
        return fetchOrThrow(entry, timeoutMs, request(DlcServerProtocol.REQUIRED_LIST), REQUIRED_ITEMS);
    }

    public static DlcServerRequiredStatus startRequiredDownload(DlcServerEntry entry, int timeoutMs, List<String> ids) throws IOException {
        JsonObject request = request(DlcServerProtocol.REQUIRED_START);
        request.add("ids", GSON.toJsonTree(ids));
        return fetchOrThrow(entry, timeoutMs, request, DlcServerRequiredStatus.class);
    }

    public static DlcServerRequiredStatus fetchRequiredDownloadStatus(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.REQUIRED_STATUS), DlcServerRequiredStatus.class);
    }

    public static boolean uninstallRequired(DlcServerEntry entry, int timeoutMs, List<String> ids) {
        JsonObject request = request(DlcServerProtocol.REQUIRED_UNINSTALL);
        request.add("ids", GSON.toJsonTree(ids));
        return done(entry, timeoutMs, request, null, null);
    }

    /**
     * {@code first} is unused (callers always pass an empty list).
     */
    public static boolean push(DlcServerEntry entry, int timeoutMs, List<?> first, List<String> relPaths, String mode,
                               String playerName, String playerUuid) throws IOException {
        JsonObject request = request(DlcServerProtocol.PUSH);
        request.addProperty("player", playerName);
        request.addProperty("uuid", playerUuid);
        return sendPush(entry, timeoutMs, request, relPaths, mode);
    }

    public static boolean push(DlcServerEntry entry, int timeoutMs, List<?> first, List<String> relPaths, String mode) throws IOException {
        return sendPush(entry, timeoutMs, request(DlcServerProtocol.PUSH), relPaths, mode);
    }

    public static boolean importUpdatePackage(DlcServerEntry entry, int timeoutMs, Path zip) {
        JsonObject request = request(DlcServerProtocol.UPDATE_IMPORT);
        request.addProperty("name", zip.getFileName().toString());
        // done adds the zip's byte count as "size", and the bytes follow the line.
        return done(entry, timeoutMs, request, zip, null);
    }

    public static DlcServerUpdateState fetchUpdateState(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.UPDATE_STATE), DlcServerUpdateState.class);
    }

    public static UpdateResponse applyUpdate(DlcServerEntry entry, int timeoutMs, String dlcOld, String dlcNew) {
        JsonObject request = request(DlcServerProtocol.UPDATE_APPLY);
        request.addProperty("dlcOld", dlcOld);
        request.addProperty("dlcNew", dlcNew);
        return GSON.fromJson(reply(entry, timeoutMs, request), UpdateResponse.class);
    }

    public static UpdateResponse rollbackUpdate(DlcServerEntry entry, int timeoutMs, String targetVersion) {
        JsonObject request = request(DlcServerProtocol.UPDATE_ROLLBACK);
        request.addProperty("version", targetVersion);
        return GSON.fromJson(reply(entry, timeoutMs, request), UpdateResponse.class);
    }

    public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.CONFIG_GET), JsonObject.class);
    }

    public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config) {
        JsonObject request = request(DlcServerProtocol.CONFIG_SAVE);
        request.add("config", config);
        return done(entry, timeoutMs, request, null, null);
    }

    public static DlcServerRconInfo fetchRconInfo(DlcServerEntry entry, int timeoutMs) {
        return fetch(entry, timeoutMs, request(DlcServerProtocol.RCON_INFO), DlcServerRconInfo.class);
    }

    public static List<DlcServerFileEntry> listFiles(DlcServerEntry entry, int timeoutMs, String dir) {
        JsonObject request = request(DlcServerProtocol.FILES_LIST);
        request.addProperty("path", dir);
        return fetch(entry, timeoutMs, request, FILE_ENTRIES);
    }

    public static boolean uploadFile(DlcServerEntry entry, int timeoutMs, String targetRel, Path local) {
        JsonObject request = request(DlcServerProtocol.FILES_UPLOAD);
        request.addProperty("path", targetRel);
        return done(entry, timeoutMs, request, local, null);
    }

    /**
     * A partly written target is deleted.
     */
    public static boolean downloadFile(DlcServerEntry entry, int timeoutMs, String remoteRel, Path localTarget) {
        JsonObject request = request(DlcServerProtocol.FILES_DOWNLOAD);
        request.addProperty("path", remoteRel);
        return done(entry, timeoutMs, request, null, localTarget);
    }

    public static boolean deleteFile(DlcServerEntry entry, int timeoutMs, String rel) {
        JsonObject request = request(DlcServerProtocol.FILES_DELETE);
        request.addProperty("path", rel);
        return done(entry, timeoutMs, request, null, null);
    }

    private static boolean sendPush(DlcServerEntry entry, int timeoutMs, JsonObject request, List<String> relPaths,
                                    String mode) throws IOException {
        Path root = CrossPlatformRuntime.gameDir();
        JsonArray files = new JsonArray();
        List<Path> uploads = new ArrayList<>();
        for (String rel : relPaths) {
            Path local = root.resolve(rel);
            // A directory expands into the files under it, and anything else is sent as itself.
            // Sizes are measured here, before connecting. Each file must keep that size until it
            // is sent, because the server reads exactly that many bytes.
            for (Path file : Files.isDirectory(local) ? DlcServerProtocol.filesUnder(local) : List.of(local)) {
                JsonObject item = new JsonObject();
                // Windows separators become '/' because the server expects them. A path outside
                // the game dir relativizes to "..", which the server refuses.
                item.addProperty("path", root.relativize(file).toString().replace('\\', '/'));
                item.addProperty("size", Files.size(file));
                files.add(item);
                // uploads stays in the same order as the files array, because the server reads the
                // bytes in that order.
                uploads.add(file);
            }
        }
        request.addProperty("mode", mode);
        request.add("files", files);
        // There is no catch here, so I/O errors reach push's callers.
        return isOk(call(entry, timeoutMs, request, uploads, null));
    }

    private static JsonObject request(String op) {
        JsonObject request = new JsonObject();
        request.addProperty("op", op);
        return request;
    }

    private static <T> T fetch(DlcServerEntry entry, int timeoutMs, JsonObject request, Type type) {
        try {
            return fetchOrThrow(entry, timeoutMs, request, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> T fetchOrThrow(DlcServerEntry entry, int timeoutMs, JsonObject request, Type type) throws IOException {
        JsonObject reply = call(entry, timeoutMs, request, List.of(), null);
        if (!isOk(reply)) {
            // The server's error text is kept so the screen can show it. "refused" covers a reply
            // without one.
            throw new IOException(reply.has("error") ? reply.get("error").getAsString() : "refused");
        }
        // When a reply has no "result", this returns null rather than throwing.
        return GSON.fromJson(reply.get("result"), type);
    }

    /**
     * The reply line as it came, ok or not; null on an I/O error.
     */
    private static JsonObject reply(DlcServerEntry entry, int timeoutMs, JsonObject request) {
        try {
            return call(entry, timeoutMs, request, List.of(), null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True on an ok reply; {@code upload} (with its size) is sent after the line, {@code download}
     * receives the reply's bytes.
     */
    private static boolean done(DlcServerEntry entry, int timeoutMs, JsonObject request, Path upload, Path download) {
        try {
            if (upload != null) {
                // The size in the line must equal the bytes sent after it, or the server misreads
                // the stream.
                request.addProperty("size", Files.size(upload));
            }
            return isOk(call(entry, timeoutMs, request, upload == null ? List.of() : List.of(upload), download));
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject call(DlcServerEntry entry, int timeoutMs, JsonObject request, List<Path> uploads,
                                   Path download) throws IOException {
        // This mutates the caller's request; every op carries the password, with null sent as "".
        request.addProperty("password", entry.password == null ? "" : entry.password);
        try (Socket socket = new Socket()) {
            // The same timeout bounds the connect and each read. Under java.net.Socket, 0 means
            // wait forever.
            socket.connect(new InetSocketAddress(entry.host, entry.port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            // Closing the socket closes this stream too, so it needs no resource block of its own.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            DlcServerProtocol.writeLine(out, request);
            for (Path file : uploads) {
                try (InputStream in = Files.newInputStream(file)) {
                    // Each file's bytes are sent as exactly its current size, right after the
                    // line, with nothing between files.
                    DlcServerProtocol.copy(in, out, Files.size(file));
                }
            }
            // Without this flush, buffered bytes may never leave. Both sides would then wait until
            // the timeout.
            out.flush();
            // readLine and the download copy must share this one buffered stream, or bytes
            // buffered past the line would be lost.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            JsonObject reply = DlcServerProtocol.readLine(in);
            // Only an ok reply carries raw bytes; on ok:false nothing is read and the target file
            // is not created.
            if (download != null && isOk(reply)) {
                try (OutputStream file = Files.newOutputStream(download)) {
                    DlcServerProtocol.copy(in, file, reply.get("size").getAsLong());
                } catch (IOException e) {
                    // The partial target is removed before the error goes up.
                    Files.deleteIfExists(download);
                    throw e;
                }
            }
            return reply;
        }
    }

    private static boolean isOk(JsonObject reply) {
        // A reply without "ok" counts as a failure.
        return reply.has("ok") && reply.get("ok").getAsBoolean();
    }
}
