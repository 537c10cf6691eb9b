/*
 * Lists the items the server reports as missing, lets the user tick which ones to fetch, asks the
 * server to start downloading them, and polls its status until it reports finished. Loading and
 * the start request run on CompletableFuture tasks whose results are handed to
 * Minecraft.m_91087_().execute, while polling runs on its own thread that loops as long as the
 * volatile downloading flag stays true. The selection lives in selectedKeys, where ALL_MARKER
 * alone means every item and is sent as an empty key list. The poll thread writes per-item
 * fractions into a concurrent map that the drawing code reads. The list geometry (top from
 * getListTop, bottom at f_96544_ - 70, rows of LINE_HEIGHT) is recomputed separately by drawing,
 * clicking, wheel scrolling and dragging, so all of these must change together.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Holds UI state that is read by the input and drawing methods and written by two background
 * paths: the missing-list load and the status poll thread.
 */
public class DlcServerRemoteDownloadScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;
    /**
     * Selection sentinel meaning every listed item. Every path that adds it clears the set first,
     * so when present it is the only element.
     */
    private static final String ALL_MARKER = "__ALL__";

    private final Screen parent;
    private final DlcServerEntry serverEntry;
    /**
     * Starts with everything selected, so the download can begin without any clicks.
     */
    private final Set<String> selectedKeys = new HashSet<>(Set.of(ALL_MARKER));
    /**
     * Written by the poll thread in updateStatus and read during drawing. Entries are only added
     * or overwritten, never removed.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole when the load completes; it starts empty, so drawing and hit testing see
     * zero rows until then.
     */
    private volatile List<DlcServerRemoteItem> items = List.of();
    private Button downloadButton;
    private Button backButton;
    /**
     * Starts true, so the detecting line is drawn and getListTop adds its 12 pixels before the
     * first result arrives.
     */
    private volatile boolean loading = true;
    /**
     * Set by handleDownload and cleared by Back, by a failed start or by a finished status; the
     * poll loop re-reads it on each pass.
     */
    private volatile boolean downloading = false;
    private volatile DlcServerRemoteStatus status;
    private volatile String errorText;
    /**
     * Index of the first visible row; drawing clamps it to maxScroll whenever the list or window
     * size would leave it past the end.
     */
    private int scrollIndex = 0;
    private boolean draggingScrollBar = false;
    /**
     * Distance from the thumb's top edge to the point where it was grabbed, so that dragging keeps
     * the thumb fixed relative to the cursor instead of snapping its top to it.
     */
    private int scrollBarDragOffset = 0;
    /**
     * Highest overall fraction shown so far; resolveTotalProgress only ever raises it, and nothing
     * in this class resets it.
     */
    private float lastTotalProgress = 0.0F;

    public DlcServerRemoteDownloadScreen(Screen parent, DlcServerEntry serverEntry) {
        super(Component.m_237115_("dlc_manager.remote.title"));
        this.parent = parent;
        this.serverEntry = serverEntry;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Both buttons share one row 40 pixels above f_96544_, sitting 6 pixels either side of the
        // centre.
        int y = this.f_96544_ - 40;

        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.remote.download"), button -> handleDownload())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        // Stays disabled until the load returns a non-empty list.
        this.downloadButton.f_93623_ = false;

        // Leaving clears the downloading flag, which ends the polling thread.
        this.backButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.skip"),
                        button -> {
                            downloading = false;
                            Minecraft.m_91087_().m_91152_(parent);
                        })
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                .m_253136_();

        this.m_142416_(this.downloadButton);
        this.m_142416_(this.backButton);

        // Starts a fresh fetch each time m_7856_ runs; the result replaces items, and the current
        // selection is left untouched.
        loadMissingList();
    }

    @Override
    public void m_7379_() {
        // Escape leaves like Back, which also ends the polling thread.
        this.backButton.m_5691_();
    }

    /**
     * fetchMissing turns every exception into null, so a null list is the only failure signal here
     * and the throwable is not read. On failure the error line is shown and the download button
     * stays disabled. An empty list means nothing is missing, so the screen returns straight to
     * the parent.
     */
    private void loadMissingList() {
        loading = true;
        CompletableFuture.supplyAsync(this::fetchMissing)
                .whenComplete((list, throwable) -> Minecraft.m_91087_().execute(() -> {
                    loading = false;
                    if (list == null) {
                        errorText = Component.m_237115_("dlc_manager.server.remote_missing_failed").getString();
                        return;
                    }
                    errorText = null;
                    this.items = list;
                    if (items.isEmpty()) {
                        Minecraft.m_91087_().m_91152_(parent);
                        return;
                    }
                    this.downloadButton.f_93623_ = true;
                }));
    }

    /**
     * Any exception from the request becomes null, which loadMissingList reports as a failed
     * detection.
     */
    private List<DlcServerRemoteItem> fetchMissing() {
        try {
            return DlcServerConnection.fetchRemoteMissingList(serverEntry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The flag guards against a second click before the button is disabled. With nothing selected
     * nothing is started. If the start request returns null, polling is never started; the failure
     * is shown and the button enabled again.
     */
    private void handleDownload() {
        if (downloading || selectedKeys.isEmpty()) {
            return;
        }
        downloading = true;
        downloadButton.f_93623_ = false;
        // The start request runs off the calling thread. On failure the UI reset is passed to
        // execute, while on success startPolling is called directly from the completing thread,
        // since it only spawns a new thread.
        CompletableFuture.supplyAsync(this::startDownload)
                .whenComplete((started, throwable) -> {
                    if (started == null) {
                        Minecraft.m_91087_().execute(() -> {
                            downloading = false;
                            downloadButton.f_93623_ = true;
                            SystemToast.m_94869_(
                                    Minecraft.m_91087_().m_91300_(),
                                    SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                    Component.m_237115_("dlc_manager.remote.failed"),
                                    Component.m_237119_()
                            );
                        });
                        return;
                    }
                    startPolling();
                });
    }

    /**
     * An empty key list means every item (see resolveSelectionKeys). The returned status is only
     * tested for null by the caller, and polling obtains progress on its own.
     */
    private DlcServerRemoteStatus startDownload() {
        try {
            List<String> keys = resolveSelectionKeys();
            return DlcServerConnection.startRemoteDownload(serverEntry, 8000, keys);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fetches status every 200 ms. A failed fetch returns null and is simply retried on the next
     * pass. The loop ends when downloading is cleared, when the server reports finished, or when
     * the sleep is interrupted.
     */
    private void startPolling() {
        new Thread(() -> {
            while (downloading) {
                DlcServerRemoteStatus next = fetchStatus();
                if (next != null) {
                    updateStatus(next);
                    // downloading is cleared on this thread before the UI work is queued, which
                    // stops the loop and hides the per-row and overall bars on the next draw.
                    if (next.finished) {
                        downloading = false;
                        // Computed here on the poll thread from the final status, so the queued
                        // task only shows the matching toast.
                        boolean ok = isStatusOk(next);
                        Minecraft.m_91087_().execute(() -> {
                            if (ok) {
                                SystemToast.m_94869_(
                                        Minecraft.m_91087_().m_91300_(),
                                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                        Component.m_237115_("dlc_manager.server.remote_missing_success"),
                                        Component.m_237119_()
                                );
                            } else {
                                SystemToast.m_94869_(
                                        Minecraft.m_91087_().m_91300_(),
                                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                        Component.m_237115_("dlc_manager.server.remote_missing_failed"),
                                        Component.m_237119_()
                                );
                            }
                            // The parent is asked to refresh before it is shown again, so it
                            // reflects the newly downloaded content.
                            if (parent instanceof DlcServerManagerScreen manager) {
                                manager.refreshServerInfo();
                            } else if (parent instanceof DlcServerMaLiLibScreen screen) {
                                screen.refreshServerInfo();
                            }
                            Minecraft.m_91087_().m_91152_(parent);
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "dlc-server-remote-poll").start();
    }

    /**
     * Only items marked done are inspected, and any one of them with success false makes the
     * result false; items not yet done are ignored. Otherwise the server's overall success flag
     * decides. Example: one done and successful item plus one unfinished item, with success true,
     * gives true.
     */
    private boolean isStatusOk(DlcServerRemoteStatus next) {
        if (next == null) {
            return false;
        }
        if (next.items != null) {
            for (DlcServerRemoteItem item : next.items) {
                if (item == null || !item.done) {
                    continue;
                }
                if (!item.success) {
                    return false;
                }
            }
        }
        return next.success;
    }

    /**
     * Exceptions become null, and the poll loop treats null as a miss to retry rather than as a
     * failure.
     */
    private DlcServerRemoteStatus fetchStatus() {
        try {
            return DlcServerConnection.fetchRemoteDownloadStatus(serverEntry, 3000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stores the latest status for the overall bar and derives each keyed item's fraction:
     * downloaded / total when total is positive, else 1 if done, else 0. Example: 512 of 2048
     * bytes gives 0.25. Values are not clamped here; drawing clamps them. Keys absent from this
     * status keep their previous value.
     */
    private void updateStatus(DlcServerRemoteStatus next) {
        status = next;
        if (next == null || next.items == null) {
            return;
        }
        for (DlcServerRemoteItem item : next.items) {
            if (item == null || item.key == null) {
                continue;
            }
            float progress = 0.0F;
            if (item.totalBytes > 0) {
                progress = item.downloadedBytes / (float) item.totalBytes;
            } else if (item.done) {
                progress = 1.0F;
            }
            progressByKey.put(item.key, progress);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8);
        // y is now 54 (20 + 18 + 16), the same base that getListTop hard-codes for hit testing.
        y += 16;

        // Each optional line below adds 12, matching the two optional 12s in getListTop.
        if (loading) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (errorText != null && !errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, y, 0xE6E6E6);
            y += 12;
        }

        int listTop = y;
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected());
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.remote.select_all"),
                CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false);
        int listStart = listTop + LINE_HEIGHT;
        int listBottom = this.f_96544_ - 70;
        // Example: with f_96544_ 240 and no optional lines, listStart is 64 and listBottom is 170,
        // giving (170 - 64) / 10 = 10 rows. With 25 items, maxScroll is 15.
        int maxVisible = Math.max(1, (listBottom - listStart) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcServerRemoteItem item = items.get(i);
            int rowY = listStart + (i - scrollIndex) * LINE_HEIGHT;
            // While ALL_MARKER is held, every row shows as ticked, whatever else is in the set.
            boolean checked = isAllSelected() || selectedKeys.contains(item.key);
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked);
            String name = resolveDisplayName(item);
            guiGraphics.m_280056_(this.f_96547_, name, CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false);
            // Row bars appear only during a download and only for keys the poll has already
            // reported.
            if (downloading) {
                Float progress = progressByKey.get(item.key);
                if (progress != null) {
                    // Example: a stored 0.256 is clamped to 0..1 and rounds to 26%.
                    int percent = Math.round(Math.max(0.0F, Math.min(1.0F, progress)) * 100);
                    String progressText = percent + "%";
                    int textWidth = this.f_96547_.m_92895_(progressText);
                    // The width of "100%" is reserved so that the bar's position does not shift as
                    // the percent text narrows or widens. The text is right-aligned at f_96543_ -
                    // 18, and the bar ends 6 pixels left of that reserved box.
                    int percentBoxWidth = this.f_96547_.m_92895_("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    int percentRight = this.f_96543_ - 18;
                    int percentLeft = percentRight - percentBoxWidth;
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = rowY + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    guiGraphics.m_280056_(this.f_96547_, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false);
                }
            }
        }

        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll);

        // The overall bar occupies the area starting at the list's bottom edge, f_96544_ - 70.
        if (downloading && status != null) {
            y = this.f_96544_ - 70;
            float totalProgress = resolveTotalProgress(status);
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.remote.downloading_multi"), centerX, y, 0xE6E6E6);
            y += 12;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
            int percent = Math.round(totalProgress * 100);
            guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, y + 10, 0xC8C8C8);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Tries, in this order: the display name for the current language as normalised by
     * JsonCaseUtil, the "en_us" entry, and any non-blank first value. It then falls back to
     * item.name, then the key, and finally to an empty string.
     */
    private String resolveDisplayName(DlcServerRemoteItem item) {
        if (item == null) {
            return "";
        }
        if (item.displayNames != null && !item.displayNames.isEmpty()) {
            String lang = JsonCaseUtil.normalizeLangKey(Minecraft.m_91087_().f_91066_.f_92075_);
            String name = lang == null ? null : item.displayNames.get(lang);
            if (name == null || name.isBlank()) {
                name = item.displayNames.get("en_us");
            }
            if (name == null || name.isBlank()) {
                // Which value counts as first depends on the map's iteration order.
                name = item.displayNames.values().stream().findFirst().orElse(null);
            }
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        return item.key == null ? "" : item.key;
    }

    /**
     * Averages the clamped per-item fractions, skipping null items. If there are no items, it
     * falls back to the status byte totals, and then to the completed and total counts. Example:
     * items at 0.5, 1.0 and 0.0 average to 0.5.
     */
    private float resolveTotalProgress(DlcServerRemoteStatus status) {
        if (status == null) {
            return 0.0F;
        }
        if (status.items != null && !status.items.isEmpty()) {
            float sum = 0.0F;
            int count = 0;
            for (DlcServerRemoteItem item : status.items) {
                if (item == null) {
                    continue;
                }
                float progress;
                if (item.totalBytes > 0) {
                    progress = item.downloadedBytes / (float) item.totalBytes;
                } else if (item.done) {
                    progress = 1.0F;
                } else {
                    progress = 0.0F;
                }
                sum += Math.max(0.0F, Math.min(1.0F, progress));
                count += 1;
            }
            if (count > 0) {
                float computed = sum / count;
                float clamped = Math.max(0.0F, Math.min(1.0F, computed));
                // Holding the maximum keeps the bar from moving backwards. For example, if 0.6 was
                // shown before and the average drops to 0.5, for instance because an item with 0
                // progress appears, 0.6 is still returned.
                lastTotalProgress = Math.max(lastTotalProgress, clamped);
                return lastTotalProgress;
            }
        }
        if (status.totalBytes > 0) {
            float computed = Math.max(0.0F, Math.min(1.0F, status.downloadedBytes / (float) status.totalBytes));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        if (status.totalCount > 0) {
            float computed = Math.max(0.0F, Math.min(1.0F, status.completedCount / (float) status.totalCount));
            lastTotalProgress = Math.max(lastTotalProgress, computed);
            return lastTotalProgress;
        }
        // With no usable source, 0 is returned without reading or changing lastTotalProgress.
        return 0.0F;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same listStart and row count as drawing, so wheel scrolling and the drawn list agree on
        // maxScroll.
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.f_96544_ - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Each event moves exactly one row, whatever the size of delta; a positive delta moves
        // toward the top.
        int step = delta > 0 ? -1 : 1;
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scroll bar takes left clicks first, even during a download.
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true;
        }
        // While downloading, the selection is frozen, and clicks go only to the base handling,
        // such as the buttons.
        if (downloading) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
            int boxX = CHECKBOX_X;
            int boxY = listTop + 1;
            // Only the square itself toggles, with its edges included; clicking the label does
            // nothing.
            if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                toggleSelectAll();
                return true;
            }
        }
        int listStart = listTop + LINE_HEIGHT;
        if (mouseY >= listStart && mouseY < listBottom) {
            // Example: with listStart 64, mouseY 87 gives row 2, so the index is scrollIndex + 2.
            int row = (int) ((mouseY - listStart) / LINE_HEIGHT);
            int index = scrollIndex + row;
            // The row-count check rejects the leftover sliver below the last full row, which is
            // not drawn.
            if (index < 0 || index >= items.size() || row >= Math.max(1, (listBottom - listStart) / LINE_HEIGHT)) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            int boxX = CHECKBOX_X;
            int boxY = listStart + row * LINE_HEIGHT + 1;
            if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                toggleSelection(items.get(index));
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag scrolls only after beginScrollDrag has grabbed the thumb.
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends any thumb drag.
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Thumb height is proportional to visible rows out of total rows, with a minimum of 12.
     * Example: a track of 106 with 10 of 25 rows visible gives a thumb of 42, maxTrack 64, and at
     * scrollIndex 15 of 15 the thumb sits 64 below the top.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        // At least 1, so that the later division by maxTrack cannot divide by zero when the thumb
        // fills the track.
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((scrollIndex / (float) maxScroll) * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * Recomputes exactly the geometry used by drawScrollBar, so the hit area matches the drawn
     * thumb. A press on the thumb starts a drag; a press elsewhere in the track column jumps the
     * thumb so its centre lands under the cursor, without starting a drag. Either way, the click
     * is consumed.
     */
    private boolean beginScrollDrag(double mouseX, double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.f_96544_ - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = listTop + (int) ((scrollIndex / (float) maxScroll) * maxTrack);
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false;
        }
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            this.draggingScrollBar = true;
            this.scrollBarDragOffset = (int) mouseY - barY;
            return true;
        }
        int targetBarY = (int) mouseY - barHeight / 2;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        // Example: with maxTrack 64 and maxScroll 15, a thumb 32 below the top gives round(0.5 *
        // 15) = 8.
        int newIndex = Math.round(((targetBarY - listTop) / (float) maxTrack) * maxScroll);
        this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
        return true;
    }

    /**
     * Uses the same mapping as the track jump, except that it keeps the grab offset instead of
     * centring the thumb.
     */
    private void updateScrollFromDrag(double mouseY) {
        int listTop = getListTop() + LINE_HEIGHT;
        int listBottom = this.f_96544_ - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT);
        int totalLines = items.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines);
        int trackHeight = listBottom - listTop;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int targetBarY = (int) mouseY - this.scrollBarDragOffset;
        targetBarY = Math.max(listTop, Math.min(listTop + maxTrack, targetBarY));
        int newIndex = Math.round(((targetBarY - listTop) / (float) maxTrack) * maxScroll);
        this.scrollIndex = Math.max(0, Math.min(maxScroll, newIndex));
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.m_280509_(x, y, x + width, y + height, bg);
        // The filled width is truncated; 240 * 0.333 gives 79.
        int filled = (int) (width * Math.max(0.0F, Math.min(1.0F, progress)));
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg);
    }

    /**
     * Draws an outline square, covers it with a background inset by 1, and when checked adds a
     * fill inset by 2, which is a 4 by 4 block for size 8.
     */
    private void drawCheckbox(GuiGraphics guiGraphics, int x, int y, int size, boolean checked) {
        int bg = 0xFF2B2B2B;
        int outline = 0xFF6B6B6B;
        int fill = 0xFF4CAF50;
        guiGraphics.m_280509_(x, y, x + size, y + size, outline);
        guiGraphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, bg);
        if (checked) {
            guiGraphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, fill);
        }
    }

    // List position used for mouse hit testing: below the same loading and error lines render draws
    private int getListTop() {
        // 54 is the title and description spacing of 20 + 18 + 16, and each optional line adds 12
        // exactly as drawing does.
        return 54 + (loading ? 12 : 0) + (errorText != null && !errorText.isBlank() ? 12 : 0);
    }

    private boolean isAllSelected() {
        return selectedKeys.contains(ALL_MARKER);
    }

    /**
     * Both branches clear first. Turning "all" off leaves an empty set, which handleDownload
     * refuses to start on.
     */
    private void toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear();
        } else {
            selectedKeys.clear();
            selectedKeys.add(ALL_MARKER);
        }
    }

    private void toggleSelection(DlcServerRemoteItem item) {
        if (item == null || item.key == null || item.key.isBlank()) {
            return;
        }
        // Unticking one item while "all" is held expands the selection into an explicit set of
        // every other item's key.
        if (isAllSelected()) {
            selectedKeys.clear();
            for (DlcServerRemoteItem entry : items) {
                if (entry != null && entry.key != null && !entry.key.equals(item.key)) {
                    selectedKeys.add(entry.key);
                }
            }
            return;
        }
        if (selectedKeys.contains(item.key)) {
            selectedKeys.remove(item.key);
        } else {
            selectedKeys.add(item.key);
        }
        // When the explicit set grows back to the item count, it collapses to the marker. Example:
        // with 5 items, unticking one leaves 4 keys, and ticking it again reaches 5, which becomes
        // ALL_MARKER. If two items share a key, the set cannot reach that count and stays
        // explicit.
        if (!items.isEmpty() && selectedKeys.size() == items.size()) {
            selectedKeys.clear();
            selectedKeys.add(ALL_MARKER);
        }
    }

    /**
     * An empty list stands for every item; otherwise the selected keys are copied into a new list
     * for the request.
     */
    private List<String> resolveSelectionKeys() {
        if (isAllSelected()) {
            return List.of();
        }
        return new ArrayList<>(selectedKeys);
    }
}
