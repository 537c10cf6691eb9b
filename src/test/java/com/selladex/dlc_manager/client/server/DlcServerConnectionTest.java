/*
 * Tests the client side of the server protocol with one-shot sockets. serve binds a free port,
 * answers one connection with canned bytes after reading the JSON request line, and completes a
 * future with that request so the test can inspect what was sent. Replies are a newline-terminated
 * JSON header, optionally followed by payload bytes whose count the header's size field gives.
 * closedPort supplies a port with no listener, for the unreachable-server cases.
 */
package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class DlcServerConnectionTest {

    @Test
    void refusedRequestGivesNullOrTheServersError() throws Exception {
        // A refusal reply has ok false and an error text. It ends with a newline so the client can
        // read it as one line.
        String refused = "{\"ok\":false,\"error\":\"wrong password\"}\n";
        CompletableFuture<JsonObject> request = new CompletableFuture<>();
        DlcServerEntry entry = entry(serve(refused.getBytes(StandardCharsets.UTF_8), request));
        entry.password = "secret";
        // A refused info request yields null rather than an exception. This overload also sends a
        // player name and id.
        assertNull(DlcServerConnection.fetchServerInfo(entry, 2000, "Steve", "uuid-1"));
        // get waits until the serving thread has read the request, so the checks see the whole
        // JSON that was sent.
        JsonObject sent = request.get();
        assertEquals("info", sent.get("op").getAsString());
        assertEquals("secret", sent.get("password").getAsString());
        assertEquals("Steve", sent.get("player").getAsString());

        // Each serve call answers only one connection, so every request needs a fresh port.
        entry.port = serve(refused.getBytes(StandardCharsets.UTF_8), new CompletableFuture<>());
        // fetchRequiredList passes the server's error text on as the IOException message.
        IOException ex = assertThrows(IOException.class, () -> DlcServerConnection.fetchRequiredList(entry, 2000));
        assertEquals("wrong password", ex.getMessage());

        entry.port = serve(refused.getBytes(StandardCharsets.UTF_8), new CompletableFuture<>());
        // A refusal still comes back as a parsed response with ok false. Only an unreachable
        // server gives null, as below.
        assertFalse(DlcServerConnection.applyChangesWithResponse(entry, 2000, java.util.List.of()).ok);

        // The socket was closed on return, so a connection to this port is refused.
        entry.port = closedPort();
        assertNull(DlcServerConnection.fetchServerInfo(entry, 2000));
        assertNull(DlcServerConnection.applyChangesWithResponse(entry, 2000, java.util.List.of()));
    }

    @Test
    void downloadWritesTheBytesAndDropsATruncatedFile(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("got.zip");
        DlcServerEntry entry = entry(serve("{\"ok\":true,\"size\":5}\nhello".getBytes(StandardCharsets.UTF_8), new CompletableFuture<>()));
        // The header's size of 5 matches the five payload bytes "hello", so the file is written
        // and kept.
        assertTrue(DlcServerConnection.downloadFile(entry, 2000, "mods", target));
        assertEquals("hello", Files.readString(target));

        Files.delete(target);
        // The header announces 9 bytes, but only 5 arrive before the socket closes. The download
        // reports failure and removes the partial file.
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
            // Both the server socket and the accepted socket are closed after the single reply,
            // which ends the client's stream.
            try (server; Socket socket = server.accept()) {
                request.complete(DlcServerProtocol.readLine(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // Failures on the serving thread reach the test through the future.
                request.completeExceptionally(e);
            }
        }).start();
        return server.getLocalPort();
    }

    private static int closedPort() throws IOException {
        // Binds port 0 only to learn a free number, then closes it at once.
        try (ServerSocket server = new ServerSocket(0)) {
            return server.getLocalPort();
        }
    }
}
