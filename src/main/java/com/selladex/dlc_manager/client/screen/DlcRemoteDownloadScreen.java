/*
 * Holds the ticks in a set that starts full; Download hands the ticked entries, in list order, to
 * DlcRemoteRuntime.download on a background thread. That thread's listener writes each entry's
 * fraction into a concurrent map, which rendering reads every frame for the row bars and an
 * average that never falls. finish then runs on the client thread: success returns to the parent,
 * while failure shows the error and keeps only the entries still missing. Scrolling, clicks and
 * rendering share scrollIndex and getMaxVisible, so a click lands on the row that was drawn there.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteRuntime;
import com.selladex.dlc_manager.client.required.DlcRequiredRuntime;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the remote DLCs still missing here, downloads the ticked ones into their DLC roots with
 * progress, and goes back to the parent, which then shows them as ordinary DLCs.
 */
public class DlcRemoteDownloadScreen extends Screen {
    private static final int LINE_HEIGHT = 10;
    private static final int CHECKBOX_SIZE = 8;
    private static final int CHECKBOX_X = 12;
    /**
     * The "select all" row sits at this y, and entry rows start one LINE_HEIGHT below it, at 64.
     */
    private static final int LIST_TOP = 54;

    private final Screen parent;
    private List<DlcRemoteEntry> entries;
    /**
     * Always a subset of entries, kept so by retainAll after a failure; the "select all" tick
     * relies on this when it compares sizes.
     */
    private final Set<DlcRemoteEntry> selected = new HashSet<>();
    /**
     * Written by the download thread and read by the render thread, hence a concurrent map.
     */
    private final Map<DlcRemoteEntry, Float> progressByEntry = new ConcurrentHashMap<>();
    private Button downloadButton;
    private Button skipButton;
    private boolean downloading;
    private String errorText;
    private int scrollIndex;
    /**
     * High-water mark of the overall fraction for the current download.
     */
    private float lastTotalProgress;

    /** {@code missing} is what the caller has just found missing. */
    public DlcRemoteDownloadScreen(Screen parent, List<DlcRemoteEntry> missing) {
        super(Component.m_237115_("dlc_manager.remote.title"));
        this.parent = parent;
        // An immutable copy, so later changes to the caller's list do not reach this screen.
        this.entries = List.copyOf(missing);
        this.selected.addAll(this.entries);
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int y = this.f_96544_ - 40;
        // Both buttons are 120 wide with a 12 px gap centred on the screen; at width 400, Download
        // spans 74..194 and Skip spans 206..326.
        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.remote.download"), button -> startDownload())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, 20)
                .m_253136_();
        skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.skip"),
                        button -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, 20)
                .m_253136_();
        // Runs only after both fields exist, since it sets both of them.
        updateButtons();
        m_142416_(downloadButton);
        m_142416_(skipButton);
    }

    private void updateButtons() {
        // Download is switched on only when idle with at least one tick; Skip only when idle.
        downloadButton.f_93623_ = !downloading && !selected.isEmpty();
        skipButton.f_93623_ = !downloading;
    }

    private void startDownload() {
        List<DlcRemoteEntry> chosen = entries.stream().filter(selected::contains).toList();
        downloading = true;
        errorText = null;
        lastTotalProgress = 0f;
        // Only the chosen entries get a value, so the average counts just those, and unticked rows
        // draw no bar.
        progressByEntry.clear();
        chosen.forEach(entry -> progressByEntry.put(entry, 0f));
        updateButtons();
        new Thread(() -> {
            // A one-slot array, because the anonymous listener can only capture effectively final
            // locals.
            String[] lastError = new String[1];
            boolean ok = false;
            try {
                ok = DlcRemoteRuntime.download(chosen, new DlcRequiredRuntime.Listener<>() {
                    @Override
                    public void progress(DlcRemoteEntry entry, long done, long total) {
                        // A zero or unknown total shows 0; for example, 512 of 2048 bytes gives
                        // 0.25.
                        progressByEntry.put(entry, total > 0 ? Math.min(1f, (float) done / total) : 0f);
                    }

                    @Override
                    public void finished(DlcRemoteEntry entry, String error) {
                        progressByEntry.put(entry, error == null ? 1f : 0f);
                        // Keeps the last non-null error, so a later success does not wipe an
                        // earlier failure.
                        lastError[0] = error == null ? lastError[0] : error;
                    }
                }, null);
            } catch (Exception e) {
                lastError[0] = e.getMessage();
            }
            boolean success = ok;
            // Hands back to the client thread, because finish changes screen state and may switch
            // screens.
            Minecraft.m_91087_().execute(() -> finish(success, lastError[0]));
        }, "dlc-remote-download").start();
    }

    private void finish(boolean success, String error) {
        downloading = false;
        Minecraft minecraft = Minecraft.m_91087_();
        SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237115_(success ? "dlc_manager.remote.success" : "dlc_manager.remote.failed"),
                Component.m_237119_());
        if (success) {
            minecraft.m_91152_(parent);
            return;
        }
        errorText = Component.m_237110_("dlc_manager.required.error", error == null ? "" : error).getString();
        // Entries that did arrive drop out, so a retry offers only the rest.
        entries = entries.stream().filter(DlcRemoteRuntime::isMissing).toList();
        selected.retainAll(entries);
        updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, 20, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.remote.local_desc"), centerX, 38, 0xC8C8C8);
        // Also ticked when entries is empty, since 0 equals 0.
        drawCheckbox(guiGraphics, LIST_TOP + 1, selected.size() == entries.size());
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.remote.select_all"),
                CHECKBOX_X + CHECKBOX_SIZE + 6, LIST_TOP, 0xE6E6E6, false);
        int listStart = LIST_TOP + LINE_HEIGHT;
        int maxVisible = getMaxVisible();
        // Re-clamps every frame, because a failure can shrink entries and a resize changes
        // maxVisible; when everything fits, the negative bound becomes 0.
        scrollIndex = Math.max(0, Math.min(scrollIndex, entries.size() - maxVisible));
        // A fixed box the width of "100%" keeps every bar in the same column, whatever the text.
        int percentBoxWidth = this.f_96547_.m_92895_("100%");
        for (int i = scrollIndex; i < Math.min(entries.size(), scrollIndex + maxVisible); i++) {
            DlcRemoteEntry entry = entries.get(i);
            int rowY = listStart + (i - scrollIndex) * LINE_HEIGHT;
            drawCheckbox(guiGraphics, rowY + 1, selected.contains(entry));
            guiGraphics.m_280056_(this.f_96547_, entry.resolveDisplayName(), CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false);
            Float progress = downloading ? progressByEntry.get(entry) : null;
            if (progress != null) {
                String text = Math.round(progress * 100f) + "%";
                int percentRight = this.f_96543_ - 18;
                // The bar is 36 px wide and ends 6 px before the percent box, which ends 18 px
                // from the right edge.
                int barLeft = percentRight - percentBoxWidth - 6 - 36;
                drawProgressBar(guiGraphics, barLeft, rowY + 2, 36, 6, progress);
                guiGraphics.m_280056_(this.f_96547_, text, percentRight - this.f_96547_.m_92895_(text), rowY, 0xC8C8C8, false);
            }
        }
        int listBottom = this.f_96544_ - 70;
        if (entries.size() > maxVisible) {
            int barX = this.f_96543_ - 12;
            // The thumb is proportional but at least 12 px. At height 250, the track runs 64..180
            // with 11 rows visible; 20 entries give a 63 px thumb.
            int barHeight = Math.max(12, (listBottom - listStart) * maxVisible / entries.size());
            // The divisor is positive because this branch needs more entries than fit; with
            // scrollIndex at its maximum, 9, the thumb ends at 180.
            int barY = listStart + (listBottom - listStart - barHeight) * scrollIndex / (entries.size() - maxVisible);
            guiGraphics.m_280509_(barX, listStart, barX + 4, listBottom, 0xFF2B2B2B);
            guiGraphics.m_280509_(barX, barY, barX + 4, barY + barHeight, 0xFF6B6B6B);
        }
        if (downloading) {
            // Each entry counts equally, whatever its size; 1.0 and 0.5 average to 0.75, and
            // Math.max(1, …) avoids dividing by zero.
            float sum = 0f;
            for (Float value : progressByEntry.values()) {
                sum += value;
            }
            // The total never goes back, e.g. when a failed file drops to 0.
            lastTotalProgress = Math.max(lastTotalProgress, sum / Math.max(1, progressByEntry.size()));
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.remote.downloading_multi"), centerX, listBottom, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, listBottom + 12, 240, 8, lastTotalProgress);
            guiGraphics.m_280137_(this.f_96547_, Math.round(lastTotalProgress * 100f) + "%", centerX, listBottom + 22, 0xC8C8C8);
        } else if (errorText != null) {
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, listBottom, 0xFF6B6B);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, entries.size() - getMaxVisible());
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // One row per wheel event: a positive delta moves toward the first entry, clamped to
        // 0..maxScroll.
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + (delta > 0 ? -1 : 1)));
        return true;
    }

    /**
     * Ticking "select all" selects every entry or none; a full selection shows it ticked again.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the checkbox column, x 12 to 20, is handled here, and nothing while downloading;
        // other clicks pass on so the buttons still work.
        if (downloading || mouseX < CHECKBOX_X || mouseX > CHECKBOX_X + CHECKBOX_SIZE) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // The division is in doubles, so floor makes clicks above LIST_TOP negative. Row 0 is
        // "select all"; for example, mouseY 77 with scrollIndex 3 gives row 2, index 4.
        int row = (int) Math.floor((mouseY - LIST_TOP) / LINE_HEIGHT);
        int index = scrollIndex + row - 1;
        if (row == 0) {
            boolean all = selected.size() == entries.size();
            selected.clear();
            if (!all) {
                selected.addAll(entries);
            }
        } else if (row > 0 && row <= getMaxVisible() && index < entries.size()) {
            DlcRemoteEntry entry = entries.get(index);
            // A failed remove means the entry was not ticked, so it is added: a toggle.
            if (!selected.remove(entry)) {
                selected.add(entry);
            }
        } else {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Download's state depends on whether anything is ticked.
        updateButtons();
        return true;
    }

    private int getMaxVisible() {
        // The rows that fit between the first entry row and the band 70 px above the bottom, at
        // least one; height 250 gives 116 / 10 = 11.
        return Math.max(1, (this.f_96544_ - 70 - LIST_TOP - LINE_HEIGHT) / LINE_HEIGHT);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        // The fill is clamped to 0..1, so it never runs past the track.
        guiGraphics.m_280509_(x, y, x + (int) (width * Math.max(0f, Math.min(1f, progress))), y + height, 0xFF4CAF50);
    }

    private void drawCheckbox(GuiGraphics guiGraphics, int y, boolean checked) {
        int x = CHECKBOX_X;
        guiGraphics.m_280509_(x, y, x + CHECKBOX_SIZE, y + CHECKBOX_SIZE, 0xFF6B6B6B);
        // A 1 px frame, filled in the progress-bar fill colour when ticked and in the track colour
        // when not.
        guiGraphics.m_280509_(x + 1, y + 1, x + CHECKBOX_SIZE - 1, y + CHECKBOX_SIZE - 1, checked ? 0xFF4CAF50 : 0xFF2B2B2B);
    }
}
