/*
 * Shows the items a server lists as required and lets the player download them one at a time or
 * all at once. It also uninstalls an item together with items that depend on it, or that only it
 * still needed. The list is fetched off the client thread by loadRequiredList and handed back to
 * setItems on Minecraft's executor. setItems rebuilds the id index, the reverse dependency map and
 * one button per visible item. A download starts with startDownloadRequest; if the server does not
 * report it finished, startPolling reads its status on a separate thread, feeding progressById and
 * batchState until finishDownload shows a toast and reloads the list. The volatile downloading
 * flag, shared by those threads, blocks new actions and decides the button states set in
 * updateEntryButtons and updateApplyAllButton.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcServerRequiredManagerScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry serverEntry;

    /**
     * Every item from the last successful fetch, including hidden items and items not in the list;
     * only visibleItems gets rows and buttons.
     */
    private final List<DlcServerRequiredItem> allItems = new ArrayList<>();
    private final List<DlcServerRequiredItem> visibleItems = new ArrayList<>();
    /**
     * Maps id to item for every item with a non-blank id, hidden ones included, so the uninstall
     * traversal can resolve dependencies that have no row.
     */
    private final Map<String, DlcServerRequiredItem> index = new HashMap<>();
    /**
     * Reverse of each item's dependencies: dependency id to the ids of the items that list it.
     * setItems replaces it wholesale.
     */
    private Map<String, Set<String>> dependents = new HashMap<>();
    /**
     * Row buttons keyed by item id and refilled on each widget rebuild; if two items share an id,
     * only the later button stays in the map.
     */
    private final Map<String, Button> entryButtons = new HashMap<>();

    /**
     * Per-item download fraction in 0..1 as computed by updateStatus. It is written from the poll
     * thread, hence a concurrent map, and its keys decide which rows draw a progress bar.
     */
    private final Map<String, Float> progressById = new ConcurrentHashMap<>();
    private Button applyAllButton;
    private Button backButton;

    /**
     * Shared by the apply-all button and its percentage overlay.
     */
    private final InstallState batchState = new InstallState();

    private List<String> noticeLines = List.of();
    private volatile boolean loading;
    private volatile boolean downloading;
    private volatile DlcServerRequiredStatus status;
    /**
     * errorText is drawn under the description and also moves the list top down, so render and
     * getListTop must give it the same spacing.
     */
    private volatile String errorText;
    /**
     * lastError and startError are written only by fetchRequiredList and startDownloadRequest on
     * background threads, and read once the result has been queued back to the client thread.
     */
    private volatile String lastError;
    private volatile String startError;

    /**
     * Index of the first row shown; render clamps it against maxScroll, which depends on the
     * current height, description and error line.
     */
    private int scrollIndex;
    /**
     * Ids of the current download request; it is replaced with a new set rather than mutated.
     */
    private Set<String> activeIds = new HashSet<>();

    public DlcServerRequiredManagerScreen(Screen parent, DlcServerEntry serverEntry) {
        super(Component.m_237115_("dlc_manager.required.manage_title"));
        this.parent = parent;
        this.serverEntry = serverEntry;
    }

    /**
     * Reads the notice text, rebuilds all widgets from the current visibleItems, then starts a
     * fresh list fetch. Every call issues another fetch, and until that fetch returns, the rows
     * reflect the list already loaded.
     */
    @Override
    protected void m_7856_() {
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc());
        rebuildAllWidgets();
        loadRequiredList();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // After the superclass takes the new size, m_7856_ reruns so buttons are laid out against
        // the new f_96543_ and f_96544_; this also refetches the list.
        super.m_6574_(minecraft, width, height);
        m_7856_();
    }

    private void rebuildAllWidgets() {
        this.m_169413_();
        // Emptied together with the widgets so it holds only buttons added in this pass.
        entryButtons.clear();

        int buttonWidth = 140;
        int buttonHeight = 20;
        // Both footer buttons share one row, 40 above f_96544_, with a 6-pixel gap on each side of
        // the centre. For example, f_96543_ = 400 puts apply-all at x 54..194 and back at
        // 206..346.
        int y = this.f_96544_ - 40;
        applyAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.apply_all"), button -> applyAll())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.back"), button -> handleBack())
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(applyAllButton);
        this.m_142416_(backButton);

        buildEntryButtons();
    }

    private void buildEntryButtons() {
        // Each button sits at x = f_96543_ - 92 (a 20 margin plus width 72). Its y is left at 0
        // because render positions every button each frame.
        int buttonWidth = 72;
        int buttonHeight = 16;
        int x = this.f_96543_ - 20 - buttonWidth;
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            String label = getEntryButtonLabel(item);
            Button button = Button.m_253074_(Component.m_237113_(label), btn -> onEntryAction(item))
                    .m_252987_(x, 0, buttonWidth, buttonHeight)
                    .m_253136_();
            entryButtons.put(item.id, button);
            this.m_142416_(button);
        }
        // Labels pass through updateEntryButtons so that a rebuild during a download keeps buttons
        // disabled and blanked.
        updateEntryButtons();
    }

    private void loadRequiredList() {
        loading = true;
        CompletableFuture
                .supplyAsync(this::fetchRequiredList)
                .whenComplete((list, throwable) -> Minecraft.m_91087_().execute(() -> {
                    loading = false;
                    // A null list means fetchRequiredList caught an exception. The previous items
                    // and buttons stay; only the error text changes.
                    if (list == null) {
                        if (lastError != null && !lastError.isBlank()) {
                            errorText = lastError;
                        } else {
                            errorText = Component.m_237110_("dlc_manager.required.error", "").getString();
                        }
                        return;
                    }
                    // Clearing the error before rebuilding lets render and getListTop drop the
                    // error line together.
                    errorText = null;
                    setItems(list);
                }));
    }

    private void setItems(List<DlcServerRequiredItem> list) {
        allItems.clear();
        allItems.addAll(list);
        index.clear();
        visibleItems.clear();

        for (DlcServerRequiredItem item : allItems) {
            // Items with a null or blank id stay in allItems but get no index entry, row or
            // button.
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            index.put(item.id, item);
            if (item.inList && !item.hidden) {
                visibleItems.add(item);
            }
        }
        // Built from allItems, so dependencies declared by hidden items still count when choosing
        // what to uninstall.
        dependents = buildDependents(allItems);
        rebuildAllWidgets();
    }

    private List<DlcServerRequiredItem> fetchRequiredList() {
        try {
            lastError = null;
            return DlcServerConnection.fetchRequiredList(serverEntry, 8000);
        } catch (Exception ex) {
            lastError = ex.getMessage();
            return null;
        }
    }

    /**
     * Applied items are uninstalled; any other item is downloaded alone as a non-batch request.
     * Ignored while a download runs.
     */
    private void onEntryAction(DlcServerRequiredItem item) {
        if (item == null || downloading) {
            return;
        }
        if (isApplied(item)) {
            uninstallEntry(item);
            return;
        }
        startDownload(List.of(item.id), false);
    }

    /**
     * Sends every visible id, applied ones included, as one batch request; ignored while a
     * download runs.
     */
    private void applyAll() {
        if (downloading) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null || item.id.isBlank()) {
                continue;
            }
            ids.add(item.id);
        }
        startDownload(ids, true);
    }

    private void startDownload(List<String> ids, boolean batch) {
        if (downloading) {
            return;
        }
        // The flag is set before the async request so repeated clicks return early. activeIds and
        // batchState are set before the button updates so the affected buttons are blanked right
        // away.
        downloading = true;
        activeIds = new HashSet<>(ids);
        batchState.running = batch;
        batchState.progress = 0f;
        updateEntryButtons();
        updateApplyAllButton(batch, true);
        CompletableFuture
                .supplyAsync(() -> startDownloadRequest(ids))
                .whenComplete((started, throwable) -> {
                    // A null result means the request threw. startError then holds the message;
                    // only this request writes it, so a list fetch cannot replace it.
                    if (started == null) {
                        Minecraft.m_91087_().execute(() -> {
                            downloading = false;
                            if (startError != null && !startError.isBlank()) {
                                errorText = startError;
                            } else {
                                errorText = Component.m_237110_("dlc_manager.required.error", "").getString();
                            }
                            updateEntryButtons();
                            updateApplyAllButton(false, false);
                        });
                        return;
                    }
                    // updateStatus records the first status, then a status already marked finished
                    // goes straight to finishDownload; otherwise polling takes over.
                    Minecraft.m_91087_().execute(() -> {
                        updateStatus(started);
                        if (started.finished) {
                            finishDownload(started);
                        } else {
                            startPolling();
                        }
                    });
                });
    }

    private DlcServerRequiredStatus startDownloadRequest(List<String> ids) {
        // Runs on the common pool and clears startError first, so a message from an earlier
        // request is never shown for this one.
        try {
            startError = null;
            return DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids);
        } catch (Exception ex) {
            startError = ex.getMessage();
            return null;
        }
    }

    /**
     * Sends the root and the ids chosen by collectUninstallTargets in one request. Exceptions are
     * swallowed and the list is reloaded either way, so the rows show whatever state the server
     * reports afterwards.
     */
    private void uninstallEntry(DlcServerRequiredItem root) {
        Set<String> ids = collectUninstallTargets(root);
        CompletableFuture.runAsync(() -> {
            try {
                DlcServerConnection.uninstallRequired(serverEntry, 8000, new ArrayList<>(ids));
            } catch (Exception ignored) {
            }
        })
                .whenComplete((v, t) -> {
                    Minecraft.m_91087_().execute(this::loadRequiredList);
                });
    }

    // ==================== 状态轮询 ====================

    private void startPolling() {
        // Polls every 200 ms on its own thread until downloading is cleared, either here or by
        // finishDownload, or until this screen is left. Failed polls return null and are retried
        // while the screen is shown.
        new Thread(() -> {
            // Both conditions are reread on each pass. Because downloading is volatile,
            // finishDownload clearing it on the client thread stops the loop at its next check.
            while (downloading && Minecraft.m_91087_().f_91080_ == this) {
                DlcServerRequiredStatus next = fetchStatus();
                if (next != null) {
                    updateStatus(next);
                    if (next.finished) {
                        // Cleared here on the poll thread before the handoff, so the loop ends
                        // even before finishDownload runs.
                        downloading = false;
                        Minecraft.m_91087_().execute(() -> finishDownload(next));
                        break;
                    }
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }, "dlc-server-required-poll").start();
    }

    private DlcServerRequiredStatus fetchStatus() {
        try {
            return DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Called on the client thread for the first status and on the poll thread afterwards. It
     * stores the status, fills progressById for each item and sets batchState.progress for the
     * apply-all overlay. An error reaches errorText only once the status is finished, preferring
     * the status error over the first item error.
     */
    private void updateStatus(DlcServerRequiredStatus next) {
        status = next;
        if (next == null || next.items == null) {
            return;
        }
        String statusError = next.error;
        for (DlcServerRequiredProgressItem item : next.items) {
            if (item == null || item.id == null) {
                continue;
            }
            if ((statusError == null || statusError.isBlank())
                    && item.error != null && !item.error.isBlank()) {
                statusError = item.error;
            }
            float progress = 0f;
            // Byte counts give a fraction, e.g. 512 of 2048 downloaded gives 0.25. With no byte
            // total, a done item shows 1 and any other item shows 0.
            if (item.totalBytes > 0) {
                progress = (float) item.downloadedBytes / item.totalBytes;
            } else if (item.done) {
                progress = 1f;
            }
            progressById.put(item.id, progress);
        }
        // Overall progress prefers bytes, then item counts, e.g. totalBytes 0 with 1 of 4 items
        // completed gives 0.25.
        if (next.totalBytes > 0) {
            batchState.progress = (float) next.downloadedBytes / next.totalBytes;
        } else if (next.totalCount > 0) {
            batchState.progress = (float) next.completedCount / next.totalCount;
        } else {
            batchState.progress = 0f;
        }
        if (next.finished && statusError != null && !statusError.isBlank()) {
            errorText = statusError;
        }
    }

    private void finishDownload(DlcServerRequiredStatus next) {
        downloading = false;
        // Success and reason come from the final status alone, so the toast reflects that last
        // status.
        boolean ok = isStatusOk(next);
        String reason = getStatusError(next);
        if (ok) {
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                    SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.required.ready"),
                    Component.m_237119_());
        } else {
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                    SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237110_("dlc_manager.required.error", ""),
                    reason == null || reason.isBlank() ? Component.m_237119_() : Component.m_237113_(reason));
        }
        updateEntryButtons();
        updateApplyAllButton(false, false);
        // activeIds and progressById are cleared after the buttons are refreshed, so no entry
        // keeps a progress bar or a blank label after this download.
        activeIds = new HashSet<>();
        progressById.clear();
        loadRequiredList();
    }

    /**
     * A null status fails. Any item that is done but not successful also fails the whole run, even
     * when next.success is true.
     */
    private boolean isStatusOk(DlcServerRequiredStatus next) {
        if (next == null) {
            return false;
        }
        if (next.items != null) {
            for (DlcServerRequiredProgressItem item : next.items) {
                if (item == null) {
                    continue;
                }
                if (item.done && !item.success) {
                    return false;
                }
            }
        }
        return next.success;
    }

    /**
     * Uses the same order as updateStatus: the status error first, then the first non-blank item
     * error, otherwise an empty string.
     */
    private String getStatusError(DlcServerRequiredStatus next) {
        if (next == null) {
            return "";
        }
        if (next.error != null && !next.error.isBlank()) {
            return next.error;
        }
        if (next.items != null) {
            for (DlcServerRequiredProgressItem item : next.items) {
                if (item == null) {
                    continue;
                }
                if (item.error != null && !item.error.isBlank()) {
                    return item.error;
                }
            }
        }
        return "";
    }

    // ==================== 渲染 ====================

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // This layout must match getListTop: the title at y 20, the description from 38 with 11
        // per line, an error line taking 4 + 11, then an 8 gap before the list.
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;

        for (String line : getManageDescLines()) {
            guiGraphics.m_280137_(this.f_96547_, line, centerX, y, 0xC8C8C8);
            y += 9 + 2;
        }
        if (errorText != null && !errorText.isBlank()) {
            y += 4;
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, y, 0xE6E6E6);
            y += 9 + 2;
        }

        y += 8;

        int listTop = y;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 18;
        // Rows are 18 high between listTop and f_96544_ - 70, with at least one row. For example,
        // listTop 83 and f_96544_ 300 give (230 - 83) / 18 = 8 rows, so 12 items allow scrollIndex
        // 0..4.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleItems.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // A resize or a shorter list can shrink maxScroll after scrolling, so the index is pulled
        // back here.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < visibleItems.size(); i++) {
            DlcServerRequiredItem item = visibleItems.get(i);
            Button button = item == null ? null : entryButtons.get(item.id);
            // Rows outside the window draw nothing; their button's f_93624_ is set false, and
            // isMouseOverButton treats such a button as absent.
            boolean visible = i >= scrollIndex && i < scrollIndex + maxVisible;
            if (!visible) {
                if (button != null) {
                    button.f_93624_ = false;
                }
                continue;
            }
            if (button != null) {
                button.f_93624_ = true;
                // The button is placed 2 above the text row on every frame, so it follows
                // scrolling.
                button.m_253211_(rowY - 2);
            }

            Component label = buildEntryLabel(item);
            guiGraphics.m_280614_(this.f_96547_, label, 20, rowY, 0xE6E6E6, false);

            if (item != null && item.id != null) {
                Float progress = progressById.get(item.id);
                if (progress != null) {
                    drawRightProgress(guiGraphics, rowY, button, progress);
                }
            }

            // Tooltips are held back while the mouse is over the row's own button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, item, mouseX, mouseY);
            }
            rowY += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        // The rows are drawn first, then super.m_88315_, then the batch overlay, so the overlay
        // comes last over the apply-all button whose label was blanked.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        renderInstallOverlays(guiGraphics);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Repeats render's arithmetic through getListTop. A positive delta moves up one row, and
        // the event is consumed only when there is something to scroll.
        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 18;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = visibleItems.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Two description lines and an error line give 38 + 22 + 15 + 8 = 83.
     */
    private int getListTop() {
        int y = 38;
        y += getManageDescLines().size() * (9 + 2);
        if (errorText != null && !errorText.isBlank()) {
            y += 9 + 6;
        }
        y += 8;
        return y;
    }

    // ==================== 工具方法 ====================

    private List<String> getManageDescLines() {
        return noticeLines == null ? List.of() : noticeLines;
    }

    /**
     * Splits on newlines and drops empty pieces, e.g. "a\n\nb" gives [a, b]. A null or blank text
     * gives an empty list, and text with no newline comes back as a single line.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    private void handleBack() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Applied items are green. Items with a file that still needs applying get a translated
     * pending-restart suffix in green italic. All others keep render's default colour.
     */
    private Component buildEntryLabel(DlcServerRequiredItem item) {
        String name = resolveDisplayName(item);
        Component label = Component.m_237113_(name);
        boolean applied = isApplied(item);
        boolean pending = item != null && item.hasFile && item.needsApply;
        if (applied) {
            label = label.m_6881_().m_130940_(ChatFormatting.GREEN);
        } else if (pending) {
            label = Component.m_237113_(name + " " + Component.m_237115_("dlc_manager.required.pending_restart").getString())
                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC);
        }
        return label;
    }

    private String getEntryButtonLabel(DlcServerRequiredItem item) {
        return isApplied(item)
                ? Component.m_237115_("dlc_manager.required.uninstall").getString()
                : Component.m_237115_("dlc_manager.required.download").getString();
    }

    /**
     * While downloading, f_93623_ is set false on every row button. Rows in the current request,
     * or with recorded progress, get an empty label so only their progress bar reads. Afterwards
     * all are set true again, with a download or uninstall label chosen by the item's applied
     * flag.
     */
    private void updateEntryButtons() {
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || item.id == null) {
                continue;
            }
            Button button = entryButtons.get(item.id);
            if (button == null) {
                continue;
            }
            if (downloading) {
                button.f_93623_ = false;
                if (activeIds.contains(item.id) || progressById.containsKey(item.id)) {
                    button.m_93666_(Component.m_237113_(""));
                    continue;
                }
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(item)));
            } else {
                button.f_93623_ = true;
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(item)));
            }
        }
        updateApplyAllAvailability();
    }

    /**
     * With active false, this restores the apply-all button and resets batchState. With active
     * true, it sets f_93623_ false and blanks the label only for a batch, leaving room for the
     * percentage overlay.
     */
    private void updateApplyAllButton(boolean batch, boolean active) {
        if (applyAllButton == null) {
            return;
        }
        if (!active) {
            applyAllButton.f_93623_ = true;
            applyAllButton.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"));
            batchState.running = false;
            batchState.progress = 0f;
            return;
        }
        applyAllButton.f_93623_ = false;
        if (batch) {
            applyAllButton.m_93666_(Component.m_237113_(""));
        }
    }

    /**
     * Skipped during a download so it does not undo updateApplyAllButton. Otherwise apply-all is
     * enabled only when some visible item is not applied; an empty list counts as all applied and
     * leaves it disabled.
     */
    private void updateApplyAllAvailability() {
        if (applyAllButton == null) {
            return;
        }
        if (downloading || batchState.running) {
            return;
        }
        boolean allApplied = true;
        for (DlcServerRequiredItem item : visibleItems) {
            if (item == null || !isApplied(item)) {
                allApplied = false;
                break;
            }
        }
        applyAllButton.f_93623_ = !allApplied;
        applyAllButton.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"));
    }

    private void renderInstallOverlays(GuiGraphics guiGraphics) {
        // Drawn only while a batch runs, using the apply-all button's current bounds.
        if (!batchState.running || applyAllButton == null) {
            return;
        }
        drawProgressButton(guiGraphics, applyAllButton.m_252754_(), applyAllButton.m_252907_(),
                applyAllButton.m_5711_(), applyAllButton.m_93694_(), batchState.progress);
    }

    /**
     * Fills the rectangle dark, then green in proportion to progress clamped to 0..1, and centres
     * the percentage. For example, width 140 and progress 0.333 fill 46 pixels and read 33%.
     */
    private void drawProgressButton(GuiGraphics g, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        g.m_280509_(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        g.m_280509_(x, y, x + filled, y + height, fg);
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String label = percent + "%";
        int textX = x + (width - this.f_96547_.m_92895_(label)) / 2;
        int textY = y + (height - 9) / 2 + 1;
        g.m_280056_(this.f_96547_, label, textX, textY, 0xFFFFFF, false);
    }

    /**
     * Lays out from right to left, starting 6 left of the button (or 18 from the right edge
     * without one). First comes a box as wide as "100%", then a 6 gap, then a 36 by 6 bar. The
     * text is right-aligned in the box so the bar stays put as the number changes.
     */
    private void drawRightProgress(GuiGraphics g, int rowY, Button button, float progress) {
        int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
        String progressText = percent + "%";
        int textWidth = this.f_96547_.m_92895_(progressText);
        int percentBoxWidth = this.f_96547_.m_92895_("100%");
        int barWidth = 36;
        int barHeight = 6;

        int percentRight = button != null ? button.m_252754_() - 6 : this.f_96543_ - 18;
        int percentLeft = percentRight - percentBoxWidth;
        int barRight = percentLeft - 6;
        int barLeft = barRight - barWidth;
        int barY = rowY + 2;

        drawProgressBar(g, barLeft, barY, barWidth, barHeight, progress);
        g.m_280056_(this.f_96547_, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
    }

    private void drawProgressBar(GuiGraphics g, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        g.m_280509_(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        g.m_280509_(x, y, x + filled, y + height, fg);
    }

    /**
     * Each newline-separated tip line is wrapped to 260 pixels or f_96543_ - 40, whichever is
     * smaller.
     */
    private void renderTooltip(GuiGraphics guiGraphics, DlcServerRequiredItem item, int mouseX, int mouseY) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return;
        }
        String tip = resolveTip(item);
        if (tip == null || tip.isBlank()) {
            return;
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        int maxWidth = Math.min(260, this.f_96543_ - 40);
        for (String line : tip.split("\\n")) {
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
        }
        guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Tries the client's language code, then en_us, then whichever value the map yields first.
     */
    private String resolveTip(DlcServerRequiredItem item) {
        if (item == null || item.tips == null || item.tips.isEmpty()) {
            return "";
        }
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        String value = item.tips.get(lang);
        if (value != null && !value.isBlank()) {
            return value;
        }
        value = item.tips.get("en_us");
        if (value != null && !value.isBlank()) {
            return value;
        }
        return item.tips.values().stream().findFirst().orElse("");
    }

    private boolean isApplied(DlcServerRequiredItem item) {
        return item != null && item.applied;
    }

    /**
     * Falls back from the current language's display name to en_us, then to name, then to id, and
     * finally to an empty string.
     */
    private String resolveDisplayName(DlcServerRequiredItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null) {
            String lang = Minecraft.m_91087_().m_91102_().m_264236_();
            String value = item.displayNames.get(lang);
            if (value != null && !value.isBlank()) {
                return value;
            }
            value = item.displayNames.get("en_us");
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.id == null ? "" : item.id;
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int y, int height) {
        return mouseX >= 16 && mouseX <= this.f_96543_ - 16 && mouseY >= y && mouseY <= y + height;
    }

    private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
        if (button == null || !button.f_93624_) {
            return false;
        }
        return button.m_5953_(mouseX, mouseY);
    }

    /**
     * The thumb height scales with the visible share, with a minimum of 12, and its offset scales
     * with scrollIndex / maxScroll. For example, a 147 track with 8 of 12 rows shown gives a thumb
     * of 98 and free travel of 49, so scrollIndex 2 of 4 sits 24 below the top.
     */
    private void drawScrollBar(GuiGraphics g, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / (float) maxScroll * maxTrack);
        g.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        g.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Inverts the dependency lists: a B listed by both A and C maps to {A, C}. Each item's
     * dependencies list is iterated directly, so it must be non-null; null or blank dependency ids
     * are skipped.
     */
    private Map<String, Set<String>> buildDependents(List<DlcServerRequiredItem> entries) {
        Map<String, Set<String>> map = new HashMap<>();
        for (DlcServerRequiredItem entry : entries) {
            if (entry == null || entry.id == null) {
                continue;
            }
            for (String dep : entry.dependencies) {
                if (dep == null || dep.isBlank()) {
                    continue;
                }
                map.computeIfAbsent(dep, key -> new HashSet<>()).add(entry.id);
            }
        }
        return map;
    }

    /**
     * Breadth-first walk from the root that gathers its dependencies and its dependents; the root
     * is always included.
     */
    private Set<String> collectUninstallTargets(DlcServerRequiredItem root) {
        Set<String> remove = new HashSet<>();
        if (root == null || root.id == null) {
            return remove;
        }
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(root.id);
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // An id already in the set is skipped, which also keeps dependency cycles from
            // looping.
            if (!remove.add(id)) {
                continue;
            }
            DlcServerRequiredItem entry = index.get(id);
            if (entry == null) {
                continue;
            }
            for (String depId : entry.dependencies) {
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcServerRequiredItem depEntry = index.get(depId);
                // A known dependency that is neither applied nor has a file has nothing to
                // uninstall. An id missing from index is still queued.
                if (depEntry != null && !isEnabled(depEntry)) {
                    continue;
                }
                // A dependency stays if some enabled item outside the removal set still needs it.
                // For example, if A and C both need B, uninstalling A keeps B while C is applied.
                // This is judged when the dependency is reached, against the set gathered so far.
                if (hasOtherDependents(depId, remove)) {
                    continue;
                }
                queue.add(depId);
            }
            // Every enabled or unknown item that depends on a removed one is removed too, since it
            // would lose a requirement.
            Set<String> ups = dependents.get(id);
            if (ups == null) {
                continue;
            }
            for (String up : ups) {
                if (remove.contains(up)) {
                    continue;
                }
                DlcServerRequiredItem upEntry = index.get(up);
                if (upEntry == null || isEnabled(upEntry)) {
                    queue.add(up);
                }
            }
        }
        return remove;
    }

    /**
     * True when an enabled item that depends on id is not already being removed; ids missing from
     * index do not count.
     */
    private boolean hasOtherDependents(String id, Set<String> removing) {
        Set<String> dependentIds = dependents.get(id);
        if (dependentIds == null || dependentIds.isEmpty()) {
            return false;
        }
        for (String dependentId : dependentIds) {
            if (removing.contains(dependentId)) {
                continue;
            }
            DlcServerRequiredItem entry = index.get(dependentId);
            if (entry != null && isEnabled(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An item counts as enabled when it is applied or has a file present.
     */
    private boolean isEnabled(DlcServerRequiredItem item) {
        return item != null && (item.applied || item.hasFile);
    }

    /**
     * Fields are volatile because updateStatus writes progress from the poll thread while render
     * reads it.
     */
    private static final class InstallState {
        private volatile boolean running;
        private volatile float progress;
    }
}
