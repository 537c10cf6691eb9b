/*
 * Shows the list of required DLC entries and brings each one onto disk and into its target
 * folders. It starts with m_7856_, which lays out the buttons and starts detectEntries on its own
 * thread; that thread sorts the entries into a display list, a download queue and an apply queue,
 * then shows the download button. The button runs downloadAll, which calls runDownloadBatch (a
 * second time only for failures) and then applyAll, or runs applyAll alone when nothing is
 * missing. Worker threads and the render method share volatile flags and concurrent maps keyed by
 * progressKey, and every button change is posted through Minecraft's execute. applyAll finishes by
 * opening the parent, an update screen, a new required screen or a restart prompt.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.required.DlcRequiredNotice;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 必选下载界面。
 */
public class DlcRequiredDownloadScreen extends Screen {
    /**
     * An attempt must have run this long, counted from markDownloadStart, before the ">" switch
     * control appears: 20000 ms, which is 20 seconds.
     */
    private static final long SWITCH_DELAY_MS = 20000L;
    /**
     * The switch control is a square of this many pixels on a side, drawn SWITCH_BUTTON_PAD pixels
     * to the left of its progress bar; handleSwitchClick uses the same two constants for hit
     * testing.
     */
    private static final int SWITCH_BUTTON_SIZE = 8;
    private static final int SWITCH_BUTTON_PAD = 4;
    private final Screen parent;
    /**
     * The entries as passed in, with null replaced by an empty list; detectEntries reads them and
     * skips null items and items that are not in the list.
     */
    private final List<DlcRequiredEntry> entries;
    /**
     * The rows on screen: entries that are missing or still need applying. It is copy-on-write
     * because the detect thread replaces its contents while render and handleSwitchClick iterate
     * it.
     */
    private final List<DlcRequiredEntry> displayList = new CopyOnWriteArrayList<>();
    /**
     * The in-list entries that have no usable local file; detectEntries fills it and downloadAll
     * takes a snapshot of it.
     */
    private final List<DlcRequiredEntry> downloadQueue = new ArrayList<>();
    /**
     * Every in-list entry, present or missing, so that applyAll and ensureAllRequiredReady check
     * and copy all of them, not only the downloaded ones.
     */
    private final List<DlcRequiredEntry> applyQueue = new ArrayList<>();

    /**
     * Read once from the manager's marker. It centers a lone download button, hides the skip
     * button and makes m_6913_ answer false.
     */
    private final boolean forceRequired;

    /**
     * When set, a successful apply ends on a screen whose only button is restart, instead of a
     * restart-now/later confirm.
     */
    private final boolean forceRestartRequired;

    /**
     * Set by detectEntries when any applied target lies under dlcRoot/update; it makes applyAll
     * check for and apply update packages.
     */
    private boolean updatePackageRequired;

    /**
     * At 1, downloads run one by one, with a single large bottom bar; above 1, a fixed thread pool
     * runs them and each row gets its own bar.
     */
    private final int maxConcurrentDownloads;
    /**
     * Attempts per download candidate, not per entry; the constructor clamps it to at least 1.
     */
    private final int maxRetry;
    private final int connectTimeoutMs;
    private final int taskTimeoutMs;

    /**
     * Progress from 0 to 1 for each progressKey, written by download threads through
     * setEntryProgress and read by render, handleSwitchClick and getTotalProgress.
     */
    private final Map<String, Float> progressByKey = new ConcurrentHashMap<>();

    /**
     * The newest attempt id for each key; setEntryProgress drops writes that carry an older id, so
     * a late callback from an abandoned attempt cannot move the bar.
     */
    private final Map<String, Integer> attemptByKey = new ConcurrentHashMap<>();

    /**
     * A single counter shared by all entries, so attempt ids never repeat across entries or
     * batches.
     */
    private final AtomicInteger attemptCounter = new AtomicInteger();

    /**
     * The start time of the current attempt for each key; shouldShowSwitch measures
     * SWITCH_DELAY_MS from it, and downloadEntry removes it in finally.
     */
    private final Map<String, Long> downloadStartByKey = new ConcurrentHashMap<>();

    /**
     * Keys whose switch control was clicked. The cancel check that downloadEntry hands to
     * DlcDownloadService reads it, so a click aborts the running transfer for that key only.
     */
    private final Set<String> switchRequested = ConcurrentHashMap.newKeySet();

    /**
     * Set only in sequential mode, so the bottom bar's switch control knows which entry it belongs
     * to; cleared by downloadEntry when that entry ends.
     */
    private volatile DlcRequiredEntry activeDownloadEntry;

    private Button downloadButton;

    private Button skipButton;

    /**
     * True until detectEntries publishes its lists; while true and not downloading, render draws a
     * "detecting" line and the list moves down 12 px.
     */
    private volatile boolean detecting = true;

    private volatile boolean downloading;

    /**
     * Polled by checkCanceled and by the service's cancel check; startDownload resets it for each
     * new run.
     */
    private volatile boolean cancelRequested;

    private volatile String statusText;

    private volatile String errorText;

    /**
     * The size of the current download snapshot; it is the denominator for the sequential "k of
     * total" text and for getTotalProgress.
     */
    private volatile int totalCount;

    private volatile int completedCount;

    /**
     * The value of the bottom bar in sequential mode, mirrored by setEntryProgress; it is not
     * written there in parallel mode.
     */
    private volatile float currentProgress;

    /**
     * Set only when a file was actually fetched and verified; applyAll starts didApply from it, so
     * a real download still leads to the restart prompt even when no copy is needed.
     */
    private volatile boolean downloadedAny;

    /**
     * Index of the first visible row; render and m_6050_ keep it within 0..maxScroll.
     */
    private int scrollIndex;

    /**
     * Notice text loaded once in m_7856_, split into lines and appended under the description.
     */
    private List<String> noticeLines = List.of();

    /**
     * The force markers and the download limits are read once here. Each limit is raised to at
     * least 1, so a configured concurrency of 0 becomes 1 and selects the sequential path.
     */
    public DlcRequiredDownloadScreen(Screen parent, List<DlcRequiredEntry> entries) {
        super(Component.m_237115_("dlc_manager.required.title"));
        this.parent = parent;
        this.entries = entries == null ? List.of() : entries;
        this.forceRequired = DlcRequiredManager.hasForceMarker();
        this.forceRestartRequired = DlcRequiredManager.hasForceRestartMarker();
        this.maxConcurrentDownloads = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
        this.maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        this.connectTimeoutMs = Math.max(1, DlcPathConfig.getConnectTimeoutMs());
        this.taskTimeoutMs = Math.max(1, DlcPathConfig.getTaskTimeoutMs());
    }

    @Override
    protected void m_7856_() {
        // With nothing to show, the parent screen is handed back at once and no detection thread
        // starts.
        if (entries.isEmpty()) {
            Minecraft.m_91087_().m_91152_(parent);
            return;
        }
        int buttonWidth = 140;
        int buttonHeight = 20;
        int y = this.f_96544_ - 40;
        // A forced screen centers the single download button; otherwise it sits left of center
        // with a 6 px gap, mirroring skip at center + 6. For example, with f_96543_ of 400 the
        // forced x is 130; otherwise download sits at 54 and skip at 206.
        int downloadX = forceRequired ? this.f_96543_ / 2 - buttonWidth / 2 : this.f_96543_ / 2 - buttonWidth - 6;
        if (downloadButton != null) {
            // laid out again (window resized): the buttons keep their state, the detection or download goes on
            downloadButton.m_252865_(downloadX);
            downloadButton.m_253211_(y);
            skipButton.m_252865_(this.f_96543_ / 2 + 6);
            skipButton.m_253211_(y);
            m_142416_(downloadButton);
            m_142416_(skipButton);
            return;
        }

        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.download"), button -> handleDownloadButton())
                .m_252987_(downloadX, y, buttonWidth, buttonHeight)
                .m_253136_();
        // The download button stays hidden and inactive until detectEntries has filled the queues,
        // so a download cannot start on empty lists.
        downloadButton.f_93623_ = false;
        downloadButton.f_93624_ = false;

        // Skipping records both the prompted mark and the skipped mark with the manager before
        // returning to the parent screen.
        skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.skip"), button -> {
                    DlcRequiredManager.markPrompted();
                    DlcRequiredManager.markSkipped();
                    Minecraft.m_91087_().m_91152_(parent);
                })
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        // In forced mode the skip button exists for layout but is neither visible nor active.
        skipButton.f_93624_ = !forceRequired;
        skipButton.f_93623_ = !forceRequired;

        m_142416_(downloadButton);
        m_142416_(skipButton);

        noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc());
        detecting = true;
        statusText = Component.m_237115_("dlc_manager.required.preparing").getString();
        // Detection runs off this thread because resolveFileName may query CurseForge or Modrinth.
        // statusText is set before the start so render has text at once.
        new Thread(this::detectEntries, "dlc-required-detect").start();
    }

    /**
     * Draws the title, the description and notice lines, the optional force notice, the scrollable
     * list with bars for each row, the scroll bar and, at the bottom, either download status or
     * the error. The list geometry must stay in step with getListTop and handleSwitchClick, which
     * compute the same positions on their own.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // Vertical layout: the title at y 20, then 18 px down; each description line takes 11 px,
        // as does the force notice, followed by a 6 px gap.
        int y = 20;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        for (String line : getDescLines()) {
            guiGraphics.m_280137_(this.f_96547_, line, centerX, y, 0xC8C8C8);
            // font line height plus spacing
            y += 9 + 2;
        }
        if (forceRequired) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.required.force_notice"), centerX, y, 0xFFAA55);
            y += 9 + 2;
        }
        y += 6;

        if (detecting && !downloading) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.required.detecting"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        int listTop = y;
        // The list fills the space from listTop down to 70 px above the bottom edge, with 10 px
        // rows. For example, if f_96544_ is 240 and listTop is 100, the bottom is 170 and 7 rows
        // fit; maxVisible is never below 1.
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The list may have shrunk since the last frame, when detection replaced it, so the scroll
        // position is pulled back into range before drawing.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = displayList.get(i);
            String name = entry.resolveDisplayName();
            guiGraphics.m_280056_(this.f_96547_, "- " + name, 24, y, 0xE6E6E6, false);

            // Bars for each row show when idle (1.0 for files already on disk) or in parallel
            // mode; during a sequential download only the bottom bar is drawn.
            if (!downloading || maxConcurrentDownloads > 1) {
                String key = progressKey(entry);
                // While downloading, the live map value wins; otherwise getCompletedProgress gives
                // 1.0 for an existing file or null, and null leaves the row without a bar.
                Float progress = downloading ? progressByKey.get(key) : null;
                if (progress == null) {
                    progress = getCompletedProgress(entry);
                }
                if (progress != null) {
                    // The value is clamped to 0..1 and rounded, so 0.456 shows as 46%.
                    int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                    String progressText = percent + "%";
                    int textWidth = this.f_96547_.m_92895_(progressText);
                    // The percent box is as wide as "100%", so bars line up whatever the digit
                    // count. For example, with f_96543_ 400 and a box of 24 px: percentRight 382,
                    // percentLeft 358, barRight 352, barLeft 316.
                    int percentBoxWidth = this.f_96547_.m_92895_("100%");
                    int barWidth = 36;
                    int barHeight = 6;
                    int percentRight = this.f_96543_ - 18;
                    int percentLeft = percentRight - percentBoxWidth;
                    int barRight = percentLeft - 6;
                    int barLeft = barRight - barWidth;
                    int barY = y + 2;
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress);
                    if (shouldShowSwitch(key, entry, progress)) {
                        // The switch control sits SWITCH_BUTTON_PAD px left of the bar and one
                        // pixel above it; handleSwitchClick repeats this exact arithmetic.
                        int switchRight = barLeft - SWITCH_BUTTON_PAD;
                        int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
                        int switchTop = barY - 1;
                        drawSwitchButton(guiGraphics, switchLeft, switchTop);
                    }
                    guiGraphics.m_280056_(this.f_96547_, progressText, percentRight - textWidth, y, 0xC8C8C8, false);
                }
            }

            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);

        if (downloading) {
            y = this.f_96544_ - 70;
            // Sequential mode: a status line, then a 240 px bar centered 12 px lower. The switch
            // control goes left of that bar at y − 1, which is the (f_96544_ − 70) + 12 − 1 used
            // by handleSwitchClick.
            if (maxConcurrentDownloads <= 1) {
                String status = statusText == null ? "" : statusText;
                guiGraphics.m_280137_(this.f_96547_, status, centerX, y, 0xE6E6E6);
                y += 12;
                DlcRequiredEntry activeEntry = activeDownloadEntry;
                String activeKey = activeEntry == null ? null : progressKey(activeEntry);
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    int barLeft = centerX - 120;
                    int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
                    int switchTop = y - 1;
                    drawSwitchButton(guiGraphics, switchLeft, switchTop);
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, currentProgress)) * 100f);
                guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, y + 10, 0xC8C8C8);
            } else {
                String status = Component.m_237115_("dlc_manager.required.downloading_multi").getString();
                guiGraphics.m_280137_(this.f_96547_, status, centerX, y, 0xE6E6E6);
                y += 12;
                // Parallel mode shows one overall bar, the average of the bars for each entry.
                float totalProgress = getTotalProgress();
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress);
                int percent = Math.round(Math.max(0f, Math.min(1f, totalProgress)) * 100f);
                guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, y + 10, 0xC8C8C8);
            }
        } else if (errorText != null && !errorText.isBlank()) {
            y = this.f_96544_ - 70;
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, y, 0xFF6B6B);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return !forceRequired;
    }

    /**
     * Each wheel event moves one row whatever the size of delta; a positive delta scrolls up. The
     * event is consumed only when the list actually overflows.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * During a download, a click is first tested against the visible switch controls; a hit is
     * consumed before buttons see it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Runs on the detect thread. For each in-list entry it picks a file name: the configured name,
     * else a remote lookup, with config-like and .part names rejected. It checks the file on disk,
     * globbing base.* when no name is known. Missing entries go to both the download queue and the
     * display list; present entries that still need applying go only to the display list. It then
     * publishes the lists and, on the client thread, either leaves or reveals the download button.
     */
    private void detectEntries() {
        List<DlcRequiredEntry> missingOrApply = new ArrayList<>();
        List<DlcRequiredEntry> download = new ArrayList<>();
        List<DlcRequiredEntry> applyCandidates = new ArrayList<>();
        for (DlcRequiredEntry entry : entries) {
            // Null and not-in-list entries are dropped entirely; they do not even reach the apply
            // queue.
            if (entry == null || !entry.isInList()) {
                continue;
            }
            // Every remaining entry is an apply candidate, even one whose file already exists, so
            // applyAll can copy it and set its override.
            applyCandidates.add(entry);
            String fileName = entry.getRequiredFileName();
            // Config-like names are rejected both before and after the remote lookup, since the
            // lookup could also yield one. For example, a configured "x.json5" becomes null and
            // triggers resolveFileName.
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null || fileName.isBlank()) {
                fileName = resolveFileName(entry);
            }
            if (isConfigFileName(fileName)) {
                fileName = null;
            }
            // A .part name is an unfinished download and counts as no name, which sends the entry
            // to the glob fallback or to the download queue.
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            entry.setResolvedFileName(fileName);
            boolean hasFile = fileName != null && entry.resolveRequiredPath(fileName) != null
                    && java.nio.file.Files.exists(entry.resolveRequiredPath(fileName))
                    && !isTempFileName(fileName);
            // The glob fallback runs only when no name is known at all; a named file that is
            // absent goes straight to the download queue. With base "mymod", a listing with
            // "mymod.json" and "mymod.jar" skips the first as config and takes the second.
            if (!hasFile && fileName == null) {
                String base = entry.getBaseName();
                if (base != null && !base.isBlank() && entry.getRequiredDir() != null) {
                    try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(
                            entry.getRequiredDir(), base + ".*")) {
                        for (Path file : stream) {
                            if (isConfigFile(entry, file)) {
                                continue;
                            }
                            fileName = file.getFileName().toString();
                            if (isTempFileName(fileName)) {
                                continue;
                            }
                            entry.setResolvedFileName(fileName);
                            hasFile = true;
                            break;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            if (!hasFile) {
                download.add(entry);
                missingOrApply.add(entry);
                continue;
            }
            // The file is present, but the manager still reports that the entry needs applying, so
            // it is listed without being queued for download.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missingOrApply.add(entry);
            }
            if (fileName != null && !fileName.isBlank()) {
                DlcRequiredManager.ensureFileNameKey(entry, fileName);
            }
        }
        // The three lists are replaced in place, not reassigned; displayList stays the same
        // copy-on-write instance that render reads.
        displayList.clear();
        displayList.addAll(missingOrApply);
        downloadQueue.clear();
        downloadQueue.addAll(download);
        applyQueue.clear();
        applyQueue.addAll(applyCandidates);
        updatePackageRequired = hasUpdatePackageTargets(applyQueue);
        detecting = false;
        statusText = Component.m_237115_("dlc_manager.required.ready").getString();
        scrollIndex = 0;
        // The final decision runs on the client thread. If both queues are empty (no in-list
        // entries at all), the parent returns; otherwise the download button becomes visible and
        // active.
        Minecraft.m_91087_().execute(() -> {
            if (downloadQueue.isEmpty() && applyQueue.isEmpty()) {
                Minecraft.m_91087_().m_91152_(parent);
                return;
            }
            if (downloadButton != null) {
                downloadButton.f_93624_ = true;
                downloadButton.f_93623_ = true;
            }
        });
    }

    /**
     * Recomputes the y at which render starts the list, from the title offset, the description
     * lines, the 6 px gap and the detecting line, for use by scrolling and switch hit tests.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += getDescLines().size() * (9 + 2);
        y += 6;
        if (detecting && !downloading) {
            y += 12;
        }
        return y;
    }

    /**
     * Built fresh on every call, so once per frame: the localized description split into lines,
     * followed by the notice lines.
     */
    private java.util.List<String> getDescLines() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.addAll(splitLines(Component.m_237115_("dlc_manager.required.desc").getString()));
        if (!noticeLines.isEmpty()) {
            lines.addAll(noticeLines);
        }
        return lines;
    }

    /**
     * Blank or null text gives an empty list. Text with newlines is split and empty pieces are
     * dropped, so "a\n\nb" gives [a, b]. Text without newlines becomes a single line. The result
     * is always a new mutable list.
     */
    private java.util.List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return new java.util.ArrayList<>();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            java.util.List<String> lines = new java.util.ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new java.util.ArrayList<>(java.util.List.of(text));
    }

    /**
     * One button serves both start and cancel; updateDownloadButtonLabel switches its label
     * between the two states.
     */
    private void handleDownloadButton() {
        if (downloading) {
            requestCancel();
            return;
        }
        startDownload();
    }

    /**
     * Only raises the flag; workers notice it at checkCanceled or through the service's cancel
     * check. Repeated clicks do nothing. The buttons stay inactive until the worker restores them.
     */
    private void requestCancel() {
        if (!downloading || cancelRequested) {
            return;
        }
        cancelRequested = true;
        statusText = Component.m_237115_("dlc_manager.required.canceling").getString();
        downloadButton.f_93623_ = false;
        if (!forceRequired) {
            skipButton.f_93623_ = false;
        }
    }

    private void updateDownloadButtonLabel(boolean isDownloading) {
        if (downloadButton == null) {
            return;
        }
        downloadButton.m_93666_(Component.m_237115_(isDownloading
                ? "dlc_manager.required.cancel"
                : "dlc_manager.required.download"));
    }

    /**
     * Resets the state for the run, switches the button to cancel, makes skip inactive and seeds
     * the progress map for the queue. If nothing is missing, applyAll runs alone on its own
     * thread; otherwise downloadAll takes over.
     */
    private void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        cancelRequested = false;
        errorText = null;
        downloadedAny = false;
        updateDownloadButtonLabel(true);
        downloadButton.f_93623_ = true;
        if (!forceRequired) {
            skipButton.f_93623_ = false;
        }
        initProgressMap(downloadQueue);
        if (downloadQueue.isEmpty()) {
            // Apply-only path: the button is disabled while applyAll works. On failure the error
            // text is set and both buttons become active again, so the user can retry or skip.
            new Thread(() -> {
                try {
                    Minecraft.m_91087_().execute(() -> {
                        updateDownloadButtonLabel(false);
                        downloadButton.f_93623_ = false;
                    });
                    applyAll();
                } catch (Exception e) {
                    errorText = Component.m_237110_("dlc_manager.required.error", e.getMessage()).getString();
                    Minecraft.m_91087_().execute(() -> {
                        updateDownloadButtonLabel(false);
                        downloadButton.f_93623_ = true;
                        if (!forceRequired) {
                            skipButton.f_93623_ = true;
                        }
                    });
                } finally {
                    // Cleared on success and on failure alike; on success applyAll has already
                    // posted the next screen.
                    downloading = false;
                }
            }, "dlc-required-apply").start();
            return;
        }
        new Thread(this::downloadAll, "dlc-required-download").start();
    }

    /**
     * Takes a snapshot of the queue and runs one batch, then one more batch of only the failures.
     * With maxRetry 3 and two candidates, an entry can get up to 6 attempts per batch, so 12 in
     * all. Cancellation is checked after each batch; remaining failures stop the run with buttons
     * restored; full success marks every row 100% and runs applyAll.
     */
    private void downloadAll() {
        List<DlcRequiredEntry> pending = new ArrayList<>(downloadQueue);
        totalCount = pending.size();
        completedCount = 0;
        List<DlcRequiredEntry> failed = runDownloadBatch(pending);
        // A cancel during the first batch ends the run with the canceled status, and the buttons
        // become usable again without a retry batch.
        if (cancelRequested) {
            downloading = false;
            statusText = Component.m_237115_("dlc_manager.required.canceled").getString();
            Minecraft.m_91087_().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.f_93623_ = true;
                if (!forceRequired) {
                    skipButton.f_93623_ = true;
                }
            });
            return;
        }
        if (!failed.isEmpty()) {
            failed = runDownloadBatch(failed);
        }
        if (cancelRequested) {
            downloading = false;
            statusText = Component.m_237115_("dlc_manager.required.canceled").getString();
            Minecraft.m_91087_().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.f_93623_ = true;
                if (!forceRequired) {
                    skipButton.f_93623_ = true;
                }
            });
            return;
        }
        // Entries still fail after the retry batch: the run stops with errorText left from the
        // last failure, and the buttons come back for another try or a skip.
        if (!failed.isEmpty()) {
            downloading = false;
            Minecraft.m_91087_().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.f_93623_ = true;
                if (!forceRequired) {
                    skipButton.f_93623_ = true;
                }
            });
            return;
        }
        // Every queued row is forced to 100%. It reuses the registered attempt id, or registers a
        // new one, so setEntryProgress's attempt filter accepts the write.
        for (DlcRequiredEntry entry : downloadQueue) {
            String key = progressKey(entry);
            Integer active = attemptByKey.get(key);
            int attemptId = active == null ? attemptCounter.incrementAndGet() : active;
            attemptByKey.put(key, attemptId);
            setEntryProgress(key, attemptId, 1.0f);
        }
        // Clears any error left by a first-batch failure that later succeeded in the retry batch.
        errorText = null;
        try {
            // The button is disabled while applyAll works; applyAll itself posts whichever screen
            // comes next.
            Minecraft.m_91087_().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.f_93623_ = false;
            });
            applyAll();
        } catch (Exception e) {
            errorText = Component.m_237110_("dlc_manager.required.error", e.getMessage()).getString();
            downloading = false;
            Minecraft.m_91087_().execute(() -> {
                updateDownloadButtonLabel(false);
                downloadButton.f_93623_ = true;
                if (!forceRequired) {
                    skipButton.f_93623_ = true;
                }
            });
            return;
        }
        downloading = false;
    }

    /**
     * Downloads the given entries and returns the ones that failed for reasons other than
     * cancellation. With one allowed download, entries run in order and a cancel stops the loop.
     * Otherwise a fixed pool runs them all and results are collected in completion order; a cancel
     * stops collection, and shutdownNow then interrupts the tasks still running.
     */
    private List<DlcRequiredEntry> runDownloadBatch(List<DlcRequiredEntry> pending) {
        List<DlcRequiredEntry> failed = new ArrayList<>();
        if (pending.isEmpty()) {
            return failed;
        }
        if (cancelRequested) {
            return failed;
        }
        if (maxConcurrentDownloads <= 1) {
            for (DlcRequiredEntry entry : pending) {
                if (cancelRequested) {
                    break;
                }
                // completedCount + 1 is the 1-based position of this entry, so the third of five
                // reads "3/5".
                statusText = Component.m_237110_("dlc_manager.required.downloading", entry.resolveDisplayName(), completedCount + 1, totalCount).getString();
                try {
                    downloadEntry(entry);
                    completedCount++;
                    if (cancelRequested) {
                        break;
                    }
                } catch (Exception e) {
                    if (e instanceof DownloadCanceledException) {
                        cancelRequested = true;
                        break;
                    }
                    failed.add(entry);
                    errorText = Component.m_237110_("dlc_manager.required.error", e.getMessage()).getString();
                }
            }
            return failed;
        }

        ExecutorService executor = Executors.newFixedThreadPool(maxConcurrentDownloads);
        ExecutorCompletionService<DownloadResult> completion = new ExecutorCompletionService<>(executor);
        for (DlcRequiredEntry entry : pending) {
            // Each task wraps downloadEntry in a DownloadResult, so failures and cancels come back
            // as data rather than as exceptions from get.
            completion.submit(() -> downloadEntryWithResult(entry));
        }
        for (int i = 0; i < pending.size(); i++) {
            try {
                // take blocks until some task finishes; the loop runs pending.size() times,
                // collecting each result once.
                Future<DownloadResult> future = completion.take();
                DownloadResult result = future.get();
                if (result.canceled) {
                    cancelRequested = true;
                } else if (result.success) {
                    completedCount++;
                } else {
                    failed.add(result.entry);
                    if (result.error != null) {
                        errorText = Component.m_237110_("dlc_manager.required.error", result.error.getMessage()).getString();
                    }
                }
            } catch (Exception e) {
                if (e instanceof DownloadCanceledException) {
                    cancelRequested = true;
                } else {
                    errorText = Component.m_237110_("dlc_manager.required.error", e.getMessage()).getString();
                    failed.add(pending.get(i));
                }
            }
            // A canceled result, or a caught cancel, leaves the loop early instead of waiting for
            // the remaining tasks.
            if (cancelRequested) {
                break;
            }
        }
        // Reached after a full or an early exit; it interrupts tasks that are still running or
        // queued.
        executor.shutdownNow();
        return failed;
    }

    /**
     * Turns the outcome of one entry into a result: success, canceled (from this class's cancel
     * exception), or failure carrying the exception for the error text.
     */
    private DownloadResult downloadEntryWithResult(DlcRequiredEntry entry) {
        try {
            downloadEntry(entry);
            return new DownloadResult(entry, true, false, null);
        } catch (DownloadCanceledException e) {
            return new DownloadResult(entry, false, true, null);
        } catch (Exception e) {
            return new DownloadResult(entry, false, false, e);
        }
    }

    /**
     * Tries each candidate from buildDownloadCandidates in order, with up to maxRetry attempts
     * each. An attempt takes a fresh attempt id, picks a file name, probes the URL, succeeds at
     * once if the target exists, or else downloads, moves, verifies and records the name. A switch
     * click or a segment failure moves on to the next candidate. When all candidates fail, it
     * throws a cancel, the last error, or "missing download url" when there were no candidates at
     * all.
     */
    private void downloadEntry(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return;
        }
        checkCanceled();
        // The shared bottom bar is reset at the start of each entry; it is only read in sequential
        // mode.
        currentProgress = 0f;
        String progressKey = progressKey(entry);
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry;
        }
        try {
            List<DownloadCandidate> candidates = buildDownloadCandidates(entry);
            IOException lastError = null;
            int attemptId = 0;
            boolean canceled = false;
            for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
                DownloadCandidate candidate = candidates.get(candidateIndex);
                for (int attempt = 1; attempt <= maxRetry; attempt++) {
                    try {
                        checkCanceled();
                        // A new attempt id is registered before any progress is written, so
                        // callbacks still arriving from an earlier attempt are ignored.
                        attemptId = attemptCounter.incrementAndGet();
                        attemptByKey.put(progressKey, attemptId);
                        markDownloadStart(progressKey);
                        // The file name comes from the first of these that yields one: the
                        // resolved name of the entry, the candidate's API file name, the URL, the
                        // name from the probe response, suggestFileName, and finally the base name
                        // with its query stripped. The first four pass through sanitizeFileName.
                        String fileName = DlcDownloadUtil.sanitizeFileName(entry.getResolvedFileName());
                        if (fileName == null && candidate.fileNameOverride != null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(candidate.url));
                        }
                        // The probe connects only to read headers; its connection is closed right
                        // away, and DlcDownloadService does the real transfer.
                        DownloadInfo downloadInfo = openDownload(candidate.url, 0L);
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName);
                        }
                        closeQuietly(downloadInfo.connection);
                        if (fileName == null) {
                            fileName = DlcDownloadService.suggestFileName(candidate.url);
                        }
                        if (fileName == null) {
                            fileName = DlcDownloadUtil.stripQuery(entry.getBaseName());
                        }

                        Path target = entry.resolveRequiredPath(fileName);
                        if (target == null) {
                            throw new IOException("invalid target path");
                        }
                        java.nio.file.Files.createDirectories(target.getParent());
                        // An existing target counts as success with no transfer, and downloadedAny
                        // stays unchanged.
                        if (java.nio.file.Files.exists(target)) {
                            entry.setResolvedFileName(fileName);
                            setEntryProgress(progressKey, attemptId, 1.0f);
                            return;
                        }

                        // Copied into an effectively final local so the progress lambda captures
                        // this attempt's id.
                        int currentAttemptId = attemptId;
                        // Progress is written only when the total is known; 512 of 2048 bytes
                        // gives 0.25. The cancel check is true on a global cancel or on a switch
                        // click for this key, and either one ends the transfer with the service's
                        // DownloadCanceledException.
                        Path downloaded = DlcDownloadService.download(candidate.url, target.getParent(), fileName, (done, total) -> {
                            if (total > 0) {
                                setEntryProgress(progressKey, currentAttemptId, Math.min(1f, (float) done / total));
                            }
                        }, () -> cancelRequested || isSwitchRequested(progressKey));

                        // The service may return a path other than the target; that file is moved
                        // onto the target, replacing whatever is there.
                        Path resolved = downloaded.equals(target) ? downloaded
                                : java.nio.file.Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
                        // On a hash or size mismatch, verification deletes the file and throws
                        // IOException, which the catch below treats as a retryable error.
                        verifyDownloadedFile(resolved, candidate, downloadInfo);
                        downloadedAny = true;
                        setEntryProgress(progressKey, currentAttemptId, 1.0f);
                        entry.setResolvedFileName(fileName);
                        DlcRequiredManager.updateFileNameKey(entry, fileName);
                        return;
                    } catch (DlcDownloadService.DownloadCanceledException ex) {
                        if (isSwitchRequested(progressKey)) {
                            lastError = new DownloadSwitchException("switch");
                            clearSwitchRequest(progressKey);
                            if (candidateIndex < candidates.size() - 1) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                            continue;
                        }
                        canceled = true;
                        throw new DownloadCanceledException("canceled");
                    } catch (DownloadCanceledException ex) {
                        canceled = true;
                        throw ex;
                    } catch (IOException ex) {
                        if (isSwitchException(ex)) {
                            lastError = ex;
                            clearSwitchRequest(progressKey);
                            if (candidateIndex < candidates.size() - 1) {
                                if (!canceled) {
                                    setEntryProgress(progressKey, attemptId, 0f);
                                }
                                break;
                            }
                            continue;
                        }
                        if (ex.getCause() instanceof DownloadCanceledException) {
                            canceled = true;
                            throw (DownloadCanceledException) ex.getCause();
                        }
                        lastError = ex;
                        if (ex instanceof DlcDownloadService.SegmentDownloadException) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                            break;
                        }
                        if (attempt >= maxRetry) {
                            if (!canceled) {
                                setEntryProgress(progressKey, attemptId, 0f);
                            }
                        }
                    }
                }
            }
            // Once every candidate is used up, a cancel takes priority over any stored error, so
            // the caller stops instead of counting a failure.
            if (cancelRequested || canceled) {
                throw new DownloadCanceledException("canceled");
            }
            // attemptId above 0 means at least one attempt started, so the bar of that attempt is
            // shown as empty again.
            if (attemptId > 0) {
                setEntryProgress(progressKey, attemptId, 0f);
            }
            if (lastError != null) {
                throw lastError;
            }
            throw new IOException("missing download url");
        } finally {
            // Always runs: it hides the switch control by dropping the start time and any pending
            // switch click, and clears the active entry only if it is still this one.
            downloadStartByKey.remove(progressKey);
            switchRequested.remove(progressKey);
            if (activeDownloadEntry == entry) {
                activeDownloadEntry = null;
            }
        }
    }

    /**
     * Runs on a worker thread. It fails if any required file is missing, records baselines, copies
     * each source into target locations that lack it, clears the user-removed flag and sets
     * runtime overrides. When update packages are targeted it applies updates, then posts the next
     * screen: the parent if nothing changed, a restart-only screen when restart is forced, or a
     * restart confirm.
     */
    private void applyAll() throws IOException {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean didApply = downloadedAny;
        boolean updateApplied = false;
        // The IOException reaches the caller's catch, which shows the error and restores the
        // buttons.
        if (!ensureAllRequiredReady()) {
            throw new IOException("download incomplete");
        }
        Map<String, Boolean> baselines = new java.util.HashMap<>();
        // The applied state of each entry is taken before any copying, so it records the state
        // before this apply, and it is passed to DlcRequiredRuntimeState.getBaseline.
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id != null && !id.isBlank()) {
                baselines.put(id, isApplied(entry));
                DlcRequiredRuntimeState.getBaseline(id, baselines.get(id));
            }
        }
        for (DlcRequiredEntry entry : applyQueue) {
            String fileName = entry.getResolvedFileName();
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            Path source = entry.resolveRequiredPath(fileName);
            if (source == null || !java.nio.file.Files.exists(source)) {
                continue;
            }
            // An entry with no targets still counts as a change, so applying it leads to the
            // restart prompt.
            if (entry.resolveAppliedTargets().isEmpty()) {
                didApply = true;
            }
            for (Path targetDir : entry.resolveAppliedTargets()) {
                Path target = resolveTargetPath(targetDir, fileName);
                if (target == null) {
                    continue;
                }
                java.nio.file.Files.createDirectories(target.getParent());
                // Existing targets are never overwritten; only missing ones are copied, and each
                // copy counts as a change.
                if (!java.nio.file.Files.exists(target)) {
                    java.nio.file.Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    didApply = true;
                }
            }
        }
        // Every apply entry with an identifier gets the user-removed flag cleared and the override
        // set, including entries skipped above for lacking a file.
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcRequiredManager.updateUserRemoved(entry, false);
            DlcRequiredRuntimeState.setOverride(id, true);
        }

        // Update path: missing files open the missing-files screen, failure opens the result
        // screen, and success counts as a change. It may chain into a new required screen when the
        // update added required entries.
        if (updatePackageRequired) {
            DlcUpdateService.UpdateCheckResult updateCheck = DlcUpdateService.checkForUpdates(true);
            if (updateCheck != null && updateCheck.getUpdates() != null && !updateCheck.getUpdates().isEmpty()) {
                DlcUpdateService.UpdateApplyResult updateResult = DlcUpdateService.applyUpdates(updateCheck.getUpdates(), false);
                if (updateResult.isMissing()) {
                    Minecraft.m_91087_().execute(() -> minecraft.m_91152_(
                            new DlcUpdateMissingScreen(parent, updateCheck, updateResult.getMissingPaths())));
                    return;
                }
                if (!updateResult.isSuccess()) {
                    Minecraft.m_91087_().execute(() -> minecraft.m_91152_(
                            new DlcUpdateResultScreen(parent, false, Component.m_237115_("dlc_manager.update.failed"))));
                    return;
                }
                updateApplied = true;
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return;
                }
            }
        }

        // Nothing downloaded, copied or updated means no restart is needed, so the parent returns
        // with no prompt.
        if (!didApply && !updateApplied) {
            Minecraft.m_91087_().execute(() -> minecraft.m_91152_(parent));
            return;
        }
        // Forced restart: an anonymous screen with a single button that calls m_91395_, and
        // m_6913_ answers false.
        if (forceRestartRequired) {
            Minecraft.m_91087_().execute(() -> minecraft.m_91152_(new Screen(Component.m_237115_("dlc_manager.title")) {
                @Override
                protected void m_7856_() {
                    int buttonWidth = 140;
                    int buttonHeight = 20;
                    int y = this.f_96544_ - 40;
                    this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.restart_now"),
                                    button -> Minecraft.m_91087_().m_91395_())
                            .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                            .m_253136_());
                }

                @Override
                public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                    this.m_280273_(guiGraphics);
                    int centerX = this.f_96543_ / 2;
                    int y = 40;
                    // The title's x is computed from its font width, so it is drawn centered
                    // without the centered-text call.
                    int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
                    guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
                    y += 20;
                    guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.required.restart_prompt"), centerX, y, 0xC8C8C8);
                    super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                }

                @Override
                public boolean m_6913_() {
                    return false;
                }
            }));
            return;
        }
        // Otherwise a confirm screen: accepting calls m_91395_, and declining returns to the
        // parent.
        Minecraft.m_91087_().execute(() -> minecraft.m_91152_(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        minecraft.m_91395_();
                    } else {
                        minecraft.m_91152_(parent);
                    }
                },
                Component.m_237115_("dlc_manager.title"),
                Component.m_237115_("dlc_manager.required.restart_prompt"),
                Component.m_237115_("dlc_manager.restart_now"),
                Component.m_237115_("dlc_manager.restart_later")
        )));
    }

    /**
     * Every non-null apply entry must have an existing, non-config, non-temp file; the first one
     * without such a file makes the result false. As a side effect it stores the name it found,
     * which applyAll's copy loop then uses.
     */
    private boolean ensureAllRequiredReady() {
        for (DlcRequiredEntry entry : applyQueue) {
            if (entry == null) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank()) {
                return false;
            }
            entry.setResolvedFileName(fileName);
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !java.nio.file.Files.exists(required)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only after a successful update that added required entries: if the manager then reports
     * missing downloads, a new screen for them replaces this one with the same parent. True tells
     * applyAll to stop there.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (!result.hasRequiredAdd()) {
            return false;
        }
        java.util.List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
        if (missing.isEmpty()) {
            return false;
        }
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(
                new DlcRequiredDownloadScreen(parent, missing)));
        return true;
    }

    /**
     * True when any applied target, once normalized, is dlcRoot/update or lies below it.
     * Path.startsWith compares whole name elements, so dlcRoot/update/pack.zip matches and
     * dlcRoot/update2 does not.
     */
    private boolean hasUpdatePackageTargets(List<DlcRequiredEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return false;
        }
        Path updateRoot = dlcRoot.resolve("update").normalize();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            for (Path target : entry.resolveAppliedTargets()) {
                if (target == null) {
                    continue;
                }
                Path normalized = target.normalize();
                if (normalized.equals(updateRoot) || normalized.startsWith(updateRoot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A target whose last name ends in ".jar" or ".zip" (case-sensitive) is the destination file
     * itself; any other target is a folder to put fileName in. For example, mods with "x.jar"
     * gives mods/x.jar, while mods/x.jar stays as it is.
     */
    private Path resolveTargetPath(Path targetDir, String fileName) {
        if (targetDir == null) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * An entry with no targets counts as applied. Otherwise every target must hold the file, an
     * archive target being the file itself, and the first target without it gives false.
     */
    private boolean isApplied(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return true;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile = name.endsWith(".jar") || name.endsWith(".zip")
                    ? target
                    : resolveTargetPath(target, fileName);
            if (targetFile == null || !java.nio.file.Files.exists(targetFile)) {
                return false;
            }
        }
        return true;
    }

    private boolean isConfigFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return Json5Util.isJsonLikeName(fileName);
    }

    /**
     * Case-insensitive, so "a.jar.PART" also counts as an unfinished download.
     */
    private boolean isTempFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.toLowerCase(Locale.ROOT).endsWith(".part");
    }

    /**
     * Gives 1.0 for a file on disk and null otherwise, which hides the bar of that row. It touches
     * the file system for each visible row on every frame.
     */
    private Float getCompletedProgress(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String fileName = resolveExistingFileName(entry);
        if (fileName == null || isTempFileName(fileName)) {
            return null;
        }
        Path required = entry.resolveRequiredPath(fileName);
        if (required != null && java.nio.file.Files.exists(required)) {
            return 1.0f;
        }
        return null;
    }

    /**
     * A path counts as config when it equals the entry's config path or has a JSON-like name.
     */
    private boolean isConfigFile(DlcRequiredEntry entry, Path path) {
        if (entry == null || path == null) {
            return false;
        }
        Path configPath = entry.getConfigPath();
        if (configPath != null && path.equals(configPath)) {
            return true;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return isConfigFileName(name);
    }

    /**
     * The name comes from, in order: the resolved name; the name of the first archive target; the
     * first non-JSON file matching base.* in any target folder; otherwise null.
     */
    private String resolveAppliedFileName(DlcRequiredEntry entry, List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank() || targets == null) {
            return null;
        }
        for (Path target : targets) {
            if (target == null || !java.nio.file.Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(target, base + ".*")) {
                for (Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (Json5Util.isJsonLikeName(name)) {
                        continue;
                    }
                    return name;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * The resolved name wins if it exists and is not config or temp. Otherwise the first base.*
     * file in the required folder that is neither config nor temp is used. With neither, it
     * returns the resolved name, possibly nulled, so callers must still check that the file
     * exists. A resolved "m.jar.part" is nulled and falls through to the glob.
     */
    private String resolveExistingFileName(DlcRequiredEntry entry) {
        String fileName = entry.getResolvedFileName();
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null;
        }
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && java.nio.file.Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (isTempFileName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return fileName;
    }

    /**
     * Three orders: with direct priority, the direct URL, then CurseForge, then Modrinth;
     * otherwise CurseForge, then Modrinth, then the direct URL, the same for CurseForge priority
     * and the default. A remote hit also fills an empty resolved file name from the API. Lookup
     * exceptions propagate.
     */
    private String resolveDownloadUrl(DlcRequiredEntry entry) throws IOException, InterruptedException {
        if (entry == null) {
            return null;
        }
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            return null;
        }
        if (entry.isCurseForgePriority()) {
            CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(curseFile.fileName);
                }
                return curseFile.url;
            }
            ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
            if (version != null) {
                if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                    entry.setResolvedFileName(version.fileName);
                }
                return version.url;
            }
            String directUrl = entry.getDirectUrl();
            if (directUrl != null && !directUrl.isBlank()) {
                return directUrl;
            }
            return null;
        }
        CurseForgeClient.CurseForgeFile curseFile = fetchCurseForgeFile(entry);
        if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(curseFile.fileName);
            }
            return curseFile.url;
        }
        ModrinthClient.ModrinthVersion version = fetchModrinthVersion(entry);
        if (version != null) {
            if (entry.getResolvedFileName() == null || entry.getResolvedFileName().isBlank()) {
                entry.setResolvedFileName(version.fileName);
            }
            return version.url;
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            return directUrl;
        }
        return null;
    }

    /**
     * Follows the same three source orders as resolveDownloadUrl but returns only a file name. The
     * fetch*FileName helpers swallow lookup errors, so detection never fails on the network; a
     * source without a name just yields to the next one.
     */
    private String resolveFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.isDirectUrlPriority()) {
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            return null;
        }
        if (entry.isCurseForgePriority()) {
            String curseName = fetchCurseForgeFileName(entry);
            if (curseName != null && !curseName.isBlank()) {
                return curseName;
            }
            String modrinthName = fetchModrinthFileName(entry);
            if (modrinthName != null && !modrinthName.isBlank()) {
                return modrinthName;
            }
            String directUrl = entry.getDirectUrl();
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (name != null && !name.isBlank()) {
                return name;
            }
            return null;
        }
        String curseName = fetchCurseForgeFileName(entry);
        if (curseName != null && !curseName.isBlank()) {
            return curseName;
        }
        String modrinthName = fetchModrinthFileName(entry);
        if (modrinthName != null && !modrinthName.isBlank()) {
            return modrinthName;
        }
        String directUrl = entry.getDirectUrl();
        String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
        if (name != null && !name.isBlank()) {
            return name;
        }
        return null;
    }

    /**
     * Without a version id no request is made and null is returned. Unlike fetchModrinthFileName,
     * lookup exceptions reach the caller.
     */
    private ModrinthClient.ModrinthVersion fetchModrinthVersion(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        return ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(), versionId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    /**
     * Any exception, and a blank file name, both become null, so a failed lookup just moves on to
     * the next source.
     */
    private String fetchModrinthFileName(DlcRequiredEntry entry) {
        String versionId = entry.getModrinthVersionId();
        if (versionId == null || versionId.isBlank()) {
            return null;
        }
        try {
            ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(entry.getModrinthProjectId(), versionId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            if (version == null || version.fileName == null || version.fileName.isBlank()) {
                return null;
            }
            return version.fileName;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Without a file id no request is made; lookup exceptions reach the caller, where
     * buildDownloadCandidates saves them.
     */
    private CurseForgeClient.CurseForgeFile fetchCurseForgeFile(DlcRequiredEntry entry) throws IOException, InterruptedException {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        return CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(), fileId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
    }

    private String fetchCurseForgeFileName(DlcRequiredEntry entry) {
        String fileId = entry.getCurseforgeFileId();
        if (fileId == null || fileId.isBlank()) {
            return null;
        }
        try {
            CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(entry.getCurseforgeProjectId(), fileId, CrossPlatformRuntime.mcVersion(), CrossPlatformRuntime.loaderName());
            if (file == null || file.fileName == null || file.fileName.isBlank()) {
                return null;
            }
            return file.fileName;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The thumb height is in proportion to the visible share, at least 12 px; its position maps
     * scrollIndex over maxScroll onto the free track. With a 70 px track and 7 of 20 lines: thumb
     * 24, free 46, maxScroll 13, scrollIndex 6 gives an offset of 21.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / (float) maxScroll * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    /**
     * The fill is clamped to 0..1 and truncated, so a 36 px bar at 0.5 fills 18 px.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        int bg = 0xFF2B2B2B;
        int fg = 0xFF4CAF50;
        guiGraphics.m_280509_(x, y, x + width, y + height, bg);
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg);
    }

    /**
     * Throws this class's own cancel type, which is kept apart from the cancel exception of
     * DlcDownloadService.
     */
    private void checkCanceled() throws DownloadCanceledException {
        if (cancelRequested) {
            throw new DownloadCanceledException("canceled");
        }
    }

    /**
     * Each attempt restarts the timer, so the switch control needs 20 seconds into the current
     * attempt, not into the whole entry.
     */
    private void markDownloadStart(String key) {
        if (key == null) {
            return;
        }
        downloadStartByKey.put(key, System.currentTimeMillis());
    }

    private boolean isSwitchRequested(String key) {
        return key != null && switchRequested.contains(key);
    }

    private void clearSwitchRequest(String key) {
        if (key != null) {
            switchRequested.remove(key);
        }
    }

    /**
     * True for a switch exception or for one wrapped as the cause.
     */
    private boolean isSwitchException(IOException ex) {
        if (ex instanceof DownloadSwitchException) {
            return true;
        }
        return ex.getCause() instanceof DownloadSwitchException;
    }

    /**
     * CurseForge counts as one source if either of its ids is set, Modrinth likewise, and each
     * direct URL counts as one. CurseForge ids plus one URL give 2, so true; a single URL alone
     * gives false.
     */
    private boolean hasMultipleSources(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        int count = 0;
        if ((entry.getCurseforgeProjectId() != null && !entry.getCurseforgeProjectId().isBlank())
                || (entry.getCurseforgeFileId() != null && !entry.getCurseforgeFileId().isBlank())) {
            count++;
        }
        if ((entry.getModrinthProjectId() != null && !entry.getModrinthProjectId().isBlank())
                || (entry.getModrinthVersionId() != null && !entry.getModrinthVersionId().isBlank())) {
            count++;
        }
        int directCount = entry.getDirectUrls().size();
        if (directCount > 0) {
            count += directCount;
        }
        return count > 1;
    }

    /**
     * The switch control shows only during a download, before completion, at least 20 seconds into
     * the current attempt, and when the entry has another source to move to.
     */
    private boolean shouldShowSwitch(String key, DlcRequiredEntry entry, float progress) {
        if (!downloading || key == null || entry == null) {
            return false;
        }
        if (progress >= 1.0f) {
            return false;
        }
        Long start = downloadStartByKey.get(key);
        if (start == null) {
            return false;
        }
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false;
        }
        return hasMultipleSources(entry);
    }

    private void drawSwitchButton(GuiGraphics guiGraphics, int x, int y) {
        int right = x + SWITCH_BUTTON_SIZE;
        int bottom = y + SWITCH_BUTTON_SIZE;
        guiGraphics.m_280509_(x, y, right, bottom, 0xFF4B4B4B);
        guiGraphics.m_280056_(this.f_96547_, ">", x + 2, y + 1, 0xE6E6E6, false);
    }

    /**
     * Repeats the layout math of render. Sequential mode tests the control beside the bottom bar;
     * parallel mode tests each visible row with a live bar. Bounds are inclusive, so the target is
     * 9 px wide. A hit adds the key to switchRequested, which aborts the running attempt.
     */
    private boolean handleSwitchClick(double mouseX, double mouseY) {
        if (!downloading) {
            return false;
        }
        if (maxConcurrentDownloads <= 1) {
            DlcRequiredEntry activeEntry = activeDownloadEntry;
            String key = activeEntry == null ? null : progressKey(activeEntry);
            if (key == null || !shouldShowSwitch(key, activeEntry, currentProgress)) {
                return false;
            }
            int centerX = this.f_96543_ / 2;
            int barLeft = centerX - 120;
            int switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE;
            int switchTop = (this.f_96544_ - 70) + 12 - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                    && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                switchRequested.add(key);
                return true;
            }
            return false;
        }

        int listTop = getListTop();
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 10;
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = displayList.size();
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            DlcRequiredEntry entry = displayList.get(i);
            String key = progressKey(entry);
            Float progress = progressByKey.get(key);
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                continue;
            }
            int row = i - scrollIndex;
            // Row y starts at getListTop and steps 10 px, matching the y that render uses for the
            // same row.
            int rowY = listTop + row * lineHeight;
            int barWidth = 36;
            int barHeight = 6;
            int percentBoxWidth = this.f_96547_.m_92895_("100%");
            int percentRight = this.f_96543_ - 18;
            int percentLeft = percentRight - percentBoxWidth;
            int barRight = percentLeft - 6;
            int barLeft = barRight - barWidth;
            int barY = rowY + 2;
            int switchRight = barLeft - SWITCH_BUTTON_PAD;
            int switchLeft = switchRight - SWITCH_BUTTON_SIZE;
            int switchTop = barY - 1;
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                    && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                switchRequested.add(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Signals a cancel asked for by the user through cancelRequested; downloadEntry catches it
     * apart from the cancel exception of DlcDownloadService.
     */
    private static final class DownloadCanceledException extends IOException {
        private DownloadCanceledException(String message) {
            super(message);
        }
    }

    /**
     * Records an attempt aborted by a switch click; it is kept as lastError when the last
     * candidate is left.
     */
    private static final class DownloadSwitchException extends IOException {
        private DownloadSwitchException(String message) {
            super(message);
        }
    }

    /**
     * One source URL with an optional API file name, a hash type and value, and an expected size
     * (−1 when unknown). Direct URLs carry none of these, so their check falls back to Content-MD5
     * or Content-Length.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final String fileNameOverride;
        private final String hashType;
        private final String hashValue;
        private final long expectedSize;

        private DownloadCandidate(String url, String fileNameOverride, String hashType, String hashValue, long expectedSize) {
            this.url = url;
            this.fileNameOverride = fileNameOverride;
            this.hashType = hashType;
            this.hashValue = hashValue;
            this.expectedSize = expectedSize;
        }
    }

    /**
     * Fetches Modrinth and then CurseForge metadata, keeping the first fetch error. It takes the
     * list of direct URLs, or the single direct URL when the list is empty. CurseForge sha1 is
     * preferred over md5 and Modrinth sha1 over sha512. Candidates are ordered like
     * resolveDownloadUrl: direct priority with two URLs and a CurseForge file gives [url1, url2,
     * cf]. The fetch error is thrown only when no candidate remains.
     */
    private List<DownloadCandidate> buildDownloadCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        IOException fetchError = null;
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                version = fetchModrinthVersion(entry);
            } catch (IOException ex) {
                fetchError = ex;
            }
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                curseFile = fetchCurseForgeFile(entry);
            } catch (IOException ex) {
                if (fetchError == null) {
                    fetchError = ex;
                }
            }
        }
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }

        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1;
        if (curseFile != null) {
            if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
                curseHashType = "sha1";
                curseHashValue = curseFile.sha1;
            } else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
                curseHashType = "md5";
                curseHashValue = curseFile.md5;
            }
            curseSize = curseFile.size;
        }
        String modrinthHashType = null;
        String modrinthHashValue = null;
        long modrinthSize = -1;
        if (version != null) {
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }

        if (entry.isDirectUrlPriority()) {
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1));
            }
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
        } else if (entry.isCurseForgePriority()) {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1));
            }
        } else {
            if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                candidates.add(new DownloadCandidate(curseFile.url, curseFile.fileName, curseHashType, curseHashValue, curseSize));
            }
            if (version != null && version.url != null && !version.url.isBlank()) {
                candidates.add(new DownloadCandidate(version.url, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
            }
            for (String url : directUrls) {
                candidates.add(new DownloadCandidate(url, null, null, null, -1));
            }
        }
        if (candidates.isEmpty() && fetchError != null) {
            throw fetchError;
        }
        return candidates;
    }

    /**
     * The result of a header probe: the open connection (the caller closes it), a file name from
     * headers or the final URL, the status code, the expected total bytes (−1 when unknown) and
     * the raw Content-MD5 header.
     */
    private static final class DownloadInfo {
        private final HttpURLConnection connection;
        private final String fileName;
        private final int responseCode;
        private final long totalBytes;
        private final String contentMd5;

        private DownloadInfo(HttpURLConnection connection, String fileName, int responseCode, long totalBytes, String contentMd5) {
            this.connection = connection;
            this.fileName = fileName;
            this.responseCode = responseCode;
            this.totalBytes = totalBytes;
            this.contentMd5 = contentMd5;
        }
    }

    /**
     * Follows redirects and applies both timeouts; a positive offset adds a Range header. The
     * total counts the skipped bytes too: with offset 1000 and a length of 4000 it is 5000. The
     * name falls back to the URL after redirects.
     */
    private DownloadInfo openDownload(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(taskTimeoutMs);
        connection.setRequestProperty("User-Agent", "DLC-Manager");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        connection.connect();

        String fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString());
        }
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeQuietly(connection);
            throw e;
        }
        long contentLength = connection.getContentLengthLong();
        long totalBytes = contentLength > 0 ? contentLength + Math.max(0, offset) : -1;
        String contentMd5 = connection.getHeaderField("Content-MD5");
        return new DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5);
    }

    /**
     * Errors while disconnecting are swallowed, since the probe connection is no longer needed.
     */
    private void closeQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears all state for the run and seeds 0 for each pending entry, so getTotalProgress sums
     * over the queued entries.
     */
    private void initProgressMap(List<DlcRequiredEntry> pending) {
        progressByKey.clear();
        attemptByKey.clear();
        downloadStartByKey.clear();
        switchRequested.clear();
        activeDownloadEntry = null;
        if (pending == null) {
            return;
        }
        for (DlcRequiredEntry entry : pending) {
            progressByKey.put(progressKey(entry), 0f);
        }
    }

    /**
     * A write whose attempt id is not the registered one is dropped: once attempt 8 replaces 7,
     * late callbacks from 7 are ignored. With no registered id, any write is accepted.
     */
    private void setEntryProgress(String key, int attemptId, float progress) {
        if (key == null) {
            return;
        }
        Integer active = attemptByKey.get(key);
        if (active != null && active != attemptId) {
            return;
        }
        progressByKey.put(key, progress);
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress;
        }
    }

    /**
     * Sums every value in the map and divides by totalCount: rows at 1.0, 0.5 and 0 give 0.5.
     */
    private float getTotalProgress() {
        if (totalCount <= 0) {
            return 0f;
        }
        float sum = 0f;
        for (Float value : progressByKey.values()) {
            if (value != null) {
                sum += value;
            }
        }
        return sum / Math.max(1, totalCount);
    }

    /**
     * The candidate's hash is used first; otherwise the Content-MD5 header, accepted as hex or
     * base64; otherwise the expected size from the candidate or Content-Length. On a mismatch the
     * file is deleted and an IOException is thrown. With nothing to compare, the file passes.
     */
    private void verifyDownloadedFile(Path tempFile, DownloadCandidate candidate, DownloadInfo info) throws IOException {
        checkCanceled();
        String hashType = candidate == null ? null : candidate.hashType;
        String hashValue = candidate == null ? null : candidate.hashValue;
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            String algorithm = mapHashAlgorithm(hashType);
            String actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm);
            if (actual == null || !actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
                java.nio.file.Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
            String expected = DlcDownloadUtil.normalizeHash(info.contentMd5);
            String actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5");
            String actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile);
            if (actualHex == null || actualBase64 == null) {
                java.nio.file.Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            if (!expected.equalsIgnoreCase(actualHex) && !expected.equalsIgnoreCase(actualBase64)) {
                java.nio.file.Files.deleteIfExists(tempFile);
                throw new IOException("hash mismatch");
            }
            return;
        }

        long expectedSize = candidate == null ? -1 : candidate.expectedSize;
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes;
        }
        if (expectedSize > 0) {
            long size = java.nio.file.Files.size(tempFile);
            if (size != expectedSize) {
                java.nio.file.Files.deleteIfExists(tempFile);
                throw new IOException("size mismatch");
            }
        }
    }

    /**
     * Maps lowercase names to MessageDigest algorithm names; "SHA1" becomes "sha1" and then
     * "SHA-1". Unknown names pass through unchanged.
     */
    private String mapHashAlgorithm(String hashType) {
        if (hashType == null) {
            return null;
        }
        return switch (hashType.toLowerCase(Locale.ROOT)) {
            case "sha1", "sha-1" -> "SHA-1";
            case "sha256", "sha-256" -> "SHA-256";
            case "sha512", "sha-512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> hashType;
        };
    }

    /**
     * The identifier plus "#" and the identity hash, so two entries sharing an identifier keep
     * separate progress. A blank identifier gives only the suffix; a null entry gives "".
     */
    private String progressKey(DlcRequiredEntry entry) {
        if (entry == null) {
            return "";
        }
        String id = entry.getIdentifier();
        String suffix = "#" + System.identityHashCode(entry);
        if (id == null || id.isBlank()) {
            return suffix;
        }
        return id + suffix;
    }

    /**
     * The outcome of one parallel task. downloadEntryWithResult sets at most one of success,
     * canceled or error, and error only on failure.
     */
    private static final class DownloadResult {
        private final DlcRequiredEntry entry;
        private final boolean success;
        private final boolean canceled;
        private final Exception error;

        private DownloadResult(DlcRequiredEntry entry, boolean success, boolean canceled, Exception error) {
            this.entry = entry;
            this.success = success;
            this.canceled = canceled;
            this.error = error;
        }
    }
}
