/*
 * Shows a prompt offering a newer pack release, with the base and DLC version lines, a combined
 * changelog, and buttons to open the modpack page, download, skip, and on the client side
 * optionally skip this update. A download runs on a separate named thread. That thread writes
 * progress and status into volatile fields, which every render pass reads, and each pass also
 * re-syncs the button states. The outcome is handed back through Minecraft.execute to
 * finishDownload, which is the only place the screen changes after a download. Side is SERVER
 * whenever a server entry is given: the download then targets server packages and afterwards
 * returns to the parent manager. Otherwise a finished client download re-runs the update check.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcPackReleaseUpdateScreen extends Screen {
    private final Screen parent;
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    private final DlcPackReleaseUpdateService.Side side;
    private final boolean allowSkipThisUpdate;

    private Button openButton;
    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button skipButton;

    /**
     * Set and cleared on the game thread but read by the worker's progress path and every frame;
     * the volatile fields let the render pass see the worker's latest progress and status.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * Cleared at each download start and set by pressing the download button again; it is passed
     * to the service only as a supplier, so cancellation depends on the service checking it.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(
            Screen parent,
            DlcPackReleaseUpdateService.CheckResult checkResult,
            boolean allowSkipThisUpdate
    ) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    public DlcPackReleaseUpdateScreen(
            Screen parent,
            DlcPackReleaseUpdateService.CheckResult checkResult,
            DlcServerEntry serverEntry,
            boolean allowSkipThisUpdate
    ) {
        super(Component.m_237115_("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null result is replaced by an empty CheckResult so later reads of its fields and
        // canDownload never hit null.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        // The side is decided only by whether a server entry was passed; the constructors without
        // one mean CLIENT.
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void m_7856_() {
        // The skip-this-update button only exists on the client side, even when
        // allowSkipThisUpdate was requested for a server entry.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        // With four buttons the row is 100*4 + 6*3 = 418 wide, and with three it is 120*3 + 6*2 =
        // 372; on an 854-wide screen the four-button row starts at 427 - 209 = 218.
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = this.f_96543_ / 2 - totalWidth / 2;
        int y = this.f_96544_ - 40;

        this.openButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.open_modpack"), btn -> openModpackUrl())
                .m_252987_(startX, y, buttonWidth, buttonHeight)
                .m_253136_();

        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.download"), btn -> onDownloadButton())
                .m_252987_(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
                .m_253136_();

        // The third slot holds skip-this-update when it is shown, otherwise plain skip, so skip
        // always ends up in the last slot.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            this.skipThisUpdateButton = Button.m_253074_(
                            Component.m_237115_("dlc_manager.self_update.skip_this_update"),
                            btn -> skipThisUpdate()
                    )
                    .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                    .m_252987_(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                    .m_253136_();
        } else {
            this.skipThisUpdateButton = null;
            this.skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                    .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                    .m_253136_();
        }

        m_142416_(this.openButton);
        m_142416_(this.downloadButton);
        if (this.skipThisUpdateButton != null) {
            m_142416_(this.skipThisUpdateButton);
        }
        m_142416_(this.skipButton);
        // Sets the initial enabled states; the buttons are rebuilt on every layout, so their state
        // must be reapplied from the current download flags.
        updateButtons();
    }

    private void skipThisUpdate() {
        // The check result and side are handed to the service before returning to the parent, so
        // the service knows which release and which side the skip applies to.
        DlcPackReleaseUpdateService.skipPromptForUpdate(this.checkResult, this.side);
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        // Buttons are refreshed each frame because the worker changes progress and status without
        // touching widgets.
        updateButtons();

        int centerX = this.f_96543_ / 2;
        // Text starts 78 pixels above the vertical centre and moves down by fixed steps, with the
        // changelog returning where it stopped.
        int y = this.f_96544_ / 2 - 78;

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF);
        y += 20;
        String baseLabel = formatVersionLine(Component.m_237115_("dlc_manager.pack_update.base").getString(), this.checkResult.currentBase, this.checkResult.targetBase);
        guiGraphics.m_280137_(this.f_96547_, baseLabel, centerX, y, 0xDCDCDC);
        y += 14;

        String dlcLabel = formatVersionLine(Component.m_237115_("dlc_manager.pack_update.dlc").getString(), this.checkResult.currentDlc, this.checkResult.targetDlc);
        guiGraphics.m_280137_(this.f_96547_, dlcLabel, centerX, y, 0xDCDCDC);
        y += 16;

        y = renderChangelog(guiGraphics, centerX, y);

        // Only one status block is drawn, in this priority: live progress, then the last error,
        // then a note that no downloadable asset exists.
        if (this.downloading) {
            guiGraphics.m_280137_(this.f_96547_, this.statusText == null ? "" : this.statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.progress);
            // Progress is clamped before rounding, so 0.456 shows 46% and an out-of-range 1.3
            // shows 100%.
            int percent = Math.round(Math.max(0f, Math.min(1f, this.progress)) * 100f);
            guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, y + 12, 0xC8C8C8);
            y += 26;
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.errorText, centerX, y, 0xFF7777);
        } else if (!this.checkResult.canDownload()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.pack_update.asset_missing"), centerX, y, 0xD7B56D);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private int renderChangelog(GuiGraphics guiGraphics, int centerX, int y) {
        // The changelog text is picked by the current language code; a null or blank result draws
        // nothing and leaves y unchanged.
        String changelog = this.checkResult.resolveCombinedChangelog(CrossPlatformRuntime.languageCode());
        if (changelog == null || changelog.isBlank()) {
            return y;
        }

        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), centerX, y, 0xE6E6E6);
        y += 12;

        // Wrapping is at least 120 wide. Lines stop once y passes height - 90, keeping the
        // changelog clear of the status block and the button row at height - 40; the check runs
        // before drawing, so a line may still start exactly at the limit.
        int maxWidth = Math.max(120, this.f_96543_ - 80);
        int maxBottom = this.f_96544_ - 90;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(changelog), maxWidth)) {
            if (y > maxBottom) {
                break;
            }
            int x = centerX - this.f_96547_.m_92724_(line) / 2;
            guiGraphics.m_280649_(this.f_96547_, line, x, y, 0xC8C8C8, false);
            // Each wrapped line advances by the font's line height plus one pixel.
            y += this.f_96547_.f_92710_ + 1;
        }
        // Leaves a 2-pixel gap before the status block.
        return y + 2;
    }

    @Override
    public boolean m_6913_() {
        // Escape cannot close the screen while a download is running.
        return !this.downloading;
    }

    @Override
    public void m_7379_() {
        // Close requests are ignored until finishDownload clears the downloading flag, so the
        // worker's result always comes back to this screen.
        if (!this.downloading) {
            super.m_7379_();
        }
    }

    private void openModpackUrl() {
        // The URL is trimmed so a whitespace-only value counts as missing and nothing is opened.
        String url = this.checkResult.modpackUrl == null ? "" : this.checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        Util.m_137581_().m_137646_(url);
    }

    private String formatVersionLine(String prefix, String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        // Current 1.2.0 and target 1.3.0 give "prefix 1.2.0 -> 1.3.0". Null and blank both
        // normalize to 1.0.0, so a missing current and a missing target show just one version.
        if (!from.equals(to)) {
            return prefix + " " + from + " -> " + to;
        }
        return prefix + " " + from;
    }

    private String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return "1.0.0";
        }
        return value;
    }

    private void onDownloadButton() {
        // The same button starts a download or, while one runs, requests cancellation; it does not
        // stop the thread itself.
        if (this.downloading) {
            this.cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        // Without a downloadable asset the press does nothing, matching the disabled button state.
        if (!this.checkResult.canDownload()) {
            return;
        }
        // All state is reset before the thread starts, so the first frame shows 0% and clears any
        // earlier error or cancel request.
        this.downloading = true;
        this.progress = 0f;
        this.errorText = "";
        this.cancelRequested.set(false);
        this.statusText = Component.m_237115_("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        new Thread(() -> {
            DlcPackReleaseUpdateService.DownloadResult result;
            if (this.side == DlcPackReleaseUpdateService.Side.SERVER) {
                result = DlcPackReleaseUpdateService.downloadServerPackages(
                        this.checkResult,
                        this.serverEntry,
                        600_000,
                        this::onProgress,
                        this.cancelRequested::get
                );
            } else {
                result = DlcPackReleaseUpdateService.downloadClientPackages(
                        this.checkResult,
                        this::onProgress,
                        this.cancelRequested::get
                );
            }
            // The result is passed back to the game thread because finishDownload changes widgets
            // and may switch screens.
            Minecraft.m_91087_().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download").start();
    }

    /**
     * Runs on the worker thread and only writes volatile fields. stepIndex is shown one-based, so
     * step 0 of 3 reads "1/3"; a missing file name shows as package.zip.
     */
    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        this.progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        this.statusText = Component.m_237110_("dlc_manager.pack_update.downloading_file", stepIndex + 1, stepCount, safeFile).getString();
    }

    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        // Clearing the flag first means buttons re-enable and the screen can close on every
        // outcome, including failure.
        this.downloading = false;
        updateButtons();
        if (result == null) {
            // A null result is reported as a failure with the reason "unknown".
            this.errorText = Component.m_237110_("dlc_manager.pack_update.download_failed", "unknown").getString();
            return;
        }
        if (result.canceled) {
            // Status text is cleared on cancel so only the canceled message remains.
            this.statusText = "";
            this.errorText = Component.m_237115_("dlc_manager.pack_update.canceled").getString();
            return;
        }
        if (!result.success) {
            // A blank or missing service message falls back to "failed".
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            this.errorText = Component.m_237110_("dlc_manager.pack_update.download_failed", reason).getString();
            return;
        }

        if (this.side == DlcPackReleaseUpdateService.Side.SERVER) {
            // A parent update manager is refreshed before being shown again, so it reflects the
            // newly downloaded packages.
            if (this.parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            Minecraft.m_91087_().m_91152_(this.parent);
            return;
        }

        // On the client a fresh check runs. If more updates remain, the update prompt replaces the
        // success toast, keeping the same parent to return to.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(this.parent, check);
            return;
        }

        // With nothing left to update, a toast confirms success and the parent screen is restored.
        SystemToast.m_94869_(
                Minecraft.m_91087_().m_91300_(),
                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                Component.m_237115_("dlc_manager.update.manager_title"),
                Component.m_237115_("dlc_manager.pack_update.download_success")
        );
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    /**
     * The buttons are null until the layout has built them, so each is checked before use.
     */
    private void updateButtons() {
        if (this.openButton != null) {
            boolean hasUrl = this.checkResult.modpackUrl != null && !this.checkResult.modpackUrl.isBlank();
            this.openButton.f_93623_ = hasUrl && !this.downloading;
        }
        if (this.downloadButton != null) {
            if (this.downloading) {
                // While downloading, this button stays active and relabelled as cancel, while open
                // and both skip buttons are disabled.
                this.downloadButton.f_93623_ = true;
                this.downloadButton.m_93666_(Component.m_237115_("dlc_manager.pack_update.cancel_download"));
            } else {
                this.downloadButton.m_93666_(Component.m_237115_("dlc_manager.pack_update.download"));
                // Outside a download the button is enabled only when the check result reports a
                // downloadable asset.
                this.downloadButton.f_93623_ = this.checkResult.canDownload();
            }
        }
        if (this.skipButton != null) {
            this.skipButton.f_93623_ = !this.downloading;
        }
        if (this.skipThisUpdateButton != null) {
            this.skipThisUpdateButton.f_93623_ = !this.downloading;
        }
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // The fill is the clamped fraction of the width: 0.5 on a 240-wide bar fills 120 pixels,
        // and zero skips the fill rectangle.
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        // One-pixel lines just above and below the bar give it a lighter top edge and a darker
        // bottom edge.
        guiGraphics.m_280509_(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.m_280509_(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }
}
