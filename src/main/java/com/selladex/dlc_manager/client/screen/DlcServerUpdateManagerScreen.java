/*
 * Shows a remote server's DLC update history and lets the user apply, re-apply or roll back
 * entries, import an update file, push the local update folder, and check for a pack release.
 * refreshData clears the row state, rebuilds the buttons and fetches the server's update state on
 * a background thread. It then hands the result back to the client thread, which fills the
 * parallel lists rows, rowActions, actionOld and actionNew by index and rebuilds the widgets. Each
 * remote operation runs on its own thread and reports back through Minecraft.m_91087_().execute.
 * The applying flag, set through setApplying, disables buttons while an operation runs.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerUpdateState;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * One screen per server entry; every network call goes through DlcServerConnection with this
 * entry, and every result comes back to the client thread before any field or widget is touched.
 */
public class DlcServerUpdateManagerScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;

    /**
     * These four lists are always replaced together by buildRows or refreshData, and index i in
     * each describes the same history row.
     */
    private List<DlcUpdateMeta> rows = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<String> actionOld = List.of();
    private List<String> actionNew = List.of();
    /**
     * Holds one button per row, in the same order as rows; click handlers and drawHistoryList find
     * a row by a button's position here.
     */
    private final List<Button> actionButtons = new ArrayList<>();

    private Button importButton;
    private Button pushUpdateButton;
    private Button urlButton;
    private Button packUpdateCheckButton;
    private Button backButton;

    /**
     * Empty until a fetch succeeds; null versions from the server are also stored as empty
     * strings.
     */
    private String currentVersion = "";
    private String baseVersion = "";
    /**
     * Stays null until a fetch succeeds, and may be null or blank afterwards; rolledBackMode is
     * derived from it.
     */
    private String rollbackFrom;
    private boolean rolledBackMode;
    private boolean hasVisibleUpdates;
    /**
     * True from the start of refreshData until its fetch thread reports back; import and push are
     * refused while it is set.
     */
    private boolean loading;
    private boolean loadFailed;
    private boolean applying;
    /**
     * First visible row of the history list; drawHistoryList clamps it whenever the row count or
     * page size shrinks.
     */
    private int scrollIndex;
    // The automatic pack release check runs only once per game session
    private static final AtomicBoolean PACK_RELEASE_CHECKED_ONCE = new AtomicBoolean(false);
    /**
     * Both URLs are trimmed and empty when the server sends none; a blank repo URL keeps the pack
     * check button disabled.
     */
    private String packUpdateRepoUrl = "";
    private String packModpackUrl = "";

    /**
     * parent is the screen the Back button returns to, and entry names the server that every
     * request targets.
     */
    public DlcServerUpdateManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.update.manager_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        // A re-init while an operation runs, such as a resize, keeps the flag that refreshData
        // resets, so the operation's buttons stay disabled until it ends.
        boolean running = applying;
        refreshData();
        setApplying(running);
    }

    /**
     * Resets the screen to its loading state and starts a new fetch; any older state is dropped
     * before the thread starts, so the list shows the checking message until the result arrives.
     */
    void refreshData() {
        loading = true;
        loadFailed = false;
        applying = false;
        rows = List.of();
        rowActions = List.of();
        actionOld = List.of();
        actionNew = List.of();
        buildWidgets();
        // The fetch and the optional release check both run off the client thread, so a slow
        // server only delays the list, not the game.
        new Thread(() -> {
            DlcServerUpdateState state;
            try {
                state = DlcServerConnection.fetchUpdateState(entry, 8000);
            } catch (Exception e) {
                // Any exception is turned into a null state, which the client-thread callback
                // treats as a load failure.
                state = null;
            }
            boolean shouldCheckPackUpdate = false;
            DlcPackReleaseUpdateService.CheckResult packUpdateResult = null;
            if (state != null) {
                // The once-per-session flag is claimed only after a successful fetch, so a failed
                // fetch does not use up the automatic check; because the flag is static, the first
                // successful refresh of any instance claims it.
                shouldCheckPackUpdate = PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true);
            }
            // If the server has no repo configured the flag is still consumed, so the automatic
            // check is not tried again this session.
            if (state != null
                    && shouldCheckPackUpdate
                    && state.updateGithubRepo != null
                    && !state.updateGithubRepo.isBlank()) {
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                        state.modpackUrl,
                        state.updateGithubRepo,
                        state.baseVersion,
                        state.dlcVersion,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            }
            // Effectively final copies are needed so the client-thread lambda can capture the
            // values.
            DlcServerUpdateState finalState = state;
            boolean finalShouldCheckPackUpdate = shouldCheckPackUpdate;
            DlcPackReleaseUpdateService.CheckResult finalPackUpdateResult = packUpdateResult;
            // All field updates and widget rebuilding happen inside this task on the client
            // thread, never on the fetch thread.
            Minecraft.m_91087_().execute(() -> {
                loading = false;
                if (finalState == null) {
                    loadFailed = true;
                    buildWidgets();
                    return;
                }
                loadFailed = false;
                baseVersion = finalState.baseVersion == null ? "" : finalState.baseVersion;
                currentVersion = finalState.dlcVersion == null ? "" : finalState.dlcVersion;
                packUpdateRepoUrl = finalState.updateGithubRepo == null ? "" : finalState.updateGithubRepo.trim();
                packModpackUrl = finalState.modpackUrl == null ? "" : finalState.modpackUrl.trim();
                rollbackFrom = finalState.rollbackFrom;
                // Rolled-back mode needs a non-blank rollbackFrom that differs from the current
                // version: rollbackFrom "1.2.0" with current "1.1.0" gives true, while equal
                // values give false.
                rolledBackMode = rollbackFrom != null && !rollbackFrom.isBlank() && !rollbackFrom.equals(currentVersion);
                // Rows are built before widgets because buildWidgets creates one action button per
                // row.
                buildRows(finalState);
                buildWidgets();
                // The release screen opens automatically only on the check started by this
                // refresh, with this screen as its parent.
                if (finalShouldCheckPackUpdate && finalPackUpdateResult != null && finalPackUpdateResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(this, finalPackUpdateResult, entry));
                }
            });
        }, "dlc-server-update-refresh").start();
    }

    /**
     * Flattens the planner's rows into four parallel lists of equal size, so an index read in a
     * click handler or in drawing refers to the same row in each; the planner gets rolledBackMode
     * and currentVersion, so both must be set first.
     */
    private void buildRows(DlcServerUpdateState state) {
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planServerRows(
                state.history,
                state.updates,
                rolledBackMode,
                currentVersion
        );
        List<DlcUpdateMeta> list = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> actions = new ArrayList<>(plan.rows.size());
        List<String> olds = new ArrayList<>(plan.rows.size());
        List<String> news = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            list.add(row.meta);
            actions.add(row.action);
            olds.add(row.oldVersion);
            news.add(row.newVersion);
        }
        // hasVisibleUpdates only controls the description line in rendering and shifts the list
        // down by 12.
        this.hasVisibleUpdates = plan.hasVisibleUpdates;
        this.rows = list;
        this.rowActions = actions;
        this.actionOld = olds;
        this.actionNew = news;
    }

    private void buildWidgets() {
        this.m_169413_();
        int buttonCount = 5;
        int margin = 12;
        int spacing = 8;
        // Layout example: with f_96543_ = 400, availableWidth is 376, each of the five buttons
        // gets (376 - 32) / 5 = 68, totalWidth is 372, and startX is max(12, 14) = 14; the 200
        // floor keeps the width at least 40 after clamping.
        int availableWidth = Math.max(200, this.f_96543_ - margin * 2);
        int buttonWidth = Math.min(110, Math.max(40, (availableWidth - spacing * (buttonCount - 1)) / buttonCount));
        int buttonHeight = 20;
        // The bottom button row sits 40 above f_96544_, below the history list that ends 60 above
        // it.
        int y = this.f_96544_ - 40;
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = Math.max(margin, (this.f_96543_ - totalWidth) / 2);
        this.importButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import"), btn -> importUpdate())
                .m_252987_(startX, y, buttonWidth, buttonHeight)
                .m_253136_();
        // Each button's x is the previous one's plus buttonWidth and spacing, giving the order
        // import, push, URL, pack check, back.
        int pushX = startX + buttonWidth + spacing;
        this.pushUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.update_push"), btn -> pushUpdates())
                .m_252987_(pushX, y, buttonWidth, buttonHeight)
                .m_253136_();
        int urlX = pushX + buttonWidth + spacing;
        this.urlButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_url"), btn -> Minecraft.m_91087_().m_91152_(new DlcServerUpdateUrlScreen(this, entry)))
                .m_252987_(urlX, y, buttonWidth, buttonHeight)
                .m_253136_();
        int packCheckX = urlX + buttonWidth + spacing;
        this.packUpdateCheckButton = Button.m_253074_(
                        Component.m_237115_("dlc_manager.pack_update.check_button"),
                        btn -> checkPackUpdate()
                )
                .m_252987_(packCheckX, y, buttonWidth, buttonHeight)
                .m_253136_();
        // Before the first successful fetch packUpdateRepoUrl is empty, so the pack check button
        // starts disabled; setApplying never changes this button.
        this.packUpdateCheckButton.f_93623_ = !packUpdateRepoUrl.isBlank();
        int backX = packCheckX + buttonWidth + spacing;
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(backX, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(importButton);
        this.m_142416_(pushUpdateButton);
        this.m_142416_(urlButton);
        this.m_142416_(packUpdateCheckButton);
        this.m_142416_(backButton);
        actionButtons.clear();
        // Exactly one action button is created per row, matching the row's index, so actionButtons
        // stays aligned with rows after every rebuild.
        for (int i = 0; i < this.rows.size(); i++) {
            // A row without an action is treated as NONE, which drawHistoryList keeps hidden and
            // inactive.
            DlcUpdateRowPlanner.Action action = i < this.rowActions.size() ? this.rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            Component label = switch (action) {
                case REUPDATE -> Component.m_237115_("dlc_manager.update.reapply");
                case UPDATE -> Component.m_237115_("dlc_manager.update.apply");
                // The default label covers both ROLLBACK and NONE; NONE buttons are never shown.
                default -> Component.m_237115_("dlc_manager.update.rollback");
            };
            // Apply and re-apply buttons are 80 wide, others 50; drawHistoryList repeats this rule
            // when placing buttons, so both must change together.
            int buttonW = (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
            Button actionButton = Button.m_253074_(label, btn -> {
                        // The row is found from the button's position in actionButtons at click
                        // time, and the lists are read then; a click whose index falls outside
                        // rowActions does nothing.
                        int idx = actionButtons.indexOf(btn);
                        if (idx < 0 || idx >= rowActions.size()) {
                            return;
                        }
                        DlcUpdateRowPlanner.Action chosen = rowActions.get(idx);
                        // Missing versions become null, which makes the confirm methods return
                        // without showing anything.
                        String oldVersion = idx < actionOld.size() ? actionOld.get(idx) : null;
                        String newVersion = idx < actionNew.size() ? actionNew.get(idx) : null;
                        if (chosen == DlcUpdateRowPlanner.Action.ROLLBACK) {
                            confirmRollback(oldVersion);
                        } else if (chosen == DlcUpdateRowPlanner.Action.REUPDATE) {
                            confirmReupdate(oldVersion, newVersion);
                        } else if (chosen == DlcUpdateRowPlanner.Action.UPDATE) {
                            confirmApply(oldVersion, newVersion);
                        }
                    })
                    // Placed off-screen until the history list positions it
                    .m_252987_(-10000, -10000, buttonW, 16)
                    .m_253136_();
            // Row buttons start invisible; only drawHistoryList makes them visible, and only for
            // rows on the current page.
            actionButton.f_93624_ = false;
            this.m_142416_(actionButton);
            actionButtons.add(actionButton);
        }
        // Buttons rebuilt while an operation runs stay disabled until it ends.
        setApplying(applying);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // The header lines start at 20 and advance by 16, 14 and 14, reaching 64, plus 12 for each
        // optional line; the list top in m_6050_ repeats this sum, so a change here must be
        // mirrored there.
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 16;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        if (rolledBackMode) {
            guiGraphics.m_280653_(this.f_96547_,
                    Component.m_237110_("dlc_manager.update.rollback_info", rollbackFrom, currentVersion),
                    centerX,
                    y,
                    0xE6E6E6
            );
            y += 12;
        }
        if (hasVisibleUpdates) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }
        // The list is drawn before the super call so the row buttons are moved into place before
        // the same frame continues.
        drawHistoryList(guiGraphics, y, mouseX, mouseY);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawHistoryList(GuiGraphics guiGraphics, int startY, int mouseX, int mouseY) {
        int listTop = startY;
        // Example: with f_96544_ = 240 and listTop 64, listBottom is 180, (180 - 64) / 20 gives 5
        // visible rows, and 8 rows give a maxScroll of 3.
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = rows.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamping here catches a shrink in row count or window height since the last scroll, so
        // the loop below never starts past the last page.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        // In the loading, failed and empty states rows is empty, so there are no action buttons to
        // place and an early return is enough.
        if (loading) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.update_checking"), this.f_96543_ / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }
        if (loadFailed) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.update_failed"), this.f_96543_ / 2, (listTop + listBottom) / 2, 0xFF7777);
            return;
        }
        if (rows.isEmpty()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.update_empty"), this.f_96543_ / 2, (listTop + listBottom) / 2, 0xC8C8C8);
            return;
        }

        int y = listTop;
        int visibleEnd = Math.min(totalLines, scrollIndex + maxVisible);
        for (int i = scrollIndex; i < visibleEnd; i++) {
            DlcUpdateMeta meta = rows.get(i);
            String label = meta.getDlcOld() + " -> " + meta.getDlcNew();
            // Re-apply rows get a rolled-back marker appended to the version pair.
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                label = label + " " + Component.m_237115_("dlc_manager.update.rolled_back").getString();
            }
            guiGraphics.m_280056_(this.f_96547_, label, 24, y + 6, 0xE6E6E6, false);

            int buttonWidth = (i < rowActions.size()
                    && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE)) ? 80 : 50;
            int buttonHeight = 16;
            // Buttons are right-aligned 24 pixels from the edge, and 2 pixels down in their
            // 20-pixel row so the 16-high button is centered.
            int buttonX = this.f_96543_ - 24 - buttonWidth;
            int buttonY = y + 2;
            if (i >= 0 && i < actionButtons.size()) {
                Button actionButton = actionButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
                // A row's button is shown and clickable only when it has a real action and nothing
                // is running; otherwise it is hidden and parked off-screen so it cannot take
                // clicks.
                boolean enabled = action != DlcUpdateRowPlanner.Action.NONE && !applying;
                actionButton.f_93624_ = enabled;
                actionButton.f_93623_ = enabled;
                if (enabled) {
                    actionButton.m_252865_(buttonX);
                    actionButton.m_253211_(buttonY);
                } else {
                    actionButton.m_252865_(-10000);
                    actionButton.m_253211_(-10000);
                }
            }
            y += lineHeight;
        }
        // Hide buttons of rows that are scrolled out of view
        for (int i = 0; i < actionButtons.size(); i++) {
            if (i < scrollIndex || i >= visibleEnd) {
                Button actionButton = actionButtons.get(i);
                actionButton.f_93624_ = false;
                actionButton.m_252865_(-10000);
                actionButton.m_253211_(-10000);
            }
        }
        // The tooltip and scroll bar use the same page values as the row loop, so hover and bar
        // stay in step with what is shown.
        renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, totalLines, maxVisible, mouseX, mouseY, rows);
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    /**
     * Shows the hovered row's changelog, resolved for the client's language, wrapped to the screen
     * width under a title line.
     */
    private void renderChangelogTooltip(GuiGraphics guiGraphics, int listTop, int listBottom, int lineHeight, int totalLines, int maxVisible, int mouseX, int mouseY, List<DlcUpdateMeta> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return;
        }
        // The hovered row is the mouse's row offset on the page: mouseY 45 below listTop with
        // lineHeight 20 gives offset 2, so row scrollIndex + 2.
        int hoverIndex = scrollIndex + Math.max(0, (mouseY - listTop) / lineHeight);
        // Pointers below the last row or past the visible page show nothing, even while still
        // above listBottom.
        if (hoverIndex < scrollIndex || hoverIndex >= rows.size() || hoverIndex >= scrollIndex + maxVisible) {
            return;
        }
        DlcUpdateMeta meta = rows.get(hoverIndex);
        String lang = CrossPlatformRuntime.languageCode();
        String changelog = meta == null ? "" : meta.resolveChangelog(lang);
        // Rows without a changelog in the resolved language get no tooltip.
        if (changelog == null || changelog.isBlank()) {
            return;
        }
        // Lines wrap to the screen width minus 60, but never narrower than 120.
        int maxWidth = Math.max(120, this.f_96543_ - 60);
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth));
        lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(changelog), maxWidth));
        guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Moves the list by exactly one row per wheel event, whatever the delta size: a positive delta
     * moves up, anything else down.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same list top as computed in the render method (20 + 16 + 14 + 14)
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = rows.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The event is consumed only when the list can scroll; otherwise it passes to the super
        // method.
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * The row's old version is the rollback target, and a null or blank target means nothing
     * happens.
     */
    private void confirmRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_rollback", targetVersion);
        // Whatever the answer, the confirm screen is replaced by this screen, so the user always
        // returns to the manager.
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
     * Re-apply shows both versions in the message and then runs the same apply request as a normal
     * update.
     */
    private void confirmReupdate(String dlcOld, String dlcNew) {
        if (dlcOld == null || dlcNew == null) {
            return;
        }
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_reapply", dlcOld, dlcNew);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                // The manager is shown again while the apply runs, so the confirm screen cannot
                // start a second one.
                Minecraft.m_91087_().m_91152_(this);
                startApply(dlcOld, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Same flow as re-apply, but with a message that does not name the versions.
     */
    private void confirmApply(String dlcOld, String dlcNew) {
        if (dlcOld == null || dlcNew == null) {
            return;
        }
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237115_("dlc_manager.update.confirm_apply");
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                // The manager is shown again while the apply runs, so the confirm screen cannot
                // start a second one.
                Minecraft.m_91087_().m_91152_(this);
                startApply(dlcOld, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Marks the screen busy, then sends the rollback on a background thread; an exception becomes
     * a null result, which handleUpdateResult reports as a failure.
     */
    private void startRollback(String targetVersion) {
        // A second start while an operation runs is ignored.
        if (applying) {
            return;
        }
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse result;
            try {
                result = DlcServerConnection.rollbackUpdate(entry, 8000, targetVersion);
            } catch (Exception e) {
                result = null;
            }
            DlcServerConnection.UpdateResponse finalResult = result;
            Minecraft.m_91087_().execute(() -> handleUpdateResult(finalResult));
        }, "dlc-server-update-rollback").start();
    }

    /**
     * Same pattern as startRollback, sending the row's old and new version to the server's apply
     * request.
     */
    private void startApply(String dlcOld, String dlcNew) {
        // A second start while an operation runs is ignored.
        if (applying) {
            return;
        }
        setApplying(true);
        new Thread(() -> {
            DlcServerConnection.UpdateResponse result;
            try {
                result = DlcServerConnection.applyUpdate(entry, 8000, dlcOld, dlcNew);
            } catch (Exception e) {
                result = null;
            }
            DlcServerConnection.UpdateResponse finalResult = result;
            Minecraft.m_91087_().execute(() -> handleUpdateResult(finalResult));
        }, "dlc-server-update-apply").start();
    }

    /**
     * Runs on the client thread and clears the busy state first, so the buttons work again
     * whichever screen follows.
     */
    private void handleUpdateResult(DlcServerConnection.UpdateResponse result) {
        setApplying(false);
        // A null result, from an exception, and a response that is not ok both show the same
        // failure screen.
        if (result == null || !result.ok) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.server.update_push_failed")));
            return;
        }
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237115_("dlc_manager.server.update.restart");
        // On success the user chooses between restarting the server now and later; later refreshes
        // the list and returns here.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                restartServer();
            } else {
                refreshData();
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.restart_now"), Component.m_237115_("dlc_manager.restart_later")));
    }

    /**
     * The restart outcome is ignored: success or failure, the list is refreshed and this screen
     * shown again.
     */
    private void restartServer() {
        new Thread(() -> {
            try {
                DlcServerConnection.restartServer(entry, 8000);
            } catch (Exception ignored) {
            }
            Minecraft.m_91087_().execute(() -> {
                refreshData();
                Minecraft.m_91087_().m_91152_(this);
            });
        }, "dlc-server-restart").start();
    }

    /**
     * Enables or disables import, URL, push, back and all row buttons together; the pack check
     * button is left alone because checkPackUpdate and the repo URL control it. The null checks
     * let it run whether or not buildWidgets has made the buttons.
     */
    private void setApplying(boolean value) {
        this.applying = value;
        if (importButton != null) {
            importButton.f_93623_ = !value;
        }
        if (urlButton != null) {
            urlButton.f_93623_ = !value;
        }
        if (pushUpdateButton != null) {
            pushUpdateButton.f_93623_ = !value;
        }
        if (backButton != null) {
            backButton.f_93623_ = !value;
        }
        for (Button button : actionButtons) {
            button.f_93623_ = !value;
        }
    }

    /**
     * Ignored while busy or loading, and a cancelled picker returns null so nothing is sent.
     */
    private void importUpdate() {
        if (applying || loading) {
            return;
        }
        Path zip = DlcUpdateFilePicker.pickAnyFile(Component.m_237115_("dlc_manager.update.import").getString());
        if (zip == null) {
            return;
        }
        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                ok = DlcServerConnection.importUpdatePackage(entry, 8000, zip);
            } catch (Exception e) {
                ok = false;
            }
            boolean success = ok;
            // Success refreshes the list so the imported update shows up; failure shows the result
            // screen instead.
            Minecraft.m_91087_().execute(() -> {
                setApplying(false);
                if (!success) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.failed")));
                } else {
                    refreshData();
                    Minecraft.m_91087_().m_91152_(this);
                }
            });
        }, "dlc-server-update-import").start();
    }

    /**
     * Manual counterpart of the automatic release check, runnable any number of times while a repo
     * URL is known.
     */
    private void checkPackUpdate() {
        if (packUpdateRepoUrl == null || packUpdateRepoUrl.isBlank()) {
            return;
        }
        if (packUpdateCheckButton != null) {
            // The check button stays disabled until the result is handled, so repeated clicks
            // cannot start parallel checks.
            packUpdateCheckButton.f_93623_ = false;
        }

        // Missing versions are sent as "1.0.0" so the release service always gets a version to
        // compare.
        String base = (baseVersion == null || baseVersion.isBlank()) ? "1.0.0" : baseVersion;
        String dlc = (currentVersion == null || currentVersion.isBlank()) ? "1.0.0" : currentVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        packModpackUrl,
                        packUpdateRepoUrl,
                        base,
                        dlc,
                        DlcPackReleaseUpdateService.Side.SERVER
                );
            } catch (Exception e) {
                result = null;
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            Minecraft.m_91087_().execute(() -> {
                if (packUpdateCheckButton != null) {
                    packUpdateCheckButton.f_93623_ = !packUpdateRepoUrl.isBlank();
                }
                if (finalResult != null && finalResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(this, finalResult, entry));
                    return;
                }
                // A result carrying an error text shows it in a toast; a null result from an
                // exception falls through to the no-updates toast.
                if (finalResult != null && finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(
                            Component.m_237115_("dlc_manager.update.manager_title"),
                            Component.m_237110_("dlc_manager.pack_update.check_failed", finalResult.error)
                    );
                    return;
                }
                showToast(
                        Component.m_237115_("dlc_manager.update.manager_title"),
                        Component.m_237115_("dlc_manager.pack_update.no_updates")
                );
            });
        }, "dlc-server-pack-update-check-manual").start();
    }

    /**
     * Posts a system toast under the periodic notification id of the game's toast component.
     */
    private void showToast(Component title, Component desc) {
        Minecraft minecraft = Minecraft.m_91087_();
        SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, title, desc);
    }

    /**
     * Uploads the local DLC update folder to the server as a path relative to the game directory,
     * overwriting what the server has.
     */
    private void pushUpdates() {
        if (applying || loading) {
            return;
        }
        Path updateDir = DlcPathConfig.getDlcRoot().resolve("update");
        // A missing update folder or one outside the game directory fails at once without any
        // request.
        if (!Files.isDirectory(updateDir)) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.server.update_push_failed")));
            return;
        }
        Path gameDir = DlcPaths.gameDir();
        if (!updateDir.startsWith(gameDir)) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.server.update_push_failed")));
            return;
        }
        // The relative path uses forward slashes on every platform: game dir /g with update folder
        // /g/dlc/update gives "dlc/update".
        String relative = gameDir.relativize(updateDir).toString().replace('\\', '/');
        // The path is blank only when the update folder is the game directory itself.
        if (relative.isBlank()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        setApplying(true);
        new Thread(() -> {
            boolean ok;
            try {
                // The push sends an empty first list and this one relative path in "overwrite"
                // mode, with a 20000 limit instead of the 8000 used elsewhere; only IOException is
                // caught here.
                ok = DlcServerConnection.push(entry, 20000, List.of(), List.of(relative), "overwrite");
            } catch (IOException e) {
                ok = false;
            }
            boolean success = ok;
            Minecraft.m_91087_().execute(() -> {
                setApplying(false);
                if (!success) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.server.update_push_failed")));
                } else {
                    refreshData();
                    Minecraft.m_91087_().m_91152_(this);
                }
            });
        }, "dlc-server-update-push").start();
    }

    /**
     * Drawn only when there are more rows than fit on a page; the thumb height is proportional to
     * the visible share but at least 20.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 18;
        int barWidth = 6;
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        // Example: a track of 116 with 5 of 8 rows visible gives a thumb of 72; at scrollIndex 3
        // of maxScroll 3 it sits at top + 44, touching the bottom.
        int barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll);

        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }
}
