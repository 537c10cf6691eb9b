/*
 * Shows the DLC update history as rows, each with its own action button, and runs imports,
 * rollbacks, re-applies and pack release checks from them. refreshData takes a snapshot from
 * DlcUpdateRuntime and the self-update history, hands both to DlcUpdateRowPlanner, and splits the
 * planned rows into four parallel lists that share one index: history, rollbackTargets, rowActions
 * and rowTypes. buildWidgets then creates one hidden button per row, and on each frame
 * drawHistoryList moves only the buttons of visible rows into place. Long operations run on named
 * background threads and return their results through Minecraft.execute. While one runs, the
 * applyingUpdates flag blocks new starts, turns buttons off and is the value m_6913_ and m_7379_
 * read.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateManagerScreen extends Screen {
    /**
     * Screen restored by the back button and by m_7379_; it is also passed on to no other screen.
     */
    private final Screen parent;

    private Button importButton;
    private Button urlButton;
    private Button packUpdateCheckButton;
    private Button backButton;

    /**
     * Index of the first history row drawn. drawHistoryList clamps it to maxScroll, and m_6050_
     * moves it by one row per event.
     */
    private int scrollIndex;
    private List<DlcUpdateMeta> history = List.of();
    /**
     * Mutable and refilled by buildWidgets; button i belongs to row i of the other row lists, and
     * the click handler finds its row by looking itself up here.
     */
    private List<Button> rollbackButtons = new ArrayList<>();
    /**
     * Holds each planned row's oldVersion, which is the target for both rollback kinds; a null or
     * blank entry makes that row's click do nothing.
     */
    private List<String> rollbackTargets = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<DlcUpdateRowPlanner.Type> rowTypes = List.of();

    private String currentVersion;
    private String baseVersion;
    private String rollbackFrom;
    private boolean rolledBackMode;
    private DlcUpdateService.UpdateCheckResult updateCheck;
    /**
     * Copied from the plan. When true, render adds one 12-pixel description line, and m_6050_ must
     * add the same 12 to its list top.
     */
    private boolean hasVisibleUpdates;
    /**
     * Set for the whole run of a background apply or rollback, and cleared inside the callback
     * handed to Minecraft.execute, so new starts and button states check it on the client thread.
     */
    private boolean applyingUpdates;


    public DlcUpdateManagerScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.update.manager_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Every call reloads the snapshot and rebuilds all widgets, so the screen reflects the
        // update state as it is on each call.
        refreshData();
    }

    /**
     * Public entry that reloads state and rebuilds widgets; within this class it also runs after a
     * remote-add apply with nothing left to download, and after an import whose manifest has no
     * version info.
     */
    public void refreshData() {
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
        currentVersion = snapshot.currentVersion;
        baseVersion = snapshot.baseVersion;
        rollbackFrom = snapshot.rollbackFrom;
        rolledBackMode = snapshot.rolledBackMode;
        updateCheck = snapshot.updateCheck;
        hasVisibleUpdates = false;
        DlcSelfUpdateService.SelfUpdateHistory selfHistory = DlcSelfUpdateService.loadHistory();
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(
                snapshot.history,
                selfHistory,
                updateCheck,
                rolledBackMode,
                currentVersion);
        // The rows are copied in plan order into four lists of equal length, so index i names the
        // same row in each; buildWidgets, drawHistoryList and the click handler all depend on
        // this.
        List<DlcUpdateMeta> rows = new ArrayList<>(plan.rows.size());
        List<String> targets = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> actions = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Type> types = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            rows.add(row.meta);
            targets.add(row.oldVersion);
            actions.add(row.action);
            types.add(row.type);
        }
        hasVisibleUpdates = plan.hasVisibleUpdates;
        // The fields are replaced only after the loop finishes, so the four lists always change
        // together.
        history = rows;
        rollbackTargets = targets;
        rowActions = actions;
        rowTypes = types;
        buildWidgets();
    }

    /**
     * Places four bottom buttons in a centred row and one hidden action button per history row.
     * idealWidth is the share of f_96543_ - 40 left after three 10-pixel gaps, and it is used only
     * when it falls strictly between 80 and 120. For example, f_96543_ = 400 gives maxWidth 360
     * and idealWidth 82, so totalWidth is 358 and startX is 21. With 600, idealWidth is 132, so
     * the width stays at 120 and startX is 45. With 300, idealWidth is 57, so the width stays at
     * 120 and startX is clamped to 20.
     */
    private void buildWidgets() {
        this.m_169413_();
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.f_96544_ - 40;
        int spacing = 10;
        int maxWidth = this.f_96543_ - 40;
        int idealWidth = (maxWidth - spacing * 3) / 4;
        if (idealWidth > 80 && idealWidth < buttonWidth) {
            buttonWidth = idealWidth;
        }
        int totalWidth = buttonWidth * 4 + spacing * 3;
        int startX = Math.max(20, (this.f_96543_ - totalWidth) / 2);

        importButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import"), button -> importUpdate())
                .m_252987_(startX, y, buttonWidth, buttonHeight)
                .m_253136_();
        int urlX = startX + buttonWidth + spacing;
        // Opens DlcUpdateUrlScreen with this screen as its parent.
        urlButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_url"), button -> Minecraft.m_91087_().m_91152_(new DlcUpdateUrlScreen(this)))
                .m_252987_(urlX, y, buttonWidth, buttonHeight)
                .m_253136_();
        int packCheckX = urlX + buttonWidth + spacing;
        packUpdateCheckButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.check_button"), button -> checkPackUpdate())
                .m_252987_(packCheckX, y, buttonWidth, buttonHeight)
                .m_253136_();
        // The button is made active only when a GitHub repo URL is configured; this is checked
        // here at build time, and checkPackUpdate checks it again on each click.
        packUpdateCheckButton.f_93623_ = hasPackUpdateRepoConfigured();
        int backX = packCheckX + buttonWidth + spacing;
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), button -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(backX, y, buttonWidth, buttonHeight)
                .m_253136_();

        this.m_142416_(importButton);
        this.m_142416_(urlButton);
        this.m_142416_(packUpdateCheckButton);
        this.m_142416_(backButton);

        // Clearing the list first keeps it one-to-one with the current rows after each rebuild.
        rollbackButtons.clear();
        for (int i = 0; i < history.size(); i++) {
            // If the lists ever differ in length, a row with no action falls back to NONE and
            // still gets a button, so button indices stay in line with history.
            DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            Component label;
            // NONE and any other unlisted action fall to the default rollback label, as do
            // ROLLBACK and MANAGER_ROLLBACK.
            switch (action) {
                case MANAGER_ROLLBACK:
                    label = Component.m_237115_("dlc_manager.update.rollback");
                    break;
                case REUPDATE:
                    label = Component.m_237115_("dlc_manager.update.reapply");
                    break;
                case UPDATE:
                    label = Component.m_237115_("dlc_manager.update.apply");
                    break;
                case ROLLBACK:
                default:
                    label = Component.m_237115_("dlc_manager.update.rollback");
                    break;
            }
            // REUPDATE and UPDATE buttons are 80 wide and all others 50; drawHistoryList repeats
            // this rule to place them, so the two must stay in sync.
            int buttonW = action == DlcUpdateRowPlanner.Action.REUPDATE
                    || action == DlcUpdateRowPlanner.Action.UPDATE ? 80 : 50;
            Button rollback = Button.m_253074_(label, btn -> {
                    // The row index is looked up at click time rather than captured, so the
                    // handler always reads the lists current at that moment.
                    int idx = rollbackButtons.indexOf(btn);
                    if (idx >= 0 && idx < rowActions.size()) {
                        DlcUpdateRowPlanner.Action chosen = rowActions.get(idx);
                        if (chosen == DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK) {
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmManagerRollback(target);
                            }
                        } else if (chosen == DlcUpdateRowPlanner.Action.ROLLBACK) {
                            String target = rollbackTargets.get(idx);
                            if (target != null && !target.isBlank()) {
                                confirmRollback(target);
                            }
                        } else if (chosen == DlcUpdateRowPlanner.Action.REUPDATE
                                || chosen == DlcUpdateRowPlanner.Action.UPDATE) {
                            // REUPDATE and UPDATE both open the re-apply confirmation for the
                            // row's old-to-new version pair.
                            DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                            if (meta != null) {
                                confirmReupdate(meta.getDlcOld(), meta.getDlcNew());
                            }
                        }
                    }
                })
                .m_252987_(-10000, -10000, buttonW, 16)
                .m_253136_();
            rollback.f_93624_ = false;
            this.m_142416_(rollback);
            rollbackButtons.add(rollback);
        }
        // Buttons rebuilt while an apply or rollback runs, such as on a resize, stay disabled.
        if (applyingUpdates) {
            setApplyingUpdates(true);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 16;
        // baseVersion, currentVersion and rollbackFrom come straight from the snapshot and are not
        // checked for null here.
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        if (rolledBackMode) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.rollback_info", rollbackFrom, currentVersion), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (hasVisibleUpdates) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawHistoryList(guiGraphics, y, mouseX, mouseY);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the visible slice of rows, positions their buttons, and then draws the tooltip and
     * scroll bar. maxVisible is the whole number of 20-pixel lines between startY and f_96544_ -
     * 60, but at least 1. For example, f_96544_ = 240 and startY = 64 give 116 pixels, so 5
     * visible rows; with 12 rows, maxScroll is 7.
     */
    private void drawHistoryList(GuiGraphics guiGraphics, int startY, int mouseX, int mouseY) {
        int listTop = startY;
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping here covers a list that shrank after a refresh or a change to f_96544_, either
        // of which can leave scrollIndex past the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        int visibleEnd = Math.min(totalLines, scrollIndex + maxVisible);
        for (int i = scrollIndex; i < visibleEnd; i++) {
            DlcUpdateMeta meta = history.get(i);
            String label = meta.getDlcOld() + " -> " + meta.getDlcNew();
            // A row with no planned type is drawn as a plain UPDATE row.
            DlcUpdateRowPlanner.Type type = i < rowTypes.size() ? rowTypes.get(i) : DlcUpdateRowPlanner.Type.UPDATE;
            if (type == DlcUpdateRowPlanner.Type.MANAGER) {
                label = Component.m_237115_("dlc_manager.update.manager_prefix").getString() + label;
            }
            // Rows offered for re-apply get the rolled-back suffix so they read differently from
            // rows offering a rollback.
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                label = label + " " + Component.m_237115_("dlc_manager.update.rolled_back").getString();
            }
            guiGraphics.m_280056_(this.f_96547_, label, 24, y + 6, 0xE6E6E6, false);
            int buttonWidth = i < rowActions.size()
                    && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
            int buttonHeight = 16;
            // Buttons are right-aligned to f_96543_ - 24 and sit 2 pixels below the top of their
            // line, so a 16-pixel button fits inside the 20-pixel line.
            int buttonX = this.f_96543_ - 24 - buttonWidth;
            int buttonY = y + 2;
            if (i >= 0 && i < rollbackButtons.size()) {
                Button rollback = rollbackButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size()
                        ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
                // A NONE row keeps its button hidden and parked off-position, so it cannot be
                // clicked.
                boolean enabled = action != DlcUpdateRowPlanner.Action.NONE;
                rollback.f_93624_ = enabled;
                // While an apply or rollback runs the button is shown but cannot start another.
                rollback.f_93623_ = enabled && !applyingUpdates;
                if (enabled) {
                    rollback.m_252865_(buttonX);
                    rollback.m_253211_(buttonY);
                } else {
                    rollback.m_252865_(-10000);
                    rollback.m_253211_(-10000);
                }
            }
            y += lineHeight;
        }
        // Buttons of rows scrolled out of view are hidden and parked off-position, so they cannot
        // be clicked at the place they held in an earlier frame.
        for (int i = 0; i < rollbackButtons.size(); i++) {
            if (i < scrollIndex || i >= visibleEnd) {
                Button rollback = rollbackButtons.get(i);
                rollback.f_93624_ = false;
                rollback.m_252865_(-10000);
                rollback.m_253211_(-10000);
            }
        }
        renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, totalLines, maxVisible, maxScroll, mouseX, mouseY, history);
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    /**
     * Shows the hovered row's changelog in the current language. The row is chosen from mouseY
     * alone: for example, listTop 64 and mouseY 107 give (107 - 64) / 20 = 2, so the row is
     * scrollIndex + 2. mouseX only positions the tooltip. A null meta, a blank changelog or a
     * position past the visible slice shows nothing.
     */
    private void renderChangelogTooltip(GuiGraphics guiGraphics, int listTop, int listBottom, int lineHeight, int totalLines,
                                        int maxVisible, int maxScroll,
                                        int mouseX, int mouseY, List<DlcUpdateMeta> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return;
        }
        int hoverIndex = scrollIndex + Math.max(0, (mouseY - listTop) / lineHeight);
        if (hoverIndex < scrollIndex || hoverIndex >= rows.size() || hoverIndex >= scrollIndex + maxVisible) {
            return;
        }
        DlcUpdateMeta meta = rows.get(hoverIndex);
        String lang = CrossPlatformRuntime.languageCode();
        String changelog = meta == null ? "" : meta.resolveChangelog(lang);
        if (changelog == null || changelog.isBlank()) {
            return;
        }
        // Lines wrap at f_96543_ - 60, with a floor of 120 pixels, below a translated title line.
        int maxWidth = Math.max(120, this.f_96543_ - 60);
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth));
        lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(changelog), maxWidth));
        guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Must match the y offsets that m_88315_ adds before the list: title and two version lines
        // (20+16+14+14 = 64), plus 12 for each optional line. The list geometry here is recomputed
        // independently, so changes to the header layout in render must be mirrored here.
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Rolls the DLC back to targetVersion on a background thread; a blank target or a run already
     * in progress returns at once.
     */
    private void startRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank() || applyingUpdates) {
            return;
        }
        // Import and back are disabled here, and applyingUpdates is set, so the row buttons stay
        // off and Escape cannot close the screen until the rollback reports back.
        applyingUpdates = true;
        if (importButton != null) {
            importButton.f_93623_ = false;
        }
        if (backButton != null) {
            backButton.f_93623_ = false;
        }
        // The result is handed back through execute, so the flag is cleared and
        // DlcUpdateResultScreen, with this screen as parent, is shown on the client thread for
        // either outcome.
        new Thread(() -> {
            DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(targetVersion);
            Minecraft.m_91087_().execute(() -> {
                applyingUpdates = false;
                if (!result.isSuccess()) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            true,
                            Component.m_237115_("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-update-rollback").start();
    }

    /**
     * The target only gates the start: DlcSelfUpdateService.rollbackToPrevious takes no version.
     * The confirm screen stays up during the run, and a second accept there is stopped by
     * applyingUpdates.
     */
    private void startManagerRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank() || applyingUpdates) {
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            boolean ok = DlcSelfUpdateService.rollbackToPrevious();
            Minecraft.m_91087_().execute(() -> {
                setApplyingUpdates(false);
                if (!ok) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            true,
                            Component.m_237115_("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-selfupdate-rollback").start();
    }

    /**
     * Both answers return to this screen; only an accept also starts the rollback, and the message
     * shows targetVersion.
     */
    private void confirmRollback(String targetVersion) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                // The manager is shown again while the rollback runs, so the confirm screen cannot
                // start a second one.
                Minecraft.m_91087_().m_91152_(this);
                startRollback(targetVersion);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Uses the same title and message keys as confirmRollback. On accept it starts the self-update
     * rollback while the confirm screen is still showing.
     */
    private void confirmManagerRollback(String targetVersion) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startManagerRollback(targetVersion);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * The update chain is resolved on the calling thread before any state changes. If it is null
     * or empty, the failure screen is shown and applyingUpdates is never set.
     */
    private void startReupdate(String dlcOld, String dlcNew) {
        // The confirm screen stays up during the apply, so a second accept is ignored here.
        if (dlcOld == null || dlcNew == null || applyingUpdates) {
            return;
        }
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(dlcOld, dlcNew, true);
        if (chain == null || chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        setApplyingUpdates(true);
        new Thread(() -> {
            // Passes the chain with false as the second argument and null as the check, so
            // handleReupdateResult runs a fresh update check if files turn out to be missing.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            Minecraft.m_91087_().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-reapply").start();
    }

    /**
     * Resolves the chain here only to build the changelog text; startReupdate resolves it again on
     * accept, so the two resolutions can differ if state changes in between.
     */
    private void confirmReupdate(String dlcOld, String dlcNew) {
        String changelog = DlcUpdateService.buildChangelogText(
                DlcUpdateService.resolveUpdateChainTo(dlcOld, dlcNew, true),
                CrossPlatformRuntime.languageCode());
        confirmReupdateNow(dlcOld, dlcNew, changelog);
    }

    private void confirmReupdateNow(String dlcOld, String dlcNew, String changelog) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(dlcOld, dlcNew, changelog);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startReupdate(dlcOld, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * With a non-blank changelog the message is the confirmation text, a blank line, the changelog
     * title, a line break and then the changelog; otherwise it is the confirmation text alone.
     */
    private Component buildReupdateMessage(String dlcOld, String dlcNew, String changelog) {
        Component base = Component.m_237110_("dlc_manager.update.confirm_reapply", dlcOld, dlcNew);
        if (changelog != null && !changelog.isBlank()) {
            return Component.m_237119_()
                    .m_7220_(base)
                    .m_130946_("\n\n")
                    .m_7220_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"))
                    .m_130946_("\n")
                    .m_7220_(Component.m_237113_(changelog));
        }
        return base;
    }

    /**
     * The flag is cleared first so the screens that follow are not blocked. Outcomes are checked
     * in order: missing files go to DlcUpdateMissingScreen, which runs checkForUpdates(true) on
     * this thread when check is null; then a failure; then any follow-up downloads; and only then
     * the success screen.
     */
    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult missingCheck = check == null ? DlcUpdateService.checkForUpdates(true) : check;
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(this, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                this,
                true,
                Component.m_237115_("dlc_manager.update.success")));
    }

    /**
     * Returns true only when it has already switched screens. A required add takes precedence: if
     * one is present and nothing required is missing, it returns false without looking at remote
     * adds, so the success screen follows. A remote add with nothing missing refreshes and
     * re-shows this screen in place of the success screen.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(this, missing));
                return true;
            }
            return false;
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(this, missing));
                return true;
            }
            refreshData();
            Minecraft.m_91087_().m_91152_(this);
            return true;
        }
        return false;
    }

    /**
     * Sets the flag and the active state of the import, URL and back buttons.
     * packUpdateCheckButton is left alone, because checkPackUpdate turns it off and on around its
     * own request.
     */
    private void setApplyingUpdates(boolean applying) {
        applyingUpdates = applying;
        if (importButton != null) {
            importButton.f_93623_ = !applying;
        }
        if (urlButton != null) {
            urlButton.f_93623_ = !applying;
        }
        if (backButton != null) {
            backButton.f_93623_ = !applying;
        }
        // Row buttons are changed too, but drawHistoryList sets their active flag from the row
        // action and applyingUpdates on every frame.
        for (Button button : rollbackButtons) {
            button.f_93623_ = !applying;
        }
    }

    @Override
    public boolean m_6913_() {
        return !applyingUpdates;
    }

    @Override
    public void m_7379_() {
        // While a run is in progress this does nothing; otherwise it shows parent.
        if (applyingUpdates) {
            return;
        }
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Imports a picked zip and then offers to apply it. A null pick ends quietly. A package that
     * fails to parse, lacks manifest version info or fails isImportPackageValid gives the
     * invalid-import toast. A failed import gives the missing-root toast. Otherwise the re-apply
     * confirmation opens for the manifest's old and new versions.
     */
    private void importUpdate() {
        Path picked = DlcUpdateFilePicker.pickUpdateZip("Import Update");
        if (picked == null) {
            return;
        }
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(picked);
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                || !DlcUpdateService.isImportPackageValid(picked)) {
            showToast(Component.m_237115_("dlc_manager.update.manager_title"), Component.m_237115_("dlc_manager.update.import_invalid"));
            return;
        }
        if (!DlcUpdateService.importUpdatePackage(picked)) {
            showToast(Component.m_237115_("dlc_manager.update.manager_title"), Component.m_237115_("dlc_manager.update.dlc_root_missing"));
            return;
        }
        DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
        if (info != null) {
            confirmReupdate(info.getDlcOld(), info.getDlcNew());
        } else {
            refreshData();
        }
    }

    /**
     * Asks for pack release updates on a background thread. A missing repo URL returns at once.
     * Blank base or current versions are sent as 1.0.0. The button stays off until the result
     * arrives back on the client thread.
     */
    private void checkPackUpdate() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        if (repoUrl == null || repoUrl.isBlank()) {
            return;
        }
        if (packUpdateCheckButton != null) {
            packUpdateCheckButton.f_93623_ = false;
        }
        String base = (baseVersion == null || baseVersion.isBlank()) ? "1.0.0" : baseVersion;
        String dlc = (currentVersion == null || currentVersion.isBlank()) ? "1.0.0" : currentVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result = null;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcPathConfig.getModpackUrl(),
                        repoUrl,
                        base,
                        dlc,
                        DlcPackReleaseUpdateService.Side.CLIENT);
            } catch (Exception ex) {
                // An exception is treated the same as a null result, which falls through to the
                // no-updates toast rather than the error toast.
                result = null;
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            Minecraft.m_91087_().execute(() -> {
                if (packUpdateCheckButton != null) {
                    packUpdateCheckButton.f_93623_ = true;
                }
                // An available update opens DlcPackReleaseUpdateScreen, a non-blank error message
                // shows check_failed with that text, and any other result shows no_updates.
                if (finalResult != null && finalResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(this, finalResult));
                    return;
                }
                if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                            Component.m_237110_("dlc_manager.pack_update.check_failed", finalResult.error));
                    return;
                }
                showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                        Component.m_237115_("dlc_manager.pack_update.no_updates"));
            });
        }, "dlc-pack-update-check-manual").start();
    }

    /**
     * True only for a non-null, non-blank repo URL; it is read once in buildWidgets to set the
     * check button's state.
     */
    private boolean hasPackUpdateRepoConfigured() {
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        return repoUrl != null && !repoUrl.isBlank();
    }

    private void showToast(Component title, Component desc) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Shows the toast under the PERIODIC_NOTIFICATION id.
        SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, title, desc);
    }

    /**
     * Draws a track and a thumb whose height is the visible share of the track, with a minimum of
     * 12. For example, a 116-pixel track with 5 of 12 rows visible gives a thumb of 116 * 5 / 12 =
     * 48 pixels and 68 pixels of travel. At scrollIndex 3 of 7 the thumb sits 29 pixels down, and
     * at 7 it reaches the bottom.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = (bottom - top);
        // Travel is at least 1, so a thumb as tall as the track still gives a valid position.
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / (float) maxScroll * (float) maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }
}
