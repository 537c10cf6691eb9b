package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeManager;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredLoader;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.util.StringUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.packs.repository.PackRepository;

public class DlcMaLiLibScreen extends GuiListBase<DlcListRow, DlcListEntry, DlcListWidget> {
    /**
     * Handed to m_91152_ by applyChanges once the work is done or deferred; the Back button does
     * not use it and passes a new TitleScreen instead.
     */
    private final Screen parent;

    /**
     * Shared with DlcListWidget through createListWidget; rebuildRows clears and refills this same
     * list, and reCreateListWidget has to follow so the widget lays out the new rows.
     */
    private final List<DlcListRow> rows = new ArrayList<>();
    /**
     * Items that received a row under the current filter, in row order; hidden items and other
     * types are left out, and only these get their dirty flag refreshed by
     * refreshAfterStateChange.
     */
    private final List<DlcItem> items = new ArrayList<>();
    /**
     * Every scanned item of every shown type, whatever the filter or hidden flag. Change
     * detection, DlcApplier, the resource pack sync and the header actions all read this list, so
     * toggles staged under one filter are still applied after switching to another.
     */
    private final List<DlcItem> allItems = new ArrayList<>();

    /**
     * Starts as RESTART_ONLY and is reassigned by updateModeAvailability unless
     * userSelectedApplyMode is set; that flag is set only by toggleApplyMode and cleared by
     * rebuildRows or when mod changes appear.
     */
    private ApplyMode applyMode;
    private boolean hasModItems;
    /**
     * Cached result of computeModReloadChanges, read by toggleApplyMode to keep the mode at
     * RESTART_ONLY.
     */
    private boolean hasModChanges;
    private boolean userSelectedApplyMode;
    /**
     * Scroll offset saved before a child screen opens; savedScrollFilter records the filter it
     * belongs to and restoreScrollPending makes restoreListScroll apply it once.
     */
    private int savedScrollOffset;
    private DlcType savedScrollFilter;
    private boolean restoreScrollPending;

    /**
     * Button fields are reassigned on every layout pass, and the listeners compare the clicked
     * button with them by identity, so they must hold the latest instances. Optional buttons are
     * set to null when their feature is off, except taczFilterButton, which is simply never
     * created without the TACZ mod.
     */
    private ButtonGeneric applyButton;
    private ButtonGeneric backButton;
    private ButtonGeneric modeButton;
    private ButtonGeneric configButton;
    private ButtonGeneric updateButton;
    private ButtonGeneric presetButton;
    private ButtonGeneric serverButton;
    private ButtonGeneric enableAllButton;
    private ButtonGeneric disableAllButton;
    private ButtonGeneric noticeButton;
    private ButtonGeneric remoteButton;
    private ButtonGeneric requiredButton;
    /**
     * initGui runs again whenever this screen is shown anew, so this flag limits the automatic
     * notice attempt to the first run of this instance.
     */
    private boolean noticeChecked;
    private ButtonGeneric allFilterButton;
    private ButtonGeneric modsFilterButton;
    private ButtonGeneric taczFilterButton;
    private ButtonGeneric resourceFilterButton;
    private ButtonGeneric dataFilterButton;
    private ButtonGeneric otherFilterButton;

    /**
     * Null means the All view; otherwise only rows of this type are built and the header actions
     * and labels are scoped to it.
     */
    private DlcType activeFilter;
    /**
     * Set when the footer splits into two rows; getFooterTop then reserves 38 px above the panel
     * bottom instead of 16.
     */
    private boolean footerTwoRows;
    /**
     * Read once per instance; when false, rebuildRows skips TACZ_PACK items entirely and
     * addFilterButtons creates no TACZ button.
     */
    private final boolean hasTaczMod = CrossPlatformRuntime.isModLoaded("tacz");
    /**
     * Enabled preset IDs as of the first initGui of this instance. hasPresetChanges compares them
     * as sets, so the same IDs in another order are not a change.
     */
    private final Set<String> presetSnapshot = new LinkedHashSet<>();
    private boolean presetSnapshotCaptured;
    /**
     * Starting at -1 makes the first render see a size difference and rebuild the buttons, unless
     * m_6574_ has stored the real values before it.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * The list position (18, 42) equals what getListTop computes, so the first layout matches
     * every later updateListLayout.
     */
    public DlcMaLiLibScreen(Screen parent) {
        super(10, 34);
        this.parent = parent;
        this.applyMode = ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = false;
        this.setTitle(StringUtils.translate("dlc_manager.title"));
        this.setParent(parent);
        this.setListPosition(18, 42);
    }

    @Override
    protected DlcListWidget createListWidget(int x, int y) {
        return new DlcListWidget(x, y, getBrowserWidth(), getBrowserHeight(), this.rows);
    }

    /**
     * The list starts at x 18, so subtracting 36 leaves an 18 px margin on both sides of f_96543_.
     */
    protected int getBrowserWidth() {
        return this.f_96543_ - 36;
    }

    /**
     * Spans from getListTop to getFooterTop, at least 80. Example with f_96544_ 240 and a one-row
     * footer: 208 - 42 = 166.
     */
    protected int getBrowserHeight() {
        int listTop = this.getListTop();
        int listBottom = this.getFooterTop();
        return Math.max(80, listBottom - listTop);
    }

    @Override
    public void initGui() {
        if (DlcRemoteManager.tryShowFromManager(this)) {
            return;
        }
        if (!this.noticeChecked) {
            this.noticeChecked = true;
            if (DlcNoticeManager.tryShowFromManager(this)) {
                return;
            }
        }
        this.rebuildRows();
        this.capturePresetSnapshot();
        this.reCreateListWidget();
        super.initGui();

        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcTooltipContext.clear();
        if (this.f_96543_ != this.lastWidth || this.f_96544_ != this.lastHeight) {
            this.lastWidth = this.f_96543_;
            this.lastHeight = this.f_96544_;
            this.refreshLayoutForResize();
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        DlcTooltipContext.render(guiGraphics, Minecraft.m_91087_().f_91062_);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.isOverAnyButton(mouseX, mouseY)) {
            return true;
        }
        return this.onMouseScrolled((int) mouseX, (int) mouseY, delta);
    }

    /**
     * The required button parked at -9999 with width and height 0 never matches, because the
     * half-open ranges in isOverButton are empty for size 0.
     */
    private boolean isOverAnyButton(double mouseX, double mouseY) {
        return this.isOverButton(this.enableAllButton, mouseX, mouseY)
                || this.isOverButton(this.disableAllButton, mouseX, mouseY)
                || this.isOverButton(this.noticeButton, mouseX, mouseY)
                || this.isOverButton(this.remoteButton, mouseX, mouseY)
                || this.isOverButton(this.requiredButton, mouseX, mouseY)
                || this.isOverButton(this.allFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modsFilterButton, mouseX, mouseY)
                || this.isOverButton(this.taczFilterButton, mouseX, mouseY)
                || this.isOverButton(this.resourceFilterButton, mouseX, mouseY)
                || this.isOverButton(this.dataFilterButton, mouseX, mouseY)
                || this.isOverButton(this.otherFilterButton, mouseX, mouseY)
                || this.isOverButton(this.modeButton, mouseX, mouseY)
                || this.isOverButton(this.updateButton, mouseX, mouseY)
                || this.isOverButton(this.configButton, mouseX, mouseY)
                || this.isOverButton(this.serverButton, mouseX, mouseY)
                || this.isOverButton(this.applyButton, mouseX, mouseY)
                || this.isOverButton(this.backButton, mouseX, mouseY);
    }

    private boolean canShowServerButton() {
        return DlcPathConfig.isServerSupportOn();
    }

    /**
     * Loads the required list from each DLC root until one is non-empty, so the files are read
     * again on every initGui and resize; no roots means false.
     */
    private boolean hasRequiredEntries() {
        for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
            if (!DlcRequiredLoader.load(dlcRoot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Half-open test: a button at x 10 with width 60 covers 10 up to but not including 70, so
     * abutting buttons never both match.
     */
    private boolean isOverButton(ButtonGeneric button, double mouseX, double mouseY) {
        if (button == null) {
            return false;
        }
        int x = button.getX();
        int y = button.getY();
        return mouseX >= x && mouseX < x + button.getWidth()
                && mouseY >= y && mouseY < y + button.getHeight();
    }

    /**
     * Both buttons are right-aligned against f_96543_ - 18, and each is sized for the wider of its
     * action and done labels so updateHeaderButtonsState can swap text without a resize. Example
     * with f_96543_ 300 and both widths 60: disableX = 282 - 60 = 222 and enableX = 222 - 6 - 60 =
     * 156. When enableX would fall below 18 it is pinned there and the disable button is placed
     * after it. enableAllButton is reset to null first so a hidden enable button leaves no earlier
     * instance behind.
     */
    private void addHeaderButtons() {
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.f_96543_ - 18;
        int y = 0;
        int h = 12;
        int gap = 6;

        int enableWidth = Math.max(60, maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, maxTextWidth(labels.disableLabel, labels.disableDone) + 4);

        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable) {
            if (enableX < 18) {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        } else {
            enableX = -1000;
        }

        this.enableAllButton = null;
        if (showEnable) {
            this.enableAllButton = new ButtonGeneric(enableX, y, enableWidth, h, labels.enableLabel);
            this.addButton(this.enableAllButton, new HeaderButtonListener(true));
        }

        this.disableAllButton = new ButtonGeneric(disableX, y, disableWidth, h, labels.disableLabel);
        this.addButton(this.disableAllButton, new HeaderButtonListener(false));

        // Labels and enabled flags come from the current items, which rebuildRows has filled by
        // this point in initGui.
        this.updateHeaderButtonsState();
    }

    /**
     * Shown only when the notice display mode is the manager button and notices are enabled. It
     * sits 6 px right of the title at y 1, is pushed left to stay 6 px clear of the leftmost
     * header button, and never goes left of x 18. Example: title width 80 gives x 104; with
     * rightLimit 150 and width 50, 154 exceeds 150, so x becomes 100.
     */
    private void addNoticeButton() {
        if (!DlcPathConfig.isNoticeDisplayModeManagerButton() || !DlcNoticeManager.isNoticeEnabled()) {
            this.noticeButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.m_92895_(this.getTitleString());
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }

        this.noticeButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.noticeButton, new NoticeButtonListener());
    }

    /**
     * Shown only while DlcRemoteManager reports missing entries. It follows the notice button with
     * a 4 px gap when that exists, otherwise the title, and is clamped against the header buttons
     * and x 18 the same way as the notice button.
     */
    private void addRemoteButton() {
        if (!DlcRemoteManager.hasMissing()) {
            this.remoteButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.m_92895_(this.getTitleString()) + 6;
        int y = 1;

        if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }

        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }

        this.remoteButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.remoteButton, new RemoteButtonListener());
    }

    /**
     * Placed 4 px after the remote button, else after the notice button, else after the title.
     * Unlike those two it is never shifted left; example: rightLimit 200, x 160 and width 50 leave
     * 40 px, less than 50, so the parked variant below is used.
     */
    private void addRequiredButton() {
        if (!this.hasRequiredEntries()) {
            this.requiredButton = null;
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.m_92895_(this.getTitleString()) + 6;
        int y = 1;

        if (this.remoteButton != null) {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        } else if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }

        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        // Not enough room: keep the button registered but disabled and off-screen
        if (rightLimit - x < buttonWidth) {
            this.requiredButton = new ButtonGeneric(-9999, -9999, 0, 0, label);
            this.requiredButton.setEnabled(false);
            this.addButton(this.requiredButton, new RequiredButtonListener());
            return;
        }

        this.requiredButton = new ButtonGeneric(x, y, buttonWidth, buttonHeight, label);
        this.addButton(this.requiredButton, new RequiredButtonListener());
    }

    /**
     * Buttons share the row from x 20 to f_96543_ - 20 in equal widths, with a 4 px gap when
     * f_96543_ is below 420 and 6 px otherwise. Example: f_96543_ 400 with five buttons gives
     * available 360, totalGap 16 and w = max(40, 344 / 5) = 68, which fits.
     */
    private void addFilterButtons() {
        int panelLeft = 20;
        int panelRight = this.f_96543_ - 20;
        int y = 19;
        int h = 18;
        int gap = this.f_96543_ < 420 ? 4 : 6;
        int count = this.hasTaczMod ? 6 : 5;
        int available = panelRight - panelLeft;
        int totalGap = gap * (count - 1);
        int w = Math.max(40, (available - totalGap) / count);
        // Fallback when the 40 px minimum overflows. Example: f_96543_ 260 with six buttons gives
        // available 220, gap 4, w = max(40, 200 / 6) = 40 and 6 * 40 + 20 = 260 > 220, so gap
        // becomes 2 and w = max(32, 210 / 6) = 35, and 6 * 35 + 10 = 220 fits.
        if (w * count + totalGap > available) {
            gap = 2;
            totalGap = gap * (count - 1);
            w = Math.max(32, (available - totalGap) / count);
        }

        // Each step advances x by one width plus one gap. The TACZ advance sits inside its if, so
        // no empty slot remains when hasTaczMod is false; each listener carries its DlcType, with
        // null for All.
        int x = panelLeft;
        this.allFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(null));
        this.addButton(this.allFilterButton, new FilterButtonListener(null));

        x += w + gap;
        this.modsFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.MOD));
        this.addButton(this.modsFilterButton, new FilterButtonListener(DlcType.MOD));

        x += w + gap;
        if (this.hasTaczMod) {
            this.taczFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.TACZ_PACK));
            this.addButton(this.taczFilterButton, new FilterButtonListener(DlcType.TACZ_PACK));
            x += w + gap;
        }

        this.resourceFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.RESOURCE_PACK));
        this.addButton(this.resourceFilterButton, new FilterButtonListener(DlcType.RESOURCE_PACK));

        x += w + gap;
        this.dataFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.DATA_PACK));
        this.addButton(this.dataFilterButton, new FilterButtonListener(DlcType.DATA_PACK));

        x += w + gap;
        this.otherFilterButton = new ButtonGeneric(x, y, w, h, this.getFilterLabel(DlcType.UNKNOWN));
        this.addButton(this.otherFilterButton, new FilterButtonListener(DlcType.UNKNOWN));
    }

    /**
     * The left group (mode, then update, preset and config when present) is chained from x 8 with
     * 2 px gaps; the right group ends at f_96543_ - 8 with back rightmost, apply to its left and
     * server left of apply, all on f_96544_ - 30 at first. Example with f_96543_ 320, minimum
     * widths, only mode and config on the left and no server: mode 8 to 98, config 100 to 160,
     * back 242 to 312, apply 170 to 240; 160 + 2 does not exceed 170, so one row.
     */
    private void addFooterButtons() {
        int y = this.f_96544_ - 30;
        int margin = 8;
        int gap = 2;
        int padding = 12;
        int left = margin;
        int right = this.f_96543_ - margin;

        int modeWidth = Math.max(90, StringUtils.getStringWidth(this.getApplyModeLabel()) + padding);
        this.modeButton = new ButtonGeneric(left, y, modeWidth, 20, this.getApplyModeLabel());
        this.addButton(this.modeButton, new FooterButtonListener());

        this.updateButton = null;
        // The update button appears only when the update manager is on and isUButtomShown returns
        // false.
        if (DlcPathConfig.isUpdateManagerOn() && !DlcPathConfig.isUButtomShown()) {
            int updateWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.update.manager")) + padding);
            this.updateButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, updateWidth, 20,
                    StringUtils.translate("dlc_manager.update.manager"));
            this.addButton(this.updateButton, new FooterButtonListener());
        }

        this.presetButton = null;
        if (DlcPathConfig.isPresetFuncOn()) {
            int presetWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.preset.manager")) + 8);
            this.presetButton = new ButtonGeneric(left + this.modeButton.getWidth() + gap, y, presetWidth, 20,
                    StringUtils.translate("dlc_manager.preset.manager"));
            // The preset button takes the slot after the mode button and moves right of the update
            // button only when that exists, keeping the left group contiguous.
            if (this.updateButton != null) {
                this.presetButton.setX(this.updateButton.getX() + this.updateButton.getWidth() + gap);
            }
            this.addButton(this.presetButton, new FooterButtonListener());
        }

        this.configButton = null;
        if (DlcPathConfig.isConfigButtonShown()) {
            // configX adds the widths of whichever buttons precede it, so config stays contiguous
            // for every combination of update and preset buttons.
            int configX = left + this.modeButton.getWidth() + gap;
            if (this.updateButton != null) {
                configX += this.updateButton.getWidth() + gap;
            }
            if (this.presetButton != null) {
                configX += this.presetButton.getWidth() + gap;
            }
            int configWidth = Math.max(60, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.config")) + padding);
            this.configButton = new ButtonGeneric(configX, y, configWidth, 20, StringUtils.translate("dlc_manager.config"));
            this.addButton(this.configButton, new FooterButtonListener());
        }

        int applyWidth = Math.max(70, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.apply")) + padding);
        int backWidth = Math.max(70, StringUtils.getStringWidth(this.getBackButtonLabel()) + padding);
        this.backButton = new ButtonGeneric(right - backWidth, y, backWidth, 20, this.getBackButtonLabel());
        this.addButton(this.backButton, new FooterButtonListener());

        this.applyButton = new ButtonGeneric(this.backButton.getX() - gap - applyWidth, y, applyWidth, 20,
                StringUtils.translate("dlc_manager.apply"));
        this.addButton(this.applyButton, new FooterButtonListener());

        this.serverButton = null;
        if (this.canShowServerButton()) {
            int serverWidth = Math.max(80, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.server.manage")) + padding);
            int serverX = this.applyButton.getX() - gap - serverWidth;
            this.serverButton = new ButtonGeneric(serverX, y, serverWidth, 20, StringUtils.translate("dlc_manager.server.manage"));
            this.addButton(this.serverButton, new FooterButtonListener());
        }

        int leftSpanEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null) {
            leftSpanEnd = Math.max(leftSpanEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null) {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }

        // Left and right button groups collide: move the left group to a row above
        this.footerTwoRows = (leftSpanEnd + gap) > rightStart;
        if (this.footerTwoRows) {
            int row1Y = this.f_96544_ - 52;
            int row2Y = this.f_96544_ - 30;
            this.modeButton.setY(row1Y);
            if (this.updateButton != null) {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null) {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null) {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null) {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
        }

        // Runs once every button exists: updateModeAvailability writes the mode and back labels,
        // and ensureFooterNoOverlap applies a stricter 6 px test than the 2 px one above.
        this.updateModeAvailability();
        this.ensureFooterNoOverlap();
    }

    /**
     * Clears all three lists and resets the mode flags, so an earlier user choice of apply mode is
     * forgotten; staged toggles survive only as DlcRuntimeState overrides, which are re-applied to
     * the freshly scanned items below. Preset runtime state is reloaded with the preset feature on
     * and cleared with it off.
     */
    private void rebuildRows() {
        this.rows.clear();
        this.items.clear();
        this.allItems.clear();
        this.hasModItems = false;
        this.hasModChanges = false;
        this.userSelectedApplyMode = false;
        if (DlcPathConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.reload();
        } else {
            DlcPresetRuntimeState.clearAll();
        }

        // Redirect rows belong to the All view only and come before every type group there.
        if (this.activeFilter == null) {
            this.appendRedirectRows();
        }

        // Types are walked in DlcType declaration order, which sets the group order on screen; a
        // missing or empty map entry adds nothing.
        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        for (DlcType type : DlcType.values()) {
            if (type == DlcType.TACZ_PACK && !this.hasTaczMod) {
                continue;
            }
            List<DlcItem> typeItems = grouped.get(type);
            if (typeItems == null || typeItems.isEmpty()) {
                continue;
            }
            if (type == DlcType.MOD) {
                this.hasModItems = true;
            }
            // Every item of a shown type is registered with a baseline from isEnabledInTargets and
            // given its staged override, even when the filter or hidden flag keeps it off screen,
            // so change checks and apply cover it.
            for (DlcItem item : typeItems) {
                DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                Boolean override = DlcRuntimeState.getOverride(item.getId());
                if (override != null) {
                    item.setEnabled(override);
                }
                this.allItems.add(item);
            }
            if (this.activeFilter != null && type != this.activeFilter) {
                continue;
            }
            // Hidden items get no row and no dirty flag but stay in allItems; a type whose items
            // are all hidden gets no group header.
            List<DlcItem> visibleItems = typeItems.stream().filter(item -> !item.isHidden()).toList();
            if (visibleItems.isEmpty()) {
                continue;
            }
            if (this.activeFilter == null) {
                this.rows.add(DlcListRow.groupHeader(type));
            }
            // byPath is a TreeMap, so folders come in String order and __root__ is not forced
            // first: Addons sorts before it and addons after, since the underscore lies between
            // upper- and lower-case letters.
            Map<String, List<DlcItem>> byPath = this.groupByRelativeFolder(visibleItems);
            boolean hasSubDir = byPath.keySet().stream().anyMatch(key -> !"__root__".equals(key));
            for (var entry : byPath.entrySet()) {
                // Loose files get a root path header only when at least one subfolder group
                // exists; without subfolders their item rows follow directly.
                if ("__root__".equals(entry.getKey())) {
                    if (hasSubDir) {
                        this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), true));
                    }
                } else {
                    this.rows.add(DlcListRow.pathHeader(this.resolvePathLabel(entry.getKey()), entry.getValue(), false));
                }
                for (DlcItem item : entry.getValue()) {
                    DlcRuntimeState.ensureBaseline(item.getId(), this.isEnabledInTargets(item));
                    Boolean override = DlcRuntimeState.getOverride(item.getId());
                    if (override != null) {
                        item.setEnabled(override);
                    }
                    // dirty marks an item whose current state differs from its baseline, the same
                    // test as isItemModified.
                    item.setDirty(this.isItemModified(item));
                    this.rows.add(DlcListRow.item(item));
                    this.items.add(item);
                }
            }
        }

        // updateItemIndex receives every registered item, including those without a row.
        // hasModChanges is computed after the preset overrides are applied, and the header buttons
        // are refreshed last because they read allItems.
        DlcRuntimeState.updateItemIndex(this.allItems);
        DlcPresetRuntimeState.applyOverridesToRuntime();
        this.hasModChanges = this.computeModReloadChanges();
        this.updateHeaderButtonsState();
    }

    /**
     * Collects redirect entries from every DLC root; nothing is added when no root yields one.
     */
    private void appendRedirectRows() {
        List<DlcRedirectEntry> redirectEntries = new ArrayList<>();
        for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
            redirectEntries.addAll(DlcRedirectLoader.load(dlcRoot));
        }
        if (redirectEntries.isEmpty()) {
            return;
        }
        // Entries that are null, hidden or not available for the value read into lang are dropped,
        // and no header is added when nothing remains.
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        List<DlcRedirectEntry> visible = redirectEntries.stream()
                .filter(entry -> entry != null && !entry.isHidden() && entry.isAvailableFor(lang))
                .toList();
        if (visible.isEmpty()) {
            return;
        }
        this.rows.add(DlcListRow.redirectHeader(StringUtils.translate("dlc_manager.redirect.header")));
        for (DlcRedirectEntry entry : visible) {
            this.rows.add(DlcListRow.redirectItem(entry));
        }
    }

    private Map<String, List<DlcItem>> groupByRelativeFolder(List<DlcItem> items) {
        Map<String, List<DlcItem>> grouped = new TreeMap<>();
        for (DlcItem item : items) {
            String label = this.resolveGroupLabel(item);
            grouped.computeIfAbsent(label, key -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    /**
     * Takes the source path relative to the first DLC root that contains it, or to the game
     * directory, with backslashes turned into slashes; the part before the last slash is the group
     * key. Example: <root>/packs/extra/foo.zip gives packs/extra, while <root>/foo.zip has no
     * slash and gives __root__.
     */
    private String resolveGroupLabel(DlcItem item) {
        try {
            Path source = item.getSourcePath();
            String relative = null;
            for (Path dlcRoot : DlcPathConfig.getDlcRoots()) {
                if (source.startsWith(dlcRoot)) {
                    relative = dlcRoot.relativize(source).toString().replace('\\', '/');
                    break;
                }
            }
            if (relative == null) {
                relative = DlcPaths.gameDir().relativize(source).toString().replace('\\', '/');
            }
            // A slash at index 0 means no folder name before it, so that case is grouped with the
            // root too.
            int lastSlash = relative.lastIndexOf('/');
            if (lastSlash <= 0) {
                return "__root__";
            }
            return relative.substring(0, lastSlash);
        } catch (Exception ignored) {
            return "__root__";
        }
    }

    private String resolvePathLabel(String raw) {
        if ("__root__".equals(raw)) {
            return StringUtils.translate("dlc_manager.group.root");
        }
        return raw;
    }

    /**
     * The translated name of the mode's label key fills the argument of the
     * dlc_manager.apply_mode_label template.
     */
    private String getApplyModeLabel() {
        String modeName = StringUtils.translate(this.applyMode.getLabelKey());
        return StringUtils.translate("dlc_manager.apply_mode_label", modeName);
    }

    /**
     * A null type stands for the All button; the active button's text is wrapped in square
     * brackets.
     */
    private String getFilterLabel(DlcType type) {
        boolean active = (type == null && this.activeFilter == null)
                || (type != null && type == this.activeFilter);
        String base = type == null
                ? StringUtils.translate("dlc_manager.filter.all")
                : StringUtils.translate(type.getDisplayKey());
        return active ? "[" + base + "]" : base;
    }

    /**
     * While mod changes are pending the mode stays RESTART_ONLY and updateModeAvailability
     * refreshes the label. Otherwise the mode flips between RESTART_ONLY and TRY_HOT_RELOAD and
     * userSelectedApplyMode is set so updateModeAvailability keeps that choice.
     */
    private void toggleApplyMode() {
        if (this.hasModChanges) {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.updateModeAvailability();
            return;
        }
        this.applyMode = this.applyMode == ApplyMode.RESTART_ONLY
                ? ApplyMode.TRY_HOT_RELOAD
                : ApplyMode.RESTART_ONLY;
        this.userSelectedApplyMode = true;
        if (this.modeButton != null) {
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
    }

    /**
     * Relabels the existing filter buttons instead of recreating them, then rebuilds rows and list
     * for the new type. Header labels depend on the filter, so the header buttons are re-measured
     * and moved first, and only then the notice, remote and required buttons, which read the
     * header positions. A scroll position saved under another filter is dropped by
     * restoreListScroll inside updateListLayout.
     */
    private void setFilter(DlcType type) {
        this.activeFilter = type;
        if (this.allFilterButton != null) {
            this.allFilterButton.setDisplayString(this.getFilterLabel(null));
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
        this.rebuildRows();
        this.reCreateListWidget();
        this.updateListLayout();
        this.updateHeaderButtonsLayout();
        this.updateNoticeButtonLayout();
        this.updateRemoteButtonLayout();
        this.updateRequiredButtonLayout();
        this.updateModeAvailability();
    }

    /**
     * applyNeeded compares items with what is on disk or selected as packs, while both reload
     * flags compare with the baseline. They can disagree: after an earlier apply answered with
     * restart later, the disk already matches, so DlcApplier is skipped, yet the baseline still
     * differs and the restart or reload question comes up again.
     */
    private void applyChanges() {
        boolean applyNeeded = this.computeApplyChanges();
        boolean modReloadNeeded = this.computeModReloadChanges();
        boolean otherReloadNeeded = this.computeNonModReloadChanges();
        boolean requiredPending = DlcRequiredRuntimeState.hasPendingChanges();
        boolean presetChanged = DlcPathConfig.isPresetFuncOn() && this.hasPresetChanges();

        // Nothing to write and nothing pending: preset status is synced if the preset selection
        // changed, then pending required entries get a restart question, otherwise parent is
        // passed to m_91152_.
        if (!applyNeeded && !modReloadNeeded && !otherReloadNeeded) {
            if (presetChanged) {
                DlcPresetRuntimeState.syncStatusFromRuntime();
            }
            if (requiredPending) {
                this.f_96541_.m_91152_(new ConfirmScreen(accepted -> {
                    if (accepted) {
                        this.f_96541_.m_91395_();
                    } else {
                        this.f_96541_.m_91152_(this.parent);
                    }
                }, Component.m_237115_("dlc_manager.title"), Component.m_237115_("dlc_manager.required.restart_prompt"),
                        Component.m_237115_("dlc_manager.restart_now"), Component.m_237115_("dlc_manager.restart_later")));
            } else {
                this.f_96541_.m_91152_(this.parent);
            }
            return;
        }

        if (applyNeeded) {
            // Applies over allItems, so staged changes to hidden items and to types outside the
            // filter are written too; the resource pack selection is synced right after, before
            // failures are examined.
            List<String> failed = DlcApplier.apply(this.allItems, this.applyMode).failed();
            this.updateResourcePackSelection();
            // Items that could not be written keep their change pending here, so this screen stays.
            if (!failed.isEmpty()) {
                SystemToast.m_94869_(this.f_96541_.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.toast.reload_title"), Component.m_237110_("dlc_manager.required.error", String.join(", ", failed)));
                return;
            }
        }
        // Preset status is synced only with the preset feature on, and then when presets changed
        // or anything was written.
        if (DlcPathConfig.isPresetFuncOn() && (presetChanged || applyNeeded)) {
            DlcPresetRuntimeState.syncStatusFromRuntime();
        }

        // Reached when changes were written but every item now matches its baseline, so only
        // pending required entries can still ask for a restart.
        if (!modReloadNeeded && !otherReloadNeeded) {
            if (requiredPending) {
                this.f_96541_.m_91152_(new ConfirmScreen(accepted -> {
                    if (accepted) {
                        this.f_96541_.m_91395_();
                    } else {
                        this.f_96541_.m_91152_(this.parent);
                    }
                }, Component.m_237115_("dlc_manager.title"), Component.m_237115_("dlc_manager.required.restart_prompt"),
                        Component.m_237115_("dlc_manager.restart_now"), Component.m_237115_("dlc_manager.restart_later")));
            } else {
                this.f_96541_.m_91152_(this.parent);
            }
            return;
        }

        // Mod or config changes take priority and ask for a restart. Other changes ask for a
        // reload only in TRY_HOT_RELOAD; in RESTART_ONLY they get the reopen-world message while
        // the buttons still read restart now and restart later.
        String message;
        if (modReloadNeeded) {
            message = "dlc_manager.message.restart";
        } else if (otherReloadNeeded && this.applyMode == ApplyMode.TRY_HOT_RELOAD) {
            message = "dlc_manager.message.reload_prompt";
        } else {
            message = "dlc_manager.message.reopen_world";
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (this.applyMode == ApplyMode.RESTART_ONLY) {
            minecraft.m_91152_(new ConfirmScreen(accepted -> {
                if (accepted) {
                    minecraft.m_91395_();
                } else {
                    minecraft.m_91152_(this.parent);
                }
            }, Component.m_237115_("dlc_manager.title"), Component.m_237115_(message),
                    Component.m_237115_("dlc_manager.restart_now"), Component.m_237115_("dlc_manager.restart_later")));
        } else if (this.applyMode == ApplyMode.TRY_HOT_RELOAD) {
            // Accepting starts tryReloadResources; once its future completes, the baseline update
            // and the hand-over to parent are queued with minecraft.execute. Declining skips the
            // reload, so the baseline keeps its old values and those items still count as pending.
            minecraft.m_91152_(new ConfirmScreen(accepted -> {
                if (accepted) {
                    CompletableFuture<Void> future = this.tryReloadResources();
                    future.thenRun(() -> minecraft.execute(() -> {
                        this.updateBaselineAfterReload();
                        minecraft.m_91152_(this.parent);
                    }));
                } else {
                    minecraft.m_91152_(this.parent);
                }
            }, Component.m_237115_("dlc_manager.title"), Component.m_237115_(message),
                    Component.m_237115_("dlc_manager.reload_now"), Component.m_237115_("dlc_manager.reload_later")));
        } else {
            // Any other ApplyMode value gets a two-argument ConfirmScreen whose callback passes
            // parent to m_91152_ whatever the answer.
            minecraft.m_91152_(new ConfirmScreen(accepted -> minecraft.m_91152_(this.parent),
                    Component.m_237115_("dlc_manager.title"), Component.m_237115_(message)));
        }
    }

    /**
     * One listener class serves every footer button and dispatches by comparing the clicked button
     * with the current fields. Each branch that opens a child screen saves the scroll position
     * first so the next updateListLayout can restore it.
     */
    private class FooterButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (button == backButton) {
                // returnToMainMenu discards staged changes and passes a new TitleScreen, not
                // parent.
                returnToMainMenu();
                return;
            }
            if (button == applyButton) {
                applyChanges();
                return;
            }
            if (button == updateButton) {
                rememberListScroll();
                DlcUpdateClient.openUpdateManager(DlcMaLiLibScreen.this);
                return;
            }
            if (button == presetButton) {
                rememberListScroll();
                Minecraft.m_91087_().m_91152_(new DlcPresetManagerScreen(DlcMaLiLibScreen.this));
                return;
            }
            if (button == configButton) {
                rememberListScroll();
                Minecraft.m_91087_().m_91152_(new DlcPathConfigScreen(DlcMaLiLibScreen.this));
                return;
            }
            if (button == serverButton) {
                rememberListScroll();
                Minecraft.m_91087_().m_91152_(new DlcServerListScreen(DlcMaLiLibScreen.this));
                return;
            }
            if (button == modeButton) {
                toggleApplyMode();
            }
        }
    }

    @Override
    public void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int panelLeft = 16;
        int panelRight = this.f_96543_ - 16;
        int panelTop = 16;
        int headerHeight = 22;
        int panelBottom = this.f_96544_ - 16;
        int footerTop = this.getFooterTop();

        int bottomHeight = Math.max(0, panelBottom - footerTop);

        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, footerTop, 0xCC0F1114);
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
        guiGraphics.m_280509_(panelLeft, footerTop - 1, panelRight, footerTop, 0xFF2A2F36);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, footerTop, 0xFF2A2F36);
        guiGraphics.m_280509_(panelRight - 1, panelTop, panelRight, footerTop, 0xFF2A2F36);

        guiGraphics.m_280509_(panelLeft, panelTop + headerHeight, panelRight, panelTop + headerHeight + 1, 0xFF1D2229);
        guiGraphics.m_280509_(panelLeft, footerTop, panelRight, footerTop + 1, 0xFF1D2229);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 120, panelTop + 2, 0xFF4C84FF);

        super.drawContents(guiGraphics, mouseX, mouseY, partialTick);
        this.drawTitle(guiGraphics, mouseX, mouseY, partialTick);
        // Mode availability and header button states are recomputed every frame, so they follow
        // item state changes that no refresh call reported; each call walks allItems.
        this.updateModeAvailability();
        this.updateHeaderButtonsState();
    }

    /**
     * The footer top sits 16 px above the panel bottom for one row or 38 px for two, and is pulled
     * up further if any footer button starts less than 2 px below it. Example with f_96544_ 240:
     * one row gives 224 - 16 = 208, matching buttons at 210 minus 2; two rows give 186, matching
     * the upper row at 188 minus 2. Before any button exists only the fixed offset applies.
     */
    private int getFooterTop() {
        int panelBottom = this.f_96544_ - 16;
        int footerTop = panelBottom - (this.footerTwoRows ? 38 : 16);
        int buttonTop = Integer.MAX_VALUE;
        if (this.modeButton != null) {
            buttonTop = Math.min(buttonTop, this.modeButton.getY());
        }
        if (this.updateButton != null) {
            buttonTop = Math.min(buttonTop, this.updateButton.getY());
        }
        if (this.configButton != null) {
            buttonTop = Math.min(buttonTop, this.configButton.getY());
        }
        if (this.serverButton != null) {
            buttonTop = Math.min(buttonTop, this.serverButton.getY());
        }
        if (this.presetButton != null) {
            buttonTop = Math.min(buttonTop, this.presetButton.getY());
        }
        if (this.applyButton != null) {
            buttonTop = Math.min(buttonTop, this.applyButton.getY());
        }
        if (this.backButton != null) {
            buttonTop = Math.min(buttonTop, this.backButton.getY());
        }
        if (buttonTop != Integer.MAX_VALUE) {
            footerTop = Math.min(footerTop, buttonTop - 2);
        }
        return footerTop;
    }

    /**
     * Drawn at x 18, where the notice, remote and required buttons start measuring from, since
     * they begin after the title's width.
     */
    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int titleY = 6;
        guiGraphics.m_280056_(this.textRenderer, this.getTitleString(), 18, titleY, 0xFFFFFF, false);
    }

    /**
     * 16 + 22 + 20 - 8 = 50, then minus 8 gives 42, the same value the constructor passes to
     * setListPosition.
     */
    private int getListTop() {
        int panelTop = 16;
        int headerHeight = 22;
        int filterHeight = 20;
        int base = panelTop + headerHeight + filterHeight - 8;
        return base - 8;
    }

    /**
     * Mod or config changes pending: RESTART_ONLY is forced, any user choice cleared and the mode
     * button disabled. Only other changes pending: TRY_HOT_RELOAD unless the user picked a mode.
     * Nothing pending: RESTART_ONLY unless the user picked one. All three cases are judged against
     * the baseline.
     */
    private void updateModeAvailability() {
        boolean modChanges = this.computeModReloadChanges();
        boolean otherChanges = this.computeNonModReloadChanges();
        this.hasModChanges = modChanges;
        if (modChanges) {
            this.applyMode = ApplyMode.RESTART_ONLY;
            this.userSelectedApplyMode = false;
        } else if (otherChanges) {
            if (!this.userSelectedApplyMode) {
                this.applyMode = ApplyMode.TRY_HOT_RELOAD;
            }
        } else {
            if (!this.userSelectedApplyMode) {
                this.applyMode = ApplyMode.RESTART_ONLY;
            }
        }
        if (this.modeButton != null) {
            this.modeButton.setEnabled(!modChanges);
            this.modeButton.setDisplayString(this.getApplyModeLabel());
        }
        this.updateBackButtonLabel();
    }

    /**
     * The discard variant appears when anything would still be written to disk or the enabled
     * presets differ from the snapshot, since Back throws both away.
     */
    private String getBackButtonLabel() {
        boolean hasChanges = this.computeApplyChanges() || this.hasPresetChanges();
        return hasChanges
                ? StringUtils.translate("dlc_manager.back_discard")
                : StringUtils.translate("dlc_manager.back");
    }

    /**
     * The back button is re-enabled on every update; only its text depends on the state.
     */
    private void updateBackButtonLabel() {
        if (this.backButton == null) {
            return;
        }
        this.backButton.setDisplayString(this.getBackButtonLabel());
        this.backButton.setEnabled(true);
    }

    /**
     * Counts MOD items and config-type items; computeNonModReloadChanges takes exactly the
     * remaining items, so each item is checked by one of the two. Both stop at the first item
     * whose enabled flag differs from its baseline and return false on an empty list.
     */
    private boolean computeModReloadChanges() {
        for (DlcItem item : this.allItems) {
            if (item.getType() != DlcType.MOD && !DlcConfigDlcSupport.isConfigType(item)) {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                return true;
            }
        }
        return false;
    }

    private boolean computeNonModReloadChanges() {
        for (DlcItem item : this.allItems) {
            if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item)) {
                continue;
            }
            if (DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the stored DlcConfig state is enabled and lists applied targets, the result is whether
     * any non-blank target exists, relative ones resolved against the game directory. A stored
     * state that is disabled or lists no targets falls through to the per-type checks below.
     */
    private boolean isEnabledInTargets(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty()) {
            boolean anyExists = false;
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                if (Files.exists(this.resolveStatePath(raw))) {
                    anyExists = true;
                    break;
                }
            }
            return anyExists;
        }
        String name = item.getSourcePath().getFileName().toString();
        // UNKNOWN items use their own applied target. When it is a directory the item's file name
        // is looked up inside it; config-type items count as enabled when a backup exists for the
        // target instead of the file itself. An unresolvable target means disabled.
        if (item.getType() == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null) {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, item.getSourcePath());
            if (dirTarget) {
                Path resolved = target.resolve(name);
                if (item.isConfigType()) {
                    return DlcConfigDlcSupport.hasBackupForTarget(resolved);
                }
                return Files.exists(resolved);
            }
            if (item.isConfigType()) {
                return DlcConfigDlcSupport.hasBackupForTarget(target);
            }
            return Files.exists(target);
        }
        // RESOURCE_PACK maps to an empty list here and is answered by the pack repository instead;
        // any other type without directories counts as disabled.
        List<Path> targetDirs = switch (item.getType()) {
            case MOD -> List.of(DlcPaths.modsDir());
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case RESOURCE_PACK -> List.of();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        if (item.getType() == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(name);
        }
        if (targetDirs.isEmpty()) {
            return false;
        }
        // Every directory must hold the file. Example: with two datapack roots and the file in
        // only one, the item counts as disabled.
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Absolute stored targets are used as given; relative ones are resolved against the game
     * directory.
     */
    private Path resolveStatePath(String raw) {
        Path path = Path.of(raw);
        if (path.isAbsolute()) {
            return path;
        }
        return DlcPaths.gameDir().resolve(raw);
    }

    /**
     * Resolves the file name to a pack ID and checks it against repo.m_10523_(); no matching ID,
     * or any Throwable during the lookup, counts as not selected.
     */
    private boolean isResourcePackSelected(String fileName) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            PackRepository repo = minecraft.m_91099_();
            String packId = this.resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.m_10523_().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Compares with the baseline, not the disk, so an item stays modified until its baseline is
     * updated, as updateBaselineAfterReload does for non-mod items.
     */
    private boolean isItemModified(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    /**
     * Empty while the item matches its baseline; otherwise the restart suffix for MOD and
     * config-type items and the reload suffix for the rest, the same split as
     * computeModReloadChanges.
     */
    public static String getPendingSuffix(DlcItem item) {
        if (!DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled())) {
            return "";
        }
        if (item.getType() == DlcType.MOD || DlcConfigDlcSupport.isConfigType(item)) {
            return StringUtils.translate("dlc_manager.pending.restart");
        }
        return StringUtils.translate("dlc_manager.pending.reload");
    }

    /**
     * Compares each item's staged state with isEnabledInTargets, so it answers whether DlcApplier
     * still has work, independent of the baseline. It covers allItems, stops at the first mismatch
     * and returns false with no items.
     */
    private boolean computeApplyChanges() {
        for (DlcItem item : this.allItems) {
            boolean current = this.isEnabledInTargets(item);
            if (item.isEnabled() != current) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-places and resizes the list from the current button layout, then restores scroll last so
     * the clamp in restoreListScroll uses the scrollbar maximum of the resized list.
     */
    private void updateListLayout() {
        this.setListPosition(18, this.getListTop());
        if (this.getListWidget() != null) {
            this.getListWidget().setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.getListWidget().initGui();
        }
        this.restoreListScroll();
    }

    /**
     * Used after states change outside rebuildRows, such as batch enables confirmed on other
     * screens. Overrides are copied onto all items first so the dirty flags and mode computed
     * afterwards see them; rows themselves are not rebuilt.
     */
    void refreshAfterStateChange() {
        for (DlcItem item : this.allItems) {
            if (item == null) {
                continue;
            }
            Boolean override = DlcRuntimeState.getOverride(item.getId());
            if (override != null) {
                item.setEnabled(override);
            }
        }
        for (DlcItem item : this.items) {
            if (item == null) {
                continue;
            }
            item.setDirty(this.isItemModified(item));
        }
        this.updateHeaderButtonsState();
        this.updateModeAvailability();
        this.updateListLayout();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        this.lastWidth = width;
        this.lastHeight = height;
        this.refreshLayoutForResize();
    }

    /**
     * Buttons are recreated in the same order as initGui, for the same placement dependencies;
     * rows and list contents are left as they are.
     */
    private void refreshLayoutForResize() {
        this.clearButtons();
        this.addHeaderButtons();
        this.addNoticeButton();
        this.addRemoteButton();
        this.addRequiredButton();
        this.addFilterButtons();
        this.addFooterButtons();
        this.updateListLayout();
    }

    /**
     * A second, stricter test needing 6 px between the groups where addFooterButtons tests 2 px.
     * Example: a left group ending at 160 and apply at 165 pass the first test, as 162 is not
     * above 165, but 5 is under 6, so the rows are split here and footerTwoRows set.
     */
    private void ensureFooterNoOverlap() {
        int minGap = 6;
        int leftEnd = this.modeButton.getX() + this.modeButton.getWidth();
        if (this.updateButton != null) {
            leftEnd = Math.max(leftEnd, this.updateButton.getX() + this.updateButton.getWidth());
        }
        if (this.presetButton != null) {
            leftEnd = Math.max(leftEnd, this.presetButton.getX() + this.presetButton.getWidth());
        }
        if (this.configButton != null) {
            leftEnd = Math.max(leftEnd, this.configButton.getX() + this.configButton.getWidth());
        }
        int rightStart = this.applyButton.getX();
        if (this.serverButton != null) {
            rightStart = Math.min(rightStart, this.serverButton.getX());
        }
        if (rightStart - leftEnd < minGap) {
            int row1Y = this.f_96544_ - 52;
            int row2Y = this.f_96544_ - 30;
            this.modeButton.setY(row1Y);
            if (this.updateButton != null) {
                this.updateButton.setY(row1Y);
            }
            if (this.presetButton != null) {
                this.presetButton.setY(row1Y);
            }
            if (this.configButton != null) {
                this.configButton.setY(row1Y);
            }
            if (this.serverButton != null) {
                this.serverButton.setY(row2Y);
            }
            this.applyButton.setY(row2Y);
            this.backButton.setY(row2Y);
            this.footerTwoRows = true;
        }
    }

    private class FilterButtonListener implements IButtonActionListener {
        private final DlcType filter;

        private FilterButtonListener(DlcType filter) {
            this.filter = filter;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            setFilter(this.filter);
        }
    }

    /**
     * Shows the notice on demand, independent of the noticeChecked flag that limits the automatic
     * attempt.
     */
    private class NoticeButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            rememberListScroll();
            DlcNoticeManager.forceShow(DlcMaLiLibScreen.this);
        }
    }

    /**
     * The missing list is collected again at click time; if it has emptied since the button was
     * created, the click does nothing and no scroll position is saved.
     */
    private class RemoteButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (missing.isEmpty()) {
                return;
            }
            rememberListScroll();
            Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(DlcMaLiLibScreen.this, missing));
        }
    }

    private class RequiredButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            rememberListScroll();
            Minecraft.m_91087_().m_91152_(new DlcRequiredManagerScreen(DlcMaLiLibScreen.this));
        }
    }

    /**
     * Both header buttons open a confirmation whose text names the scope, all items or the active
     * type.
     */
    private class HeaderButtonListener implements IButtonActionListener {
        private final boolean enable;

        private HeaderButtonListener(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Component message = getHeaderConfirmMessage(this.enable);
            rememberListScroll();
            Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
                // This screen is passed to m_91152_ first, whatever the answer, and only then does
                // the batch logic run, so any prompt it opens comes after.
                Minecraft.m_91087_().m_91152_(DlcMaLiLibScreen.this);
                if (!accepted) {
                    return;
                }
                List<DlcItem> actionItems = DlcMaLiLibScreen.this.getActionItems();
                if (this.enable) {
                    // Enable all skips items that disallow it, items with missing dependencies and
                    // items already enabled; if nothing remains, nothing happens. Disable all has
                    // no such filter and also takes dependents and hidden dependencies with it.
                    List<DlcItem> targets = actionItems.stream()
                            .filter(item -> item.isAllowEnableByAll())
                            .filter(item -> !DlcRuntimeState.hasMissingDependencies(item))
                            .filter(item -> !item.isEnabled())
                            .toList();
                    if (!targets.isEmpty()) {
                        Component scopeLabel = activeFilter == null
                                ? Component.m_237115_("dlc_manager.scope.all")
                                : Component.m_237115_("dlc_manager.scope.group");
                        handleBatchEnable(targets, scopeLabel);
                    }
                } else {
                    disableItemsWithDependents(actionItems);
                    updateModeAvailability();
                }
            }, Component.m_237115_("dlc_manager.title"), message, Component.m_237115_("dlc_manager.confirm_yes"),
                    Component.m_237115_("dlc_manager.confirm_no")));
        }
    }

    /**
     * One walk over the scoped items: any enabled item clears allDisabled, an item allowed for
     * enable all with no missing dependencies sets anyEligible, and such an item that is disabled
     * clears allEligibleEnabled. No items disables both buttons with action labels. Enable all is
     * off with its action label when nothing is eligible, off with its done label when every
     * eligible item is on, and on otherwise; disable all is off with its done label when every
     * item is disabled.
     */
    private void updateHeaderButtonsState() {
        if (this.disableAllButton == null) {
            return;
        }
        List<DlcItem> actionItems = this.getActionItems();
        boolean any = !actionItems.isEmpty();
        boolean anyEligible = false;
        boolean allEligibleEnabled = true;
        boolean allDisabled = true;
        for (DlcItem item : actionItems) {
            if (item.isEnabled()) {
                allDisabled = false;
            }
            if (item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)) {
                anyEligible = true;
                if (!item.isEnabled()) {
                    allEligibleEnabled = false;
                }
            }
            // Once some item is enabled, some eligible item is disabled and an eligible item
            // exists, no later item can change any flag, so the walk stops.
            if (!allDisabled && !allEligibleEnabled && anyEligible) {
                break;
            }
        }
        HeaderLabels labels = this.getHeaderLabels();
        if (!any) {
            if (this.enableAllButton != null) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableLabel);
            return;
        }
        if (this.enableAllButton != null) {
            if (!anyEligible) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            } else if (allEligibleEnabled) {
                this.enableAllButton.setEnabled(false);
                this.enableAllButton.setDisplayString(labels.enableDone);
            } else {
                this.enableAllButton.setEnabled(true);
                this.enableAllButton.setDisplayString(labels.enableLabel);
            }
        }
        if (allDisabled) {
            this.disableAllButton.setEnabled(false);
            this.disableAllButton.setDisplayString(labels.disableDone);
        } else {
            this.disableAllButton.setEnabled(true);
            this.disableAllButton.setDisplayString(labels.disableLabel);
        }
    }

    /**
     * The All view gets a copy of allItems; a filter gets only that type. Hidden items are
     * included either way, so header actions also change items without rows.
     */
    private List<DlcItem> getActionItems() {
        if (this.activeFilter == null) {
            return new ArrayList<>(this.allItems);
        }
        return this.allItems.stream().filter(item -> item.getType() == this.activeFilter).toList();
    }

    /**
     * Same placement math as addHeaderButtons, applied to the existing buttons so their listeners
     * are kept; needed after a filter change, which changes the label widths.
     */
    private void updateHeaderButtonsLayout() {
        if (this.disableAllButton == null) {
            return;
        }
        HeaderLabels labels = this.getHeaderLabels();
        boolean showEnable = DlcPathConfig.isEnableAllButtonShown();
        int right = this.f_96543_ - 18;
        int y = 0;
        int h = 12;
        int gap = 6;

        int enableWidth = Math.max(60, maxTextWidth(labels.enableLabel, labels.enableDone) + 4);
        int disableWidth = Math.max(60, maxTextWidth(labels.disableLabel, labels.disableDone) + 4);

        int disableX = right - disableWidth;
        int enableX = disableX - gap - enableWidth;
        if (showEnable) {
            if (enableX < 18) {
                enableX = 18;
                disableX = enableX + enableWidth + gap;
            }
        } else {
            enableX = -1000;
        }

        if (this.enableAllButton != null) {
            this.enableAllButton.setX(enableX);
            this.enableAllButton.setY(y);
            this.enableAllButton.setWidth(enableWidth);
            this.enableAllButton.setHeight(h);
        }

        this.disableAllButton.setX(disableX);
        this.disableAllButton.setY(y);
        this.disableAllButton.setWidth(disableWidth);
        this.disableAllButton.setHeight(h);
    }

    /**
     * Mirror of addNoticeButton's placement for an existing button; returns when the button was
     * not created.
     */
    private void updateNoticeButtonLayout() {
        if (this.noticeButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.notice");
        int buttonWidth = Math.max(36, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int titleWidth = this.textRenderer.m_92895_(this.getTitleString());
        int x = 18 + titleWidth + 6;
        int y = 1;
        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }

        this.noticeButton.setX(x);
        this.noticeButton.setY(y);
        this.noticeButton.setWidth(buttonWidth);
        this.noticeButton.setHeight(buttonHeight);
    }

    /**
     * Mirror of addRemoteButton's placement, reading the notice button's already updated position,
     * so updateNoticeButtonLayout has to run first.
     */
    private void updateRemoteButtonLayout() {
        if (this.remoteButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.remote.complete");
        int buttonWidth = Math.max(50, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.m_92895_(this.getTitleString()) + 6;
        int y = 1;

        if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }

        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        if (x + buttonWidth > rightLimit) {
            x = rightLimit - buttonWidth;
        }
        if (x < 18) {
            x = 18;
        }

        this.remoteButton.setX(x);
        this.remoteButton.setY(y);
        this.remoteButton.setWidth(buttonWidth);
        this.remoteButton.setHeight(buttonHeight);
    }

    /**
     * Mirror of addRequiredButton's placement; it depends on the remote and notice buttons having
     * been moved first.
     */
    private void updateRequiredButtonLayout() {
        if (this.requiredButton == null) {
            return;
        }
        String label = StringUtils.translate("dlc_manager.required.manage_button");
        int buttonWidth = Math.max(50, this.textRenderer.m_92895_(label) + 8);
        int buttonHeight = 12;
        int x = 18 + this.textRenderer.m_92895_(this.getTitleString()) + 6;
        int y = 1;

        if (this.remoteButton != null) {
            x = this.remoteButton.getX() + this.remoteButton.getWidth() + 4;
        } else if (this.noticeButton != null) {
            x = this.noticeButton.getX() + this.noticeButton.getWidth() + 4;
        }

        int rightLimit = this.f_96543_ - 18;
        if (this.enableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.enableAllButton.getX() - 6);
        } else if (this.disableAllButton != null) {
            rightLimit = Math.min(rightLimit, this.disableAllButton.getX() - 6);
        }

        // Same parking as in addRequiredButton. When room returns the button is re-enabled and its
        // label set again, which matters if it was created parked.
        if (rightLimit - x < buttonWidth) {
            this.requiredButton.setEnabled(false);
            this.requiredButton.setX(-9999);
            this.requiredButton.setY(-9999);
            this.requiredButton.setWidth(0);
            this.requiredButton.setHeight(0);
            return;
        }

        this.requiredButton.setEnabled(true);
        this.requiredButton.setDisplayString(label);
        this.requiredButton.setX(x);
        this.requiredButton.setY(y);
        this.requiredButton.setWidth(buttonWidth);
        this.requiredButton.setHeight(buttonHeight);
    }

    /**
     * The All view uses the plain keys; a filter uses the _type keys with the translated type name
     * as argument.
     */
    private Component getHeaderConfirmMessage(boolean enable) {
        if (this.activeFilter == null) {
            String key = enable ? "dlc_manager.confirm.enable_all" : "dlc_manager.confirm.disable_all";
            return Component.m_237115_(key);
        }
        String key = enable ? "dlc_manager.confirm.enable_all_type" : "dlc_manager.confirm.disable_all_type";
        return Component.m_237110_(key, Component.m_237115_(this.activeFilter.getDisplayKey()));
    }

    /**
     * Enabling runs as a chain of conflicts, then missing dependencies, then alarm confirmation,
     * and each stage can open a prompt and resume the chain from its callback. With conflicts, the
     * items named in them are dropped before prompting; after confirmation the rest continue, or
     * only the mode is refreshed if none are left.
     */
    private void handleBatchEnable(List<DlcItem> targets, Component scopeLabel) {
        DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
        if (!conflicts.getLines().isEmpty()) {
            List<DlcItem> filteredTargets = this.filterConflictTargets(targets, conflicts);
            this.showBatchConflictSkipPrompt(conflicts.getLines(), () -> {
                if (filteredTargets.isEmpty()) {
                    this.updateModeAvailability();
                } else {
                    this.continueBatchEnable(filteredTargets, scopeLabel);
                }
            });
            return;
        }
        this.continueBatchEnable(targets, scopeLabel);
    }

    /**
     * Missing dependencies hand over to showBatchDependencyPrompt and stop here. Otherwise any
     * alarm item routes the whole batch through DlcAlarmConfirmScreen, whose callback enables it
     * and refreshes. With neither, the targets are enabled directly and only the mode is refreshed
     * here.
     */
    private void continueBatchEnable(List<DlcItem> targets, Component scopeLabel) {
        if (targets == null || targets.isEmpty()) {
            this.updateModeAvailability();
            return;
        }
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        if (!deps.getLines().isEmpty()) {
            this.showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }
        List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!alarmItems.isEmpty()) {
            this.rememberListScroll();
            String tip = this.buildBatchAlarmTip(alarmItems);
            Minecraft.m_91087_().m_91152_(new DlcAlarmConfirmScreen(this, tip, () -> {
                this.setItemsEnabled(targets, true);
                this.refreshAfterStateChange();
            }));
            return;
        }
        this.setItemsEnabled(targets, true);
        this.updateModeAvailability();
    }

    /**
     * Matching uses getIdentifier, not getId. Any target named on either side of a conflict line
     * is removed and targets without an identifier are kept, but when no target has an identifier
     * the result is empty and nothing is enabled. Example: targets a, b and c with lines (a, x)
     * and (y, z) skip a and keep b and c.
     */
    private List<DlcItem> filterConflictTargets(List<DlcItem> targets, DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank()) {
                continue;
            }
            targetIds.add(item.getIdentifier());
        }
        if (targetIds.isEmpty()) {
            return List.of();
        }
        if (conflicts == null || conflicts.getLines().isEmpty()) {
            return targets;
        }
        Set<String> skipped = new HashSet<>();
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && targetIds.contains(left)) {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right)) {
                skipped.add(right);
            }
        }
        if (skipped.isEmpty()) {
            return targets;
        }
        return targets.stream()
                .filter(item -> item != null && (item.getIdentifier() == null || !skipped.contains(item.getIdentifier())))
                .toList();
    }

    /**
     * Lists each conflict with display names under a dark red title. The callback passes this
     * screen to m_91152_ first and runs onSkipConfirm only on acceptance.
     */
    private void showBatchConflictSkipPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(this.buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = this.joinLines(components);
        Component title = Component.m_237115_("dlc_manager.batch.conflicts_title").m_130940_(ChatFormatting.DARK_RED);
        this.rememberListScroll();
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(this);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
        }, title, message, Component.m_237115_("dlc_manager.batch.conflicts_skip_enable"),
                Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Each item contributes its display name and, when present, its tip on the next line, with a
     * blank line between items; null items are skipped. Example: A with tip t and B without one
     * give A, newline, t, two newlines, B.
     */
    private String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = this.resolveAlarmTip(item, lang);
            if (tip != null && !tip.isBlank()) {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    /**
     * Picks the tooltip for lang, then en_us, then the first value the map yields, and an empty
     * string when there are no tooltips.
     */
    private String resolveAlarmTip(DlcItem item, String lang) {
        if (item == null || item.getTooltips().isEmpty()) {
            return "";
        }
        if (item.getTooltips().containsKey(lang)) {
            return item.getTooltips().get(lang);
        }
        if (item.getTooltips().containsKey("en_us")) {
            return item.getTooltips().get("en_us");
        }
        return item.getTooltips().values().stream().findFirst().orElse("");
    }

    /**
     * Each change goes both to the item and to a DlcRuntimeState override, so it survives
     * rebuildRows, which re-applies overrides to freshly scanned items.
     */
    private void setItemsEnabled(Collection<DlcItem> items, boolean enabled) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * Gathers what collectDependentsRecursive returns for each item into one insertion-ordered
     * set, so shared dependents are disabled once, then also disables the hidden dependencies
     * DlcRuntimeState picks for that set.
     */
    private void disableItemsWithDependents(Collection<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }
        this.setItemsEnabled(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        this.setItemsEnabled(hiddenDeps, false);
    }

    private void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(this.buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        Component message = this.joinLines(components);
        Component title = Component.m_237115_("dlc_manager.batch.conflicts_title").m_130940_(ChatFormatting.DARK_RED);
        this.rememberListScroll();
        Minecraft.m_91087_().m_91152_(new DlcSingleButtonScreen(this, title, message,
                Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Each line names an item and the dependency it lacks. Accepting passes this screen to
     * m_91152_, enables the dependencies before the targets and refreshes; declining changes
     * nothing.
     */
    private void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
            List<DlcItem> depsToEnable, List<DlcItem> targets, Component scopeLabel) {
        List<Component> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(Component.m_237110_(
                    "dlc_manager.batch.dependencies_line",
                    DlcDisplayNameUtil.resolveDisplayName(line.getItemName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName())));
        }
        Component message = this.joinLines(components);
        Component title = Component.m_237115_("dlc_manager.batch.dependencies_title");
        Component enableLabel = Component.m_237110_("dlc_manager.batch.enable_deps", scopeLabel);
        this.rememberListScroll();
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            Minecraft.m_91087_().m_91152_(this);
            if (!accepted) {
                return;
            }
            this.setItemsEnabled(depsToEnable, true);
            this.setItemsEnabled(targets, true);
            this.refreshAfterStateChange();
        }, title, message, enableLabel, Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * The translated prefix takes both names, and the conflict word is appended after it in dark
     * red.
     */
    private Component buildConflictLine(String left, String right) {
        return Component.m_237110_("dlc_manager.batch.conflicts_line_prefix", left, right)
                .m_7220_(Component.m_237115_("dlc_manager.conflict.word").m_130940_(ChatFormatting.DARK_RED));
    }

    /**
     * Newlines go only between entries; an empty list yields an empty component.
     */
    private Component joinLines(List<Component> lines) {
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.m_7220_(Component.m_237113_("\n"));
            }
            result = result.m_7220_(lines.get(i));
        }
        return result;
    }

    private HeaderLabels getHeaderLabels() {
        if (this.activeFilter == null) {
            return new HeaderLabels(
                    StringUtils.translate("dlc_manager.enable_all"),
                    StringUtils.translate("dlc_manager.disable_all"),
                    StringUtils.translate("dlc_manager.all_enabled"),
                    StringUtils.translate("dlc_manager.all_disabled"));
        }
        String typeName = StringUtils.translate(this.activeFilter.getDisplayKey());
        return new HeaderLabels(
                StringUtils.translate("dlc_manager.enable_all_type", typeName),
                StringUtils.translate("dlc_manager.disable_all_type", typeName),
                StringUtils.translate("dlc_manager.all_enabled_type", typeName),
                StringUtils.translate("dlc_manager.all_disabled_type", typeName));
    }

    private static final class HeaderLabels {
        private final String enableLabel;
        private final String disableLabel;
        private final String enableDone;
        private final String disableDone;

        private HeaderLabels(String enableLabel, String disableLabel, String enableDone, String disableDone) {
            this.enableLabel = enableLabel;
            this.disableLabel = disableLabel;
            this.enableDone = enableDone;
            this.disableDone = disableDone;
        }
    }

    @Override
    protected void closeGui(boolean closeInGame) {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        super.closeGui(closeInGame);
    }

    /**
     * Same discarding as closeGui, then a new TitleScreen is passed to m_91152_ instead of parent.
     */
    private void returnToMainMenu() {
        if (this.hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(this.presetSnapshot);
        }
        DlcRuntimeState.clearOverrides();
        Minecraft.m_91087_().m_91152_(new TitleScreen());
    }

    /**
     * Runs once per instance. Later initGui passes, such as after the preset manager, keep the
     * first snapshot, so preset changes made there still count and can be rolled back; with the
     * feature off the snapshot stays empty.
     */
    private void capturePresetSnapshot() {
        if (this.presetSnapshotCaptured) {
            return;
        }
        if (!DlcPathConfig.isPresetFuncOn()) {
            this.presetSnapshot.clear();
            this.presetSnapshotCaptured = true;
            return;
        }
        this.presetSnapshot.clear();
        this.presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds());
        this.presetSnapshotCaptured = true;
    }

    /**
     * False with the feature off or before the snapshot exists; otherwise compares the current
     * enabled IDs with the snapshot as sets.
     */
    private boolean hasPresetChanges() {
        if (!DlcPathConfig.isPresetFuncOn()) {
            return false;
        }
        if (!this.presetSnapshotCaptured) {
            return false;
        }
        return !DlcPresetRuntimeState.getEnabledPresetIds().equals(this.presetSnapshot);
    }

    /**
     * Package-private. Without a list widget or scrollbar it does nothing and leaves any earlier
     * saved position pending.
     */
    void rememberListScroll() {
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null) {
            return;
        }
        this.savedScrollOffset = this.getListWidget().getScrollbar().getValue();
        this.savedScrollFilter = this.activeFilter;
        this.restoreScrollPending = true;
    }

    /**
     * Applies the saved offset once, clamped to the current maximum: 300 with a maximum of 120
     * becomes 120. A filter change since saving cancels it; a missing widget keeps it pending for
     * the next call.
     */
    private void restoreListScroll() {
        if (!this.restoreScrollPending) {
            return;
        }
        if (this.getListWidget() == null || this.getListWidget().getScrollbar() == null) {
            return;
        }
        if (this.savedScrollFilter != this.activeFilter) {
            this.restoreScrollPending = false;
            return;
        }
        GuiScrollBar scrollBar = this.getListWidget().getScrollbar();
        scrollBar.setValue(Math.min(this.savedScrollOffset, scrollBar.getMaxValue()));
        this.restoreScrollPending = false;
    }

    /**
     * A directory is mirrored under target, each directory created before its files are visited
     * and existing files replaced; a single file gets its parent directories created first.
     * Example: source/a/b.png lands at target/a/b.png.
     */
    private void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Width of the longer label, so a button fits both texts it may show.
     */
    private int maxTextWidth(String first, String second) {
        return Math.max(this.textRenderer.m_92895_(first), this.textRenderer.m_92895_(second));
    }

    /**
     * Shows a start toast, starts the reload through m_91391_ and queues a done toast on the
     * client thread when it finishes. Any Throwable while starting yields an already completed
     * future, so the caller's follow-up still runs.
     */
    private CompletableFuture<Void> tryReloadResources() {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.toast.reload_title"),
                    Component.m_237115_("dlc_manager.toast.reload_start"));

            CompletableFuture<Void> future = minecraft.m_91391_();
            future.thenRun(() -> {
                minecraft.execute(() -> SystemToast.m_94869_(
                        minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.toast.reload_title"),
                        Component.m_237115_("dlc_manager.toast.reload_done")));
            });
            return future;
        } catch (Throwable e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Non-mod items take their current state as the new baseline after a reload; MOD items keep
     * the old one and stay pending.
     */
    private void updateBaselineAfterReload() {
        for (DlcItem item : this.allItems) {
            if (item.getType() == DlcType.MOD) {
                continue;
            }
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
        }
    }

    /**
     * Starts from the repository's selection in its order after repo.m_10506_(), adds or removes
     * each RESOURCE_PACK item's pack ID by its enabled flag, then writes the set to the repository
     * and to minecraft.f_91066_.f_92117_ and calls m_92169_. Any Throwable stops the loop and
     * shows the error in a toast, and the selection is then not written back.
     */
    private void updateResourcePackSelection() {
        Minecraft minecraft = Minecraft.m_91087_();
        PackRepository repo = minecraft.m_91099_();
        try {
            repo.m_10506_();
            Set<String> selected = new LinkedHashSet<>(repo.m_10523_());
            for (DlcItem item : this.allItems) {
                if (item.getType() != DlcType.RESOURCE_PACK) {
                    continue;
                }
                String fileName = item.getSourcePath().getFileName().toString();
                String packId = this.resolvePackId(repo, fileName);
                // Enabled pack not known to the repository yet: copy it into the resource pack folder first
                if (item.isEnabled() && packId == null) {
                    Path target = minecraft.m_245161_().resolve(fileName);
                    this.copyRecursive(item.getSourcePath(), target);
                    repo.m_10506_();
                    packId = this.resolvePackId(repo, fileName);
                }
                // Disabled packs the repository does not know, and copies that still found no ID,
                // are left out of the selection change.
                if (packId == null) {
                    continue;
                }
                if (item.isEnabled()) {
                    selected.add(packId);
                } else {
                    selected.remove(packId);
                }
            }
            repo.m_10509_(selected);
            minecraft.f_91066_.f_92117_ = new ArrayList<>(selected);
            minecraft.f_91066_.m_92169_();
        } catch (Throwable e) {
            SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.toast.reload_title"), Component.m_237110_("dlc_manager.required.error", e.toString()));
        }
    }

    /**
     * Tries file/ plus the name, then the bare name, then any ID ending in a slash and the name;
     * null when none matches. Example: foo.zip is looked up first as file/foo.zip.
     */
    private String resolvePackId(PackRepository repo, String fileName) {
        String fileId = "file/" + fileName;
        if (repo.m_10515_(fileId)) {
            return fileId;
        }
        if (repo.m_10515_(fileName)) {
            return fileName;
        }
        for (String id : repo.m_10514_()) {
            // Only a whole file name after a path separator matches, so "file/mypack.zip" is not
            // taken for "pack.zip".
            if (id.endsWith("/" + fileName)) {
                return id;
            }
        }
        return null;
    }
}
