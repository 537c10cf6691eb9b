/*
 * Shows the DLC items a remote server reports (mods, packs and others) as a list grouped by type
 * and relative folder, and lets the user switch items on or off before sending only the changed
 * states back to the server. setInfo copies the server data into live items, a baseline of enabled
 * states keyed by id, and a lookup keyed by normalized identifier. Toggles change the items in
 * place, and updateApplyState compares them with the baseline to decide what is dirty. When the
 * preset feature is on, enabled presets from DlcPresetRuntimeState force items on or off, and a
 * snapshot of the enabled preset ids is restored if the user leaves after changing presets.
 * initGui must rebuild the rows before the list widget is recreated, because the widget reads the
 * shared rows list.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The list shows DlcServerListRow values, each drawn by a DlcServerListEntry inside a
 * DlcServerListWidget, and the rows list is shared by reference with that widget.
 */
public class DlcServerMaLiLibScreen extends GuiListBase<DlcServerListRow, DlcServerListEntry, DlcServerListWidget> {
    /**
     * Shared by every instance for the life of the JVM and keyed by getPromptKey, so the automatic
     * download prompt opens once per server even when new screens are built for it. The key is
     * removed once the server reports nothing missing, so a later shortage prompts again.
     */
    private static final Set<String> REMOTE_PROMPTED = new HashSet<>();
    private final Screen parent;
    private final DlcServerEntry entry;
    private final boolean openedFromIngame;
    /**
     * Filled only by rebuildRows; the list widget holds this same list, so clearing and refilling
     * it followed by reCreateListWidget is how new contents reach the screen.
     */
    private final List<DlcServerListRow> rows = new ArrayList<>();
    /**
     * The live item objects: toggles, Enable All and preset overrides all write the enabled flag
     * on these, and the dirty test compares them with baseline.
     */
    private final List<DlcServerItem> items = new ArrayList<>();
    /**
     * Keyed by the trimmed, lower-cased identifier; items with a blank identifier are left out,
     * and when two items share a key the later one replaces the earlier.
     */
    private final Map<String, DlcServerItem> itemsByIdentifier = new LinkedHashMap<>();
    /**
     * The server-side enabled state per item id, as last loaded or confirmed by a successful
     * apply; an id with no entry counts as false in the dirty checks.
     */
    private final Map<String, Boolean> baseline = new HashMap<>();
    private String serverBaseVersion = "";
    private String serverDlcVersion = "";
    /**
     * Enabled preset ids captured on the first initGui or after a successful apply;
     * hasPresetChanges compares against it and openServerList restores it.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    private boolean presetSnapshotCaptured;
    /**
     * Identifiers that the last preset pass forced on, kept so the next pass can switch off those
     * no longer wanted by any enabled preset.
     */
    private final Set<String> presetAppliedIdentifiers = new LinkedHashSet<>();
    /**
     * Cleared and refilled on each call of updatePresetStatusFromItems, so it only reflects the
     * items at the time of the last call.
     */
    private final Map<String, DlcPresetStatus> presetStatusById = new LinkedHashMap<>();

    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric configButton;
    private ButtonGeneric serverToolsButton;
    private ButtonGeneric dlcTabButton;
    private ButtonGeneric requiredButton;
    private ButtonGeneric missingButton;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;
    /**
     * Holds only the five type buttons; the All button is kept out because its enabled state
     * depends on activeFilter being null rather than on a type.
     */
    private final Map<DlcType, ButtonGeneric> filterButtons = new EnumMap<>(DlcType.class);

    /**
     * Null means no filter: every type is shown, each under its own group header.
     */
    private DlcType activeFilter;
    /**
     * True while an apply request is running; it blocks a second apply and keeps both Apply and
     * Back disabled until the answer arrives.
     */
    private boolean applying;
    private int remoteMissingCount;
    private int requiredMissingCount;
    private boolean hasRequiredEntries;
    /**
     * Per-instance guard that works alongside REMOTE_PROMPTED so one screen never starts the
     * automatic prompt twice.
     */
    private boolean promptedRemoteDownload;

    public DlcServerMaLiLibScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info) {
        // A PauseScreen parent marks the screen as opened in game; a null parent is not an
        // instance of it, so it counts as opened from outside.
        this(parent, entry, info, parent instanceof PauseScreen);
    }

    public DlcServerMaLiLibScreen(Screen parent, DlcServerEntry entry, DlcServerInfo info, boolean openedFromIngame) {
        super(10, 34);
        this.parent = parent;
        this.entry = entry;
        this.openedFromIngame = openedFromIngame;
        this.setTitle("");
        this.setParent(parent);
        // Replaces the list position given to the superclass constructor with x 18, matching the
        // 18-pixel inset that getBrowserWidth takes from each side.
        this.setListPosition(18, 34);
        // setInfo also runs applyPresetOverrides, so items can already differ from the baseline
        // here and the screen can open with Apply enabled.
        this.setInfo(info);
    }

    @Override
    protected DlcServerListWidget createListWidget(int x, int y) {
        return new DlcServerListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), this.rows, this) {
            @Override
            protected DlcServerListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcServerListRow entry) {
                // Each entry gets its height from getBrowserEntryHeightFor, so header rows and
                // item rows can have different heights within the same list.
                return new DlcServerListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, DlcServerMaLiLibScreen.this);
            }
        };
    }

    protected int getBrowserWidth() {
        // Takes 18 pixels from each side of f_96543_, matching the list x of 18.
        return this.f_96543_ - 36;
    }

    protected int getBrowserHeight() {
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        // Height is the space between list top and footer top, with a floor of 80; for example
        // f_96544_ of 240 gives 204 - 34 = 170, while f_96544_ of 100 gives 30, raised to 80.
        return Math.max(80, listBottom - listTop);
    }

    @Override
    public void initGui() {
        // Runs on every initGui, including the one after refreshServerInfo, but REMOTE_PROMPTED
        // and promptedRemoteDownload limit the automatic download screen to once per server key.
        this.promptRemoteDownloadIfMissing();
        // Rows must be rebuilt before reCreateListWidget, since the new widget takes its entries
        // from the rows list.
        this.rebuildRows();
        // Has effect only on the first call; later initGui runs keep the snapshot taken when the
        // screen first opened or after the last successful apply.
        this.capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();
        // Buttons are added after super.initGui, and the header group comes first because
        // renderTitle later repositions the required and missing buttons it creates.
        this.addHeaderButtons();
        this.addFilterButtons();
        this.addFooterButtons();
        // Resizes the freshly built list to the current f_96543_ and f_96544_ and reinitializes
        // it.
        this.updateListLayout();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip context is emptied before the superclass draws the list and drawn after the
        // title, so anything put into it during that call appears above the title and buttons.
        DlcTooltipContext.clear();
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTitle(guiGraphics);
        DlcTooltipContext.render(guiGraphics, Minecraft.m_91087_().f_91062_);
    }

    private void setInfo(DlcServerInfo info) {
        this.items.clear();
        this.itemsByIdentifier.clear();
        this.baseline.clear();
        // A null info leaves both missing counts at zero, no required entries and empty version
        // strings, which hides the required and missing buttons.
        this.remoteMissingCount = info != null ? info.remoteMissing : 0;
        this.requiredMissingCount = info != null ? info.requiredMissing : 0;
        this.hasRequiredEntries = info != null && info.hasRequired;
        this.serverBaseVersion = info != null && info.baseVersion != null ? info.baseVersion : "";
        this.serverDlcVersion = info != null && info.dlcVersion != null ? info.dlcVersion : "";
        if (info != null && info.items != null) {
            for (DlcServerItem item : info.items) {
                if (item == null) continue;
                this.items.add(item);
                // The baseline is recorded for every item, including those without an identifier,
                // and before any preset override changes the enabled flags.
                this.baseline.put(item.id, item.enabled);
                if (item.identifier == null || item.identifier.isBlank()) continue;
                // Normalizing makes lookups ignore case and surrounding spaces, so " Foo:Bar " and
                // "foo:bar" reach the same item.
                String key = DlcServerMaLiLibScreen.normalizeIdentifier(item.identifier);
                if (key.isBlank()) continue;
                this.itemsByIdentifier.put(key, item);
            }
        }
        // Preset overrides run last so they change only the live items and the baseline keeps the
        // server's values; the difference shows up as pending edits.
        this.applyPresetOverrides();
    }

    private void rebuildRows() {
        this.rows.clear();
        Map<DlcType, List<DlcServerItem>> grouped = new EnumMap<DlcType, List<DlcServerItem>>(DlcType.class);
        for (DlcServerItem item : this.items) {
            if (item == null) continue;
            // mapType returns null only for a null type string, and that case is put with UNKNOWN
            // here as well.
            DlcType type = DlcServerMaLiLibScreen.mapType(item.type);
            if (type == null) {
                type = DlcType.UNKNOWN;
            }
            grouped.computeIfAbsent(type, key -> new ArrayList<>()).add(item);
        }
        // Without a filter, types come in the enum's declaration order, each non-empty group
        // opening with a group header row.
        if (this.activeFilter == null) {
            for (DlcType type : DlcType.values()) {
                List<DlcServerItem> group = grouped.get(type);
                if (group == null || group.isEmpty()) continue;
                this.rows.add(DlcServerListRow.groupHeader(type));
                // The folder map is a TreeMap, so folders come in string order; "__root__" starts
                // with an underscore (code 95), which sorts it before lower-case paths such as
                // "addons" but after upper-case ones such as "Addons".
                Map<String, List<DlcServerItem>> byPath = this.groupByRelativeFolder(group);
                // A root header is only added when the type also has items in a subfolder; with no
                // subfolders, root items sit directly under the group header.
                boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
                for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                    if ("__root__".equals(entry.getKey())) {
                        // The true flag marks the root header, whose label comes from the
                        // dlc_manager.group.root translation.
                        if (hasSubDir) this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    } else {
                        this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                    }
                    for (DlcServerItem item : entry.getValue()) {
                        this.rows.add(DlcServerListRow.item(item));
                    }
                }
            }
        } else {
            // With a filter, only that type's items are listed and no group header is added; the
            // folder headers follow the same rule as above.
            List<DlcServerItem> group = grouped.get(this.activeFilter);
            if (group != null && !group.isEmpty()) {
                Map<String, List<DlcServerItem>> byPath = this.groupByRelativeFolder(group);
                boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
                for (Map.Entry<String, List<DlcServerItem>> entry : byPath.entrySet()) {
                    if ("__root__".equals(entry.getKey())) {
                        if (hasSubDir) this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    } else {
                        this.rows.add(DlcServerListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                    }
                    for (DlcServerItem item : entry.getValue()) {
                        this.rows.add(DlcServerListRow.item(item));
                    }
                }
            }
        }
    }

    private void addHeaderButtons() {
        // Header buttons are placed right to left from f_96543_ - 2: config, then servers, then
        // the DLC tab, each separated by a 6-pixel gap.
        int right = this.f_96543_ - 2;
        int y = 0;
        int h = 14;
        int gap = 6;
        // Width is the label width plus 12, at least 60; a label 50 pixels wide gives 62, one 30
        // pixels wide gives 60.
        int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.config")) + 12);
        int configX = right - configWidth;
        this.configButton = new ButtonGeneric(configX, y, configWidth, h, StringUtils.translate("dlc_manager.server.config"));
        this.addButton(this.configButton, new SimpleButtonListener(this::openConfig));
        int serverWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.servers")) + 12);
        int serverX = configX - gap - serverWidth;
        this.serverToolsButton = new ButtonGeneric(serverX, y, serverWidth, h, StringUtils.translate("dlc_manager.server.tab.servers"));
        this.addButton(this.serverToolsButton, new SimpleButtonListener(this::openServerTools));
        int dlcWidth = Math.max(48, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.tab.dlc")) + 12);
        int dlcX = serverX - gap - dlcWidth;
        this.dlcTabButton = new ButtonGeneric(dlcX, y, dlcWidth, h, StringUtils.translate("dlc_manager.server.tab.dlc"));
        // The DLC tab stands for this screen, so it stays disabled and its listener does nothing.
        this.dlcTabButton.setEnabled(false);
        this.addButton(this.dlcTabButton, new SimpleButtonListener(() -> {}));
        String requiredLabel = StringUtils.translate("dlc_manager.required.manage_title");
        int requiredWidth = Math.max(60, StringUtils.getStringWidth(requiredLabel) + 12);
        // The initial place (8, 2) is provisional; renderTitle moves the button after the title
        // text on every frame.
        this.requiredButton = new ButtonGeneric(8, 2, requiredWidth, h, requiredLabel);
        this.addButton(this.requiredButton, new SimpleButtonListener(this::openRequiredManager));
        // When not needed, the button is disabled and parked at -9999 so it can neither be seen
        // nor clicked, while renderTitle can still bring it back.
        if (!this.shouldShowRequiredButton()) {
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
        }
        // The missing-download button exists only while the server reports missing remote items;
        // renderTitle checks for null before placing it.
        if (this.remoteMissingCount > 0) {
            String missingLabel = StringUtils.translate("dlc_manager.server.remote_missing_button");
            int missingWidth = Math.max(60, StringUtils.getStringWidth(missingLabel) + 12);
            this.missingButton = new ButtonGeneric(8, 2, missingWidth, h, missingLabel);
            this.addButton(this.missingButton, new SimpleButtonListener(this::startRemoteDownload));
        } else {
            this.missingButton = null;
        }
    }

    /**
     * Six equal filter buttons share the panel width, which runs 20 pixels in from each side. If
     * the 40-pixel minimum width overflows, the gap shrinks to 2 and the minimum to 32. For
     * example, at width 400 the available space is 360 and the gap is 4, giving w = (360 - 20) / 6
     * = 56.
     */
    private void addFilterButtons() {
        int panelLeft = 20;
        int panelRight = this.f_96543_ - 20;
        int y = 19;
        int h = 18;
        // A narrower f_96543_ (below 420) starts with a 4-pixel gap instead of 6.
        int gap = this.f_96543_ < 420 ? 4 : 6;
        int count = 6;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        // Fallback when six buttons at the 40-pixel minimum do not fit; at f_96543_ 200, available
        // is 160 and w = 40, so 240 + 20 > 160, then gap 2 and w = max(32, (160 - 10) / 6) = 32.
        if (w * count + totalGap > available) {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }
        int x = panelLeft;
        this.allFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(null));
        this.addButton(this.allFilterButton, new FilterButtonListener(null));
        // Each x += w + gap moves one slot to the right before the button is built, so the i-th
        // button starts at panelLeft + i * (w + gap).
        this.modsFilterButton = new ButtonGeneric(x += w + gap, y, w, h, this.getFilterLabel(DlcType.MOD));
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));
        this.taczFilterButton = new ButtonGeneric(x += w + gap, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK));
        this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
        this.resourceFilterButton = new ButtonGeneric(x += w + gap, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK));
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));
        this.dataFilterButton = new ButtonGeneric(x += w + gap, y, w, h, this.getFilterLabel(DlcType.DATA_PACK));
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));
        this.otherFilterButton = new ButtonGeneric(x += w + gap, y, w, h, this.getFilterLabel(DlcType.UNKNOWN));
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));
        this.filterButtons.put(DlcType.MOD, this.modsFilterButton);
        this.filterButtons.put(DlcType.TACZ_PACK, this.taczFilterButton);
        this.filterButtons.put(DlcType.RESOURCE_PACK, this.resourceFilterButton);
        this.filterButtons.put(DlcType.DATA_PACK, this.dataFilterButton);
        this.filterButtons.put(DlcType.UNKNOWN, this.otherFilterButton);
        // Sets the bracketed label on the active filter and disables that filter's button.
        this.updateFilterButtons();
    }

    private void addFooterButtons() {
        int gap = 4;
        int rightGap = 2;
        int totalButtons = 5;
        // Each of the five footer buttons is at most 80 wide; for f_96543_ 400 the width is (400 -
        // 16 - 16) / 5 = 73, and for 320 it is 57.
        int buttonWidth = Math.min(80, (this.f_96543_ - 16 - gap * (totalButtons - 1)) / totalButtons);
        int buttonHeight = 20;
        int buttonY = this.f_96544_ - 28;
        int leftX = 6;
        int rightX = this.f_96543_ - 6;
        this.enableAllButton = new ButtonGeneric(leftX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.enable_all"));
        this.disableAllButton = new ButtonGeneric(leftX + buttonWidth + gap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.disable_all"));
        this.addButton(this.enableAllButton, new SimpleButtonListener(() -> this.setAllEnabled(true)));
        this.addButton(this.disableAllButton, new SimpleButtonListener(() -> this.setAllEnabled(false)));
        // Back sits at the right edge, Apply to its left and the preset button left of Apply, each
        // 2 pixels apart, while Enable All and Disable All start at the left edge.
        this.backButton = new ButtonGeneric(rightX - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("gui.back"));
        this.applyButton = new ButtonGeneric(rightX - buttonWidth * 2 - rightGap, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.apply"));
        // The preset button's x is read from applyButton, so Apply must be built before it.
        this.presetButton = new ButtonGeneric(this.applyButton.getX() - rightGap - buttonWidth, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.preset.manager"));
        this.addButton(this.presetButton, new SimpleButtonListener(this::openPreset));
        this.addButton(this.applyButton, new SimpleButtonListener(this::applyChanges));
        this.addButton(this.backButton, new SimpleButtonListener(this::openServerList));
        // updateApplyState does nothing while applyButton is null, so it is called only after the
        // footer buttons exist.
        this.updateApplyState();
    }

    private void updateFilterButtons() {
        if (this.allFilterButton != null) {
            this.allFilterButton.setDisplayString(this.getFilterLabel(null));
            // The All button is enabled only while some filter is active, so clicking it is
            // possible only when it would change the view.
            this.allFilterButton.setEnabled(this.activeFilter != null);
        }
        if (this.modsFilterButton != null) {
            this.modsFilterButton.setDisplayString(this.getFilterLabel(DlcType.MOD));
        }
        if (this.taczFilterButton != null) {
            this.taczFilterButton.setDisplayString(this.getFilterLabel(DlcType.TACZ_PACK));
        }
        if (this.resourceFilterButton != null) {
            this.resourceFilterButton.setDisplayString(this.getFilterLabel(DlcType.RESOURCE_PACK));
        }
        if (this.dataFilterButton != null) {
            this.dataFilterButton.setDisplayString(this.getFilterLabel(DlcType.DATA_PACK));
        }
        if (this.otherFilterButton != null) {
            this.otherFilterButton.setDisplayString(this.getFilterLabel(DlcType.UNKNOWN));
        }
        for (Map.Entry<DlcType, ButtonGeneric> entry : this.filterButtons.entrySet()) {
            ButtonGeneric button = entry.getValue();
            if (button == null) continue;
            // The type button matching the active filter is disabled; with no filter, all five
            // type buttons stay enabled.
            button.setEnabled(this.activeFilter != entry.getKey());
        }
    }

    private void openConfig() {
        Minecraft.m_91087_().m_91152_(new DlcServerConfigMaLiLibScreen(this, this.entry));
    }

    private void openServerTools() {
        // The server tools screen gets a snapshot holding the baseline states rather than the live
        // items.
        Minecraft.m_91087_().m_91152_(new DlcServerManagerScreen(this, this.entry, this.buildInfoSnapshot(), DlcServerManagerScreen.Tab.SERVERS, this.openedFromIngame));
    }

    private void openRequiredManager() {
        Minecraft.m_91087_().m_91152_(new DlcServerRequiredManagerScreen(this, this.entry));
    }

    private void openServerList() {
        if (this.hasPresetChanges()) {
            // When the enabled presets differ from the snapshot, the runtime state is put back to
            // the snapshot before leaving.
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
            // Clearing the applied set first means the following applyPresetOverrides only
            // switches on items of the restored presets and switches nothing off.
            this.presetAppliedIdentifiers.clear();
            this.applyPresetOverrides();
        }
        // Leaving goes to the parent if there is one, else passes null to m_91152_ when opened in
        // game, else builds a new DlcServerListScreen.
        if (this.parent != null) {
            Minecraft.m_91087_().m_91152_(this.parent);
            return;
        }
        if (this.openedFromIngame) {
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcServerListScreen(null));
    }

    /**
     * Returns the direct parent passed to the constructor, which may be null.
     */
    Screen getRootParent() {
        return this.parent;
    }

    DlcServerItem getItemByIdentifier(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return null;
        }
        // Blank or null identifiers return null before the map is touched; other identifiers are
        // normalized just as the map keys were.
        return this.itemsByIdentifier.get(DlcServerMaLiLibScreen.normalizeIdentifier(identifier));
    }

    /**
     * The snapshot describes the server's state: its items are copies carrying the baseline enabled
     * values, so the next screen takes the server's states as its baseline and changes not yet
     * applied here, such as preset overrides, do not pass for applied ones.
     */
    private DlcServerInfo buildInfoSnapshot() {
        DlcServerInfo info = new DlcServerInfo();
        info.items = new ArrayList<DlcServerItem>();
        for (DlcServerItem item : this.items) {
            // An item with no baseline entry keeps its own current enabled value in the snapshot.
            info.items.add(item.withEnabled(this.baseline.getOrDefault(item.id, item.enabled)));
        }
        info.remoteMissing = this.remoteMissingCount;
        info.requiredMissing = this.requiredMissingCount;
        info.hasRequired = this.hasRequiredEntries;
        info.baseVersion = this.serverBaseVersion;
        info.dlcVersion = this.serverDlcVersion;
        return info;
    }

    private void openPreset() {
        // Capturing here has an effect only if no snapshot exists yet, so the preset manager's
        // changes are still compared against the state from when this screen opened.
        this.capturePresetSnapshot();
        Minecraft.m_91087_().m_91152_(new DlcPresetManagerScreen(this){

            // The preset manager is subclassed so that m_7379_ first runs refreshAfterPresetChange
            // on this screen, letting the items reflect the new presets before the manager's own
            // m_7379_ runs.
            @Override
            public void m_7379_() {
                DlcServerMaLiLibScreen.this.refreshAfterPresetChange();
                super.m_7379_();
            }
        });
    }

    private void close() {
        // Passes the parent, possibly null, to m_91152_ without the preset rollback that
        // openServerList performs.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    /**
     * Enable All and Disable All set the flag directly, with no alarm, dependency or conflict
     * checks.
     */
    private void setAllEnabled(boolean enabled) {
        for (DlcServerItem item : this.items) {
            // With a filter active, only items of that type change. Applying the filter's type
            // mapping here, with no type as UNKNOWN, keeps this in step with the visible rows.
            if (item == null || this.activeFilter != null && (item.type == null ? DlcType.UNKNOWN : DlcServerMaLiLibScreen.mapType(item.type)) != this.activeFilter) continue;
            item.enabled = enabled;
        }
        this.updateApplyState();
    }

    /**
     * Switching off cascades to every item that depends on this one; switching on goes through the
     * alarm confirmation first, then the dependency and conflict checks.
     */
    void handleToggle(DlcServerItem item, ButtonGeneric button) {
        if (item == null) {
            return;
        }
        if (item.enabled) {
            this.disableWithDependents(item);
            this.updateApplyState();
            return;
        }
        if (item.alarm) {
            String tip = this.getTooltipText(item);
            // The alarm screen receives the item's tip text and a callback; the checks continue
            // only when that callback runs.
            Minecraft.m_91087_().m_91152_(new DlcAlarmConfirmScreen(this, tip, () -> this.continueEnableWithChecks(item)));
            return;
        }
        this.continueEnableWithChecks(item);
    }

    /**
     * Dependencies are checked first; accepting that prompt enables the item directly, so the
     * conflict check below runs only when no dependency was missing.
     */
    private void continueEnableWithChecks(DlcServerItem item) {
        if (item == null) {
            return;
        }
        DependencyCheck deps = this.checkDependencies(item);
        // A dependency counts as missing when it is absent from the server or present but switched
        // off, so the prompt can list both kinds.
        if (!deps.missingIds.isEmpty()) {
            Component message = Component.m_237110_("dlc_manager.dependency.prompt", String.join(", ", deps.missingNames));
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
                // The confirm screen hands control back to this screen before acting on the
                // answer, for both accept and cancel.
                Minecraft.m_91087_().m_91152_(this);
                if (accepted) {
                    for (DlcServerItem dep : deps.missingItems) {
                        // dependencies not present on the server cannot be enabled
                        if (dep == null) continue;
                        dep.enabled = true;
                    }
                    item.enabled = true;
                    this.updateApplyState();
                }
            }, Component.m_237115_("dlc_manager.dependency.enable"), message, Component.m_237115_("dlc_manager.dependency.enable"), Component.m_237115_("gui.cancel")));
            return;
        }
        // Only conflicting items that are present and currently enabled are listed, so an item
        // whose conflicts are all off is enabled without a prompt.
        ConflictCheck conflicts = this.checkConflicts(item);
        if (!conflicts.conflictIds.isEmpty()) {
            Component message = Component.m_237110_("dlc_manager.conflict.prompt_prefix", String.join(", ", conflicts.conflictNames));
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
                Minecraft.m_91087_().m_91152_(this);
                if (accepted) {
                    for (DlcServerItem conflict : conflicts.conflictItems) {
                        // Accepting switches off every listed conflicting item before enabling the
                        // chosen one.
                        conflict.enabled = false;
                    }
                    item.enabled = true;
                    this.updateApplyState();
                }
            }, Component.m_237115_("dlc_manager.conflict.word"), message, Component.m_237115_("dlc_manager.conflict.resolve"), Component.m_237115_("gui.cancel")));
            return;
        }
        item.enabled = true;
        this.updateApplyState();
    }

    /**
     * Switches off the item itself and every item that depends on it directly or through a chain.
     */
    private void disableWithDependents(DlcServerItem item) {
        if (item == null) {
            return;
        }
        Set<DlcServerItem> toDisable = this.collectDependentsRecursive(item);
        for (DlcServerItem target : toDisable) {
            if (target == null) continue;
            target.enabled = false;
        }
    }

    /**
     * Breadth-first walk over reverse dependencies; for A, B depending on A and C depending on B,
     * the queue yields A, then B, then C, and the result is A, B, C.
     */
    private Set<DlcServerItem> collectDependentsRecursive(DlcServerItem root) {
        LinkedHashSet<DlcServerItem> result = new LinkedHashSet<>();
        if (root == null) {
            return result;
        }
        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            DlcServerItem current = queue.removeFirst();
            // The result set doubles as the visited set, so cycles and items reached twice stop
            // here instead of looping.
            if (current == null || !result.add(current)) continue;
            String currentId = DlcServerMaLiLibScreen.normalizeIdentifier(current.identifier);
            // An item without an identifier cannot be named as a dependency, so nothing is queued
            // after it.
            if (currentId.isBlank()) continue;
            // Every dequeued item scans all items, so the cost grows with the square of the item
            // count.
            for (DlcServerItem item : this.items) {
                if (item == null || item.dependencies == null || item.dependencies.isEmpty()) continue;
                for (String dep : item.dependencies) {
                    if (dep == null || dep.isBlank() || !DlcServerMaLiLibScreen.normalizeIdentifier(dep).equals(currentId)) continue;
                    queue.add(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An item is dirty when its enabled flag differs from its baseline, with a missing baseline
     * counted as false; one dirty item is enough to stop the scan.
     */
    void updateApplyState() {
        if (this.applyButton == null) {
            return;
        }
        boolean dirty = false;
        for (DlcServerItem item : this.items) {
            if (item == null) continue;
            Boolean baselineValue = this.baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue == item.enabled) continue;
            dirty = true;
            break;
        }
        // Apply needs at least one edit and no request running.
        this.applyButton.setEnabled(dirty && !this.applying);
        if (this.backButton != null) {
            // Back stays disabled while edits are pending, while an apply runs, or while the
            // server reports missing required items.
            this.backButton.setEnabled(!dirty && !this.applying && this.requiredMissingCount <= 0);
        }
    }

    boolean isDirty(DlcServerItem item) {
        if (item == null) {
            return false;
        }
        Boolean baselineValue = this.baseline.get(item.id);
        if (baselineValue == null) {
            baselineValue = false;
        }
        // Same rule as updateApplyState, applied to one item, so the list can mark individual
        // rows.
        return baselineValue != item.enabled;
    }

    /**
     * Dirty mods get the restart suffix; every other mapped type gets the reload suffix, and clean
     * items get an empty string.
     */
    String getPendingSuffix(DlcServerItem item) {
        if (!this.isDirty(item)) {
            return "";
        }
        if (DlcServerMaLiLibScreen.mapType(item.type) == DlcType.MOD) {
            return StringUtils.translate("dlc_manager.pending.restart");
        }
        return StringUtils.translate("dlc_manager.pending.reload");
    }

    /**
     * Name order: display name for the current language, then en_us, then the first value in the
     * map's iteration order, then name, then identifier.
     */
    String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null && !item.displayNames.isEmpty()) {
            // The language code is read from Minecraft's options and used as the key into
            // displayNames.
            String lang = Minecraft.m_91087_().f_91066_.f_92075_;
            if (item.displayNames.containsKey(lang)) {
                return item.displayNames.get(lang);
            }
            if (item.displayNames.containsKey("en_us")) {
                return item.displayNames.get("en_us");
            }
            return item.displayNames.values().stream().findFirst().orElse(item.identifier);
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.identifier != null ? item.identifier : "";
    }

    /**
     * Tooltip sections in order: tip text, preset blockers, missing direct dependencies, all
     * dependencies found transitively, then direct conflicts; a blank line separates each section
     * from any lines before it.
     */
    List<FormattedCharSequence> buildTooltipLines(Font font, DlcServerItem item, int maxWidth) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<FormattedCharSequence>();
        String tooltip = this.getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            // A limit of -1 keeps trailing empty lines, and each empty line becomes a blank
            // tooltip line rather than being dropped.
            for (String line : tooltip.split("\\R", -1)) {
                if (line.isEmpty()) {
                    lines.add(FormattedCharSequence.f_13691_);
                    continue;
                }
                // Each non-empty line is wrapped to maxWidth, so one source line can yield several
                // tooltip lines.
                lines.addAll(font.m_92923_(Component.m_237113_(line), maxWidth));
            }
        }
        List<String> deps = this.collectDependencyNamesRecursive(item);
        List<String> conflicts = item != null ? item.conflicts : List.of();
        // Only direct dependencies with no matching item count as missing; switched-off
        // dependencies do not appear in this section.
        Set<String> missing = this.collectMissingDependencyIdentifiers(item);
        // Preset blockers are asked for by the item's identifier and the current language code.
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.identifier, Minecraft.m_91087_().f_91066_.f_92075_);
        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            for (String blocker : presetBlockers) {
                Component line = Component.m_237110_("dlc_manager.preset.conflict", blocker).m_130940_(ChatFormatting.DARK_RED);
                lines.addAll(font.m_92923_(line, maxWidth));
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component missingLabel = Component.m_237119_().m_7220_(Component.m_237115_("dlc_manager.tooltip.missing_dependencies").m_130940_(ChatFormatting.RED)).m_130946_(":");
            lines.addAll(font.m_92923_(missingLabel, maxWidth));
            for (String dep : missing) {
                // Names are resolved through the identifier lookup, falling back to the item's
                // display name rules once a match is found.
                lines.addAll(font.m_92923_(Component.m_237113_(this.resolveDisplayName(this.resolveDependencyItem(dep))), maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component depLabel = Component.m_237119_().m_7220_(Component.m_237115_("dlc_manager.tooltip.dependencies").m_130940_(ChatFormatting.GOLD)).m_130946_(":");
            lines.addAll(font.m_92923_(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.m_92923_(Component.m_237113_(this.resolveDisplayName(this.resolveDependencyItem(dep))), maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            Component conflictLabel = Component.m_237119_().m_7220_(Component.m_237115_("dlc_manager.tooltip.conflicts").m_130940_(ChatFormatting.DARK_RED)).m_130946_(":");
            lines.addAll(font.m_92923_(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.m_92923_(Component.m_237113_(this.resolveDisplayName(this.resolveDependencyItem(conflict))), maxWidth));
            }
        }
        return lines;
    }

    /**
     * Same language fallback as display names: current language, then en_us, then the first value;
     * null when the item has no tips.
     */
    private String getTooltipText(DlcServerItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return null;
        }
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        if (item.tips.containsKey(lang)) {
            return item.tips.get(lang);
        }
        if (item.tips.containsKey("en_us")) {
            return item.tips.get("en_us");
        }
        return item.tips.values().stream().findFirst().orElse(null);
    }

    /**
     * Returns dependency identifiers as written, not display names, in breadth-first order,
     * following each one that resolves to a server item.
     */
    private List<String> collectDependencyNamesRecursive(DlcServerItem item) {
        if (item == null || item.dependencies == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<String>(item.dependencies);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // Duplicates are detected on the raw string, so "Foo" and "foo" are both kept even
            // though they resolve to the same item.
            if (id == null || id.isBlank() || !result.add(id)) continue;
            DlcServerItem dep = this.resolveDependencyItem(id);
            if (dep == null || dep.dependencies == null) continue;
            queue.addAll(dep.dependencies);
        }
        return new ArrayList<String>(result);
    }

    /**
     * Looks only at direct dependencies and keeps the identifiers as written, in their original
     * order.
     */
    private Set<String> collectMissingDependencyIdentifiers(DlcServerItem item) {
        if (item == null || item.dependencies == null || item.dependencies.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (String depId : item.dependencies) {
            if (depId == null || depId.isBlank()) continue;
            DlcServerItem dep = this.resolveDependencyItem(depId);
            if (dep != null) continue;
            missing.add(depId);
        }
        return missing;
    }

    private DependencyCheck checkDependencies(DlcServerItem item) {
        DependencyCheck check = new DependencyCheck();
        if (item == null || item.dependencies == null) {
            return check;
        }
        // Only direct dependencies are checked; deeper ones of a dependency are not enabled by the
        // prompt.
        for (String depId : item.dependencies) {
            if (depId == null || depId.isBlank()) continue;
            DlcServerItem dep = this.resolveDependencyItem(depId);
            if (dep != null && dep.enabled) continue;
            check.missingIds.add(depId);
            // An identifier that matches no item still adds a null entry, which keeps the three
            // lists index-aligned.
            check.missingItems.add(dep);
            check.missingNames.add(this.resolveDisplayName(dep));
        }
        return check;
    }

    private ConflictCheck checkConflicts(DlcServerItem item) {
        ConflictCheck check = new ConflictCheck();
        if (item == null || item.conflicts == null) {
            return check;
        }
        for (String conflictId : item.conflicts) {
            if (conflictId == null || conflictId.isBlank()) continue;
            DlcServerItem conflict = this.resolveDependencyItem(conflictId);
            if (conflict == null || !conflict.enabled) continue;
            check.conflictIds.add(conflictId);
            check.conflictItems.add(conflict);
            check.conflictNames.add(this.resolveDisplayName(conflict));
        }
        return check;
    }

    /**
     * Used for dependencies, conflicts and preset identifiers alike; all of them go through the
     * same normalized map.
     */
    private DlcServerItem resolveDependencyItem(String depId) {
        if (depId == null || depId.isBlank()) {
            return null;
        }
        String key = DlcServerMaLiLibScreen.normalizeIdentifier(depId);
        if (key.isBlank()) {
            return null;
        }
        return this.itemsByIdentifier.get(key);
    }

    private static String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return "";
        }
        // Trimming and lower-casing with Locale.ROOT keeps the result independent of the user's
        // locale.
        return identifier.trim().toLowerCase(Locale.ROOT);
    }

    private void applyChanges() {
        if (this.applying) {
            return;
        }
        // The flag is set and the buttons refreshed before the request starts, so a second click
        // cannot send the same edits again.
        this.applying = true;
        this.updateApplyState();
        ArrayList<DlcServerItem> changed = new ArrayList<DlcServerItem>();
        for (DlcServerItem item : this.items) {
            if (item == null) continue;
            Boolean baselineValue = this.baseline.get(item.id);
            if (baselineValue == null) {
                baselineValue = false;
            }
            if (baselineValue == item.enabled) continue;
            // Only id and the new enabled flag are copied into each change, and the copies also
            // record what was sent for the baseline update below.
            DlcServerItem copy = new DlcServerItem();
            copy.id = item.id;
            copy.enabled = item.enabled;
            changed.add(copy);
        }
        // The request runs on the common pool, and its result is handed to the Minecraft
        // instance's execute so field and button updates happen there rather than on the pool
        // thread.
        CompletableFuture.supplyAsync(() -> this.applyRemoteChanges(changed)).whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
            // The applying flag is cleared whatever the outcome, including a null response from a
            // failed call, so the Apply button can come back on. The baseline only moves to the
            // states that were sent when the server answers ok, so toggles made while the request
            // was running stay dirty. On failure the edits stay dirty and can be sent again, and a
            // toast says the apply failed.
            this.applying = false;
            if (response != null && response.ok) {
                // Uses the copies, so toggles made while the request ran are compared against the
                // states actually sent.
                for (DlcServerItem item : changed) {
                    this.baseline.put(item.id, item.enabled);
                }
                if (DlcPathConfig.isPresetFuncOn()) {
                    // After a successful apply, preset statuses are recomputed from the items and
                    // pushed to the runtime state, and the snapshot is reset so the current
                    // presets become the new reference for leaving.
                    this.syncPresetStatusFromItems();
                    this.updatePresetSnapshot();
                }
            } else {
                SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.apply_failed"), Component.m_237119_());
            }
            this.updateApplyState();
            // The restart prompt appears only after a successful apply whose response asks for a
            // restart.
            if (response != null && response.ok && response.requiresRestart) {
                this.promptServerRestart();
            }
        }));
    }

    private DlcServerConnection.ApplyResponse applyRemoteChanges(List<DlcServerItem> changes) {
        try {
            // 8000 is passed as the request limit; any exception becomes null, which the caller
            // treats as a failure.
            return DlcServerConnection.applyChangesWithResponse(this.entry, 8000, changes);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    private void promptServerRestart() {
        // Either answer returns to this screen; on yes the restart request is sent on the common
        // pool without waiting for its result.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(result -> {
            if (result) {
                CompletableFuture.runAsync(() -> {
                    try {
                        DlcServerConnection.restartServer(this.entry, 8000);
                    }
                    catch (Exception exception) {
                    }
                });
            }
            Minecraft.m_91087_().m_91152_(this);
        }, Component.m_237115_("dlc_manager.server.restart_title"), Component.m_237115_("dlc_manager.server.restart_prompt")));
    }

    private void applyPresetOverrides() {
        // With the preset feature off, all runtime preset state and this screen's preset records
        // are cleared and no item is touched.
        if (!DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.clearAll();
            this.presetAppliedIdentifiers.clear();
            this.presetStatusById.clear();
            return;
        }
        // An empty preset list triggers one reload before the presets are read.
        if (DlcPresetRuntimeState.getPresets().isEmpty()) {
            DlcPresetRuntimeState.reload();
        }
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        // Statuses are computed from the items before any override, so a preset's PART or ON
        // reflects the items as they stand now.
        this.updatePresetStatusFromItems();
        // With no enabled presets or no preset list, items this screen had forced on are switched
        // off again and the record is emptied.
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            if (!this.presetAppliedIdentifiers.isEmpty()) {
                for (String identifier : this.presetAppliedIdentifiers) {
                    DlcServerItem item = this.getItemByIdentifier(identifier);
                    if (item == null) continue;
                    item.enabled = false;
                }
                this.presetAppliedIdentifiers.clear();
            }
            return;
        }
        HashMap<String, DlcPresetEntry> byId = new HashMap<String, DlcPresetEntry>();
        for (DlcPresetEntry entry : entries) {
            if (entry == null || entry.getId() == null) continue;
            byId.put(entry.getId(), entry);
        }
        LinkedHashSet<String> desired = new LinkedHashSet<String>();
        for (String id : enabledPresets) {
            DlcPresetEntry preset = byId.get(id);
            if (preset == null) continue;
            // A PART preset keeps only those of its identifiers whose items are currently on, so
            // it never switches on the ones that are off; other presets add every listed
            // identifier.
            boolean partial = preset.getStatus() == DlcPresetStatus.PART;
            for (String enable : preset.getEnable()) {
                String key = DlcServerMaLiLibScreen.normalizeIdentifier(enable);
                if (key.isBlank()) continue;
                if (partial) {
                    DlcServerItem item = this.getItemByIdentifier(key);
                    if (item == null || !item.enabled) continue;
                    desired.add(key);
                    continue;
                }
                desired.add(key);
            }
        }
        // Identifiers forced on last time but no longer wanted; for applied {a, b} and desired {b,
        // c}, b and c are switched on and a is switched off.
        LinkedHashSet<String> toDisable = new LinkedHashSet<String>(this.presetAppliedIdentifiers);
        toDisable.removeAll(desired);
        for (String identifier : desired) {
            DlcServerItem item = this.getItemByIdentifier(identifier);
            if (item == null) continue;
            item.enabled = true;
        }
        for (String identifier : toDisable) {
            DlcServerItem item = this.getItemByIdentifier(identifier);
            if (item == null) continue;
            item.enabled = false;
        }
        // The record keeps every desired identifier, including those with no matching item on this
        // server.
        this.presetAppliedIdentifiers.clear();
        this.presetAppliedIdentifiers.addAll(desired);
    }

    /**
     * Order matters: overrides change the items, the rows and widget are rebuilt from them, the
     * layout is refreshed, then Apply and Back follow the new dirty state.
     */
    void refreshAfterPresetChange() {
        this.applyPresetOverrides();
        this.rebuildRows();
        this.reCreateListWidget();
        this.updateListLayout();
        this.updateApplyState();
    }

    DlcPresetStatus getPresetStatus(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return DlcPresetStatus.OFF;
        }
        // Statuses are recomputed on every call, so the answer follows the items' current flags;
        // blank or unknown preset ids give OFF.
        this.updatePresetStatusFromItems();
        return this.presetStatusById.getOrDefault(presetId, DlcPresetStatus.OFF);
    }

    /**
     * A preset that is not enabled is OFF; an enabled one is ON only when each non-blank
     * identifier resolves to an enabled item, else PART, so one unresolved identifier makes it
     * PART.
     */
    private Map<String, DlcPresetStatus> updatePresetStatusFromItems() {
        this.presetStatusById.clear();
        if (!DlcPathConfig.isPresetFuncOn()) {
            return this.presetStatusById;
        }
        List<DlcPresetEntry> entries = DlcPresetRuntimeState.getPresets();
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        for (DlcPresetEntry entry : entries) {
            if (entry == null) continue;
            DlcPresetStatus status;
            if (enabledPresets.contains(entry.getId())) {
                boolean allEnabled = true;
                for (String identifier : entry.getEnable()) {
                    DlcServerItem item;
                    // Skips blank identifiers and those whose item is found and enabled; any other
                    // identifier ends the scan with allEnabled false.
                    if (identifier == null || identifier.isBlank() || (item = this.resolveDependencyItem(identifier)) != null && item.enabled) continue;
                    allEnabled = false;
                    break;
                }
                status = allEnabled ? DlcPresetStatus.ON : DlcPresetStatus.PART;
            } else {
                status = DlcPresetStatus.OFF;
            }
            this.presetStatusById.put(entry.getId(), status);
        }
        return this.presetStatusById;
    }

    private void syncPresetStatusFromItems() {
        Map<String, DlcPresetStatus> statuses = this.updatePresetStatusFromItems();
        // The statuses computed from this server's items are handed to the runtime state.
        DlcPresetRuntimeState.syncStatusFromExternal(statuses);
    }

    private void capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return;
        }
        // Once captured, the snapshot only changes through updatePresetSnapshot after a successful
        // apply.
        this.updatePresetSnapshot();
    }

    private void updatePresetSnapshot() {
        this.presetSnapshot.clear();
        // With the preset feature off, the snapshot stays empty but still counts as captured.
        if (DlcPathConfig.isPresetFuncOn()) {
            this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        }
        this.presetSnapshotCaptured = true;
    }

    private boolean hasPresetChanges() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            return false;
        }
        if (!this.presetSnapshotCaptured) {
            return false;
        }
        Set<String> enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds();
        // Set equality ignores order, so only a different set of enabled ids counts as a change.
        return !enabledPresets.equals(this.presetSnapshot);
    }

    private void promptRemoteDownloadIfMissing() {
        // When nothing is missing, the server's key is forgotten so a later shortage prompts
        // again.
        if (this.remoteMissingCount <= 0) {
            REMOTE_PROMPTED.remove(this.getPromptKey());
            return;
        }
        if (this.promptedRemoteDownload || REMOTE_PROMPTED.contains(this.getPromptKey())) {
            return;
        }
        this.promptedRemoteDownload = true;
        REMOTE_PROMPTED.add(this.getPromptKey());
        this.startRemoteDownload();
    }

    private String getPromptKey() {
        // A null entry gives an empty key, so all such screens share one prompt record.
        return this.entry == null ? "" : this.entry.getKey();
    }

    private void startRemoteDownload() {
        Minecraft.m_91087_().m_91152_(new DlcServerRemoteDownloadScreen(this, this.entry));
    }

    void refreshServerInfo() {
        // Server info is fetched on the common pool with 5000 passed as the limit; a null result
        // from a failed fetch leaves the screen unchanged.
        CompletableFuture.supplyAsync(() -> this.fetchInfo(this.entry)).whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
            if (info != null) {
                // setInfo reloads the baseline and items from the server, so unapplied local
                // toggles are replaced by the server's states and preset overrides are applied
                // again.
                this.setInfo(info);
                // initGui rebuilds the rows and list and also the header and footer buttons, so
                // Apply, Back and the missing-download button follow the new data.
                this.initGui();
            }
        }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        }
        catch (Exception ignored) {
            // Any exception from the fetch becomes null, which the caller skips.
            return null;
        }
    }

    private void updateListLayout() {
        // Keeps the list at x 18 and the fixed top, then resizes the widget to the current browser
        // size.
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null) {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }
    }

    private int getListTop() {
        return 34;
    }

    private int getFooterTop() {
        // The footer area starts 36 pixels above the bottom, above the buttons drawn 28 pixels
        // above it.
        return this.f_96544_ - 36;
    }

    /**
     * Checks run in a fixed order, so "tacz_datapack" matches "datapack" first and becomes
     * DATA_PACK; only a null input returns null, and anything unmatched becomes UNKNOWN.
     */
    private static DlcType mapType(String type) {
        if (type == null) {
            return null;
        }
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.contains("datapack") || lower.equals("data_pack") || lower.equals("data")) {
            return DlcType.DATA_PACK;
        }
        if (lower.contains("resourcepack") || lower.equals("resource_pack") || lower.equals("resource")) {
            return DlcType.RESOURCE_PACK;
        }
        if (lower.contains("tacz")) {
            return DlcType.TACZ_PACK;
        }
        if (lower.equals("mods") || lower.equals("mod")) {
            return DlcType.MOD;
        }
        // Catches the remaining spellings, such as the enum names or "other", compared without
        // regard to case against typeId and name.
        for (DlcType dlcType : DlcType.values()) {
            if (!DlcServerMaLiLibScreen.typeId(dlcType).equalsIgnoreCase(type) && !dlcType.name().equalsIgnoreCase(type)) continue;
            return dlcType;
        }
        return DlcType.UNKNOWN;
    }

    private static String typeId(DlcType type) {
        // The switch expression names all five DlcType constants, so a new constant needs a case
        // here before this compiles.
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resource";
            case DATA_PACK -> "data";
            case TACZ_PACK -> "tacz";
            case UNKNOWN -> "other";
        };
    }

    private int maxTextWidth(String first, String second) {
        return Math.max(StringUtils.getStringWidth(first), StringUtils.getStringWidth(second));
    }

    /**
     * Runs on every frame, so the required and missing buttons are repositioned each time after
     * the title and version text.
     */
    private void renderTitle(GuiGraphics guiGraphics) {
        String title = StringUtils.translate("dlc_manager.server.title");
        String base = this.serverBaseVersion == null ? "" : this.serverBaseVersion;
        String dlc = this.serverDlcVersion == null ? "" : this.serverDlcVersion;
        String version = "";
        if (!base.isBlank() || !dlc.isBlank()) {
            // Versions join as base + "+" + dlc, so "1.2" and "3" give "1.2+3"; if only one is
            // set, that one is shown alone.
            version = dlc.isBlank() ? base : (base.isBlank() ? dlc : base + "+" + dlc);
        }
        int titleX = 8;
        int titleY = 6;
        guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, title, titleX, titleY, 0xFFFFFF, false);
        if (!version.isBlank()) {
            int titleWidth = Minecraft.m_91087_().f_91062_.m_92895_(title);
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, version, titleX + titleWidth + 6, titleY, 0xC8C8C8, false);
        }
        int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(title) + (version.isBlank() ? 0 : 6 + Minecraft.m_91087_().f_91062_.m_92895_(version));
        // The header buttons start 8 pixels after the end of the title and version text.
        int nextX = titleX + textWidth + 8;
        boolean showRequired = this.shouldShowRequiredButton();
        if (this.requiredButton != null) {
            if (!showRequired) {
                this.requiredButton.setEnabled(false);
                this.requiredButton.setX(-9999);
                this.requiredButton.setY(-9999);
            } else {
                this.requiredButton.setEnabled(true);
                // maxX keeps the required button, plus the missing button and its 6-pixel gap when
                // present, inside f_96543_ - 10; at f_96543_ 400 with widths 80 and 70, maxX is
                // 400 - 10 - 80 - 76 = 234.
                int maxX = this.f_96543_ - 10 - this.requiredButton.getWidth() - (this.missingButton != null ? this.missingButton.getWidth() + 6 : 0);
                // The button sits at nextX unless that passes maxX, and never left of the title's
                // x of 8.
                this.requiredButton.setX(Math.min(nextX, Math.max(titleX, maxX)));
                this.requiredButton.setY(2);
            }
        }
        if (this.missingButton != null) {
            // The missing button follows the required button by 6 pixels when that is shown,
            // otherwise it takes the place after the title.
            int baseX = showRequired && this.requiredButton != null ? this.requiredButton.getX() + this.requiredButton.getWidth() + 6 : nextX;
            int missMax = this.f_96543_ - 10 - this.missingButton.getWidth();
            this.missingButton.setX(Math.min(baseX, Math.max(titleX, missMax)));
            this.missingButton.setY(2);
        }
    }

    private boolean shouldShowRequiredButton() {
        // The required manager is offered when the server has required entries or reports some
        // required items as missing.
        return this.hasRequiredEntries || this.requiredMissingCount > 0;
    }

    private String getFilterLabel(DlcType type) {
        // A filter label is active when both the button's type and the active filter are null, or
        // when they are the same type.
        boolean active = type == null && this.activeFilter == null || type != null && type == this.activeFilter;
        String base = type == null ? StringUtils.translate("dlc_manager.filter.all") : StringUtils.translate(type.getDisplayKey());
        // The active label is wrapped in square brackets, so a base label L becomes "[L]".
        return active ? "[" + base + "]" : base;
    }

    private Map<String, List<DlcServerItem>> groupByRelativeFolder(List<DlcServerItem> items) {
        Map<String, List<DlcServerItem>> grouped = new TreeMap<>();
        for (DlcServerItem item : items) {
            // Items with a null or blank path are grouped under the "__root__" key.
            String pathKey = item.path != null && !item.path.isBlank() ? item.path : "__root__";
            grouped.computeIfAbsent(pathKey, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private String resolvePathLabel(String raw) {
        if ("__root__".equals(raw)) {
            return StringUtils.translate("dlc_manager.group.root");
        }
        // Folder paths are shown as they came from the server; only the root key is translated.
        return raw;
    }

    /**
     * The three lists are filled together, one entry per missing dependency, so index i refers to
     * the same dependency in each.
     */
    private static class DependencyCheck {
        private final List<String> missingIds = new ArrayList<String>();
        private final List<String> missingNames = new ArrayList<String>();
        private final List<DlcServerItem> missingItems = new ArrayList<DlcServerItem>();

        private DependencyCheck() {
        }
    }

    /**
     * Filled together like DependencyCheck, but only for conflicts that resolved to an enabled
     * item, so conflictItems holds no nulls.
     */
    private static class ConflictCheck {
        private final List<String> conflictIds = new ArrayList<String>();
        private final List<String> conflictNames = new ArrayList<String>();
        private final List<DlcServerItem> conflictItems = new ArrayList<DlcServerItem>();

        private ConflictCheck() {
        }
    }

    private static class SimpleButtonListener
    implements IButtonActionListener {
        private final Runnable action;

        private SimpleButtonListener(Runnable action) {
            this.action = action;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Runs the stored action and ignores which button or mouse button fired it.
            this.action.run();
        }
    }

    /**
     * Not static, so the listener can set the enclosing screen's filter and rebuild its list.
     */
    private class FilterButtonListener
    implements IButtonActionListener {
        private final DlcType filter;

        private FilterButtonListener(DlcType filter) {
            this.filter = filter;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcServerMaLiLibScreen.this.activeFilter = this.filter;
            // Rows must be rebuilt for the new filter before the widget is recreated from them,
            // and labels updated before the layout is refreshed.
            DlcServerMaLiLibScreen.this.rebuildRows();
            DlcServerMaLiLibScreen.this.reCreateListWidget();
            DlcServerMaLiLibScreen.this.updateFilterButtons();
            DlcServerMaLiLibScreen.this.updateListLayout();
            if (DlcServerMaLiLibScreen.this.getListWidget() != null && DlcServerMaLiLibScreen.this.getListWidget().getScrollbar() != null) {
                // Scrolling is reset to the top so the newly filtered list starts at its first
                // row.
                DlcServerMaLiLibScreen.this.getListWidget().getScrollbar().setValue(0);
            }
        }
    }
}
