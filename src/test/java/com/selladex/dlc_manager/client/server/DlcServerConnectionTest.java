package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class DlcServerConnectionTest {

    @Test
    void lineThenBytesRoundTripAFileAndAZippedDirectory(@TempDir Path dir) throws IOException {
        Path tree = Files.createDirectories(dir.resolve("tree/sub"));
        Files.writeString(dir.resolve("tree/a.txt"), "alpha\nline");
        Files.write(tree.resolve("b.bin"), new byte[]{0, 10, (byte) 255});
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DlcServerProtocol.zip(dir.resolve("tree"), zipped);

        JsonObject header = new JsonObject();
        header.addProperty("size", zipped.size());
        header.addProperty("note", "two\nlines");
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DlcServerProtocol.writeLine(wire, header);
        wire.write(zipped.toByteArray());

        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
        JsonObject read = DlcServerProtocol.readLine(in);
        assertEquals("two\nlines", read.get("note").getAsString());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DlcServerProtocol.copy(in, body, read.get("size").getAsLong());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        assertEquals(Map.of("a.txt", "alpha\nline", "sub/b.bin", "\0\n\u00ff"), entries);
        assertThrows(EOFException.class, () -> DlcServerProtocol.copy(new ByteArrayInputStream(new byte[3]), body, 4));
    }

    @Test
    void refusedRequestGivesNullOrTheServersError() throws Exception {
        String refused = "{\"ok\":false,\"error\":\"wrong password\"}\n";
        CompletableFuture<JsonObject> request = new CompletableFuture<>();
        DlcServerEntry entry = entry(serve(refused.getBytes(StandardCharsets.UTF_8), request));
        entry.password = "secret";
        assertNull(DlcServerConnection.fetchServerInfo(entry, 2000, "Steve", "uuid-1"));
        JsonObject sent = request.get();
        assertEquals("info", sent.get("op").getAsString());
        assertEquals("secret", sent.get("password").getAsString());
        assertEquals("Steve", sent.get("player").getAsString());

        entry.port = serve(refused.getBytes(StandardCharsets.UTF_8), new CompletableFuture<>());
        IOException ex = assertThrows(IOException.class, () -> DlcServerConnection.fetchRequiredList(entry, 2000));
        assertEquals("wrong password", ex.getMessage());

        entry.port = serve(refused.getBytes(StandardCharsets.UTF_8), new CompletableFuture<>());
        assertFalse(DlcServerConnection.applyChangesWithResponse(entry, 2000, java.util.List.of()).ok);

        entry.port = closedPort();
        assertNull(DlcServerConnection.fetchServerInfo(entry, 2000));
        assertNull(DlcServerConnection.applyChangesWithResponse(entry, 2000, java.util.List.of()));
    }

    @Test
    void downloadWritesTheBytesAndDropsATruncatedFile(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("got.zip");
        DlcServerEntry entry = entry(serve("{\"ok\":true,\"size\":5}\nhello".getBytes(StandardCharsets.UTF_8), new CompletableFuture<>()));
        assertTrue(DlcServerConnection.downloadFile(entry, 2000, "mods", target));
        assertEquals("hello", Files.readString(target));

        Files.delete(target);
        entry.port = serve("{\"ok\":true,\"size\":9}\nhello".getBytes(StandardCharsets.UTF_8), new CompletableFuture<>());
        assertFalse(DlcServerConnection.downloadFile(entry, 2000, "mods", target));
        assertFalse(Files.exists(target));
    }

    private static DlcServerEntry entry(int port) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = port;
        return entry;
    }

    /** Answers one connection with the canned bytes after reading its request line. */
    private static int serve(byte[] reply, CompletableFuture<JsonObject> request) throws IOException {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                request.complete(DlcServerProtocol.readLine(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                request.completeExceptionally(e);
            }
        }).start();
        return server.getLocalPort();
    }

    private static int closedPort() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            return server.getLocalPort();
        }
    }
}
