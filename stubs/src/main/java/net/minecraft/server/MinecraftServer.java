// Stand-in for the game's MinecraftServer (net.minecraft.server.MinecraftServer): a server in a game dir with its
// server.properties, players and ops, command dispatcher, console source, a queue of server-thread tasks, the
// vanilla commands list/op/deop/kick/ban/say on its player list, and the game's Source RCON.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MinecraftServer {
    private final Path gameDir;
    private final boolean dedicated;
    private final Properties properties = new Properties();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    private Runnable haltHook = () -> { };
    private volatile ServerSocket rcon;

    /** Stand-in only: the thread that constructs the server is its server thread; reads gameDir/server.properties. */
    public MinecraftServer(Path gameDir, boolean dedicated) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.dedicated = dedicated;
        Path file = this.gameDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        console = new CommandSourceStack("Server", 4, this, message -> System.out.println(message.getString()));
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }

    /** Runs the task at once on the server thread, otherwise queues it for {@link #runTasks()}. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in only: the host's server loop runs the queued tasks (on the server thread). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** halt: the server stops through the hook the host set. */
    public void m_7570_(boolean waitForShutdown) {
        // waitForShutdown is ignored here; the game, given true, waits for the server thread to
        // end.
        haltHook.run();
    }

    /** Stand-in only: what halting does (the host stops its loop). */
    public void setHaltHook(Runnable hook) {
        haltHook = hook;
    }

    /** Stand-in only. */
    public Path getGameDir() {
        return gameDir;
    }

    /** Stand-in only. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Stand-in only: the console's source (permission 4; feedback printed). */
    public CommandSourceStack getConsoleSource() {
        return console;
    }

    /**
     * Stand-in only: runs a command line (a leading "/" is dropped): the vanilla commands list, op, deop, kick, ban
     * and say, else the dispatcher's tree; an unknown command is reported to the source.
     */
    public int runCommand(CommandSourceStack source, String command) {
        String line = (command.startsWith("/") ? command.substring(1) : command).trim();
        String[] words = line.split(" +", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            // A dispatcher command named list, say, op, deop, kick or ban is never reached here,
            // unlike the game, where all of them share one tree.
            int result = vanilla(source, words[0], rest);
            return result >= 0 ? result : dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** The vanilla command {@code name} with the rest of the line, or -1 when it is none of them. */
    private int vanilla(CommandSourceStack source, String name, String rest) throws CommandSyntaxException {
        int level = switch (name) {
            case "list" -> 0;
            case "say" -> 2;
            case "op", "deop", "kick", "ban" -> 3;
            default -> -1;
        };
        if (level < 0) {
            return -1;
        }
        if (!source.m_6761_(level) || (level > 0 && rest.isEmpty())) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + name + " " + rest);
        }
        String target = rest.split(" +")[0];
        ServerPlayer online = players.stream().filter(p -> p.m_36316_().getName().equals(target)).findFirst().orElse(null);
        String reply;
        switch (name) {
            case "list" -> reply = "There are " + players.size() + " of a max of " + properties.getProperty("max-players", "20")
                    + " players online: " + players.stream().map(p -> p.m_36316_().getName()).collect(Collectors.joining(", "));
            case "say" -> {
                String text = "[" + source.getTextName() + "] " + rest;
                System.out.println(text);
                players.forEach(p -> p.m_213846_(Component.m_237113_(text)));
                return 1;
            }
            case "op" -> reply = ops.add(target) ? "Made " + target + " a server operator" : null;
            case "deop" -> reply = ops.remove(target) ? "Made " + target + " no longer a server operator" : null;
            case "kick" -> reply = online != null && players.remove(online) ? "Kicked " + target + ": Kicked by an operator" : null;
            default -> {
                reply = banned.add(target) ? "Banned " + target + ": Banned by an operator" : null;
                if (online != null) {
                    players.remove(online);
                }
            }
        }
        if (reply == null) {
            source.m_81352_(Component.m_237113_(name.equals("kick") ? "No player was found" : "Nothing changed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(reply), true);
        return 1;
    }

    /**
     * Stand-in only: the game's RCON, when server.properties has enable-rcon=true and a rcon.password, on rcon.port
     * (default 25575). Each command runs as the source "Rcon" (permission 4) on the RCON client's thread (the
     * player list and ops are thread-safe); its feedback is the reply.
     */
    public void startRcon() {
        String password = properties.getProperty("rcon.password", "");
        if (!Boolean.parseBoolean(properties.getProperty("enable-rcon", "false").trim()) || password.isBlank()) {
            return;
        }
        int port = Integer.parseInt(properties.getProperty("rcon.port", "25575").trim());
        ServerSocket socket;
        try {
            // Binds every interface and ignores server-ip, which the game's RCON binds to when it
            // is set.
            socket = new ServerSocket(port);
        } catch (IOException e) {
            System.out.println("Unable to initialise RCON on port " + port + ": " + e.getMessage());
            return;
        }
        rcon = socket;
        System.out.println("RCON running on 0.0.0.0:" + port);
        Thread listener = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serveRcon(client, password), "RCON Client").start();
                } catch (IOException e) {
                    // closed by stopRcon
                }
            }
        }, "RCON Listener");
        listener.setDaemon(true);
        listener.start();
    }

    /** Stand-in only: closes the RCON port. */
    public void stopRcon() {
        ServerSocket socket = rcon;
        rcon = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Login (type 3) answered by type 2 with the id, or -1 when refused; a command (type 2) by type 0; any other an empty reply. */
    private void serveRcon(Socket client, String password) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            boolean authed = false;
            while (true) {
                byte[] packet = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(packet);
                ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                int id = buffer.getInt();
                int type = buffer.getInt();
                String body = new String(packet, 8, packet.length - 10, StandardCharsets.UTF_8);
                if (type == 3) {
                    authed = body.equals(password);
                    sendRcon(out, authed ? id : -1, 2, "");
                } else if (type == 2 && authed) {
                    StringBuilder output = new StringBuilder();
                    // Runs on this client thread, unlike the game, whose dedicated server hands
                    // RCON commands to the server thread and waits.
                    runCommand(new CommandSourceStack("Rcon", 4, this,
                            m -> output.append(output.length() > 0 ? "\n" : "").append(m.getString())), body);
                    // Sent as one packet however long; the game splits replies into 4096-byte
                    // pieces.
                    sendRcon(out, id, 0, output.toString());
                } else if (type == 2) {
                    sendRcon(out, -1, 2, "");
                } else {
                    // The game answers an unknown type with an "Unknown request" text instead.
                    sendRcon(out, id, 0, "");
                }
            }
        } catch (IOException ignored) {
            // the client closed the connection
        }
    }

    private static void sendRcon(OutputStream out, int id, int type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0).array());
        out.flush();
    }

    /** Stand-in only: a player NAME logs in (offline-mode id); op adds NAME to the ops. */
    public ServerPlayer join(String name, boolean op) {
        if (op) {
            ops.add(name);
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(id, name));
        players.add(player);
        return player;
    }

    /** Stand-in only: the logged-in players. */
    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Stand-in only: names of the operators (permission level 4). */
    public Set<String> getOps() {
        return ops;
    }
}
