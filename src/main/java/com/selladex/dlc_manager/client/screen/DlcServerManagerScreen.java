/*
 * Shows the DLC list reported by one remote server, grouped by type, lets the user flip each
 * entry's enabled state, and sends only the differences back to that server. A servers tab offers
 * buttons that open push, RCON, file and update screens for the same entry. setInfo fills the
 * mutable items list and the baseline map of server-side states. Clicks, enable/disable all and
 * preset overrides change items in place, and updateApplyState compares items against baseline to
 * decide whether apply and back are usable. displayEntries is a derived view of items and the
 * active filter, rebuilt whenever either changes, and network calls run on the common pool with
 * results handed back to the client executor before any field is touched.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// 客户端：远程服务器 DLC 管理界面，展示远端清单并执行启用/禁用切换与应用
public class DlcServerManagerScreen extends Screen {
    /**
     * One row is 22 pixels for headers and items alike. Drawing, hit testing, hover checks and all
     * scroll math multiply or divide by it, and a 16-pixel toggle centred in it leaves a 3-pixel
     * margin above and below.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int FILTER_TAB_HEIGHT = 18;
    private static final int FILTER_TAB_GAP = 6;
    private static final int TAB_WIDTH = 88;
    private static final int TAB_HEIGHT = 20;

    /**
     * Only SERVERS is ever assigned after construction, because openTab and the DLC tab button
     * both leave for DlcServerMaLiLibScreen. This screen shows its DLC list only when a
     * constructor is given Tab.DLC.
     */
    public enum Tab {
        DLC,
        SERVERS
    }

    /**
     * A header row carries a label and a null item, and an item row carries an item and a null
     * label. Render and click code test both the flag and the item before treating a row as
     * toggleable.
     */
    private static class DisplayEntry {
        private final boolean header;
        private final Component label;
        private final DlcServerItem item;

        private DisplayEntry(boolean header, Component label, DlcServerItem item) {
            this.header = header;
            this.label = label;
            this.item = item;
        }

        private static DisplayEntry header(Component label) {
            return new DisplayEntry(true, label, null);
        }

        private static DisplayEntry item(DlcServerItem item) {
            return new DisplayEntry(false, null, item);
        }
    }

    /**
     * parent is where the back button goes, and entry is the server that every remote call and
     * sub-screen targets. openedFromIngame adds a return-to-game button and is handed to the DLC
     * page screen.
     */
    private final Screen parent;
    private final DlcServerEntry entry;
    private final boolean openedFromIngame;

    /**
     * Last known server-side enabled state per item id, set by setInfo and updated only after a
     * successful apply. An id missing here counts as disabled when looking for pending changes.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();
    /**
     * displayEntries references these same item objects, and toggles change them in place, so a
     * single toggle needs no rebuild of the view; refilling the list in setInfo does require
     * rebuildDisplayEntries.
     */
    private List<DlcServerItem> items = new ArrayList<>();
    private final List<DisplayEntry> displayEntries = new ArrayList<>();
    /**
     * Index into displayEntries of the first drawn row. It is clamped against the list length in
     * render, wheel and drag handling, and reset to 0 on a filter change.
     */
    private int scrollIndex;

    private Button applyButton;
    private Button backButton;
    private Button presetButton;
    private Button enableAllButton;
    private Button disableAllButton;
    /**
     * Set when an apply request starts and cleared in its completion callback. While true, apply
     * and back stay disabled, a second apply is ignored, and an applying message is drawn under
     * the list.
     */
    private volatile boolean applying;
    private String headerLine;
    /**
     * null means all types, shown as grouped sections with headers; a set type shows only that
     * type's items, without a header.
     */
    private DlcType activeFilter;
    private Button filterAllButton;
    private final Map<DlcType, Button> filterButtons = new EnumMap<>(DlcType.class);
    private List<DlcServerEntry> servers = new ArrayList<>();
    private int serverScrollIndex;
    private int serverSelectedIndex = -1;
    private Button pushButton;
    private Button rconButton;
    private Button filesButton;
    private Button updateManagerButton;
    private Button returnToGameButton;
    private volatile boolean connecting;
    private int lastMouseX;
    private int lastMouseY;
    private Tab activeTab = Tab.SERVERS;
    private Button tabDlc;
    private Button tabServers;
    private Button configButton;
    /**
     * True between a press on the scrollbar thumb and the next release. The offset is the distance
     * from the thumb top to the pointer at the press, so dragging moves the thumb without snapping
     * its top to the pointer.
     */
    private boolean draggingDlcScroll;
    private int dlcScrollDragOffset;
    /**
     * Counts reported by the server. A positive requiredMissingCount keeps the back button
     * disabled regardless of pending changes.
     */
    private int remoteMissingCount;
    private int requiredMissingCount;
    private boolean hasRequired;
    private boolean promptedRemoteDownload;
    /**
     * Stored with blanks turned into empty strings so buildInfoSnapshot can pass them on
     * unchanged.
     */
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";

    // 构造函数
    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info) {
        // Starts on the servers tab and marks the screen as not opened from in-game.
        this(parent, entry, info, null, false);
    }

    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab) {
        this(parent, entry, info, startTab, false);
    }

    public DlcServerManagerScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, Tab startTab, boolean openedFromIngame) {
        super(Component.m_237115_("dlc_manager.server.title"));
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        // A null start tab keeps the SERVERS default set on the field.
        if (startTab != null) {
            this.activeTab = startTab;
        }
        // Loading info here puts items, baseline and preset overrides in place before the first
        // widget build. updateApplyState returns early at this point because no apply button
        // exists yet, and initDlcTab runs it again later.
        setInfo(info);
    }

    // 设置信息
    private void setInfo(DlcServerInfo info) {
        // Both collections are cleared so a later refresh replaces the previous server state
        // instead of adding to it.
        items.clear();
        baseline.clear();
        if (info != null && info.items != null) {
            items.addAll(info.items);
        }
        // The baseline is taken before preset overrides run, so entries changed by presets start
        // out as pending changes. With duplicate ids, the last item's state wins.
        for (DlcServerItem item : items) {
            baseline.put(item.id, item.enabled);
        }
        // A null info or null version string ends up as an empty string in the stored fields,
        // while the blank checks below use the raw values.
        String base = info == null ? "" : info.baseVersion;
        String dlc = info == null ? "" : info.dlcVersion;
        serverBaseVersion = base == null ? "" : base;
        serverDlcVersion = dlc == null ? "" : dlc;
        remoteMissingCount = info == null ? 0 : info.remoteMissing;
        requiredMissingCount = info == null ? 0 : info.requiredMissing;
        hasRequired = info != null && info.hasRequired;
        // The header line joins the non-blank parts. Base "1.2" and dlc "3" give "1.2+3", a blank
        // dlc alone gives "1.2", and both blank leave it null so nothing is drawn under the title.
        boolean baseBlank = base == null || base.isBlank();
        boolean dlcBlank = dlc == null || dlc.isBlank();
        if (baseBlank && dlcBlank) {
            headerLine = null;
        } else if (dlcBlank) {
            headerLine = base;
        } else if (baseBlank) {
            headerLine = dlc;
        } else {
            headerLine = base + "+" + dlc;
        }
        // Display entries are built first so a view exists even when no preset is enabled.
        // applyPresetOverrides returns early in that case and otherwise rebuilds them itself.
        rebuildDisplayEntries();
        applyPresetOverrides();
    }

    // 初始化界面
    @Override
    protected void m_7856_() {
        // Same path as resize and tab switching, so all widget creation lives in rebuildUi.
        rebuildUi();
    }

    private void promptRemoteDownloadIfMissing() {
        if (promptedRemoteDownload || remoteMissingCount <= 0) {
            return;
        }
        promptedRemoteDownload = true;
        Component title = Component.m_237110_("dlc_manager.server.remote_missing_title", remoteMissingCount);
        Component desc = Component.m_237115_("dlc_manager.server.remote_missing_desc");
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(this);
            if (accepted) {
                startRemoteDownload();
            }
        }, title, desc, Component.m_237115_("dlc_manager.server.remote_missing_confirm"), Component.m_237115_("gui.cancel")));
    }

    // 重建界面
    private void rebuildUi() {
        // Every rebuild recreates the tab row and then only the active tab's widgets, reassigning
        // those button fields each time.
        m_169413_();
        initTabs();
        if (activeTab == Tab.DLC) {
            initDlcTab();
        } else {
            initServerTab();
        }
    }

    // 初始化标签页
    private void initTabs() {
        // Tabs are laid out right to left along the top edge, 14 high: config first, then servers,
        // then DLC. Each is at least 60 wide (48 for DLC) or its text width plus 12, with 6 pixels
        // between them.
        int right = f_96543_ - 2;
        int y = 0;
        int h = 14;
        int gap = 6;

        // 服务器配置按钮（最右侧）
        int configWidth = Math.max(60, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.config")) + 12);
        // With a width of 400 and a 50-pixel label, config is 62 wide at x 336. A 40-pixel servers
        // label then gives 60 wide at 336 - 6 - 60 = 270.
        int configX = right - configWidth;
        configButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.config"), btn -> openConfig())
                .m_252987_(configX, y, configWidth, h)
                .m_253136_();

        // 服务器标签按钮
        int serverWidth = Math.max(60, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.tab.servers")) + 12);
        int serverX = configX - gap - serverWidth;
        tabServers = Button.m_253074_(Component.m_237115_("dlc_manager.server.tab.servers"), btn -> openTab(Tab.SERVERS))
                .m_252987_(serverX, y, serverWidth, h)
                .m_253136_();

        // DLC 切换按钮
        int dlcWidth = Math.max(48, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.tab.dlc")) + 12);
        int dlcX = serverX - gap - dlcWidth;
        tabDlc = Button.m_253074_(Component.m_237115_("dlc_manager.server.tab.dlc"), btn -> openDlcPage())
                .m_252987_(dlcX, y, dlcWidth, h)
                .m_253136_();

        // 添加到渲染列表
        m_142416_(tabDlc);
        m_142416_(tabServers);
        m_142416_(configButton);
        updateTabStates();
    }

    // 更新标签页状态
    private void updateTabStates() {
        // The DLC tab stays clickable because it always leaves this screen. The servers tab is
        // disabled while it is the current tab, which marks it as selected and stops a reload.
        if (tabDlc != null) {
            tabDlc.f_93623_ = true;
        }
        if (tabServers != null) {
            tabServers.f_93623_ = activeTab != Tab.SERVERS;
        }
    }

    // 切换标签页，DLC 标签页转到单独的界面
    private void openTab(Tab tab) {
        // The DLC choice never changes activeTab here; it is redirected to the separate page.
        if (tab == Tab.DLC) {
            openDlcPage();
            return;
        }
        // Choosing the current tab again does nothing, so the server list is not reloaded.
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        // Loading happens before rebuildUi builds the servers tab.
        if (activeTab == Tab.SERVERS) {
            loadServers();
        }
        rebuildUi();
    }

    // 从标签页进入DLC界面
    private void openDlcPage() {
        // When this screen was opened from a DlcServerMaLiLibScreen, that screen's non-null root
        // parent is passed on instead of the screen itself. This keeps repeated switches between
        // the two pages from nesting parents ever deeper.
        Screen rootParent = parent;
        if (parent instanceof DlcServerMaLiLibScreen) {
            DlcServerMaLiLibScreen mali = (DlcServerMaLiLibScreen) parent;
            Screen root = mali.getRootParent();
            if (root != null) {
                rootParent = root;
            }
        }
        // The new page receives a snapshot built from the baseline, not this screen's item list.
        Minecraft.m_91087_().m_91152_(new DlcServerMaLiLibScreen(
                rootParent,
                entry,
                buildInfoSnapshot(),
                openedFromIngame
        ));
    }

    // 构建信息快照
    private DlcServerInfo buildInfoSnapshot() {
        DlcServerInfo info = new DlcServerInfo();
        // The items are copies carrying the server's enabled states, so the new screen's baseline
        // is the server's and preset overrides still show as unapplied changes there.
        info.items = new ArrayList<>();
        for (DlcServerItem item : items) {
            info.items.add(item.withEnabled(baseline.getOrDefault(item.id, item.enabled)));
        }
        // Counts and versions are copied as stored, with versions already normalised to empty
        // strings when absent.
        info.remoteMissing = remoteMissingCount;
        info.requiredMissing = requiredMissingCount;
        info.hasRequired = hasRequired;
        info.baseVersion = serverBaseVersion;
        info.dlcVersion = serverDlcVersion;
        return info;
    }

    // 打开配置界面
    private void openConfig() {
        // The config screen gets this screen as its parent.
        Minecraft.m_91087_().m_91152_(new DlcServerConfigMaLiLibScreen(this, entry));
    }

    // 打开预设管理界面
    private void openPreset() {
        // The preset screen is subclassed so that whenever its m_7379_ runs, this screen first
        // reloads preset state and re-applies overrides to its items. The inherited behaviour
        // continues afterwards.
        Minecraft.m_91087_().m_91152_(new DlcPresetManagerScreen(this) {
            @Override
            public void m_7379_() {
                DlcServerManagerScreen.this.applyPresetOverrides();
                super.m_7379_();
            }
        });
    }

    // 初始化DLC标签页
    private void initDlcTab() {
        // The bottom bar shares one width: the smaller of 90 and a fifth of the panel width after
        // 16 pixels of padding and four 8-pixel gaps, never below 70. A 427-wide screen gives a
        // 395 panel and (395 - 48) / 5 = 69, raised to 70; an 854-wide one gives 154, capped at
        // 90.
        int gap = 8;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelWidth = panelRight - panelLeft;
        int buttonWidth = Math.min(90, (panelWidth - 16 - gap * 4) / 5);
        if (buttonWidth < 70) {
            buttonWidth = 70;
        }
        int buttonHeight = 20;
        // The bar sits at height - 22, just below the panel bottom at height - 24.
        int y = f_96544_ - 22;
        // Enable all and disable all start from the left edge. Back is flush with the right edge,
        // apply sits one button and gap to its left, and preset is placed left of apply.
        int rightX = panelRight - 8;

        // 全部启用/禁用按钮
        int leftX = panelLeft + 8;
        enableAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.enable_all"), btn -> setAllEnabled(true))
                .m_252987_(leftX, y, buttonWidth, buttonHeight)
                .m_253136_();
        disableAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.disable_all"), btn -> setAllEnabled(false))
                .m_252987_(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .m_253136_();

        // 其他按钮
        applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.apply"), btn -> applyChanges())
                .m_252987_(rightX - buttonWidth * 2 - gap, y, buttonWidth, buttonHeight)
                .m_253136_();

        // This position is read from applyButton, so applyButton has to be created before
        // presetButton.
        presetButton = Button.m_253074_(Component.m_237115_("dlc_manager.preset.manager"), btn -> openPreset())
                .m_252987_(applyButton.m_252754_() - gap - buttonWidth, y, buttonWidth, buttonHeight)
                .m_253136_();

        backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(rightX - buttonWidth, y, buttonWidth, buttonHeight)
                .m_253136_();

        m_142416_(enableAllButton);
        m_142416_(disableAllButton);
        m_142416_(presetButton);
        m_142416_(applyButton);
        m_142416_(backButton);

        // Filter tabs are added after the bottom bar. The apply state is computed last so the
        // buttons reflect any preset overrides applied before the widgets existed.
        initDlcFilters();
        updateApplyState();
    }

    // 初始化服务器标签页
    private void initServerTab() {
        // Four 120x20 buttons are stacked in the horizontal centre with a 28-pixel pitch, starting
        // 28 pixels above the middle. At height 240 they sit at y 92, 120, 148 and 176.
        int buttonWidth = 120;
        int buttonHeight = 20;
        int centerX = f_96543_ / 2;
        int startY = f_96544_ / 2 - buttonHeight - 8;
        pushButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.push"), btn -> openPush())
                .m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .m_253136_();
        rconButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon"), btn -> openRcon())
                .m_252987_(centerX - buttonWidth / 2, startY + buttonHeight + 8, buttonWidth, buttonHeight)
                .m_253136_();
        filesButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files"), btn -> openFiles())
                .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 2, buttonWidth, buttonHeight)
                .m_253136_();
        updateManagerButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.manager"), btn -> Minecraft.m_91087_().m_91152_(
                        new DlcServerUpdateManagerScreen(this, entry)))
                .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 3, buttonWidth, buttonHeight)
                .m_253136_();
        m_142416_(pushButton);
        m_142416_(rconButton);
        m_142416_(filesButton);
        m_142416_(updateManagerButton);
        // Only an in-game opening adds the return button at the bottom, which passes null to
        // m_91152_.
        if (openedFromIngame) {
            returnToGameButton = Button.m_253074_(Component.m_237115_("menu.returnToGame"), btn -> Minecraft.m_91087_().m_91152_(null))
                    .m_252987_(centerX - buttonWidth / 2, f_96544_ - 22, buttonWidth, buttonHeight)
                    .m_253136_();
            m_142416_(returnToGameButton);
        }
    }

    // 渲染界面
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The pointer position is kept because renderDlcTab and the tooltip code need it but
        // receive only the graphics object.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        this.m_280273_(guiGraphics);
        drawPanel(guiGraphics);
        // The title goes at (8, 6), and the version line goes at (8, 16) in grey when setInfo
        // produced one.
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), 8, 6, 0xFFFFFF, false);
        if (headerLine != null) {
            guiGraphics.m_280056_(this.f_96547_, headerLine, 8, 16, 0xC8C8C8, false);
        }
        if (activeTab == Tab.DLC) {
            renderDlcTab(guiGraphics);
        } else {
            renderServerTab(guiGraphics);
        }
        // Inherited rendering comes last, after the panel, header and list.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    // 绘制面板
    private void drawPanel(GuiGraphics guiGraphics) {
        // Fills the panel, then draws 2-pixel top and left borders, 1-pixel bottom and right
        // borders, and a 120-pixel accent over the left part of the top border.
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelTop = panelTop();
        int panelBottom = panelBottom();
        int panelColor = 0xCC0F1114;
        int panelBorder = 0xFF2A2F36;
        int accent = 0xFF4C84FF;
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, panelColor);
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, panelBorder);
        guiGraphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, panelBorder);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, panelBottom, panelBorder);
        guiGraphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, panelBorder);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accent);
    }

    // 渲染DLC标签页
    private void renderDlcTab(GuiGraphics guiGraphics) {
        // maxVisible is the whole number of rows that fit, at least 1. At height 240 the DLC list
        // spans 60 to 186, so 126 / 22 gives 5 rows; with 12 entries, maxScroll is 7.
        int listTop = listTop();
        int listBottom = listBottom();
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = displayEntries.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps a scroll position left over from a longer list, for example after a filter change
        // or a refresh that returned fewer entries.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int rowY = listTop;
        DisplayEntry hovered = null;
        for (int i = 0; i < displayEntries.size(); i++) {
            DisplayEntry entry = displayEntries.get(i);
            // Every entry is visited, but only the window starting at scrollIndex is drawn, and
            // rowY advances only for drawn rows.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue;
            }
            int labelY = rowY + 6;
            // Headers are indented to x 36 in light blue. Item names start at 48, with the toggle
            // at the right edge of the panel.
            if (entry.header) {
                guiGraphics.m_280614_(this.f_96547_, entry.label, 36, labelY, 0x8CB3FF, false);
            } else if (entry.item != null) {
                DlcServerItem item = entry.item;
                guiGraphics.m_280056_(this.f_96547_, resolveDisplayName(item), 48, labelY, 0xE6E6E6, false);
                drawToggle(guiGraphics, rowY, item.enabled);
            }
            // Hover looks only at the vertical position, so pointing anywhere across a row's
            // height selects its tooltip. Header rows never have one.
            if (!entry.header && entry.item != null && isRowHovered(rowY)) {
                hovered = entry;
            }
            rowY += ROW_HEIGHT;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll, scrollIndex);
        if (applying) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.applying"), f_96543_ / 2, listBottom + 4, 0xC8C8C8);
        }
        // The tooltip is drawn after the loop so no later row paints over it.
        if (hovered != null) {
            renderItemTooltip(guiGraphics, hovered.item);
        }
    }

    // 渲染服务器标签页
    private void renderServerTab(GuiGraphics guiGraphics) {
       
    }

    // 鼠标点击处理
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click in the DLC tab first tries the scrollbar thumb, then a row's toggle. Anything
        // else falls through to the inherited handling.
        int listTop = listTop();
        int listBottom = listBottom();
        if (activeTab == Tab.DLC) {
            int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            int maxScroll = Math.max(0, displayEntries.size() - maxVisible);
            if (startDlcScrollDrag(mouseX, mouseY, listTop, listBottom, displayEntries.size(), maxVisible, maxScroll)) {
                return true;
            }
            if (mouseY >= listTop && mouseY <= listBottom) {
                // The row under the pointer is its offset divided by the row height, plus
                // scrollIndex. With listTop 60, mouseY 105 and scrollIndex 3, 45 / 22 = 2 gives
                // index 5.
                int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + scrollIndex;
                if (index >= 0 && index < displayEntries.size()) {
                    DisplayEntry entry = displayEntries.get(index);
                    // Only a click inside the toggle box flips the state. The change is made on
                    // the shared item, so the next frame shows it without a rebuild; clicking the
                    // name does nothing.
                    if (!entry.header && entry.item != null && isToggleClick(mouseX, mouseY, rowYForIndex(index, listTop))) {
                        entry.item.enabled = !entry.item.enabled;
                        updateApplyState();
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag events move the list only while a thumb press in the DLC tab is in progress,
        // recomputing the same limits as rendering.
        if (activeTab == Tab.DLC && draggingDlcScroll) {
            int listTop = listTop();
            int listBottom = listBottom();
            int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            int maxScroll = Math.max(0, displayEntries.size() - maxVisible);
            updateDlcScrollFromDrag(mouseY, listTop, listBottom, displayEntries.size(), maxVisible, maxScroll);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release that ends a thumb drag is consumed and goes no further.
        if (draggingDlcScroll) {
            draggingDlcScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = listTop();
        int listBottom = listBottom();
        // Wheel events outside the list band pass through unchanged.
        if (mouseY < listTop || mouseY > listBottom) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        if (activeTab == Tab.DLC) {
            int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
            int maxScroll = Math.max(0, displayEntries.size() - maxVisible);
            // When everything fits there is nothing to scroll, and the event passes through.
            if (maxScroll <= 0) {
                return super.m_6050_(mouseX, mouseY, delta);
            }
            // Each wheel event moves exactly one entry whatever the delta size; a positive delta
            // moves toward the top.
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    // 重建显示条目
    private void rebuildDisplayEntries() {
        // Items are bucketed by their mapped type in DlcType order. The EnumMap is first filled
        // with an empty list per type, so the lookup below is never null, and unrecognised type
        // strings land in the UNKNOWN bucket.
        displayEntries.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }
        for (DlcServerItem item : items) {
            grouped.get(mapType(item.type)).add(item);
        }
        // Without a filter, each non-empty type gets a header followed by its items in their
        // original order. Empty types produce nothing.
        if (activeFilter == null) {
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group == null || group.isEmpty()) {
                    continue;
                }
                displayEntries.add(DisplayEntry.header(Component.m_237115_(type.getDisplayKey())));
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        } else {
            // With a filter, only that type's items are listed, without a header.
            List<DlcServerItem> group = grouped.get(activeFilter);
            if (group != null) {
                for (DlcServerItem item : group) {
                    displayEntries.add(DisplayEntry.item(item));
                }
            }
        }
    }

    // 映射类型
    private DlcType mapType(String raw) {
        // Matching ignores case and surrounding spaces and accepts several spellings per type. "
        // Mods " maps to MOD, "resource_pack" maps to RESOURCE_PACK, and null or anything else
        // maps to UNKNOWN.
        if (raw == null) {
            return DlcType.UNKNOWN;
        }
        String value = raw.trim().toLowerCase();
        if (value.equals("mod") || value.equals("mods")) {
            return DlcType.MOD;
        }
        if (value.equals("resourcepack") || value.equals("resourcepacks") || value.equals("resource_pack")) {
            return DlcType.RESOURCE_PACK;
        }
        if (value.equals("datapack") || value.equals("datapacks") || value.equals("data_pack")) {
            return DlcType.DATA_PACK;
        }
        if (value.equals("tacz") || value.equals("tacz_pack") || value.equals("tacz_packs") || value.equals("taczpack")) {
            return DlcType.TACZ_PACK;
        }
        return DlcType.UNKNOWN;
    }

    // 初始化DLC过滤器
    private void initDlcFilters() {
        // The filter row holds one tab for all types plus one per DlcType, sharing a width 20
        // pixels narrower than the panel.
        filterButtons.clear();
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int available = (panelRight - panelLeft) - 20;
        int count = DlcType.values().length + 1;
        // With these constants the gap works out to 6.
        int gap = Math.max(4, Math.min(FILTER_TAB_GAP, 8));
        // Each tab gets an equal share after the gaps, raised to at least 48. For instance, with 6
        // tabs and 375 available, (375 - 30) / 6 = 57.
        int tabWidth = (available - gap * (count - 1)) / count;
        if (tabWidth < 48) {
            tabWidth = 48;
        }
        int totalWidth = tabWidth * count + gap * (count - 1);
        // If the 48-pixel minimum makes the row overflow, the width is recomputed from the
        // available space with a floor of 32.
        if (totalWidth > available) {
            tabWidth = Math.max(32, (available - gap * (count - 1)) / count);
            totalWidth = tabWidth * count + gap * (count - 1);
        }
        // The row is centred in the available width, shifted 10 to the right, and never starts
        // left of panelLeft + 6. The n-th type tab sits n tab-plus-gap steps after the all tab.
        int startX = panelLeft + (available - totalWidth) / 2 + 10;
        if (startX < panelLeft + 6) {
            startX = panelLeft + 6;
        }
        int y = filterTabsY();
        filterAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.filter_all"), btn -> setFilter(null))
                .m_252987_(startX, y, tabWidth, FILTER_TAB_HEIGHT)
                .m_253136_();
        m_142416_(filterAllButton);
        int index = 1;
        for (DlcType type : DlcType.values()) {
            // Each button's lambda captures its own type from the loop.
            Button button = Button.m_253074_(Component.m_237115_(type.getDisplayKey()), btn -> setFilter(type))
                    .m_252987_(startX + index * (tabWidth + gap), y, tabWidth, FILTER_TAB_HEIGHT)
                    .m_253136_();
            filterButtons.put(type, button);
            m_142416_(button);
            index++;
        }
        updateFilterButtons();
    }

    /**
     * Selecting the current filter again is ignored. A change resets scrolling to the top before
     * the view is rebuilt.
     */
    private void setFilter(DlcType type) {
        if (activeFilter == type) {
            return;
        }
        activeFilter = type;
        scrollIndex = 0;
        rebuildDisplayEntries();
        updateFilterButtons();
    }

    private void updateFilterButtons() {
        // The selected filter's button is the one made inactive, which marks the current choice.
        if (filterAllButton != null) {
            filterAllButton.f_93623_ = activeFilter != null;
        }
        for (Map.Entry<DlcType, Button> entry : filterButtons.entrySet()) {
            entry.getValue().f_93623_ = activeFilter != entry.getKey();
        }
    }

    /**
     * Panel geometry runs 16 pixels in from each side, from y 28 to height - 24. The list ends at
     * height - 54, leaving room for the applying message and the button bar.
     */
    private int panelLeft() {
        return 16;
    }

    private int panelRight() {
        return f_96543_ - 16;
    }

    private int panelTop() {
        return 28;
    }

    private int panelBottom() {
        return f_96544_ - 24;
    }

    private int filterTabsY() {
        return panelTop() + 6;
    }

    /**
     * The DLC list starts below the filter row; other tabs start 6 below the panel top.
     */
    private int listTop() {
        if (activeTab == Tab.DLC) {
            return filterTabsY() + FILTER_TAB_HEIGHT + 8;
        }
        return panelTop() + 6;
    }

    private int listBottom() {
        return f_96544_ - 54;
    }

    /**
     * The toggle box is 54x16, 12 pixels in from the panel's right edge and centred in the row.
     * isToggleClick repeats these numbers, so both must change together.
     */
    private void drawToggle(GuiGraphics guiGraphics, int rowY, boolean enabled) {
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        int bg = enabled ? 0xFF2E6BD9 : 0xFF3A3A3A;
        int border = 0xFF5A5A5A;
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, bg);
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + toggleWidth, toggleY + 1, border);
        guiGraphics.m_280509_(toggleX, toggleY + toggleHeight - 1, toggleX + toggleWidth, toggleY + toggleHeight, border);
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + 1, toggleY + toggleHeight, border);
        guiGraphics.m_280509_(toggleX + toggleWidth - 1, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, border);
        String label = enabled
                ? Component.m_237115_("dlc_manager.server.toggle_on").getString()
                : Component.m_237115_("dlc_manager.server.toggle_off").getString();
        // The on/off label is centred by its measured width and placed 4 pixels down inside the
        // box.
        int textX = toggleX + (toggleWidth - f_96547_.m_92895_(label)) / 2;
        int textY = toggleY + 4;
        guiGraphics.m_280056_(this.f_96547_, label, textX, textY, 0xFFFFFF, false);
    }

    /**
     * Bounds are inclusive on all sides and use the same geometry as drawToggle.
     */
    private boolean isToggleClick(double mouseX, double mouseY, int rowY) {
        int toggleWidth = 54;
        int toggleHeight = 16;
        int toggleX = panelRight() - 12 - toggleWidth;
        int toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2;
        return mouseX >= toggleX && mouseX <= toggleX + toggleWidth
                && mouseY >= toggleY && mouseY <= toggleY + toggleHeight;
    }

    /**
     * Inverse of the row layout used while rendering: it gives an entry's screen y for the current
     * scroll position.
     */
    private int rowYForIndex(int index, int listTop) {
        return listTop + (index - scrollIndex) * ROW_HEIGHT;
    }

    // 调整大小
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The inherited resize runs first, so the rebuild lays out with the new width and height.
        super.m_6574_(minecraft, width, height);
        rebuildUi();
    }

    // 更新应用状态
    private void updateApplyState() {
        // Before the DLC widgets exist there is nothing to update.
        if (applyButton == null) {
            return;
        }
        boolean dirty = false;
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            // An item is pending when its flag differs from the baseline, with an unknown id
            // treated as disabled, so a new enabled item counts as a change. The scan stops at the
            // first difference.
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                dirty = true;
                break;
            }
        }
        // Apply needs a pending change and no request in flight.
        applyButton.f_93623_ = dirty && !applying;
        if (backButton != null) {
            // Back needs no pending change, no request in flight and no missing required content.
            backButton.f_93623_ = !dirty && !applying && requiredMissingCount <= 0;
        }
    }

    // 设置所有启用状态
    private void setAllEnabled(boolean enabled) {
        // Only items visible under the current filter are changed; with the MOD filter, enable all
        // touches mods only.
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            if (!matchesActiveFilter(item)) {
                continue;
            }
            item.enabled = enabled;
        }
        updateApplyState();
    }

    // 匹配活动过滤器
    private boolean matchesActiveFilter(DlcServerItem item) {
        if (activeFilter == null) {
            return true;
        }
        return mapType(item.type) == activeFilter;
    }

    // 应用预设覆盖
    private void applyPresetOverrides() {
        // Preset state is reloaded on every call, so the constructor and a return from the preset
        // screen both see current presets.
        DlcPresetRuntimeState.reload();
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        // Nothing happens when no preset is enabled or none exist.
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            return;
        }
        Map<String, DlcPresetEntry> byId = new HashMap<>();
        // Presets are indexed by id, and with duplicate ids the later one wins. Enabled ids with
        // no matching preset are skipped below.
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null) {
                continue;
            }
            byId.put(entry.getId(), entry);
        }
        Set<String> enableIds = new HashSet<>();
        Set<String> conflictIds = new HashSet<>();
        // The enable and conflict lists of all enabled presets are merged into two sets of trimmed
        // identifiers, lower-cased with the root locale.
        for (String id : enabledPresets) {
            DlcPresetEntry entry = byId.get(id);
            if (entry == null) {
                continue;
            }
            for (String enable : entry.getEnable()) {
                if (enable != null && !enable.isBlank()) {
                    enableIds.add(enable.trim().toLowerCase(Locale.ROOT));
                }
            }
            for (String conflict : entry.getConflicts()) {
                if (conflict != null && !conflict.isBlank()) {
                    conflictIds.add(conflict.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        // Items match by identifier, not by id, and items in neither set keep their state.
        for (DlcServerItem item : items) {
            if (item == null || item.identifier == null) {
                continue;
            }
            String key = item.identifier.trim().toLowerCase(Locale.ROOT);
            if (enableIds.contains(key)) {
                item.enabled = true;
            }
            // Conflicts are checked after enables, so an identifier in both sets ends up disabled.
            // One preset enabling "Foo " and another conflicting "foo" leaves it off.
            if (conflictIds.contains(key)) {
                item.enabled = false;
            }
        }
        // The view and apply state are refreshed so the overrides show as pending changes against
        // the unchanged baseline.
        rebuildDisplayEntries();
        updateApplyState();
    }

    // 应用更改
    private void applyChanges() {
        // A second click while a request runs is ignored.
        if (applying) {
            return;
        }
        // The flag is set before updateApplyState so both apply and back turn off immediately.
        applying = true;
        updateApplyState();
        List<DlcServerItem> changed = new ArrayList<>();
        for (DlcServerItem item : items) {
            if (item == null) {
                continue;
            }
            Boolean baselineValue = baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue != item.enabled) {
                // The request carries new items holding only the id and the new enabled state, one
                // per pending difference.
                DlcServerItem copy = new DlcServerItem();
                copy.id = item.id;
                copy.enabled = item.enabled;
                changed.add(copy);
            }
        }
        // The request runs on the common pool. Its outcome is passed to Minecraft's executor, so
        // flags, baseline and toasts are handled on the client thread.
        CompletableFuture.supplyAsync(() -> applyRemoteChanges(changed))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    applying = false;
                    // A null response means the call threw. On any failure the baseline stays as
                    // it was, so the same changes remain pending and can be applied again.
                    if (response == null || !response.ok) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.apply_failed"), Component.m_237119_());
                    } else {
                        // On success the baseline is taken from the states that were sent, so
                        // toggles made while the request was running stay pending.
                        for (DlcServerItem item : changed) {
                            baseline.put(item.id, item.enabled);
                        }
                    }
                    updateApplyState();
                    // The restart prompt appears only after a successful response that asks for
                    // it.
                    if (response != null && response.ok && response.requiresRestart) {
                        promptServerRestart();
                    }
                }));
    }

    // 应用远程更改
    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        // Any exception from the connection call is swallowed and reported as a null response;
        // 8000 is passed as given.
        try {
            return DlcServerConnection.applyChangesWithResponse(entry, 8000, changes);
        } catch (Exception ignored) {
            return null;
        }
    }

    // 提示服务器重启
    private void promptServerRestart() {
        // Confirming starts the restart request in the background and ignores its failures.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(result -> {
            if (result) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DlcServerConnection.restartServer(entry, 8000);
                    } catch (Exception ignored) {
                    }
                });
            }
            // Either answer returns to this screen.
            Minecraft.m_91087_().m_91152_(this);
        }, Component.m_237115_("dlc_manager.server.restart_title"),
                Component.m_237115_("dlc_manager.server.restart_prompt")));
    }

    // 开始远程下载
    private void startRemoteDownload() {
        Minecraft.m_91087_().m_91152_(new DlcServerRemoteDownloadScreen(this, entry));
    }

    // 刷新服务器信息
    void refreshServerInfo() {
        // Fetches fresh info in the background. On success, setInfo reloads items, baseline,
        // versions and presets and the widgets are rebuilt, discarding pending toggles.
        CompletableFuture.supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
                    // A failed fetch leaves the screen unchanged and shows nothing.
                    if (info != null) {
                        setInfo(info);
                        rebuildUi();
                    }
                }));
    }

    // 加载服务器
    private void loadServers() {
        // The saved list is reloaded and copied into a new mutable list.
        DlcServerList.load();
        servers = new ArrayList<>(DlcServerList.getEntries());
        // The selection is cleared, then restored to the entry whose key matches the last selected
        // key. It stays -1 when there is no key or no match.
        String lastKey = DlcServerList.getLastSelectedKey();
        serverSelectedIndex = -1;
        if (lastKey == null) {
            return;
        }
        for (int i = 0; i < servers.size(); i++) {
            DlcServerEntry server = servers.get(i);
            if (server != null && lastKey.equals(server.getKey())) {
                serverSelectedIndex = i;
                return;
            }
        }
    }

    // 打开添加界面
    private void openAdd() {
        Minecraft.m_91087_().m_91152_(new DlcServerEditScreen(this, null, entry -> {
            servers.add(entry);
            DlcServerList.setEntries(servers);
            DlcServerList.save();
        }));
    }

    // 连接选中
    private void connectSelected() {
        if (connecting) {
            return;
        }
        DlcServerEntry target = entry;
        if (target == null) {
            return;
        }
        connecting = true;
        CompletableFuture.supplyAsync(() -> fetchInfo(target))
                .whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
                    connecting = false;
                    if (info == null) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.connect_failed"), Component.m_237119_());
                        return;
                    }
                    DlcServerCache.put(target.getKey(), info);
                    Minecraft.m_91087_().m_91152_(new DlcServerManagerScreen(this, target, info, null, openedFromIngame));
                }));
    }

    // 获取信息
    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        // Failures of the info call become null, which callers check for; 5000 is passed as given.
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    // 获取选中条目
    private DlcServerEntry getSelectedEntry() {
        if (serverSelectedIndex < 0 || serverSelectedIndex >= servers.size()) {
            return null;
        }
        return servers.get(serverSelectedIndex);
    }

    // 打开推送界面
    private void openPush() {
        Minecraft.m_91087_().m_91152_(new DlcServerPushScreen(this, entry));
    }

    // 打开Rcon界面
    private void openRcon() {
        Minecraft.m_91087_().m_91152_(new DlcServerRconScreen(this, entry));
    }

    // 打开文件界面
    private void openFiles() {
        Minecraft.m_91087_().m_91152_(new DlcServerFileManagerScreen(this, entry));
    }

    // 解析显示名称
    private String resolveDisplayName(DlcServerItem item) {
        // Name lookup tries the current language code, then "en_us", then whichever value the map
        // yields first, then the plain name. A missing name becomes an empty string.
        if (item == null) {
            return "";
        }
        if (item.displayNames == null || item.displayNames.isEmpty()) {
            return item.name == null ? "" : item.name;
        }
        String lang = CrossPlatformRuntime.languageCode();
        if (item.displayNames.containsKey(lang)) {
            return item.displayNames.get(lang);
        }
        if (item.displayNames.containsKey("en_us")) {
            return item.displayNames.get("en_us");
        }
        return item.displayNames.values().stream().findFirst().orElse(item.name == null ? "" : item.name);
    }

    // 渲染条目提示
    private void renderItemTooltip(GuiGraphics guiGraphics, DlcServerItem item) {
        // The tip uses the current language and falls back to "en_us" when missing or blank. It is
        // skipped if both are blank, and otherwise wrapped at 240 pixels and drawn at the last
        // pointer position.
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return;
        }
        String lang = CrossPlatformRuntime.languageCode();
        String tip = item.tips.get(lang);
        if (tip == null || tip.isBlank()) {
            tip = item.tips.getOrDefault("en_us", "");
        }
        if (tip == null || tip.isBlank()) {
            return;
        }
        guiGraphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(tip), 240), lastMouseX, lastMouseY);
    }

    // 判断行是否悬停
    private boolean isRowHovered(int rowY) {
        // Both bounds are inclusive, so a boundary pixel lies in two rows. Since the render loop
        // keeps the last hovered row, the lower one wins there.
        return lastMouseY >= rowY && lastMouseY <= rowY + ROW_HEIGHT;
    }

    /**
     * Nothing is drawn when every entry fits. The thumb is proportional to the visible share, at
     * least 20 high, and positioned by index over maxScroll: a 126 track showing 5 of 12 gives 126
     * * 5 / 12 = 52, and index 3 of 7 gives top + 74 * 3 / 7 = top + 31.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll, int index) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = f_96543_ - 20;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        int barY = top + (trackHeight - barHeight) * index / Math.max(1, maxScroll);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    /**
     * Uses the same thumb geometry as drawScrollBar with the current scrollIndex, so a press is
     * caught exactly where the thumb is drawn. Presses on the track outside the thumb are not
     * handled here.
     */
    private boolean startDlcScrollDrag(double mouseX, double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return false;
        }
        int barX = f_96543_ - 20;
        int barWidth = 6;
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            draggingDlcScroll = true;
            // The grab offset keeps the pointer at the same spot on the thumb during later drags.
            dlcScrollDragOffset = (int) (mouseY - barY);
            return true;
        }
        return false;
    }

    /**
     * Turns the pointer position back into a scroll index. The thumb top is the pointer minus the
     * grab offset, clamped to the track, and its share of the free track is scaled to maxScroll
     * and rounded. With a 74-pixel free track and the thumb 37 down, 0.5 * 7 rounds to 4.
     */
    private void updateDlcScrollFromDrag(double mouseY, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0;
            return;
        }
        int trackHeight = bottom - top;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int minY = top;
        int maxY = bottom - barHeight;
        int barY = (int) Math.max(minY, Math.min(maxY, mouseY - dlcScrollDragOffset));
        int range = Math.max(1, maxY - minY);
        double ratio = (double) (barY - minY) / range;
        scrollIndex = Math.max(0, Math.min(maxScroll, (int) Math.round(ratio * maxScroll)));
    }
}
