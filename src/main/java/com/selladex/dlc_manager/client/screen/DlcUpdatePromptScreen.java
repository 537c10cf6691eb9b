/*
 * Shows a list of pending DLC update packages with their version changes and changelogs, and lets
 * the player apply them, skip this prompt, or go back to the parent screen. The constructor
 * decides from the package manifests whether the update is forced, and the button layout in
 * m_7856_ follows that choice and the allowSkipThisUpdate flag. Applying goes through a
 * confirmation screen, runs DlcUpdateService.applyUpdates on a background thread, and routes the
 * outcome to a missing-files, failure, follow-up download or success screen. The applying flag is
 * shared state: once set, it disables every button and blocks leaving the screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 新版本更新提示界面，展示版本变化与更新内容。
 */
public class DlcUpdatePromptScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * True when at least one package manifest is hidden; then only the apply button exists and
     * m_6913_ returns false.
     */
    private final boolean forceUpdate;
    private final boolean allowSkipThisUpdate;

    /**
     * m_7856_ rebuilds these buttons and sets any that a layout does not create to null, so every
     * use checks for null first.
     */
    private Button applyButton;
    private Button skipThisUpdateButton;
    private Button cancelButton;
    /**
     * Index of the first visible list line; drawUpdateList clamps it down when the list gets
     * shorter, and m_6050_ moves it one line per wheel event.
     */
    private int scrollIndex;
    /**
     * Only startApply sets this, and nothing in this class resets it; the screen is replaced when
     * the apply result arrives.
     */
    private boolean applying;
    private String statusText;

    /**
     * The two-argument form leaves allowSkipThisUpdate false, which gives the apply/cancel layout
     * unless the update is forced.
     */
    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(Component.m_237115_("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        // Computed once from the given result: a hidden manifest forces the update regardless of
        // allowSkipThisUpdate, because m_7856_ tests forceUpdate first.
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void m_7856_() {
        // 统一在底部布局按钮，支持强制更新与跳过更新分支。
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Buttons sit 40 pixels above the bottom edge, while the list area ends at height minus
        // 70, leaving room for them.
        int y = this.f_96544_ - 40;
        if (forceUpdate) {
            // 强制更新：只显示立即更新按钮。
            this.applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"), button -> confirmApply())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(applyButton);
            this.skipThisUpdateButton = null;
            this.cancelButton = null;
        } else if (allowSkipThisUpdate) {
            // 自动弹窗：立即更新 / 跳过本次更新 / 取消 居中排布。
            int spacing = 6;
            int skipButtonWidth = 108;
            // With these widths the row is 120 + 108 + 120 + 2 * 6 = 360 wide, so it starts at
            // half the width minus 180, with the skip button 126 pixels and cancel 234 pixels to
            // the right of that start.
            int totalWidth = buttonWidth + skipButtonWidth + buttonWidth + spacing * 2;
            int startX = this.f_96543_ / 2 - totalWidth / 2;
            this.applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"), button -> confirmApply())
                    .m_252987_(startX, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.skipThisUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update"), button -> skipThisUpdate())
                    .m_252987_(startX + buttonWidth + spacing, y, skipButtonWidth, buttonHeight)
                    .m_253136_();
            this.cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"), button -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(startX + buttonWidth + spacing + skipButtonWidth + spacing, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(applyButton);
            this.m_142416_(skipThisUpdateButton);
            this.m_142416_(cancelButton);
        } else {
            // 手动入口：显示立即更新与取消按钮（不提供 skip_this_update）。
            this.applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"), button -> confirmApply())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            // Apply ends 6 pixels left of centre and cancel starts 6 pixels right of it, so the
            // pair is symmetric.
            this.cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"), button -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.skipThisUpdateButton = null;
            this.m_142416_(applyButton);
            this.m_142416_(cancelButton);
        }
    }

    /**
     * Records the skip with DlcUpdateService only when there is something to skip, but always
     * returns to the parent, even for a null result.
     */
    private void skipThisUpdate() {
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result);
        }
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Accepting the yes/no ConfirmScreen starts the apply with forceMissing false; declining shows
     * this same instance again rather than a new one.
     */
    private void confirmApply() {
        Component title = Component.m_237115_("dlc_manager.update.title");
        Component message = Component.m_237115_("dlc_manager.update.confirm_apply");
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startApply(false);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // Button activity is re-derived from applying every frame, so the buttons stay disabled
        // while applying even if m_7856_ created fresh ones after startApply.
        if (applyButton != null) {
            applyButton.f_93623_ = !applying;
        }
        if (cancelButton != null) {
            cancelButton.f_93623_ = !applying;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = !applying;
        }
        int centerX = this.f_96543_ / 2;
        // The header rows advance y by 16, 14 and 12 from 20, so the list starts at 62, the value
        // m_6050_ assumes.
        int y = 20;

        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 16;

        // A null current entry shows an empty version instead of failing.
        String currentVersion = result.getCurrent() == null ? "" : result.getCurrent().getDlc();
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;

        // While applying, the status text takes the description's row, so the list below does not
        // move.
        if (applying) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.m_280137_(this.f_96547_, text, centerX, y, 0xE6E6E6);
            y += 12;
        } else {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        drawUpdateList(guiGraphics, y);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Rebuilds and wraps every line on each call, then draws only the window that starts at
     * scrollIndex.
     */
    private void drawUpdateList(GuiGraphics guiGraphics, int startY) {
        List<FormattedCharSequence> lines = buildUpdateLines();
        int listTop = startY;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        // Worked case: at height 300 the area runs from 62 to 230, so 168 / 12 = 14 lines fit, and
        // 20 lines give maxScroll 6. At least one line counts as visible even on a tiny window.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // This clamp covers a list that shrank or a window that got shorter since the last scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            guiGraphics.m_280649_(this.f_96547_, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    /**
     * For each package it adds the wrapped "- old -> new" line, then, if the manifest yields a
     * non-blank changelog for the current language, the changelog title and body, then one empty
     * line as a separator. A null or empty update list gives no lines.
     */
    private List<FormattedCharSequence> buildUpdateLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }
        String lang = CrossPlatformRuntime.languageCode();
        // The wrap width leaves 56 pixels of margin but never drops below 120 on narrow windows.
        int maxWidth = Math.max(120, this.f_96543_ - 56);
        for (DlcUpdatePackage pkg : updates) {
            // 第一层只显示版本变化（如 x.x.x -> y.y.y），不显示包标题。
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(updateLine), maxWidth));

            String changelog = "";
            if (pkg != null && pkg.getManifest() != null) {
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                // 第二层显示“更新内容”标题及其正文。
                lines.addAll(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth));
                lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(changelog), maxWidth));
            }
            lines.add(FormattedCharSequence.f_13691_);
        }
        return lines;
    }

    /**
     * A missing package, manifest or version gives an empty string, so the row shows only "- ". A
     * single null side shows as empty beside the arrow.
     */
    private String formatUpdateLine(DlcUpdatePackage pkg) {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }
        String oldV = pkg.getManifest().getVersion().getDlcOld();
        String newV = pkg.getManifest().getVersion().getDlcNew();
        if (oldV == null) {
            oldV = "";
        }
        if (newV == null) {
            newV = "";
        }
        return oldV + " -> " + newV;
    }

    /**
     * Worked case: an area 168 high with 14 of 20 lines visible gives a thumb of 168 * 14 / 20 =
     * 117 pixels and 51 pixels of travel; scrollIndex 3 of 6 puts it 25 pixels below the top. The
     * thumb is at least 12 pixels tall.
     */
    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // Nothing is drawn when every line fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int)((float)scrollIndex / (float)maxScroll * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Repeats the geometry of drawUpdateList with the list top fixed at 62, so the two must
        // change together. A positive delta moves one line back and any other delta one line
        // forward; when nothing can scroll, the event goes to the superclass.
        int listTop = 62;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        if (maxScroll > 0) {
            int step = delta > 0.0D ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6913_() {
        // True only when the update is optional and no apply is running.
        return !forceUpdate && !applying;
    }

    @Override
    public void m_7379_() {
        // Ignored during an apply, so the player stays here until handleApplyResult replaces the
        // screen.
        if (applying) {
            return;
        }
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * Any hidden manifest among the packages is enough; null entries are skipped.
     */
    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage pkg : result.getUpdates()) {
            if (pkg != null && pkg.getManifest() != null && pkg.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The guard and the flag stop a repeated confirm from starting a second apply. The buttons are
     * disabled at once instead of waiting for the next frame.
     */
    private void startApply(boolean forceMissing) {
        if (applying) {
            return;
        }
        applying = true;
        statusText = Component.m_237115_("dlc_manager.update.applying").getString();
        if (applyButton != null) {
            applyButton.f_93623_ = false;
        }
        if (cancelButton != null) {
            cancelButton.f_93623_ = false;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = false;
        }
        // The apply runs on a named worker thread, and its result is passed back through the
        // client's execute, so the screen switch does not run on the worker. The local result
        // shadows the field, which is why the updates are read through this.result.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(this.result.getUpdates(), forceMissing);
            Minecraft.m_91087_().execute(() -> handleApplyResult(result));
        }, "dlc-update-apply").start();
    }

    /**
     * Checks run in a fixed order: missing files lead to DlcUpdateMissingScreen with the original
     * check result, a failure leads to the failure result screen, and a success leads to a
     * follow-up download screen or, when none is shown, to the success result screen.
     */
    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        if (result.isMissing()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(parent, this.result, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(parent, false, Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(parent, true, Component.m_237115_("dlc_manager.update.success")));
    }

    /**
     * Returns true only when it has already switched screens. A required addition takes
     * precedence: if nothing required is missing, it returns false without checking remote
     * additions, so the success screen follows. For a remote addition with nothing missing, it
     * goes straight to the parent and the success screen is skipped.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(parent, missing));
                return true;
            }
            return false;
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(parent, missing));
                return true;
            }
            Minecraft.m_91087_().m_91152_(parent);
            return true;
        }
        return false;
    }
}
