/*
 * Shows a self-update dialog with a download button, an optional skip-this-update button and a
 * back button, driven by a SelfUpdateResult that is either passed in or fetched when the widgets
 * are laid out with no preset. Checking and downloading each call DlcSelfUpdateService on a
 * background thread. Each hands its outcome back through the client's execute, so the busy flags,
 * result and text fields change on the thread that draws them. updateButtons runs after every
 * state change to keep button activity in step with those fields. A successful download replaces
 * this screen with a restart confirmation.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcSelfUpdateScreen extends Screen {
    private final Screen parent;
    /**
     * Fixed at construction; decides whether the row holds three narrower buttons or two wider
     * ones.
     */
    private final boolean showSkipThisUpdateButton;
    /**
     * Null until a check finishes unless a preset was supplied; a non-null preset suppresses the
     * automatic check.
     */
    private DlcSelfUpdateService.SelfUpdateResult result;
    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button backButton;
    /**
     * While this or downloading is true, the status line shows progress and every button is made
     * inactive.
     */
    private boolean checking;
    private boolean downloading;
    private String statusText;
    private String errorText;

    public DlcSelfUpdateScreen(Screen parent, DlcSelfUpdateService.SelfUpdateResult preset) {
        // Delegates with the skip button hidden.
        this(parent, preset, false);
    }

    public DlcSelfUpdateScreen(Screen parent, DlcSelfUpdateService.SelfUpdateResult preset, boolean showSkipThisUpdateButton) {
        super(Component.m_237115_("dlc_manager.self_update.title"));
        this.parent = parent;
        this.result = preset;
        this.showSkipThisUpdateButton = showSkipThisUpdateButton;
    }

    @Override
    protected void m_7856_() {
        // Widths keep the row centred. With the skip button the row is 3*110 + 2*6 = 342 pixels
        // wide, so on a 480-wide screen startX = 240 - 171 = 69. Without it the row is 2*140 + 6 =
        // 286 pixels wide.
        int buttonWidth = this.showSkipThisUpdateButton ? 110 : 140;
        int buttonHeight = 20;
        int gap = 6;
        int y = this.f_96544_ - 40;
        int buttonCount = this.showSkipThisUpdateButton ? 3 : 2;
        int totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1);
        int startX = this.f_96543_ / 2 - totalWidth / 2;

        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.download"), btn -> startDownload())
            .m_252987_(startX, y, buttonWidth, buttonHeight)
            .m_253136_();
        if (this.showSkipThisUpdateButton) {
            this.skipThisUpdateButton = Button.m_253074_(
                    Component.m_237115_("dlc_manager.self_update.skip_this_update"),
                    btn -> skipThisUpdate()
                )
                .m_252987_(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .m_253136_();
        } else {
            // Kept null so that the registration below and updateButtons both skip it.
            this.skipThisUpdateButton = null;
        }
        // The back button always takes the last slot, index buttonCount - 1. With three buttons
        // and startX 69 it lands at 69 + 116*2 = 301.
        this.backButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
            .m_252987_(startX + (buttonWidth + gap) * (buttonCount - 1), y, buttonWidth, buttonHeight)
            .m_253136_();

        this.m_142416_(this.downloadButton);
        if (this.skipThisUpdateButton != null) {
            this.m_142416_(this.skipThisUpdateButton);
        }
        this.m_142416_(this.backButton);
        // Applies the current state before the first frame, so download and skip start inactive
        // when no result is known yet.
        updateButtons();

        // Only fetches when no result is present, so a preset result is shown without a new check.
        if (this.result == null) {
            startCheck();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        int y = 30;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;

        // The current version is drawn whenever it is non-blank, but the latest version only when
        // hasUpdate is true. Each drawn line pushes the status line down 14 pixels.
        if (this.result != null && this.result.currentVersion != null && !this.result.currentVersion.isBlank()) {
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237110_("dlc_manager.self_update.current", this.result.currentVersion),
                centerX,
                y,
                0xC8C8C8
            );
            y += 14;
        }

        if (this.result != null && this.result.latestVersion != null && !this.result.latestVersion.isBlank() && this.result.hasUpdate) {
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237110_("dlc_manager.self_update.latest", this.result.latestVersion),
                centerX,
                y,
                0xC8C8C8
            );
            y += 14;
        }

        // Draws at most one status line, by priority: checking, then download progress, then
        // error, then the no-update notice. An old error stays hidden while an operation runs.
        if (this.checking) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.self_update.checking"), centerX, y, 0xE6E6E6);
        } else if (this.downloading) {
            String status = this.statusText == null ? "" : this.statusText;
            guiGraphics.m_280137_(this.f_96547_, status, centerX, y, 0xE6E6E6);
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.errorText, centerX, y, 0xFF6B6B);
        } else if (this.result != null && !this.result.hasUpdate) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.self_update.none"), centerX, y, 0xC8C8C8);
        }

        // Called last so the buttons are drawn over the text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void startCheck() {
        // Prevents overlapping checks; the flag is cleared only in the callback that runs on the
        // client thread.
        if (this.checking) {
            return;
        }
        this.checking = true;
        this.errorText = null;
        this.statusText = null;
        updateButtons();

        new Thread(() -> {
            DlcSelfUpdateService.SelfUpdateResult check = DlcSelfUpdateService.checkForUpdate();
            // The result is applied through execute rather than on the worker thread, keeping
            // field writes on the thread that renders.
            Minecraft.m_91087_().execute(() -> {
                this.checking = false;
                this.result = check;
                updateButtons();
            });
        }, "dlc-self-update-check").start();
    }

    private void startDownload() {
        // Rejects clicks while busy or when there is nothing to download, matching the conditions
        // updateButtons uses to disable the button.
        if (this.downloading || this.checking || this.result == null || !this.result.hasUpdate) {
            return;
        }
        this.downloading = true;
        this.errorText = null;
        this.statusText = Component.m_237115_("dlc_manager.self_update.downloading").getString();
        updateButtons();

        new Thread(() -> {
            DlcSelfUpdateService.DownloadResult download = DlcSelfUpdateService.downloadUpdate(this.result);
            Minecraft.m_91087_().execute(() -> {
                this.downloading = false;
                // On failure the screen stays open and shows the failed message in red; the
                // download button becomes active again, so the user can retry manually.
                if (download.success) {
                    showRestartPrompt();
                } else {
                    this.errorText = Component.m_237115_("dlc_manager.self_update.failed").getString();
                }
                updateButtons();
            });
        }, "dlc-self-update-download").start();
    }

    private void showRestartPrompt() {
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(
            choice -> {
                if (choice) {
                    Minecraft.m_91087_().m_91395_();
                } else {
                    Minecraft.m_91087_().m_91152_(this.parent);
                }
            },
            Component.m_237115_("dlc_manager.self_update.title"),
            Component.m_237115_("dlc_manager.self_update.restart"),
            Component.m_237115_("dlc_manager.restart_now"),
            Component.m_237115_("dlc_manager.restart_later")
        ));
    }

    private void skipThisUpdate() {
        // Records the skip only when there is an update to skip; either way the screen returns to
        // the parent.
        if (this.result != null && this.result.hasUpdate) {
            DlcSelfUpdateService.skipPromptForUpdate(this.result);
        }
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    private void updateButtons() {
        if (this.downloadButton != null) {
            boolean enabled = !this.checking && !this.downloading && this.result != null && this.result.hasUpdate;
            this.downloadButton.f_93623_ = enabled;
            // Visibility is set to true on every call; only the active state varies.
            this.downloadButton.f_93624_ = true;
        }
        if (this.skipThisUpdateButton != null) {
            this.skipThisUpdateButton.f_93623_ = !this.downloading && !this.checking && this.result != null && this.result.hasUpdate;
            this.skipThisUpdateButton.f_93624_ = true;
        }
        if (this.backButton != null) {
            // Back depends only on the busy flags, so the user can leave after a check that found
            // no update or failed.
            this.backButton.f_93623_ = !this.downloading && !this.checking;
        }
    }
}
