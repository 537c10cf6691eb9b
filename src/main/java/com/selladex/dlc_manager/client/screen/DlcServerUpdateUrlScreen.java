/*
 * Lets the player enter or paste a URL, downloads a zip from it into the update directory on a
 * background thread, checks that it is an update package and imports it into the given server
 * entry. startDownload drives the flow: it sets downloading and disables all three buttons, and
 * the worker thread writes into the volatile progress and byte fields, which m_88315_ reads each
 * frame. Every later change to widgets and errorText is handed to the client's execute so it runs
 * on the game thread. While downloading is true, the buttons, Escape and a re-init all keep the
 * user on this screen, and a successful import returns to parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerUpdateUrlScreen extends Screen {

    private final Screen parent;
    private final DlcServerEntry entry;

    private EditBox urlField;
    private Button downloadButton;
    private Button pasteButton;
    private Button backButton;

    /**
     * These fields are written by the download thread and read while rendering, hence volatile;
     * progress is done/total, or 0 while the total is unknown.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Holds the field text across a resize, because m_7856_ seeds each new EditBox from it; it is
     * not kept in sync while the user types.
     */
    private String urlValue = "";

    public DlcServerUpdateUrlScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.update.import_url_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        // The field is at most 320 wide and keeps 20 px margins on each side. For example, a
        // 300-wide screen gives a 260-wide field starting at x 20, placed 20 px above mid-height.
        int fieldWidth = Math.min(320, this.f_96543_ - 40);
        int fieldHeight = 18;
        int fieldX = this.f_96543_ / 2 - fieldWidth / 2;
        int fieldY = this.f_96544_ / 2 - 20;
        this.urlField = new EditBox(this.f_96547_, fieldX, fieldY, fieldWidth, fieldHeight, Component.m_237119_());
        this.urlField.m_94199_(Integer.MAX_VALUE);
        this.urlField.m_93692_(true);
        this.urlField.m_94144_(this.urlValue);
        this.m_142416_(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Three 90-wide buttons sit with 10 px gaps around the centre one; a 400-wide screen puts
        // them at x 55, 155 and 255.
        int leftX = this.f_96543_ / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = this.f_96543_ / 2 - buttonWidth / 2;
        int rightX = this.f_96543_ / 2 + buttonWidth / 2 + 10;

        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download"), btn -> startDownload())
                .m_252987_(leftX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.pasteButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste"), btn -> pasteClipboard())
                .m_252987_(centerX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(rightX, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(this.downloadButton);
        this.m_142416_(this.pasteButton);
        this.m_142416_(this.backButton);
        // A re-init during a download keeps the buttons disabled until it ends.
        this.downloadButton.f_93623_ = !this.downloading;
        this.pasteButton.f_93623_ = !this.downloading;
        this.backButton.f_93623_ = !this.downloading;
    }

    @Override
    public boolean m_6913_() {
        // Like Back, Escape cannot leave the screen mid-download.
        return !this.downloading;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 2 - 80;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // The progress block takes the same slot at height/2+60 that the error line uses, so an
        // error is drawn only when no download is running.
        if (downloading) {
            int barY = this.f_96544_ / 2 + 60;
            String status = statusText == null ? "" : statusText;
            guiGraphics.m_280137_(this.f_96547_, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress);
            // A percentage is shown only once a total size is known. Progress 0.456 rounds to 46,
            // and the clamp keeps the result within 0..100.
            int percent = totalBytes > 0 ? Math.round(Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f) : 0;
            guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, this.f_96544_ / 2 + 60, 0xFF6B6B);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key presses go to the URL field first and reach the screen only when the field does not
        // consume them; typed characters below follow the same rule.
        if (urlField != null && urlField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (urlField != null && urlField.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The text is copied out before the super call and written back afterwards, so a resize
        // does not lose the typed URL.
        if (urlField != null) {
            urlValue = urlField.m_94155_();
        }
        super.m_6574_(minecraft, width, height);
        if (urlField != null) {
            urlField.m_94144_(urlValue);
        }
    }

    private void pasteClipboard() {
        // A null clipboard leaves the field untouched; otherwise the clipboard text, trimmed,
        // replaces the field content.
        String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
        if (clipboard != null) {
            urlField.m_94144_(clipboard.trim());
        }
    }

    private void startDownload() {
        // Stops a second click from starting a parallel download into the same directory.
        if (downloading) {
            return;
        }
        String url = urlField.m_94155_() == null ? "" : urlField.m_94155_().trim();
        // A blank URL only sets an error; downloading stays false and no thread starts.
        if (url.isBlank()) {
            errorText = Component.m_237115_("dlc_manager.update.url_empty").getString();
            return;
        }
        // Counters are reset before the thread starts so the bar does not show numbers from an
        // earlier attempt.
        downloading = true;
        progress = 0.0f;
        downloadedBytes = 0L;
        totalBytes = 0L;
        errorText = null;
        statusText = Component.m_237115_("dlc_manager.update.url_downloading").getString();
        downloadButton.f_93623_ = false;
        pasteButton.f_93623_ = false;
        backButton.f_93623_ = false;

        new Thread(() -> {
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null path is turned into an exception so that the shared catch block reports
                // it.
                if (downloaded == null) {
                    throw new java.io.IOException("download failed");
                }
                DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(downloaded);
                // The zip must parse, carry a manifest with a version and pass the import check.
                // Otherwise the file is deleted here and the invalid-package message is shown.
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null
                        || !DlcUpdateService.isImportPackageValid(downloaded)) {
                    Files.deleteIfExists(downloaded);
                    Minecraft.m_91087_().execute(() -> {
                        errorText = Component.m_237115_("dlc_manager.update.import_invalid").getString();
                        downloading = false;
                        downloadButton.f_93623_ = true;
                        pasteButton.f_93623_ = true;
                        backButton.f_93623_ = true;
                    });
                    return;
                }
                // Imports into this server entry with an 8000 ms timeout.
                boolean imported = DlcServerConnection.importUpdatePackage(entry, 8000, downloaded);
                Minecraft.m_91087_().execute(() -> {
                    downloading = false;
                    downloadButton.f_93623_ = true;
                    pasteButton.f_93623_ = true;
                    backButton.f_93623_ = true;
                    // The buttons come back on either outcome. Only a successful import leaves the
                    // screen, after asking a manager parent to reload its data.
                    if (!imported) {
                        errorText = Component.m_237115_("dlc_manager.update.failed").getString();
                        return;
                    }
                    if (parent instanceof DlcServerUpdateManagerScreen manager) {
                        manager.refreshData();
                    }
                    Minecraft.m_91087_().m_91152_(parent);
                });
            } catch (Exception ex) {
                // Any exception, including one from the import step, removes a file that was
                // already written; a failed delete is ignored so the error message still appears.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (java.io.IOException ignored) {
                    }
                }
                // The message is passed as the argument of the url_failed text.
                String msg = ex.getMessage() == null ? "download failed" : ex.getMessage();
                Minecraft.m_91087_().execute(() -> {
                    errorText = Component.m_237110_("dlc_manager.update.url_failed", msg).getString();
                    downloading = false;
                    downloadButton.f_93623_ = true;
                    pasteButton.f_93623_ = true;
                    backButton.f_93623_ = true;
                });
            }
        }, "dlc-server-update-url-download").start();
    }

    private Path downloadToUpdateDir(String url) throws java.io.IOException {
        // Throws instead of downloading when no update directory can be resolved; otherwise the
        // directory is created if it is missing.
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new java.io.IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);
        // The name comes from the download service first, then from the URL via DlcDownloadUtil
        // and is sanitised, and finally falls back to update.zip. A .zip suffix is added when
        // absent, so "pack" becomes "pack.zip" while "Pack.ZIP" is kept.
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }

        // The callback overwrites these values on each report. For example, done 512 of total 2048
        // gives progress 0.25, and a total of 0 keeps progress at 0.
        totalBytes = 0L;
        downloadedBytes = 0L;
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            downloadedBytes = done;
            totalBytes = total;
            progress = total > 0 ? (float) done / (float) total : 0.0f;
        }, null);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        // The fill is clamped to the bar: width 240 at progress 0.25 fills 60 px, and any value
        // above 1 fills all 240.
        int filled = (int) (width * Math.max(0.0f, Math.min(1.0f, progress)));
        // The dark track is drawn first, then the green fill over it from the left edge.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
