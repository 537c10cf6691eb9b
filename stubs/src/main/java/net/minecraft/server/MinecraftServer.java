// Stand-in for the game's MinecraftServer (net.minecraft.server.MinecraftServer): a server in a game dir with its
// server.properties, players and ops, command dispatcher, console source and a queue of server-thread tasks.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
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
    private Runnable haltHook = () -> { };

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

    /** Stand-in only: server.properties as read at construction. */
    public Properties getProperties() {
        return properties;
    }

    /** Stand-in only. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Stand-in only: the console's source (permission 4; feedback printed). */
    public CommandSourceStack getConsoleSource() {
        return console;
    }

    /** Stand-in only: runs a command line (a leading "/" is dropped); an unknown command is reported to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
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
