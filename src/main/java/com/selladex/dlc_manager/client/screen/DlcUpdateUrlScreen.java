/*
 * A screen that takes a URL, downloads the zip it points to into the update directory, checks it,
 * imports it and then offers to reapply the update chain between the package's old and new
 * versions. Network, import and apply work run on short-lived background threads, and each result
 * is handed back to the client thread through execute before any field, button or screen is
 * touched. The downloading and applyingUpdates flags are the shared state that gates the three
 * buttons and closing: startDownload raises the first and startReupdate the second, and the worker
 * callbacks lower them again. After the apply, handleReupdateResult picks the next screen in a
 * fixed order: missing files, failure, post-update downloads, success.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateUrlScreen extends Screen {
    private final Screen parent;
    private EditBox urlField;
    private Button downloadButton;
    private Button pasteButton;
    private Button backButton;

    /**
     * These volatile fields are written by the worker thread (the progress callback in
     * downloadToUpdateDir and the reset at its start) and read every frame by m_88315_ on the
     * client thread.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Holds the field text while widgets are rebuilt; it starts empty, so the first build shows an
     * empty field.
     */
    private String urlValue = "";
    /**
     * Changed only through setApplyingUpdates.
     */
    private boolean applyingUpdates;

    public DlcUpdateUrlScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.update.import_url_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The field is at most 320 wide and otherwise keeps a 20 margin on each side, e.g. a
        // screen width of 300 gives 260, placed at x = 150 - 130 = 20.
        int fieldWidth = Math.min(320, this.f_96543_ - 40);
        int fieldHeight = 18;
        int fieldX = this.f_96543_ / 2 - fieldWidth / 2;
        int fieldY = this.f_96544_ / 2 - 20;
        this.urlField = new EditBox(this.f_96547_, fieldX, fieldY, fieldWidth, fieldHeight, Component.m_237119_());
        this.urlField.m_94199_(Integer.MAX_VALUE);
        this.urlField.m_93692_(true);
        this.urlField.m_94144_(this.urlValue);
        m_142416_(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Lays out three buttons with 10 gaps around a centred middle one, e.g. screen width 400:
        // left 55..145, centre 155..245, right 255..345.
        int leftX = this.f_96543_ / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        int rightX = this.f_96543_ / 2 + buttonWidth / 2 + 10;
        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download"), btn -> startDownload())
                .m_252987_(leftX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.pasteButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste"), btn -> pasteClipboard())
                .m_252987_(centerX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        // Back opens the parent directly instead of going through m_7379_, so only its f_93623_
        // flag keeps it from leaving mid-download.
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(rightX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        m_142416_(this.downloadButton);
        m_142416_(this.pasteButton);
        m_142416_(this.backButton);
        // A re-init during a download keeps the buttons disabled until it ends.
        this.downloadButton.f_93623_ = !this.downloading;
        this.pasteButton.f_93623_ = !this.downloading;
        this.backButton.f_93623_ = !this.downloading;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // Title sits 80 above the vertical centre and the prompt 18 below it; the field is at
        // centre - 20, the buttons at centre + 10 and the status area at centre + 60.
        int y = this.f_96544_ / 2 - 80;
        guiGraphics.m_280653_(this.f_96547_, m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        if (this.downloading) {
            int barY = this.f_96544_ / 2 + 60;
            // statusText may still be null if nothing has set it yet.
            String status = this.statusText == null ? "" : this.statusText;
            guiGraphics.m_280137_(this.f_96547_, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, this.progress);
            // The percentage stays 0 until a positive total is known, and it is clamped to 0..100
            // in case done passes total.
            int percent = this.totalBytes > 0 ? Math.round(Math.max(0f, Math.min(1f, this.progress)) * 100f) : 0;
            guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.errorText, centerX, this.f_96544_ / 2 + 60, 0xFF6B6B);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The field sees every key first; the screen's own handling runs only when the field does
        // not consume it.
        if (this.urlField != null && this.urlField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.urlField != null && this.urlField.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Keep the typed URL across the re-init caused by resizing
        if (this.urlField != null) {
            // The text must be read before super rebuilds the widgets, because the rebuild creates
            // a fresh EditBox filled from urlValue.
            this.urlValue = this.urlField.m_94155_();
        }
        super.m_6574_(minecraft, width, height);
        if (this.urlField != null) {
            this.urlField.m_94144_(this.urlValue);
        }
    }

    private void pasteClipboard() {
        String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
        // A null clipboard leaves the field alone; otherwise the whole text is replaced by the
        // trimmed clipboard, so leading spaces or a trailing newline are dropped.
        if (clipboard == null) {
            return;
        }
        this.urlField.m_94144_(clipboard.trim());
    }

    private void startDownload() {
        // Ignores a second click while a download is in flight.
        if (this.downloading) {
            return;
        }
        // A null field value counts as empty, and blank input only sets an error without starting
        // a thread.
        String url = this.urlField.m_94155_() == null ? "" : this.urlField.m_94155_().trim();
        if (url.isBlank()) {
            this.errorText = Component.m_237115_("dlc_manager.update.url_empty").getString();
            return;
        }
        // State is reset before the thread starts, so the next frame already shows a 0% bar and
        // disabled buttons.
        this.downloading = true;
        this.progress = 0f;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.errorText = null;
        this.statusText = Component.m_237115_("dlc_manager.update.url_downloading").getString();
        this.downloadButton.f_93623_ = false;
        this.pasteButton.f_93623_ = false;
        this.backButton.f_93623_ = false;

        // Download, validation and import run off the client thread. Every screen or field change
        // and every toast that follows is posted back through execute.
        new Thread(() -> {
            // Declared outside the try so the catch block can delete whatever file was written.
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null result is turned into an exception so it takes the common failure path
                // below.
                if (downloaded == null) {
                    throw new IOException("download failed");
                }
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(downloaded);
                // The package is rejected when it cannot be read, has no manifest version or fails
                // the service's validity check; the file is removed first, and if that delete
                // throws, the catch block reports the failure instead.
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                        || !DlcUpdateService.isImportPackageValid(downloaded)) {
                    Files.deleteIfExists(downloaded);
                    Minecraft.m_91087_().execute(() -> {
                        showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                                Component.m_237115_("dlc_manager.update.import_invalid"));
                        this.errorText = Component.m_237115_("dlc_manager.update.import_invalid").getString();
                        this.downloading = false;
                        this.downloadButton.f_93623_ = true;
                        this.pasteButton.f_93623_ = true;
                        this.backButton.f_93623_ = true;
                    });
                    return;
                }
                // A false import is reported with the missing-DLC-root message and re-enables the
                // buttons.
                boolean imported = DlcUpdateService.importUpdatePackage(downloaded);
                if (!imported) {
                    Minecraft.m_91087_().execute(() -> {
                        showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                                Component.m_237115_("dlc_manager.update.dlc_root_missing"));
                        this.errorText = Component.m_237115_("dlc_manager.update.dlc_root_missing").getString();
                        this.downloading = false;
                        this.downloadButton.f_93623_ = true;
                        this.pasteButton.f_93623_ = true;
                        this.backButton.f_93623_ = true;
                    });
                    return;
                }
                // On success the downloaded zip is left in the update directory.
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                // Only downloading is cleared here; the buttons stay disabled because the
                // confirmation screen replaces this one.
                Minecraft.m_91087_().execute(() -> {
                    this.downloading = false;
                    if (info != null) {
                        confirmReupdate(info.getDlcOld(), info.getDlcNew());
                    } else {
                        Minecraft.m_91087_().m_91152_(this.parent);
                    }
                });
            } catch (Exception ex) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (IOException ignored) {
                    }
                }
                // Falls back to a fixed text when the exception carries no message.
                String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                Minecraft.m_91087_().execute(() -> {
                    this.errorText = Component.m_237110_("dlc_manager.update.url_failed", msg).getString();
                    this.downloading = false;
                    this.downloadButton.f_93623_ = true;
                    this.pasteButton.f_93623_ = true;
                    this.backButton.f_93623_ = true;
                });
            }
        }, "dlc-update-url-download").start();
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        // A null update directory becomes an IOException and is shown through the url_failed
        // message.
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);
        // The file name comes from the service's suggestion, then the sanitized name taken from
        // the URL, then update.zip; a .zip suffix is added when missing, e.g. pack becomes
        // pack.zip while Pack.ZIP is kept, since the check lowercases with Locale.ROOT.
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }
        // Counters are cleared again before the first callback can arrive.
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        // The callback turns byte counts into a fraction, e.g. done 512 of total 2048 gives 0.25;
        // an unknown total of 0 or less gives 0.
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            this.downloadedBytes = done;
            this.totalBytes = total;
            this.progress = total > 0 ? (float) done / (float) total : 0f;
        }, null);
    }

    private void confirmReupdate(String dlcOld, String dlcNew) {
        // The changelog is built from the same chain startReupdate resolves again later, in the
        // client's current language code.
        String changelog = DlcUpdateService.buildChangelogText(
                DlcUpdateService.resolveUpdateChainTo(dlcOld, dlcNew, true),
                CrossPlatformRuntime.languageCode()
        );
        confirmReupdateNow(dlcOld, dlcNew, changelog);
    }

    private void confirmReupdateNow(String dlcOld, String dlcNew, String changelog) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(dlcOld, dlcNew, changelog);
        // Accepting starts the apply; refusing returns to the parent with the imported package
        // left in place.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startReupdate(dlcOld, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this.parent);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private Component buildReupdateMessage(String dlcOld, String dlcNew, String changelog) {
        Component base = Component.m_237110_("dlc_manager.update.confirm_reapply", dlcOld, dlcNew);
        // Without a changelog only the reapply question is shown; otherwise a blank line, a
        // heading and the changelog text follow it.
        if (changelog == null || changelog.isBlank()) {
            return base;
        }
        return Component.m_237119_()
                .m_7220_(base)
                .m_130946_("\n\n")
                .m_7220_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"))
                .m_130946_("\n")
                .m_7220_(Component.m_237113_(changelog));
    }

    private void startReupdate(String dlcOld, String dlcNew) {
        // The confirm screen stays up during the apply, so a second accept is ignored here.
        if (this.applyingUpdates) {
            return;
        }
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(dlcOld, dlcNew, true);
        // An empty or null chain goes straight to a failure result without starting a thread.
        if (chain == null || chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, false, Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        // The flag and disabled buttons are set before the thread starts, so m_6913_ and m_7379_
        // refuse to close from then on.
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            // The result is handed back to the client thread, and the check argument is always
            // null from this caller.
            Minecraft.m_91087_().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-url-apply").start();
    }

    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        if (result.isMissing()) {
            // With a null check, a fresh one is run here so the missing-files screen has data to
            // show.
            DlcUpdateService.UpdateCheckResult missingCheck = check == null ? DlcUpdateService.checkForUpdates(true) : check;
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(this.parent, missingCheck, result.getMissingPaths()));
            return;
        }
        // Missing files are tested before plain failure, so a run with missing paths never shows
        // the generic failure screen.
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, false, Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        // When a follow-up screen is opened, the success screen is skipped.
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, true, Component.m_237115_("dlc_manager.update.success")));
    }

    private void setApplyingUpdates(boolean applying) {
        this.applyingUpdates = applying;
        // Each button is null-checked before its f_93623_ flag is set.
        if (this.downloadButton != null) {
            this.downloadButton.f_93623_ = !applying;
        }
        if (this.pasteButton != null) {
            this.pasteButton.f_93623_ = !applying;
        }
        if (this.backButton != null) {
            this.backButton.f_93623_ = !applying;
        }
    }

    /**
     * Like Back, Escape cannot close the screen while a download runs or updates are being
     * applied, and onClose does nothing during that time.
     */
    @Override
    public boolean m_6913_() {
        return !this.applyingUpdates && !this.downloading;
    }

    @Override
    public void m_7379_() {
        if (!this.applyingUpdates && !this.downloading) {
            Minecraft.m_91087_().m_91152_(this.parent);
        }
    }

    /**
     * Required additions win over remote ones. If required entries were added but none are
     * missing, false is returned and the caller shows success; if remote entries were added but
     * none are missing, the parent opens and true is returned, so no success screen appears.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(this.parent, missing));
                return true;
            }
            return false;
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(this.parent, missing));
                return true;
            }
            Minecraft.m_91087_().m_91152_(this.parent);
            return true;
        }
        return false;
    }

    private void showToast(Component title, Component desc) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Toasts use the PERIODIC_NOTIFICATION id through the client's toast manager.
        SystemToast.m_94869_(minecraft.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, title, desc);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        // The fill is clamped to the track, e.g. width 240 at progress 0.25 fills 60; the dark
        // track is drawn first and the green fill over it.
        int filled = (int) (width * Math.max(0f, Math.min(1f, progress)));
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
