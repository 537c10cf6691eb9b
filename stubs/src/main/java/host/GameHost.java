// Stands in for the game and its Forge launcher (not rebuilt here): it sets the side, constructs the @Mod class as
// Forge does, registers the mod's @Mod.EventBusSubscriber classes, fires the events the mod listens for, and then
// drives the stand-in client or dedicated server from console lines, one a line (see README, "Start").
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import fi.dy.masa.malilib.gui.GuiBase;
import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import fi.dy.masa.malilib.gui.widgets.WidgetContainer;
import fi.dy.masa.malilib.gui.widgets.WidgetSlider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The game's part, in process: {@code GameHost.start("client"|"server", gameDir)}, then {@link #exec} one console
 * line at a time (the commands are listed in the README). The mod and the game keep state in statics, so one host
 * per JVM.
 */
public class GameHost {
    private static final String MOD_PACKAGE = "com.selladex.dlc_manager";
    private static final Map<String, Integer> KEYS = Map.of("esc", 256, "enter", 257, "tab", 258, "backspace", 259);

    private final boolean client;
    private Minecraft mc;
    private MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** The widgets of the last printed screen, by index: AbstractWidget or MaLiLib WidgetBase. */
    private final List<Object> shown = new ArrayList<>();
    private volatile boolean stopped;
    private volatile boolean halted;
    /** Whether exec also passes its output on to System.out (the console does; tests only get it returned). */
    private boolean echo;

    private GameHost(boolean client) {
        this.client = client;
    }

    /**
     * Loads the mod as Forge would and starts the game: mode "client" (title screen open) or "server" (a dedicated
     * server in gameDir, server events fired, RCON started when server.properties enables it).
     */
    public static GameHost start(String mode, Path gameDir) throws Exception {
        GameHost host = new GameHost(mode.equals("client"));
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = host.client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        // Forge finds the @Mod class and the event subscribers by scanning the mod file's
        // annotations; here every class file under the mod's package on the class path is loaded
        // by name, without being initialized.
        List<Class<?>> classes = modClasses();
        for (Class<?> cls : classes) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod != null) {
                ModList.get().addLoaded(mod.value());
            }
        }
        if (host.client) {
            host.mc = new Minecraft(gameDir);
            host.mc.setStopHook(() -> host.stopped = true);
        }
        // Forge: construct the @Mod class, then register its event bus subscribers for this side.
        for (Class<?> cls : classes) {
            if (cls.isAnnotationPresent(Mod.class)) {
                cls.getDeclaredConstructor().newInstance();
            }
        }
        for (Class<?> cls : classes) {
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            // Only the side is checked; Forge also skips a subscriber whose modid names a
            // different mod.
            if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                sub.bus().bus().get().register(cls);
            }
        }
        if (host.client) {
            // Here FMLCommonSetupEvent is never posted; Forge fires it on the mod bus before
            // client setup.
            FMLJavaModLoadingContext.get().getModEventBus().post(new FMLClientSetupEvent());
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(host.clientCommands));
            host.mc.m_91152_(new TitleScreen());
        } else {
            host.server = new MinecraftServer(gameDir, true);
            host.server.setHaltHook(() -> host.halted = true);
            // The command build context is passed as null, where the game gives one built from its
            // registries.
            CommandRegistrationEvent.EVENT.invoker().register(host.server.getDispatcher(), null, Commands.CommandSelection.DEDICATED);
            // Only ServerStartedEvent is posted; Forge also fires ServerAboutToStartEvent,
            // RegisterCommandsEvent and ServerStartingEvent while the server starts.
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(host.server));
            host.server.startRcon();
            System.out.println("[host] dedicated server started in " + host.server.getGameDir());
        }
        return host;
    }

    /** Runs one console line and returns what it printed. */
    public synchronized String exec(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                buf.write(b);
                if (echo) {
                    out.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buf.write(b, off, len);
                if (echo) {
                    out.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
        try {
            if (client) {
                clientLine(line.trim());
            } else {
                serverLine(line.trim());
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** True once the game stopped (quit, the game's stop call, server stop or halt). */
    public boolean isStopped() {
        return stopped;
    }

    /** The client, or null in server mode. */
    public Minecraft minecraft() {
        return mc;
    }

    /** The dedicated server, or null in client mode. */
    public MinecraftServer server() {
        return server;
    }

    /** Stops the server (events, RCON) if it still runs; the client needs nothing. */
    public void close() {
        if (!client && !stopped) {
            stopServer();
        }
        stopped = true;
    }

    private void clientLine(String line) throws Exception {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "", "screen" -> { }
            case "click" -> click(center(Integer.parseInt(words[1])));
            case "clickat" -> click(new double[]{num(words[1]), num(words[2])});
            case "scroll" -> mc.scrollMouse(num(words[1]), num(words[2]), num(words[3]));
            case "drag" -> {
                mc.pressMouse(num(words[1]), num(words[2]), 0);
                mc.dragMouse(num(words[3]), num(words[4]), 0, num(words[3]) - num(words[1]), num(words[4]) - num(words[2]));
                mc.releaseMouse(num(words[3]), num(words[4]), 0);
            }
            case "type" -> {
                EditBox field = (EditBox) shown.get(Integer.parseInt(words[1]));
                click(center(Integer.parseInt(words[1])));
                field.m_94144_(words.length > 2 ? line.split(" +", 3)[2] : "");
            }
            case "key" -> mc.pressKey(KEYS.get(words[1]));
            case "cmd" -> {
                LocalPlayer player = mc.f_91074_;
                String name = player != null ? player.m_36316_().getName() : mc.m_91094_().m_92546_();
                CommandSourceStack source = new CommandSourceStack(name, player != null ? 4 : 0, null,
                        m -> System.out.println(m.getString()));
                try {
                    clientCommands.execute(line.substring(3).trim().replaceFirst("^/", ""), source);
                } catch (CommandSyntaxException e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
            case "wait" -> waitFor(Long.parseLong(words[1]));
            case "resize" -> mc.resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "join" -> {
                mc.setCurrentServer(new ServerData(words[1], words[1], false));
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[2]).getBytes(StandardCharsets.UTF_8));
                mc.f_91074_ = new LocalPlayer(new GameProfile(id, words[2]), 4);
                mc.m_91152_(null);
            }
            case "leave" -> {
                mc.f_91074_ = null;
                mc.setCurrentServer(null);
                mc.m_91152_(new TitleScreen());
            }
            case "pause" -> mc.m_91152_(new PauseScreen(true));
            case "file" -> TinyFileDialogs.setNextAnswer(words[1].equals("cancel") ? null : line.substring(5).trim());
            case "quit" -> mc.m_91395_();
            default -> System.out.println("unknown command; use: screen, click N, clickat X Y, scroll X Y AMOUNT, "
                    + "drag X1 Y1 X2 Y2, type N TEXT, key esc|enter|tab|backspace, cmd /dlcmanager ..., wait MS, "
                    + "resize W H, join HOST:PORT NAME, leave, pause, file PATH|cancel, quit");
        }
        mc.runTasks();
        if (!stopped) {
            printScreen();
        }
    }

    private void serverLine(String line) throws Exception {
        String[] words = line.split(" +");
        if (line.startsWith("/")) {
            server.runCommand(server.getConsoleSource(), line);
        } else if (words[0].equals("join") && words.length > 1) {
            ServerPlayer player = server.join(words[1], words.length > 2 && words[2].equals("op"));
            System.out.println(words[1] + " joined the game");
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        } else if (words[0].equals("wait") && words.length > 1) {
            waitFor(Long.parseLong(words[1]));
        } else if (words[0].equals("stop")) {
            stopServer();
        } else if (!line.isEmpty()) {
            System.out.println("unknown command; use: /COMMAND, join NAME [op], wait MS, stop");
        }
        idle();
    }

    /** Between lines: the server runs its queued tasks and stops if the mod halted it. */
    void idle() {
        if (!client && !stopped) {
            server.runTasks();
            if (halted) {
                stopServer();
            }
        }
    }

    private void stopServer() {
        System.out.println("[host] stopping server");
        // Only ServerStoppingEvent is posted; Forge follows it with ServerStoppedEvent once the
        // server has shut down.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopRcon();
        stopped = true;
    }

    /** Runs queued tasks (and, on the client, one tick every 50 ms) for ms milliseconds. */
    private void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long nextTick = System.currentTimeMillis();
        while (!stopped) {
            if (client) {
                mc.runTasks();
                if (System.currentTimeMillis() >= nextTick) {
                    mc.tick();
                    nextTick += 50;
                }
            } else {
                idle();
            }
            if (System.currentTimeMillis() >= end) {
                break;
            }
            Thread.sleep(5);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private void click(double[] at) {
        mc.pressMouse(at[0], at[1], 0);
        mc.releaseMouse(at[0], at[1], 0);
    }

    private double[] center(int index) {
        int[] b = bounds(shown.get(index));
        return new double[]{b[0] + b[2] / 2, b[1] + b[3] / 2};
    }

    private static int[] bounds(Object w) {
        return w instanceof AbstractWidget v ? new int[]{v.m_252754_(), v.m_252907_(), v.m_5711_(), v.m_93694_()}
                : new int[]{((WidgetBase) w).getX(), ((WidgetBase) w).getY(), ((WidgetBase) w).getWidth(), ((WidgetBase) w).getHeight()};
    }

    /** Prints class, title, the numbered widgets and then every string drawn in one render pass with its x,y. */
    private void printScreen() {
        shown.clear();
        Screen screen = mc.f_91080_;
        if (screen == null) {
            System.out.println("screen none" + (mc.f_91074_ != null ? " (in game)" : ""));
            return;
        }
        List<GuiGraphics.DrawnText> texts = mc.render(-1, -1).drawnTexts();
        String title = screen instanceof GuiBase gui ? gui.getTitleString() : screen.m_96636_().getString();
        System.out.println("screen " + screen.getClass().getSimpleName() + " \"" + title + "\"");
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                print(widget, "");
            }
        }
        if (screen instanceof GuiBase gui) {
            gui.getSubWidgets().forEach(w -> print(w, ""));
            gui.getTextFields().forEach(w -> print(w, ""));
        }
        if (screen instanceof GuiListBase<?, ?, ?> list && list.getListWidget() != null) {
            for (WidgetContainer entry : list.getListWidget().getEntryWidgets()) {
                print(entry, "");
                entry.getSubWidgets().forEach(w -> print(w, "  "));
                entry.getTextFields().forEach(w -> print(w, "  "));
            }
        }
        for (GuiGraphics.DrawnText text : texts) {
            System.out.println("text " + text.x() + "," + text.y() + " \"" + text.text() + "\"");
        }
    }

    private void print(Object w, String indent) {
        Class<?> cls = w.getClass();
        while (cls.getSimpleName().isEmpty()) {
            cls = cls.getSuperclass();
        }
        String label;
        String flags = "";
        if (w instanceof AbstractWidget widget) {
            label = w instanceof EditBox box ? box.m_94155_()
                    : (w instanceof Checkbox box ? (box.m_93840_() ? "[x] " : "[ ] ") : "") + widget.m_6035_().getString();
            flags = (widget.f_93624_ ? "" : " hidden") + (widget.f_93623_ ? "" : " inactive");
        } else if (w instanceof ButtonBase button) {
            label = button.getDisplayString();
            flags = button.isEnabled() ? "" : " disabled";
        } else if (w instanceof WidgetSlider slider) {
            label = slider.getDisplayString();
        } else {
            // A list entry: the first string it draws (its row label).
            GuiGraphics graphics = new GuiGraphics();
            ((WidgetBase) w).render(-1, -1, false, graphics);
            label = graphics.drawnTexts().isEmpty() ? "" : graphics.drawnTexts().get(0).text();
        }
        int[] b = bounds(w);
        System.out.println("[" + shown.size() + "] " + indent + cls.getSimpleName() + " \"" + label + "\" ("
                + b[0] + "," + b[1] + " " + b[2] + "x" + b[3] + ")" + flags);
        shown.add(w);
    }

    /** The mod's classes, found on the class path (directories or jars) under its package. */
    private static List<Class<?>> modClasses() throws Exception {
        String dir = MOD_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(GameHost.class.getClassLoader().getResources(dir))) {
            if (url.getProtocol().equals("jar")) {
                ((JarURLConnection) url.openConnection()).getJarFile().stream()
                        .map(e -> e.getName()).filter(n -> n.startsWith(dir + "/")).forEach(names::add);
            } else {
                Path base = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    files.forEach(p -> names.add(dir + "/" + base.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class")) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, GameHost.class.getClassLoader()));
            }
        }
        return classes;
    }

    /** {@code GameHost client|server <gameDir>}: console lines from stdin, output on stdout. */
    public static void main(String[] args) throws Exception {
        GameHost host = start(args[0], Path.of(args[1]));
        host.echo = true;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add(eof);
        });
        reader.setDaemon(true);
        reader.start();
        if (host.client) {
            host.exec("screen");
        }
        while (!host.isStopped()) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == eof) {
                host.close();
            } else if (line != null) {
                host.exec(line);
            } else {
                host.idle();
            }
        }
        System.exit(0);
    }
}
