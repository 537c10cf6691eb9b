/*
 * Shows a scrollable two-column grid of buttons, one per non-separator item from
 * DlcRconQuickCommandCatalog, with labelled divider rows between groups, and sends the clicked
 * button's command over RCON using the host of serverEntry plus the port and password it was
 * given. m_7856_ builds quickEntries and gives each entry a fixed, unscrolled baseY. Scrolling
 * only changes scroll, after which updateButtonPositions shifts every button by it and hides rows
 * outside the panel. Wheel, scrollbar click and scrollbar drag all feed that same path, and
 * getMaxScroll must count rows exactly as the layout loop places them. Command replies arrive
 * asynchronously and are shown as statusText.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRconQuickScreen extends Screen {

    private final Screen parent;
    private final DlcServerEntry serverEntry;
    private final int port;
    private final String password;

    /**
     * Grid items in layout order; cleared before each layout pass so repeated m_7856_ calls do not
     * add duplicates.
     */
    private final List<QuickEntry> quickEntries = new ArrayList<>();
    /**
     * Last RCON reply, formatted through the rcon_response key; null until a command has answered.
     */
    private String statusText;
    private Button backButton;
    /**
     * Set when a press lands on the scrollbar and cleared on any release, so a drag keeps
     * scrolling even after the cursor leaves the bar.
     */
    private boolean draggingScrollbar;
    /**
     * Pixel offset subtracted from every entry's baseY, kept within 0..getMaxScroll().
     */
    private int scroll;
    private int panelTop;
    private int panelBottom;
    private int panelLeft;
    private int panelRight;
    private int scrollbarX;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonGap;

    public DlcServerRconQuickScreen(Screen parent, DlcServerEntry serverEntry, int port, String password) {
        super(Component.m_237115_("dlc_manager.server.rcon_common"));
        this.parent = parent;
        this.serverEntry = serverEntry;
        this.port = port;
        // Stored as empty rather than null so it can be handed to DlcRconClient.execute unchanged.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void m_7856_() {
        this.quickEntries.clear();
        for (DlcRconQuickCommandCatalog.QuickCommandItem item : DlcRconQuickCommandCatalog.commandItems()) {
            if (item.separator()) {
                addSeparator(item.labelKey());
            } else {
                addCommand(item.labelKey(), item.command());
            }
        }
        // With f_96543_ = 320 this gives panelRight 284 and scrollbarX 302, leaving the 16px strip
        // on the right for the scrollbar.
        this.panelLeft = 20;
        this.panelRight = this.f_96543_ - 20 - 16;
        this.panelTop = 40;
        this.panelBottom = this.f_96544_ - 50;
        this.scrollbarX = this.f_96543_ - 20 + 2;
        // Each column takes half the width left after the 20px margins and the 6px gap, but never
        // less than 120; at f_96543_ = 320 that is (320 - 46) / 2 = 137, which puts the columns at
        // x1 = 20 and x2 = 163.
        this.buttonWidth = Math.max(120, (this.f_96543_ - 40 - 6) / 2);
        this.buttonHeight = 20;
        this.buttonGap = 6;

        int x1 = this.f_96543_ / 2 - this.buttonWidth - 3;
        int x2 = this.f_96543_ / 2 + 3;
        int y = this.panelTop;
        int col = 0;

        // Fills the left column, then the right. A separator first closes a half-filled row, so it
        // always starts on its own row and takes a full row height (26px with the values above).
        for (QuickEntry quickEntry : this.quickEntries) {
            if (quickEntry.separator) {
                if (col != 0) {
                    y += this.buttonHeight + this.buttonGap;
                    col = 0;
                }
                quickEntry.baseY = y;
                y += this.buttonHeight + this.buttonGap;
                continue;
            }

            int x = col == 0 ? x1 : x2;
            // The lambda captures this entry, so each button sends its own command string.
            quickEntry.button = Button.m_253074_(Component.m_237115_(quickEntry.labelKey), btn -> runCommand(quickEntry.command))
                    .m_252987_(x, y, this.buttonWidth, this.buttonHeight)
                    .m_253136_();
            this.m_142416_(quickEntry.button);
            // baseY is the unscrolled position; updateButtonPositions derives the drawn y from it.
            quickEntry.baseY = y;
            col++;
            if (col >= 2) {
                y += this.buttonHeight + this.buttonGap;
                col = 0;
            }
        }

        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(this.f_96543_ / 2 - 40, this.f_96544_ - 30, 80, 20)
                .m_253136_();
        this.m_142416_(this.backButton);
        // Applies the current scroll, clamped to the new layout's range, and visibility straight
        // after layout, so rows outside the panel start hidden.
        this.scroll = Math.min(this.scroll, getMaxScroll());
        updateButtonPositions();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 16, 0xFFFFFF);

        if (this.statusText != null && !this.statusText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.statusText, this.f_96543_ / 2, this.f_96544_ - 52, 0xC8C8C8);
        }

        // Separators and the scrollbar are painted before super so the widgets are drawn on top of
        // them.
        drawSeparators(guiGraphics);
        drawScrollbar(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls only when the cursor is inside the panel and the content overflows;
        // otherwise the event falls through to the default handling.
        if (mouseX >= this.panelLeft && mouseX <= this.panelRight && mouseY >= this.panelTop && mouseY <= this.panelBottom) {
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                // Each notch moves exactly one row: delta > 0 scrolls up 26px and anything else
                // scrolls down 26px, clamped. For example, scroll 10 with maxScroll 30 and a
                // downward notch gives min(30, 36) = 30.
                this.scroll = Math.max(0, Math.min(maxScroll, this.scroll + (delta > 0 ? -1 : 1) * (this.buttonHeight + this.buttonGap)));
                updateButtonPositions();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A press on the bar starts dragging and jumps the thumb under the cursor. The press is
        // consumed so widgets underneath do not receive it.
        if (isOnScrollbar(mouseX, mouseY)) {
            this.draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Cleared on every button release, not only the one that started the drag.
        this.draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void runCommand(String command) {
        // A null serverEntry sends an empty host. The call runs off the client thread on the
        // common pool, with 15000 passed as the limit.
        final String host = this.serverEntry == null ? "" : this.serverEntry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, this.port, this.password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    if (response == null) {
                        SystemToast.m_94869_(
                                Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                                Component.m_237119_()
                        );
                        return;
                    }
                    // A failed command leaves the previous statusText in place; only a reply
                    // replaces it.
                    this.statusText = Component.m_237110_("dlc_manager.server.rcon_response", response).getString();
                }));
    }

    private void updateButtonPositions() {
        for (QuickEntry quickEntry : this.quickEntries) {
            int y = quickEntry.baseY - this.scroll;
            if (quickEntry.separator) {
                // A row counts as visible while any part of it overlaps the band from panelTop to
                // panelBottom - 2. For example, with panelTop 40 a row at y = 25 still shows,
                // because 25 + 20 >= 40.
                quickEntry.visible = y + this.buttonHeight >= this.panelTop && y <= this.panelBottom - 2;
                continue;
            }
            // Separators have no button, so the separator check above must come before this
            // access.
            quickEntry.button.m_253211_(y);
            boolean visible = y + this.buttonHeight >= this.panelTop && y <= this.panelBottom - 2;
            // Both button flags follow the same overlap test, so a row is hidden and shown again
            // as a whole.
            quickEntry.button.f_93624_ = visible;
            quickEntry.button.f_93623_ = visible;
        }
    }

    /**
     * Replays the layout loop's row counting without placing widgets, and a trailing half row
     * counts as a full one. Example: command, command, command, separator, command gives 26 + 26
     * (the separator closes the half row) + 26 + 26 = 104, so a 150px panel has nothing to scroll.
     */
    private int getMaxScroll() {
        if (this.quickEntries.isEmpty()) {
            return 0;
        }
        int totalHeight = 0;
        int col = 0;
        for (QuickEntry quickEntry : this.quickEntries) {
            if (quickEntry.separator) {
                if (col != 0) {
                    totalHeight += this.buttonHeight + this.buttonGap;
                    col = 0;
                }
                totalHeight += this.buttonHeight + this.buttonGap;
                continue;
            }
            col++;
            if (col >= 2) {
                totalHeight += this.buttonHeight + this.buttonGap;
                col = 0;
            }
        }
        if (col != 0) {
            totalHeight += this.buttonHeight + this.buttonGap;
        }
        // visibleHeight is the whole panel band, so the result is how far the bottom of the last
        // row lies past it.
        int visibleHeight = this.panelBottom - this.panelTop;
        return Math.max(0, totalHeight - visibleHeight);
    }

    private void drawScrollbar(GuiGraphics guiGraphics) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int barWidth = 6;
        int barX = this.scrollbarX;
        int trackTop = this.panelTop;
        int trackBottom = this.panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = this.panelBottom - this.panelTop;
        int totalHeight = visibleHeight + maxScroll;
        // trackHeight equals visibleHeight, so totalHeight rebuilds the content height and the
        // thumb is track²/total tall, at least 20. With track 200 and maxScroll 100: barHeight =
        // 40000 / 300 = 133, maxTrack = 67, and scroll 50 puts the thumb at trackTop + 33.
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * this.scroll / Math.max(1, maxScroll));

        guiGraphics.m_280509_(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The hit area is 8px wide and starts one pixel left of the drawn 6px bar, so it reaches
        // one pixel further on each side.
        int barWidth = 8;
        int barX = this.scrollbarX - 1;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= this.panelTop && mouseY <= this.panelBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) {
            // Resets to zero when the content fits, so a stale offset cannot remain.
            this.scroll = 0;
            return;
        }
        int trackTop = this.panelTop;
        int trackBottom = this.panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = this.panelBottom - this.panelTop;
        int totalHeight = visibleHeight + maxScroll;
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Centres the thumb on the cursor and maps its top back to a scroll value. With the
        // numbers above, mouseY = trackTop + 100 gives target 33 and scroll 33 * 100 / 67 = 49.
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        this.scroll = Math.max(0, Math.min(maxScroll, target * maxScroll / Math.max(1, maxTrack)));
        updateButtonPositions();
    }

    private void drawSeparators(GuiGraphics guiGraphics) {
        int left = this.panelLeft;
        // Divider lines stop 6px short of the scrollbar's x.
        int right = this.scrollbarX - 6;
        for (QuickEntry quickEntry : this.quickEntries) {
            if (!quickEntry.separator || !quickEntry.visible) {
                continue;
            }
            int y = quickEntry.baseY - this.scroll;
            String text = Component.m_237115_(quickEntry.labelKey).getString();
            int textWidth = this.f_96547_.m_92895_(text);
            // The label is centred between left and right but never starts closer than 6px to
            // left, and the lines on each side stop 6px from the text. Example: left 20, right 296
            // and text 60 wide give textX 128, a left line from 20 to 122 and a right line from
            // 194 to 296, drawn at y + 10.
            int textX = Math.max(left + 6, (left + right - textWidth) / 2);
            int lineY = y + (this.buttonHeight / 2);
            int leftLineEnd = Math.max(left, textX - 6);
            int rightLineStart = Math.min(right, textX + textWidth + 6);
            // Either line is skipped when the label leaves no room for it.
            if (leftLineEnd > left) {
                guiGraphics.m_280509_(left, lineY, leftLineEnd, lineY + 1, 0xFF3B3B3B);
            }
            if (right > rightLineStart) {
                guiGraphics.m_280509_(rightLineStart, lineY, right, lineY + 1, 0xFF3B3B3B);
            }
            guiGraphics.m_280056_(this.f_96547_, text, textX, y + 4, 0xC8C8C8, false);
        }
    }

    private void addCommand(String labelKey, String command) {
        this.quickEntries.add(QuickEntry.command(labelKey, command));
    }

    private void addSeparator(String labelKey) {
        this.quickEntries.add(QuickEntry.separator(labelKey));
    }

    /**
     * One grid item. Separators carry only a label and never a button; command entries get their
     * button during layout.
     */
    private static class QuickEntry {
        private final boolean separator;
        private final String labelKey;
        private final String command;
        private Button button;
        private int baseY;
        /**
         * Read only for separators; command rows keep their visibility on the button itself.
         */
        private boolean visible;

        private QuickEntry(boolean separator, String labelKey, String command) {
            this.separator = separator;
            this.labelKey = labelKey;
            this.command = command;
        }

        private static QuickEntry command(String labelKey, String command) {
            return new QuickEntry(false, labelKey, command);
        }

        private static QuickEntry separator(String labelKey) {
            // Separators get an empty command, which is never sent because they have no button.
            return new QuickEntry(true, labelKey, "");
        }
    }
}
