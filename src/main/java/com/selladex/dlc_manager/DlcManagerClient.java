/*
 * Client-side wiring for the mod: the constructor hands init the mod bus so that onClientSetup can
 * prepare the update folder and the config screen, while ClientEvents listens on the game bus. On
 * the title screen it adds the DLC manager, update and notice buttons, forwards mouse input to the
 * notice panel and starts DlcClientRuntime's first-run and startup checks; on the pause menu it
 * adds a server-manager button. It also registers the dlcmanager client command and syncs enabled
 * resource packs once a player exists. Most behaviour lives in DlcClientRuntime, with local
 * helpers for pack ids, file copying and saved server entries.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.DlcClientRuntime;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dlc_manager", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class DlcManagerClient {

    private static volatile boolean startupCheckRunning = false;

    private static volatile boolean selfUpdatePrompted = false;

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void init(net.minecraftforge.eventbus.api.IEventBus modBus) {
        modBus.addListener(DlcManagerClient::onClientSetup);
    }

    /**
     * Makes sure the update directory exists, then registers a config-screen factory so the
     * loader's config hook opens DlcPathConfigScreen with the calling screen as its parent.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        DlcUpdateService.ensureUpdateDir();

        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> new com.selladex.dlc_manager.client.screen.DlcPathConfigScreen(parent))
        );
    }

    // ========================================
    // 客户端事件：初始化 + Tick + 游戏内按钮
    // ========================================
    @Mod.EventBusSubscriber(modid = DlcManager.MOD_ID, value = Dist.CLIENT)
    public static class ClientEvents {
        /**
         * Set by onClientTick the first time a player exists and never cleared in this class, so
         * the enabled resource packs are synced a single time per game run.
         */
        private static boolean resourcePackSynced = false;
        private static volatile boolean startupCheckRunning = false;

        /**
         * Adds the DLC manager button, an optional update icon button and an optional notice
         * button each time the title screen is initialized; any other screen returns at once.
         */
        @SubscribeEvent
        public static void onTitleScreenInit(ScreenEvent.Init.Post event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }

            // Fallback bounds for when no menu.online widget is found: x is half of f_96543_ minus
            // 100, so a 200-wide button is centred on that half, and y is a quarter of f_96544_
            // plus 48.
            int x = screen.f_96543_ / 2 - 100;
            int y = screen.f_96544_ / 4 + 48;
            int w = 200;
            int h = 20;

            // On click, DlcRemoteManager gets the first chance to show the manager; only when it
            // returns false is the screen opened directly through Minecraft.m_91152_.
            var button = Button.m_253074_(Component.m_237115_("dlc_manager.title"), btn -> {
                var managerScreen = new DlcMaLiLibScreen(screen);
                if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                    return;
                }
                Minecraft.m_91087_().m_91152_(managerScreen);
            }).m_252987_(x, y, w, h).m_253136_();

            // Looks for the first widget whose message is the translatable key menu.online. That
            // widget's f_93624_ and f_93623_ flags are cleared and its bounds are taken over, so
            // the DLC button sits in its slot. Widgets with literal text never match.
            boolean replaced = false;
            for (GuiEventListener child : event.getScreen().m_6702_()) {
                if (!(child instanceof AbstractWidget widget)) {
                    continue;
                }
                boolean isRealms = false;
                if (widget.m_6035_().m_214077_() instanceof TranslatableContents contents) {
                    isRealms = "menu.online".equals(contents.m_237508_());
                }
                if (!isRealms) {
                    continue;
                }
                widget.f_93624_ = false;
                widget.f_93623_ = false;
                x = widget.m_252754_();
                y = widget.m_252907_();
                w = widget.m_5711_();
                h = widget.m_93694_();
                replaced = true;
                break;
            }

            // The builder fixed the size at 200 by 20, so a taken-over slot needs its width and
            // height applied again.
            if (replaced) {
                button.m_93674_(w);
                button.setHeight(h);
            }

            // DlcPathConfig may move the button: it receives the screen size, the button size and
            // the computed default, and returns the final x and y as a two-element array.
            int[] pos = DlcPathConfig.computeTitleButtonPosition(screen.f_96543_, screen.f_96544_, w, h, x, y);
            x = pos[0];
            y = pos[1];
            button.m_252865_(x);
            button.m_253211_(y);
            event.addListener(button);

            // The update icon is at most 20 wide and sits 4 pixels right of the DLC button. For
            // example, a button at x 100 with width 200 gives iconX 304; with the left-of-title
            // option it becomes 100 - 20 - 4 = 76.
            int iconSize = Math.min(20, h);
            int iconX = button.m_252754_() + button.m_5711_() + 4;
            if (DlcPathConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                iconX = button.m_252754_() - iconSize - 4;
            }
            int iconY = button.m_252907_();
            int[] updatePos = DlcPathConfig.computeTitleUpdateButtonPosition(
                    screen.f_96543_,
                    screen.f_96544_,
                    iconSize,
                    h,
                    iconX,
                    iconY
            );
            // Built every time but added below only when both config flags allow it.
            var updateButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_icon"), btn -> {
                com.selladex.dlc_manager.client.update.DlcUpdateClient.openUpdateManager(screen);
            }).m_252987_(updatePos[0], updatePos[1], iconSize, h).m_253136_();

            // The width fits the translated label plus 8, with a floor of 48, and the default spot
            // leaves 8 pixels before f_96543_ and f_96544_. For example, a label 60 wide with
            // f_96543_ 427 and f_96544_ 240 gives a 68-wide button at x 351, y 212.
            int noticeWidth = Math.max(48, Minecraft.m_91087_().f_91062_.m_92852_(Component.m_237115_("dlc_manager.notice")) + 8);
            int noticeHeight = 20;
            // 默认位置：右下角（留 8px 边距）
            int noticeDefaultX = screen.f_96543_ - noticeWidth - 8;
            int noticeDefaultY = screen.f_96544_ - noticeHeight - 8;
            int[] noticePos = DlcPathConfig.computeNoticeButtonPosition(
                    screen.f_96543_, screen.f_96544_, noticeWidth, noticeHeight,
                    noticeDefaultX, noticeDefaultY
            );
            var noticeButton = Button.m_253074_(Component.m_237115_("dlc_manager.notice"), btn -> {
                DlcClientRuntime.openNoticeFromTitle(screen);
            }).m_252987_(noticePos[0], noticePos[1], noticeWidth, noticeHeight).m_253136_();

            if (DlcPathConfig.isUButtomShown() && DlcPathConfig.isUpdateManagerOn()) {
                event.addListener(updateButton);
            }
            // Checking for an existing notice button keeps a re-initialized title screen from
            // getting a second copy.
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton()
                    && findButtonByKey(screen, "dlc_manager.notice") == null) {
                event.addListener(noticeButton);
            }

            // Both runtime calls happen on every title-screen init, after all buttons have been
            // added.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(screen);
            DlcClientRuntime.runStartupChecksAsync(screen);
        }

        /**
         * Draws the notice panel over the finished title screen on each render pass.
         */
        @SubscribeEvent
        public static void onTitleScreenRender(ScreenEvent.Render.Post event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            DlcClientRuntime.renderTitleNoticePanel(screen, event.getGuiGraphics());
        }

        /**
         * Press, release, drag and scroll on the title screen go to the notice panel first; when
         * the handler reports that it used the input, the event is cancelled so the screen's own
         * widgets don't also react.
         */
        @SubscribeEvent
        public static void onTitleScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            if (DlcClientRuntime.handleTitleNoticePanelClick(screen, event.getMouseX(), event.getMouseY(), event.getButton())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onTitleScreenMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            // Release, drag and scroll values are read through reflection, so the handler works
            // with whichever getter names the event class provides; a missing getter yields 0.
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            int button = readEventInt(event, "getButton");
            if (DlcClientRuntime.handleTitleNoticePanelRelease(screen, mouseX, mouseY, button)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onTitleScreenMouseDragged(ScreenEvent.MouseDragged.Pre event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            // Tried in order: getMouseButton first, then getButton.
            int button = readEventInt(event, "getMouseButton", "getButton");
            double dragX = readEventDouble(event, "getDragX");
            double dragY = readEventDouble(event, "getDragY");
            if (DlcClientRuntime.handleTitleNoticePanelDrag(screen, mouseX, mouseY, button, dragX, dragY)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onTitleScreenMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
            var screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            // Each axis has two candidate getter names; if neither exists, the delta is 0 and the
            // panel sees no scroll on that axis.
            double horizontal = readEventDouble(event, "getScrollDeltaX", "getHorizontalScrollDelta");
            double vertical = readEventDouble(event, "getScrollDeltaY", "getScrollDelta");
            if (DlcClientRuntime.handleTitleNoticePanelScroll(screen, mouseX, mouseY, horizontal, vertical)) {
                event.setCanceled(true);
            }
        }

        /**
         * Registers the client-only dlcmanager command: on its own it opens the manager, and the
         * selfupdate, updatemanager, update and server subcommands open the matching screens. Each
         * executor returns 1.
         */
        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            event.getDispatcher().register(
                    Commands.m_82127_("dlcmanager")
                            .executes(ctx -> {
                                DlcClientRuntime.openManagerFromCommand();
                                return 1;
                            })
                            .then(Commands.m_82127_("selfupdate")
                                    .executes(ctx -> {
                                        DlcClientRuntime.openSelfUpdateFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.m_82127_("updatemanager")
                                    .executes(ctx -> {
                                        DlcClientRuntime.openUpdateManagerFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.m_82127_("update")
                                    .executes(ctx -> {
                                        DlcClientRuntime.openUpdatePromptFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.m_82127_("server")
                                    .executes(ctx -> {
                                        DlcClientRuntime.openServerManagerFromCommand();
                                        return 1;
                                    }))
            );
        }

        /**
         * Adds a server-manager button to the pause menu when DlcClientRuntime allows it and the
         * button isn't already there, placing it relative to the first anchor found among the
         * feedback, mods and options buttons.
         */
        @SubscribeEvent
        public static void onIngameMenuInit(ScreenEvent.Init.Post event) {
            var screen = event.getScreen();
            if (!(screen instanceof PauseScreen)) {
                return;
            }
            if (!canOpenServerManager()) {
                return;
            }
            if (findButtonByKey(screen, "dlc_manager.server.manage") != null) {
                return;
            }

            var anchor = findButtonByKey(screen, "menu.sendFeedback");
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.feedback");
            }
            // A feedback button has both flags cleared only when it exists; its slot is then
            // reused unchanged below.
            if (anchor != null) {
                anchor.f_93624_ = false;
                anchor.f_93623_ = false;
            }

            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.mods");
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.options");
            }

            int x = screen.f_96543_ / 2 - 100;
            int y = screen.f_96544_ / 4 + 120;
            int w = 200;
            int h = 20;

            // Three layouts: take over the feedback slot; split the mods button (width 200 with
            // gap 4 leaves mods 98 wide and puts the new button at its x + 102, also 98 wide); or
            // go 4 pixels below options. With no anchor, the default bounds are kept.
            if (anchor != null) {
                if (findButtonByKey(screen, "menu.sendFeedback") != null
                        || findButtonByKey(screen, "menu.feedback") != null) {
                    x = anchor.m_252754_();
                    y = anchor.m_252907_();
                    w = anchor.m_5711_();
                    h = anchor.m_93694_();
                } else if (anchor == findButtonByKey(screen, "menu.mods")) {
                    int gap = 4;
                    int originalWidth = anchor.m_5711_();
                    // Both halves have a floor of 20, so a narrow mods button can end up as a
                    // wider pair: width 30 gives 20 + 4 + 20 = 44.
                    int halfWidth = Math.max(20, (originalWidth - gap) / 2);
                    anchor.m_93674_(halfWidth);
                    x = anchor.m_252754_() + halfWidth + gap;
                    y = anchor.m_252907_();
                    w = Math.max(20, originalWidth - halfWidth - gap);
                    h = anchor.m_93694_();
                } else {
                    x = anchor.m_252754_();
                    y = anchor.m_252907_() + anchor.m_93694_() + 4;
                    w = anchor.m_5711_();
                    h = anchor.m_93694_();
                }
            }

            var button = Button.m_253074_(Component.m_237115_("dlc_manager.server.manage"), btn -> {
                openServerManagerFromIngame(screen);
            }).m_252987_(x, y, w, h).m_253136_();
            event.addListener(button);
        }

        /**
         * Ignores START-phase ticks and waits until minecraft.f_91074_ is non-null, then schedules
         * one resource pack sync. The flag is set before scheduling, so later ticks cannot queue a
         * second sync.
         */
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            if (resourcePackSynced) {
                return;
            }

            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null) {
                return; // 世界未加载，不处理
            }
            resourcePackSynced = true;
            minecraft.execute(ClientEvents::syncEnabledResourcePacks);
        }

    private static void syncEnabledResourcePacks() {
        DlcClientRuntime.syncEnabledResourcePacks();
    }

    /**
     * Calls each named public no-argument method on the event in order and returns the first
     * Number result as a double. Names that are absent, fail to invoke or give a non-number are
     * skipped, and 0.0 is returned when none works.
     */
    private static double readEventDouble(Object event, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                Object value = event.getClass().getMethod(methodName).invoke(event);
                if (value instanceof Number number) {
                    return number.doubleValue();
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return 0.0D;
    }

    /**
     * Same lookup as readEventDouble, but the result goes through intValue and the fallback is 0.
     */
    private static int readEventInt(Object event, String... methodNames) {
        for (String methodName : methodNames) {
            try {
                Object value = event.getClass().getMethod(methodName).invoke(event);
                if (value instanceof Number number) {
                    return number.intValue();
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return 0;
    }

    /**
     * Finds the repository id for a pack file name. It tries file/ plus the name, then the bare
     * name, each accepted when repo.m_10515_ returns true, then the first id from repo.m_10514_
     * that ends with the name. Returns null when nothing matches; for example, extra.zip resolves
     * to file/extra.zip when that id is accepted.
     */
    private static String resolvePackId(net.minecraft.server.packs.repository.PackRepository repo, String fileName) {
            String fileId = "file/" + fileName;
            if (repo.m_10515_(fileId)) {
                return fileId;
            }
            if (repo.m_10515_(fileName)) {
                return fileName;
            }
            for (String id : repo.m_10514_()) {
                if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
                    return id;
                }
            }
            return null;
        }

        /**
         * True when some id in selected is accepted by repo.m_10515_ and either equals file/ plus
         * the name, equals the name, or ends with the name; ids the repository rejects are
         * ignored.
         */
        private static boolean isPackSelected(net.minecraft.server.packs.repository.PackRepository repo, java.util.Set<String> selected, String fileName) {
            String fileId = "file/" + fileName;
            for (String id : selected) {
                if (!repo.m_10515_(id)) continue;
                if (id.equals(fileId) || id.equals(fileName)) return true;
                if (id.endsWith("/" + fileName) || id.endsWith(fileName)) return true;
            }
            return false;
        }

        /**
         * Copies a single file or a whole directory tree into target, replacing any files already
         * there.
         */
        private static void copyRecursive(java.nio.file.Path source, java.nio.file.Path target) throws java.io.IOException {
            if (java.nio.file.Files.isDirectory(source)) {
                java.nio.file.Files.walkFileTree(source, new java.nio.file.SimpleFileVisitor<>() {
                    @Override
                    public java.nio.file.FileVisitResult preVisitDirectory(java.nio.file.Path dir, java.nio.file.attribute.BasicFileAttributes attrs) throws java.io.IOException {
                        java.nio.file.Path relative = source.relativize(dir);
                        java.nio.file.Files.createDirectories(target.resolve(relative));
                        return java.nio.file.FileVisitResult.CONTINUE;
                    }

                    @Override
                    public java.nio.file.FileVisitResult visitFile(java.nio.file.Path file, java.nio.file.attribute.BasicFileAttributes attrs) throws java.io.IOException {
                        java.nio.file.Path relative = source.relativize(file);
                        java.nio.file.Files.copy(file, target.resolve(relative), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        return java.nio.file.FileVisitResult.CONTINUE;
                    }
                });
            } else {
                // For a single file, target is the destination file itself, so its parent
                // directories are created first.
                java.nio.file.Files.createDirectories(target.getParent());
                java.nio.file.Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }

        private static net.minecraft.client.gui.components.AbstractWidget findButtonByKey(net.minecraft.client.gui.screens.Screen screen, String key) {
            return DlcClientRuntime.findButtonByKey(screen, key);
        }

        private static boolean canOpenServerManager() {
            return DlcClientRuntime.canOpenServerManager();
        }

        private static void openManagerFromCommand() {
            DlcClientRuntime.openManagerFromCommand();
        }

        private static void openSelfUpdateFromCommand() {
            DlcClientRuntime.openSelfUpdateFromCommand();
        }

        private static void openUpdateManagerFromCommand() {
            DlcClientRuntime.openUpdateManagerFromCommand();
        }

        private static void openUpdatePromptFromCommand() {
            DlcClientRuntime.openUpdatePromptFromCommand();
        }

        private static void openServerManagerFromCommand() {
            DlcClientRuntime.openServerManagerFromCommand();
        }

        /**
         * Builds a TCP entry from vanilla server data: the name is copied, the host is the address
         * without its trailing port, and the port always comes from DlcPathConfig.getServerPort
         * rather than from the address.
         */
        private static DlcServerEntry createEntryFromServer(ServerData data) {
            DlcServerEntry entry = new DlcServerEntry();
            entry.name = data.f_105362_;
            String ip = data.f_105363_ == null ? "" : data.f_105363_;
            String host = ip;
            int port = DlcPathConfig.getServerPort();
            // A colon counts only when it is neither first nor last: host:25565 gives host,
            // [::1]:25565 gives ::1 from inside the brackets, and host: with a trailing colon is
            // kept whole. A null address gives an empty host.
            int index = ip.lastIndexOf(':');
            if (index > 0 && index < ip.length() - 1) {
                if (ip.startsWith("[") && ip.contains("]")) {
                    int end = ip.indexOf(']');
                    if (end > 1) {
                        host = ip.substring(1, end);
                    }
                } else {
                    host = ip.substring(0, index);
                }
            }
            entry.host = host;
            entry.port = port;
            entry.useTcp = true;
            return entry;
        }

        private static void openServerManagerFromIngame(net.minecraft.client.gui.screens.Screen parent) {
            DlcClientRuntime.openServerManagerFromIngame(parent);
        }

        /**
         * Passes 5000 and the current player's name and uuid to DlcServerConnection; any exception
         * becomes a null result, so callers must handle null.
         */
        private static com.selladex.dlc_manager.client.server.DlcServerInfo fetchServerInfo(DlcServerEntry entry) {
                try {
                    return DlcServerConnection.fetchServerInfo(
                            entry,
                            5000,
                            CrossPlatformRuntime.playerName(),
                            CrossPlatformRuntime.playerUuid()
                    );
                } catch (Exception ex) {
                    return null;
                }
            }

            /**
             * Returns the first non-null entry whose key equals key, or null for a null key or
             * when nothing matches.
             */
            private static DlcServerEntry findEntryByKey(String key) {
                if (key == null) {
                    return null;
                }
                for (DlcServerEntry entry : DlcServerList.getEntries()) {
                    if (entry == null) {
                        continue;
                    }
                    if (key.equals(entry.getKey())) {
                        return entry;
                    }
                }
                return null;
            }

            /**
             * Reloads through DlcServerList.load first so the merge starts from the saved list. An
             * entry with the same key gets the new password, and the new name only when it is
             * non-blank; otherwise the entry is appended. The merged list is stored, its key
             * marked as last selected, then saved.
             */
            private static void saveEntryToList(DlcServerEntry entry) {
                DlcServerList.load();
                java.util.List<DlcServerEntry> list = new java.util.ArrayList<>(DlcServerList.getEntries());
                boolean found = false;
                for (int i = 0; i < list.size(); i++) {
                    DlcServerEntry existing = list.get(i);
                    if (existing == null) {
                        continue;
                    }
                    // entry must be non-null, since getKey is called on it; null slots in the list
                    // are skipped.
                    if (entry.getKey().equals(existing.getKey())) {
                        existing.password = entry.password;
                        if (entry.name != null && !entry.name.isBlank()) {
                            existing.name = entry.name;
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(entry);
                }
                DlcServerList.setEntries(list);
                DlcServerList.setLastSelectedKey(entry.getKey());
                DlcServerList.save();
            }

    }

    /**
     * Delegates to DlcClientRuntime; the title-screen handler calls the runtime directly instead.
     */
    private static void runStartupChecksAsync(net.minecraft.client.gui.screens.Screen parent) {
        DlcClientRuntime.runStartupChecksAsync(parent);
    }
}
