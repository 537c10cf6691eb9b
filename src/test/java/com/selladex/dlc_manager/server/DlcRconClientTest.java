/*
 * Tests DlcRconClient.execute against a minimal RCON server running on a background thread.
 * Packets use a little-endian length, id and type, followed by a UTF-8 body and two zero bytes.
 * The server answers a login packet with the request id, or -1 for a wrong password. It answers a
 * command with each given output part as a separate packet, and any other packet type with
 * "Unknown request". Because one thread answers in order, that reply always follows all command
 * output.
 */
package com.selladex.dlc_manager.server;

import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class DlcRconClientTest {

    @Test
    void joinsAMultiPacketReplyUpToTheEndMarker() throws IOException {
        // The reply is split across two packets, so the assertion shows the client joining them.
        int port = serve("pw", "There are 2 of a max of 20 players online: ", "Alex, Steve");
        assertEquals("There are 2 of a max of 20 players online: Alex, Steve",
                DlcRconClient.execute("127.0.0.1", port, "pw", "list", 3000));
    }

    @Test
    void refusedLoginGivesNull() throws IOException {
        // A wrong password makes the login reply carry id -1, and execute returns null.
        assertNull(DlcRconClient.execute("127.0.0.1", serve("pw", "unused"), "wrong", "list", 3000));
    }

    /**
     * Minimal game-like RCON: login (id -1 when the password differs), the command output in the
     * given packets, and an "Unknown request" reply to any other packet type.
     */
    private static int serve(String password, String... output) throws IOException {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    // readInt reads big-endian, so reverseBytes turns the little-endian length
                    // back into its value. For example, the bytes 0A 00 00 00 give 10.
                    byte[] raw = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(raw);
                    ByteBuffer packet = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                    int id = packet.getInt();
                    int type = packet.getInt();
                    // Takes the body between the 8-byte id and type and the two trailing zero
                    // bytes, so the body runs raw.length - 10 bytes from offset 8.
                    String body = new String(raw, 8, raw.length - 10, StandardCharsets.UTF_8);
                    if (type == 3) {
                        send(out, body.equals(password) ? id : -1, 2, "");
                    } else if (type == 2) {
                        for (String part : output) {
                            send(out, id, 0, part);
                        }
                    } else {
                        send(out, id, 0, "Unknown request " + type);
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Allocates the 4-byte length, the 4-byte id, the 4-byte type, the body and 2 zero bytes.
        // The length field leaves out its own 4 bytes, so an empty body gives 14 bytes with a
        // length of 10.
        out.write(ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put(new byte[2]).array());
        out.flush();
    }
}
