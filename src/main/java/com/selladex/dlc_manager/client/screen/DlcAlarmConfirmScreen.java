/*
 * Warning screen that shows a wrapped tip under an enlarged title and runs a callback only after
 * the user ticks a hand-drawn acknowledgement box and an optional configured countdown has run
 * out. Init lays out the two buttons and the checkbox row and sets the countdown deadline; every
 * tick and every checkbox click recompute the confirm button's active flag from acknowledged and
 * the remaining time. Confirming returns to the parent screen and then passes onConfirm to the
 * client's execute; cancelling or closing only returns to the parent.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcAlarmConfirmScreen extends Screen {
    private final Screen parent;
    private final String tip;
    private final Runnable onConfirm;
    private Button confirmButton;
    private List<FormattedCharSequence> tipLines = List.of();
    private int checkboxX;
    private int checkboxY;
    private int checkboxSize = 12;
    private int checkboxTextWidth;
    private boolean acknowledged;
    /**
     * Absolute deadline in epoch milliseconds; 0 means no wait, which getRemainingSeconds treats
     * as already over.
     */
    private long waitEndMillis;

    public DlcAlarmConfirmScreen(Screen parent, String tip, Runnable onConfirm) {
        super(Component.m_237115_("dlc_manager.alarm.title"));
        this.parent = parent;
        // A null tip becomes empty, so wrapTip can call isBlank without a null check.
        this.tip = tip == null ? "" : tip;
        this.onConfirm = onConfirm;
    }

    protected void m_7856_() {
        // The wrap width is the screen width minus 80, held between 180 and 420; a 300 px screen
        // gives 220 and a 1000 px screen gives 420.
        int maxWidth = Math.min(420, Math.max(180, this.f_96543_ - 80));
        this.tipLines = wrapTip(maxWidth);

        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonGap = 10;
        // Two 120 px buttons with a 10 px gap span 250 px, centred horizontally 36 px above the
        // bottom edge.
        int totalWidth = buttonWidth * 2 + buttonGap;
        int leftX = (this.f_96543_ - totalWidth) / 2;
        int buttonY = this.f_96544_ - 36;

        this.confirmButton = Button.m_253074_(Component.m_237115_("dlc_manager.alarm.confirm"),
                button -> handleConfirm())
            .m_252987_(leftX, buttonY, buttonWidth, buttonHeight)
            .m_253136_();
        // Starts inactive; the updateConfirmButtonState call at the end of init sets the real
        // state.
        this.confirmButton.f_93623_ = false;
        m_142416_(this.confirmButton);

        m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.alarm.cancel"), button ->
            Minecraft.m_91087_().m_91152_(this.parent))
            .m_252987_(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
            .m_253136_());

        Component checkboxText = Component.m_237115_("dlc_manager.alarm.read_ack");
        this.checkboxTextWidth = this.f_96547_.m_92852_(checkboxText);
        // The checkbox row is the 12 px box, a 6 px gap and the label, centred as one unit 24 px
        // above the buttons; isInsideCheckbox uses the same width for hit testing.
        int totalCheckboxWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        this.checkboxX = (this.f_96543_ - totalCheckboxWidth) / 2;
        this.checkboxY = buttonY - 24;
        // Configured waiting time is clamped to 0..10 seconds
        int configuredWaiting = Math.max(0, Math.min(10, DlcPathConfig.getAlarmWaitingTime()));
        // With 5 configured seconds the deadline becomes now + 5000 ms; with 0 it stays 0 and the
        // wait is skipped.
        this.waitEndMillis = configuredWaiting > 0
            ? System.currentTimeMillis() + configuredWaiting * 1000L
            : 0L;
        updateConfirmButtonState();
    }

    private void handleConfirm() {
        // Checks both conditions again, since the button's active flag is refreshed only on ticks
        // and clicks.
        if (!acknowledged || isWaiting()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The parent screen is set before onConfirm is handed to execute, so the callback runs
        // after this screen has been replaced.
        minecraft.m_91152_(parent);
        if (onConfirm != null) {
            minecraft.execute(onConfirm);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks on the box or its label toggle the acknowledgement; during the countdown the
        // click is consumed but ignored, so the box cannot be ticked early.
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            if (isWaiting()) {
                return true;
            }
            acknowledged = !acknowledged;
            updateConfirmButtonState();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_86600_() {
        // Recomputed on every tick so the confirm button turns active as soon as the countdown
        // ends, without further input.
        super.m_86600_();
        updateConfirmButtonState();
    }

    private boolean isInsideCheckbox(double mouseX, double mouseY) {
        int hitWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        // The hit height is the larger of the 12 px box and the font line height plus 2.
        int hitHeight = Math.max(this.checkboxSize, this.f_96547_.f_92713_ + 2);
        return mouseX >= this.checkboxX && mouseX < this.checkboxX + hitWidth
            && mouseY >= this.checkboxY && mouseY < this.checkboxY + hitHeight;
    }

    private List<FormattedCharSequence> wrapTip(int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // A blank tip yields no lines, which makes the tip block height 0 in rendering.
        if (this.tip.isBlank()) {
            return lines;
        }
        // Splitting on any line break with limit -1 keeps consecutive and trailing empty lines,
        // and each one becomes an empty sequence so blank lines still take up vertical space.
        for (String line : this.tip.split("\\R", -1)) {
            if (line.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            } else {
                lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
            }
        }
        return lines;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -1072689136);

        int remaining = getRemainingSeconds();
        // During the countdown the remaining seconds are drawn in the top-right corner, 10 px from
        // both edges.
        if (remaining > 0) {
            Component remainingText = Component.m_237110_("dlc_manager.alarm.remaining", remaining);
            int x = this.f_96543_ - this.f_96547_.m_92852_(remainingText) - 10;
            guiGraphics.m_280614_(this.f_96547_, remainingText, x, 10, 15132390, false);
        }

        int centerX = this.f_96543_ / 2;
        int titleY = 36;
        Component title = Component.m_237115_("dlc_manager.alarm.title").m_130938_(style ->
            style.m_131136_(true).m_178520_(16733525));
        // The title is drawn under a pose scaled by 1.25, so its centre x and its y are divided by
        // the scale to land at centreX and 36 on screen; the pop restores the transform for
        // everything drawn after it.
        float titleScale = 1.25f;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        guiGraphics.m_280653_(this.f_96547_, title,
            Math.round(centerX / titleScale),
            Math.round(titleY / titleScale),
            16733525);
        guiGraphics.m_280168_().m_85849_();

        int lineHeight = this.f_96547_.f_92713_ + 2;
        // Block height is lines times (font height + 2) minus the last 2 px gap; three lines with
        // a 9 px font give 31.
        int tipTotalHeight = this.tipLines.isEmpty() ? 0 : (this.tipLines.size() * lineHeight - 2);
        int tipAreaTop = 72;
        int tipAreaBottom = this.checkboxY - 12;
        int tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2;
        // The block is centred between y 72 and 12 px above the checkbox but never starts above
        // 72.
        int tipY = Math.max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2);
        for (FormattedCharSequence line : this.tipLines) {
            // Lines that would cross the bottom of the area are dropped so they never overlap the
            // checkbox.
            if (tipY + this.f_96547_.f_92713_ > tipAreaBottom) {
                break;
            }
            guiGraphics.m_280364_(this.f_96547_, line, centerX, tipY, 15132390);
            tipY += lineHeight;
        }

        boolean waiting = remaining > 0;
        // The border colour marks three states: waiting, ticked and unticked; the tick fill reuses
        // the ticked colour.
        int boxColor = waiting
            ? -8947849
            : (acknowledged ? -10027162 : -5197648);
        // The box is a dark fill with four 1 px edges, plus a square inset by 3 px when ticked.
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize,
            -15658735);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + 1, boxColor);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY + this.checkboxSize - 1, this.checkboxX + this.checkboxSize,
            this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + 1, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.m_280509_(this.checkboxX + this.checkboxSize - 1, this.checkboxY, this.checkboxX + this.checkboxSize,
            this.checkboxY + this.checkboxSize, boxColor);
        if (acknowledged) {
            int innerPadding = 3;
            guiGraphics.m_280509_(this.checkboxX + innerPadding, this.checkboxY + innerPadding,
                this.checkboxX + this.checkboxSize - innerPadding, this.checkboxY + this.checkboxSize - innerPadding,
                -10027162);
        }
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.alarm.read_ack"),
            this.checkboxX + this.checkboxSize + 6, this.checkboxY + (this.checkboxSize - this.f_96547_.f_92713_) / 2,
            waiting ? 10526880 : 15132390, false);

        // The base render runs last, so the buttons are drawn on top of the custom content.
        super.m_88315_(guiGraphics, mouseX, mouseY, delta);
    }

    private int getRemainingSeconds() {
        if (this.waitEndMillis <= 0L) {
            return 0;
        }
        long remaining = this.waitEndMillis - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0;
        }
        // Rounds up, so the display shows 1 until the deadline has passed; 1200 ms left shows 2.
        return (int) Math.ceil(remaining / 1000.0);
    }

    private boolean isWaiting() {
        return getRemainingSeconds() > 0;
    }

    // Confirm is only active once the tip is acknowledged and the wait time has passed
    private void updateConfirmButtonState() {
        if (confirmButton != null) {
            confirmButton.f_93623_ = acknowledged && !isWaiting();
        }
    }

    @Override
    public void m_7379_() {
        // Closing the screen returns to the parent without running onConfirm.
        Minecraft.m_91087_().m_91152_(this.parent);
    }
}
