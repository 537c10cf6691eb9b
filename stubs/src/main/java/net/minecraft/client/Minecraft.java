// Stand-in for the game's Minecraft (net.minecraft.client.Minecraft): the client singleton with its font, options,
// current screen, resource packs, toasts and main-thread task queue. It renders nothing; the host drives it through
// the stand-in-only methods below (ticks, one render pass, mouse and key input), which post the Forge events the game
// would.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    /** The GUI-scaled size of the window, 854x480 at scale 2 until the host resizes it. */
    private int width = 427;
    private int height = 240;
    private static volatile Minecraft instance;
    public final Font f_91062_ = new Font();
    public final Options f_91066_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    private final Path gameDir;
    private final PackRepository packRepository;
    private final LanguageManager languageManager;
    private final ToastComponent toasts = new ToastComponent();
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()).toString());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ServerData currentServer;
    private Runnable stopHook = () -> System.exit(0);

    /** Stand-in only: the client for this game folder (options read from it); becomes the instance. */
    public Minecraft(Path gameDir) {
        this.gameDir = gameDir;
        this.f_91066_ = new Options(gameDir);
        this.packRepository = new PackRepository(m_245161_(), f_91066_.f_92117_);
        this.languageManager = new LanguageManager(f_91066_.f_92075_);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** The screen becomes current before it is laid out; null leaves no screen. */
    public void m_91152_(Screen screen) {
        // Unlike the game, the previous screen's removed() is not called, nor is null replaced by
        // the title screen without a world.
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, width, height);
        }
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public CompletableFuture<Void> m_91391_() {
        // Unlike the game's, this future is complete on return.
        packRepository.m_10506_();
        System.out.println("[host] resource packs reloaded: " + packRepository.m_10523_());
        return CompletableFuture.completedFuture(null);
    }

    public void m_91395_() {
        System.out.println("[host] Game stopping");
        stopHook.run();
    }

    public PackRepository m_91099_() {
        return packRepository;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    /** There is no single-player world in the stand-in. */
    public boolean m_91091_() {
        return false;
    }

    public Path m_245161_() {
        return gameDir.resolve("resourcepacks");
    }

    public User m_91094_() {
        return user;
    }

    /** Queues the task for the main thread (see runTasks). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in only: the window takes this GUI-scaled size and the current screen is resized to it. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, width, height);
        }
    }

    /** Stand-in only: the multiplayer server the client is on, or null. */
    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    /** Stand-in only: what m_91395_ does after announcing the stop (default: exit the JVM). */
    public void setStopHook(Runnable hook) {
        stopHook = hook;
    }

    /** Stand-in only: runs the queued main-thread tasks, including those they queue. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Stand-in only: one client tick (ClientTickEvent START, the screen's tick, END). */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Stand-in only: one render pass of the current screen, then ScreenEvent.Render.Post; holds what was drawn. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = f_91080_;
        if (screen != null) {
            // The game first posts a cancelable ScreenEvent.Render.Pre; here only Post is posted,
            // and partial tick is always 0.
            screen.m_88315_(graphics, mouseX, mouseY, 0);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }

    /** Stand-in only: a mouse press; the screen gets it unless a listener cancels MouseButtonPressed.Pre. */
    public void pressMouse(double x, double y, int button) {
        Screen screen = f_91080_;
        if (screen != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) {
            screen.m_6375_(x, y, button);
        }
    }

    /** Stand-in only: a mouse release, unless MouseButtonReleased.Pre is canceled. */
    public void releaseMouse(double x, double y, int button) {
        Screen screen = f_91080_;
        if (screen != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button))) {
            screen.m_6348_(x, y, button);
        }
    }

    /** Stand-in only: a drag to (x, y) by (dragX, dragY), unless MouseDragged.Pre is canceled. */
    public void dragMouse(double x, double y, int button, double dragX, double dragY) {
        Screen screen = f_91080_;
        if (screen != null
                && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, x, y, button, dragX, dragY))) {
            screen.m_7979_(x, y, button, dragX, dragY);
        }
    }

    /** Stand-in only: a wheel scroll (positive is up), unless MouseScrolled.Pre is canceled. */
    public void scrollMouse(double x, double y, double delta) {
        Screen screen = f_91080_;
        if (screen != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, delta))) {
            screen.m_6050_(x, y, delta);
        }
    }

    /** Stand-in only: a key press by GLFW key code (256 Escape, 257 Enter, 258 Tab, 259 Backspace). */
    public void pressKey(int keyCode) {
        if (f_91080_ != null) {
            // Unlike the game, no ScreenEvent.KeyPressed.Pre is posted; scan code and modifiers
            // are always 0.
            f_91080_.m_7933_(keyCode, 0, 0);
        }
    }
}
