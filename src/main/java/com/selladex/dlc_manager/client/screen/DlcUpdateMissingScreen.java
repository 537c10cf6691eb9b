/*
 * Lists paths that an update reports as missing and lets the user either cancel back to parent or
 * force the update. startApply sets applying, disables both buttons and calls
 * DlcUpdateService.applyUpdates on a worker thread, then hands the result to handleResult on the
 * game thread. handleResult chooses the next screen: a failure or success result screen, or a
 * download screen for newly added required or remote entries. While applying is set, Escape and
 * close requests are refused.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateMissingScreen extends Screen {

    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;

    private Button forceButton;
    private Button cancelButton;
    private int scrollIndex;
    private boolean applying;

    public DlcUpdateMissingScreen(Screen parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(Component.m_237115_("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // A null list is shown as an empty list.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.f_96544_ - 40;
        this.forceButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.force"), button -> startApply())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"), button -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(this.forceButton);
        this.m_142416_(this.cancelButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        int y = 20;
        // The title is at y 20, the description at 36 and the list starts at 48. m_6050_ repeats
        // that 48, so these offsets must change together.
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 16;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6);
        y += 12;

        drawMissingList(guiGraphics, y);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawMissingList(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        // For example, height 240 gives bottom 170, so (170-48)/12 = 10 rows fit, and 25 paths
        // allow scrolling up to index 15.
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = this.missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            String path = this.missingPaths.get(i);
            guiGraphics.m_280056_(this.f_96547_, "- " + path, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every path fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        // The thumb height is proportional to the visible share, with a 12 px minimum. In the
        // example, 122 * 10 / 25 = 48, leaving 74 px of travel, so index 0 puts the thumb at y 48
        // and index 15 at y 122, ending at the list bottom.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same list top as computed in m_88315_ (20 + 16 + 12)
        int listTop = 48;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = this.missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // The wheel is consumed only when the list can scroll, and the index is clamped to
        // 0..maxScroll here as well.
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6913_() {
        return !applying;
    }

    @Override
    public void m_7379_() {
        // Close requests do nothing while an apply is running, matching m_6913_.
        if (!applying) {
            super.m_7379_();
        }
    }

    private void startApply() {
        // A second press while an update is running is ignored.
        if (applying) {
            return;
        }
        applying = true;
        if (this.forceButton != null) {
            this.forceButton.f_93623_ = false;
        }
        if (this.cancelButton != null) {
            this.cancelButton.f_93623_ = false;
        }

        new Thread(() -> {
            // This runs off the game thread; the result is delivered through execute so that
            // screen changes happen on the game thread.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(updateResult.getUpdates(), true);
            Minecraft.m_91087_().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        // On failure, no follow-up downloads are offered.
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                    parent,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")
            ));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                parent,
                true,
                Component.m_237115_("dlc_manager.update.success")
        ));
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }

        // Required additions take precedence: when the result has them, remote additions are never
        // examined. If no required entries are missing, this returns false, so the success screen
        // follows.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(parent, missing));
                return true;
            }
            return false;
        }

        // With remote additions but nothing missing, this returns straight to parent and reports
        // true, so no success screen is shown.
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(parent, missing));
                return true;
            }
            Minecraft.m_91087_().m_91152_(parent);
            return true;
        }

        // Returning false makes the caller show the generic success screen.
        return false;
    }
}
