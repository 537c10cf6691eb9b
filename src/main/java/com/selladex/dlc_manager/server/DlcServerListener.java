/*
 * Opens a TCP listener when the server starts and closes it when the server stops, handing each
 * accepted connection to its own daemon thread. serve reads one JSON request line, checks the
 * support switch and password on every request, and dispatches through handle. It then writes one
 * JSON reply line, except for a file download, whose handler writes to the stream itself. Replies
 * are built by ok, done and error, and each carries an ok flag. A restart request is carried out
 * only after its reply has been written.
 */
package com.selladex.dlc_manager.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerProtocol;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo;
import com.selladex.dlc_manager.client.server.DlcServerUpdateState;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

import static com.selladex.dlc_manager.client.server.DlcServerProtocol.GSON;

/**
 * The mod's server half: on a dedicated server with server support on, it listens on the config's
 * {@code serverPort} and answers the client's DLC-server protocol (described on
 * {@code client.server.DlcServerConnection}), one request a connection, each checked against
 * {@code serverPassword}. It works on the server's own game dir through the mod's own classes.
 */
public final class DlcServerListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Sixty seconds: a client that stops sending mid-request makes the read fail instead of tying
     * up its thread.
     */
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Volatile because the accept and request threads read these while the synchronized start and
     * stop handlers write them.
     */
    private static volatile ServerSocket socket;
    private static volatile MinecraftServer server;

    private DlcServerListener() {
    }

    public static synchronized void onServerStarted(ServerStartedEvent event) {
        // Returns without listening unless m_6982_() is true for the server and server support is
        // on in the config.
        if (!event.getServer().m_6982_() || !DlcPathConfig.isServerSupportOnServer()) {
            return;
        }
        try {
            // A bind failure, such as the port being taken, is logged and leaves the server field
            // unset, so no restart can be triggered.
            socket = new ServerSocket(DlcPathConfig.getServerPort());
        } catch (IOException e) {
            LOGGER.warn("[dlc-manager] cannot listen on port {}", DlcPathConfig.getServerPort(), e);
            return;
        }
        server = event.getServer();
        // Clears a cancel left from an earlier stop so new jobs are not canceled at once.
        DlcServerJobs.setCanceled(false);
        // The loop holds its own reference, since onServerStopping closes this socket and then
        // sets the field to null.
        ServerSocket listening = socket;
        Thread accept = new Thread(() -> {
            // accept throws once the socket is closed; the loop condition then ends the thread.
            while (!listening.isClosed()) {
                try {
                    Socket connection = listening.accept();
                    Thread thread = new Thread(() -> serve(connection), "dlc-server-request");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed on server stop
                }
            }
        }, "dlc-server-listener");
        accept.setDaemon(true);
        accept.start();
        LOGGER.info("[dlc-manager] DLC server listening on port {}", listening.getLocalPort());
    }

    /**
     * Sets the cancel flag first so running jobs stop, then clears server so a late restart
     * request finds nothing to call.
     */
    public static synchronized void onServerStopping(ServerStoppingEvent event) {
        DlcServerJobs.setCanceled(true);
        server = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private static void serve(Socket connection) {
        // The try-with-resources closes the connection after one request and reply.
        try (connection) {
            connection.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            String op = null;
            JsonObject reply;
            try {
                JsonObject request = DlcServerProtocol.readLine(in);
                op = string(request, "op");
                // Support and password are checked on every request, so turning support off takes
                // effect for the next connection without closing the socket. A refused request
                // gets an error reply, not a dropped connection.
                reply = DlcPathConfig.isServerSupportOnServer()
                        && Objects.equals(DlcPathConfig.getServerPassword(), string(request, "password"))
                        ? handle(op, request, in, out) : error("refused: wrong password or server support off");
            } catch (Exception e) {
                // Any failure while reading or handling, including bad JSON or a runtime exception
                // from a handler, becomes an error reply carrying its message, or its toString
                // when the message is null.
                reply = error(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // A null reply means handle already wrote the response, as a file download does.
            if (reply != null) {
                DlcServerProtocol.writeLine(out, reply);
            }
            MinecraftServer running = server;
            // Only a restart request that got an ok reply, with a server still running, reaches
            // m_7570_(false). This happens after the reply has been written, so the client gets
            // the answer first.
            if (DlcServerProtocol.RESTART.equals(op) && reply != null && reply.get("ok").getAsBoolean() && running != null) {
                running.m_7570_(false);
            }
        } catch (IOException e) {
            LOGGER.debug("[dlc-manager] DLC server connection failed", e);
        }
    }

    /** The reply line, or null when the operation wrote its own reply (a download). */
    private static JsonObject handle(String op, JsonObject request, InputStream in, OutputStream out) throws IOException {
        // Read once for the files operations; null when the request has no path.
        String path = string(request, "path");
        // A null op becomes the empty string because switching on a null String throws; it then
        // falls to the default branch.
        switch (op == null ? "" : op) {
            case DlcServerProtocol.INFO:
                return ok(info());
            case DlcServerProtocol.APPLY:
                return apply(GSON.fromJson(request.get("changes"), DlcServerItem[].class));
            case DlcServerProtocol.RESTART:
                // Only acknowledges; serve carries out the restart once this reply is sent.
                return ok(null);
            case DlcServerProtocol.REMOTE_MISSING:
                return ok(DlcServerJobs.remoteMissing());
            case DlcServerProtocol.REMOTE_START:
                // An absent keys field gives an empty list, which startRemote takes as all missing
                // entries.
                return ok(DlcServerJobs.startRemote(strings(request, "keys")));
            case DlcServerProtocol.REMOTE_STATUS:
                return ok(DlcServerJobs.remoteStatus());
            case DlcServerProtocol.REQUIRED_LIST:
                return ok(DlcServerJobs.requiredList());
            case DlcServerProtocol.REQUIRED_START:
                return ok(DlcServerJobs.startRequired(strings(request, "ids")));
            case DlcServerProtocol.REQUIRED_STATUS:
                return ok(DlcServerJobs.requiredStatus());
            case DlcServerProtocol.REQUIRED_UNINSTALL:
                DlcServerJobs.uninstallRequired(strings(request, "ids"));
                return ok(null);
            case DlcServerProtocol.PUSH:
                LOGGER.info("[dlc-manager] push from {}", string(request, "player"));
                // The pushed content follows the request line on the same stream, so
                // DlcServerFiles reads it from in.
                DlcServerFiles.push(request, in);
                return ok(null);
            case DlcServerProtocol.UPDATE_IMPORT:
                // size must be present; without it getAsLong is called on null, and serve turns
                // the exception into an error reply.
                return done(importPackage(string(request, "name"), request.get("size").getAsLong(), in));
            case DlcServerProtocol.UPDATE_STATE:
                return ok(updateState());
            case DlcServerProtocol.UPDATE_APPLY:
                // A null chain means no update path to dlcNew; done then reports failed without
                // applying.
                List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(
                        string(request, "dlcOld"), string(request, "dlcNew"), true);
                return done(chain != null && DlcUpdateService.applyUpdates(chain, false).isSuccess());
            case DlcServerProtocol.UPDATE_ROLLBACK:
                return done(DlcUpdateService.rollbackTo(string(request, "version")).isSuccess());
            case DlcServerProtocol.CONFIG_GET:
                return ok(DlcPathConfig.toJson());
            case DlcServerProtocol.CONFIG_SAVE:
                // applyJson runs before save, and the reply reflects only the save result.
                DlcPathConfig.applyJson(request.getAsJsonObject("config"));
                return done(DlcPathConfig.save());
            case DlcServerProtocol.RCON_INFO:
                return ok(rconInfo());
            case DlcServerProtocol.FILES_LIST:
                return ok(DlcServerFiles.list(path));
            case DlcServerProtocol.FILES_UPLOAD:
                DlcServerFiles.upload(path, request.get("size").getAsLong(), in);
                return ok(null);
            case DlcServerProtocol.FILES_DOWNLOAD:
                // download writes the response to out itself, so null tells serve to write nothing
                // more.
                DlcServerFiles.download(path, out);
                return null;
            case DlcServerProtocol.FILES_DELETE:
                DlcServerFiles.delete(path);
                return ok(null);
            default:
                // The error names the unknown op; a missing op shows as null.
                return error("unknown operation: " + op);
        }
    }

    /** The scanned DLCs (hidden ones left out), the missing counts and the versions. */
    private static DlcServerInfo info() {
        DlcServerInfo info = new DlcServerInfo();
        // Hidden items are filtered out before conversion, so the client never sees them in this
        // list.
        info.items = scanned().stream().filter(item -> !item.isHidden()).map(DlcServerListener::toServerItem).toList();
        info.remoteMissing = DlcRemoteRuntime.collectMissing().size();
        info.requiredMissing = DlcRequiredRuntime.collectMissingDownloadsForPrompt().size();
        // True when any required entry exists, whether or not anything is missing.
        info.hasRequired = !DlcRequiredRuntime.loadAllEntries().isEmpty();
        DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
        info.baseVersion = version.getBase();
        info.dlcVersion = version.getDlc();
        return info;
    }

    private static List<DlcItem> scanned() {
        // The scanner's map values are lists; flattening gives one list of every item across its
        // keys.
        return new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
    }

    private static DlcServerItem toServerItem(DlcItem item) {
        DlcServerItem out = new DlcServerItem();
        out.id = item.getId();
        out.enabled = item.isEnabled();
        out.identifier = item.getIdentifier();
        out.name = item.getName();
        out.displayNames = item.getDisplayNames();
        out.tips = item.getTooltips();
        out.type = item.getType().name().toLowerCase(Locale.ROOT);
        // Stays empty when the source lies under no configured root.
        out.path = "";
        // The first root containing the source wins. Example: root /g/dlc and source
        // /g/dlc/packs/a.zip give packs. A source directly in the root has a null parent and gives
        // the empty string. Backslashes become slashes so the path reads the same on any platform.
        for (Path root : DlcPathConfig.getDlcRoots()) {
            if (item.getSourcePath().startsWith(root)) {
                Path folder = root.relativize(item.getSourcePath()).getParent();
                out.path = folder == null ? "" : folder.toString().replace('\\', '/');
                break;
            }
        }
        out.dependencies = item.getDependencies();
        out.conflicts = item.getConflicts();
        out.alarm = item.isAlarm();
        return out;
    }

    /** Sets the wanted states, applies them on disk (recorded in DlcConfig); a changed mod needs a restart, an item not written fails the reply. */
    private static JsonObject apply(DlcServerItem[] changes) {
        // When two changes share an id, the later one wins.
        Map<String, Boolean> wanted = new HashMap<>();
        for (DlcServerItem change : changes) {
            wanted.put(change.id, change.enabled);
        }
        // Ids the scan does not find are ignored; only scanned items are set and applied.
        List<DlcItem> changed = scanned().stream().filter(item -> wanted.containsKey(item.getId())).toList();
        changed.forEach(item -> item.setEnabled(wanted.get(item.getId())));
        // Every apply from this server passes RESTART_ONLY; result.requiresRestart tells the
        // client whether a restart is needed.
        DlcApplier.ApplyResult result = DlcApplier.apply(changed, ApplyMode.RESTART_ONLY);
        // Any item not written turns the whole reply into an error listing the failed names, with
        // no requiresRestart field.
        if (!result.failed().isEmpty()) {
            return error("failed: " + String.join(", ", result.failed()));
        }
        JsonObject reply = ok(null);
        reply.addProperty("requiresRestart", result.requiresRestart());
        return reply;
    }

    /** The received zip, checked as the local import checks it, goes into the update folder. */
    private static boolean importPackage(String name, long size, InputStream in) throws IOException {
        // A fresh temporary directory per import keeps concurrent imports from sharing a file.
        Path dir = Files.createTempDirectory("dlc-import");
        // Only the last name segment is used, so a sent name like a/b/u.zip lands as u.zip inside
        // the temp directory; no name gives update.zip.
        Path zip = dir.resolve(Path.of(name == null ? "update.zip" : name).getFileName().toString());
        try {
            DlcServerFiles.receive(in, zip, size, false);
            // The import runs only when validation passes, since && short-circuits; done turns
            // false into a failed reply.
            return DlcUpdateService.isImportPackageValid(zip) && DlcUpdateService.importUpdatePackage(zip);
        } finally {
            // Both are deleted whether the receive or import succeeded or threw. The directory can
            // be deleted only once it is empty, hence the zip goes first.
            Files.deleteIfExists(zip);
            Files.deleteIfExists(dir);
        }
    }

    private static DlcServerUpdateState updateState() {
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPathConfig.getDlcRoot());
        DlcServerUpdateState state = new DlcServerUpdateState();
        state.baseVersion = snapshot.baseVersion;
        state.dlcVersion = snapshot.currentVersion;
        state.rollbackFrom = snapshot.rollbackFrom;
        state.updateGithubRepo = DlcPathConfig.getUpdateGithubRepoUrl();
        state.modpackUrl = DlcPathConfig.getModpackUrl();
        state.history = snapshot.history;
        // One info per update the snapshot's check returns, hidden ones included with their hidden
        // flag set.
        state.updates = new ArrayList<>();
        for (DlcUpdatePackage pkg : snapshot.updateCheck.getUpdates()) {
            DlcServerUpdateInfo info = new DlcServerUpdateInfo();
            info.hidden = pkg.getManifest().isHidden();
            info.dlcOld = pkg.getManifest().getVersion().getDlcOld();
            info.dlcNew = pkg.getManifest().getVersion().getDlcNew();
            info.changelog = pkg.getManifest().getChangelog();
            state.updates.add(info);
        }
        return state;
    }

    /** From server.properties; the password itself stays on the server. */
    private static DlcServerRconInfo rconInfo() throws IOException {
        Properties properties = new Properties();
        // A missing file leaves properties empty, so the defaults below apply: rcon off, no
        // password set, port 25575.
        Path file = CrossPlatformRuntime.gameDir().resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        DlcServerRconInfo info = new DlcServerRconInfo();
        info.enabled = Boolean.parseBoolean(properties.getProperty("enable-rcon", "false").trim());
        // Only whether a password is set is sent; a blank value counts as unset.
        info.passwordSet = !properties.getProperty("rcon.password", "").isBlank();
        // A non-numeric port throws NumberFormatException, which serve turns into an error reply.
        info.port = Integer.parseInt(properties.getProperty("rcon.port", "25575").trim());
        return info;
    }

    private static JsonObject ok(Object result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        if (result != null) {
            // JsonElements, such as the job snapshots, are added as they are; any other object is
            // serialized through GSON.
            reply.add("result", result instanceof JsonElement element ? element : GSON.toJsonTree(result));
        }
        return reply;
    }

    private static JsonObject done(boolean success) {
        // Used by operations that only report success; a failure carries the generic text failed.
        return success ? ok(null) : error("failed");
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("error", message);
        return reply;
    }

    private static String string(JsonObject request, String key) {
        JsonElement value = request.get(key);
        // An absent key and an explicit JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<String> strings(JsonObject request, String key) {
        // An absent key or JSON null gives an empty list; otherwise the array becomes an
        // unmodifiable list in the same order.
        String[] values = request.has(key) ? GSON.fromJson(request.get(key), String[].class) : null;
        return values == null ? List.of() : List.of(values);
    }
}
