package com.selladex.dlc_manager.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A Source RCON client for the game server's own RCON: one connection a command, login first.
 *
 * <p>Packets are int32 LE length, int32 LE request id, int32 LE type, the UTF-8 body and two NUL
 * bytes. Login is type 3, answered by type 2 with the same id, or id -1 for a wrong password.
 * A command is type 2, answered by type 0 packets; the game splits long output over several.
 * To know where the output ends, an empty type 0 packet (SERVERDATA_RESPONSE_VALUE) with its own
 * id is sent after the first output packet has arrived, and packets are read until the reply to
 * that id: the server answers it only after the whole output (the game answers with an
 * "Unknown request" text, Source servers echo it). It is not sent together with the command
 * because the game's server expects one packet per read.
 */
public final class DlcRconClient {
    private static final int LOGIN = 3;
    private static final int COMMAND = 2;
    private static final int RESPONSE = 0;
    private static final int LOGIN_ID = 1;
    private static final int COMMAND_ID = 2;
    private static final int END_ID = 3;

    private DlcRconClient() {
    }

    /**
     * The command's output (may be empty), or null when connecting, the login or the reply fails.
     */
    public static String execute(String host, int port, String password, String command, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            send(out, LOGIN_ID, LOGIN, password == null ? "" : password);
            Packet packet;
            // Source servers send an empty type 0 packet before the login reply.
            do {
                packet = read(in);
            } while (packet.type != COMMAND);
            // A wrong password is answered with id -1.
            if (packet.id != LOGIN_ID) {
                return null;
            }

            send(out, COMMAND_ID, COMMAND, command);
            StringBuilder output = new StringBuilder();
            packet = read(in);
            // The first reply must carry the command id; anything else counts as a failure.
            if (packet.id != COMMAND_ID) {
                return null;
            }
            output.append(packet.body);
            // Sent only after the first output packet has arrived, because the game's server reads
            // one packet at a time.
            send(out, END_ID, RESPONSE, "");
            while ((packet = read(in)).id != END_ID) {
                // Packets with any other id are read and dropped.
                if (packet.id == COMMAND_ID) {
                    output.append(packet.body);
                }
            }
            return output.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The layout is 4 bytes of length, 4 of id, 4 of type, the body and 2 NULs. The length
        // excludes itself, so body "list" gives length 14 in an 18-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }

    private static Packet read(DataInputStream in) throws IOException {
        // readInt reads big-endian, so the bytes are reversed to get the little-endian length.
        byte[] rest = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(rest);
        ByteBuffer buffer = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
        int id = buffer.getInt();
        int type = buffer.getInt();
        // The body skips the id and type (8 bytes) and the two trailing NULs. A packet shorter
        // than 10 bytes throws, and execute then returns null.
        return new Packet(id, type, new String(rest, 8, rest.length - 10, StandardCharsets.UTF_8));
    }

    private record Packet(int id, int type, String body) {
    }
}
