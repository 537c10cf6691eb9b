/*
 * Shows the saved DLC server entries as a scrollable, selectable list and runs the add, edit,
 * delete and connect actions on them. Setup reloads DlcServerList into a local copy and restores
 * the last selected key. Clicks and the mouse wheel change selectedIndex and scrollIndex, which
 * render reads on each frame. Every change to the list is written back with setEntries and then
 * save. Connecting fetches server info away from the client thread, then either shows a failure
 * toast or caches the info and opens DlcServerMaLiLibScreen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerCache;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerListScreen extends Screen {
    /**
     * Pixel height of one list row; render, click hit-testing and wheel scrolling all divide by
     * it, so rows stay aligned with what is clicked only because all three share this value.
     */
    private static final int ROW_HEIGHT = 22;

    private final Screen parent;
    /**
     * Mutable working copy of the stored entries, empty until setup runs; the add, edit and delete
     * callbacks change it in place and then push the whole list back to DlcServerList.
     */
    private List<DlcServerEntry> servers = List.of();
    /**
     * Index of the first visible row; render clamps it to maxScroll on each frame.
     */
    private int scrollIndex;
    /**
     * Index into servers, or -1 for no selection; getSelectedEntry treats any out-of-range value
     * as no selection.
     */
    private int selectedIndex = -1;
    /**
     * The row and time of the previous left click, kept to detect a double click within 250 ms.
     */
    private int lastClickIndex = -1;
    private long lastClickTime;
    private Button addButton;
    private Button connectButton;
    private Button deleteButton;
    private Button editButton;
    private Button backButton;
    /**
     * Written on the client thread only, but volatile because render reads it while a fetch is in
     * flight.
     */
    private volatile boolean connecting;

    public DlcServerListScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.server.list_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        DlcServerList.load();
        // Copied into an ArrayList so add, set and remove work on it whatever kind of list
        // getEntries returns.
        this.servers = new ArrayList<>(DlcServerList.getEntries());

        // The selection is restored by matching the saved key; with no match, selectedIndex keeps
        // the value it already had, which is -1 on first open.
        String lastKey = DlcServerList.getLastSelectedKey();
        if (lastKey != null) {
            for (int i = 0; i < this.servers.size(); i++) {
                DlcServerEntry entry = this.servers.get(i);
                if (entry != null && lastKey.equals(entry.getKey())) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        // The buttons sit in two centered rows: three 110 px buttons with 6 px gaps span 342 px,
        // and two span 226 px. Each row starts half its span left of center, so on a 400 px wide
        // screen row 1 starts at x=29 and row 2 at x=87.
        int buttonWidth = 110;
        int buttonHeight = 20;
        int centerX = this.f_96543_ / 2;
        int row1Y = this.f_96544_ - 52;
        int row2Y = this.f_96544_ - 28;
        int gap = 6;
        int row1Total = buttonWidth * 3 + gap * 2;
        int row2Total = buttonWidth * 2 + gap;
        int row1X = centerX - row1Total / 2;
        int row2X = centerX - row2Total / 2;

        this.deleteButton = Button.m_253074_(Component.m_237115_("selectServer.delete"), button -> deleteSelected())
                .m_252987_(row1X, row1Y, buttonWidth, buttonHeight)
                .m_253136_();
        this.editButton = Button.m_253074_(Component.m_237115_("selectServer.edit"), button -> editSelected())
                .m_252987_(row1X + buttonWidth + gap, row1Y, buttonWidth, buttonHeight)
                .m_253136_();
        this.addButton = Button.m_253074_(Component.m_237115_("selectServer.add"), button -> openAdd())
                .m_252987_(row1X + (buttonWidth + gap) * 2, row1Y, buttonWidth, buttonHeight)
                .m_253136_();
        this.connectButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.connect"), button -> connectSelected())
                .m_252987_(row2X, row2Y, buttonWidth, buttonHeight)
                .m_253136_();
        // Back returns to the parent, or opens a new DlcMaLiLibScreen when no parent was given.
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), button -> {
            if (this.parent != null) {
                Minecraft.m_91087_().m_91152_(this.parent);
            } else {
                Minecraft.m_91087_().m_91152_(new DlcMaLiLibScreen(null));
            }
        }).m_252987_(row2X + buttonWidth + gap, row2Y, buttonWidth, buttonHeight).m_253136_();

        this.m_142416_(this.deleteButton);
        this.m_142416_(this.editButton);
        this.m_142416_(this.addButton);
        this.m_142416_(this.connectButton);
        this.m_142416_(this.backButton);

        // Runs after the buttons exist, so a restored selection enables delete, edit and connect
        // at once.
        updateButtonStates();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, 20, 0xFFFFFF);

        // The list band runs from y=50 to 70 px above the bottom. With a height of 240 that is 120
        // px, so 5 rows of 22 fit; at least one row is always counted.
        int listTop = 50;
        int listBottom = this.f_96544_ - 70;
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);

        int totalLines = this.servers.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamped here because the list can shrink between frames after deletes, while the wheel
        // handler clamps only when it scrolls.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int rowY = listTop;
        for (int i = 0; i < this.servers.size(); i++) {
            DlcServerEntry entry = this.servers.get(i);
            // Rows outside the scroll window are skipped without advancing rowY, so the first
            // visible row is drawn at listTop.
            boolean visible = i >= this.scrollIndex && i < this.scrollIndex + maxVisible;
            if (!visible) {
                continue;
            }

            boolean selected = i == this.selectedIndex;
            // The selected row gets a translucent fill and a 1 px white outline, drawn as four
            // thin rectangles.
            if (selected) {
                int left = 28;
                int right = this.f_96543_ - 28;
                int top = rowY + 2;
                int bottom = rowY + ROW_HEIGHT;
                guiGraphics.m_280509_(left, top, right, bottom, 0x33222222);
                guiGraphics.m_280509_(left, top, right, top + 1, 0xFFFFFFFF);
                guiGraphics.m_280509_(left, bottom - 1, right, bottom, 0xFFFFFFFF);
                guiGraphics.m_280509_(left, top, left + 1, bottom, 0xFFFFFFFF);
                guiGraphics.m_280509_(right - 1, top, right, bottom, 0xFFFFFFFF);
            }

            // A null entry draws as a blank row instead of failing.
            String label = entry == null ? "" : entry.getDisplayName();
            String host = entry == null ? "" : entry.getKey();
            guiGraphics.m_280056_(this.f_96547_, label, 36, rowY + 4, 0xE6E6E6, false);
            guiGraphics.m_280056_(this.f_96547_, host, 36, rowY + 13, 0x9A9A9A, false);
            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
        if (this.connecting) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.connecting"),
                    centerX, listBottom + 4, 0xC8C8C8);
        }
        // Called last so the widgets are drawn over the list.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int listTop = 50;
        int listBottom = this.f_96544_ - 70;
        // Clicks outside the list band go to the default handling, which is how the buttons
        // receive them.
        if (mouseY < listTop || mouseY > listBottom) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Maps the y offset to a row: a click at y=75 with scrollIndex 2 gives 25/22 = 1, plus 2,
        // so index 3.
        int index = (int)((mouseY - listTop) / (double) ROW_HEIGHT) + this.scrollIndex;
        // Only drawn rows can be hit, so the strip below the last one selects nothing.
        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        if (index >= 0 && index < this.servers.size() && index < this.scrollIndex + maxVisible) {
            this.selectedIndex = index;
            String key = this.servers.get(index).getKey();
            // The key is saved as soon as a row is picked, so reopening the screen restores the
            // selection.
            DlcServerList.setLastSelectedKey(key);
            DlcServerList.save();
            updateButtonStates();
            if (button == 0) {
                long now = System.currentTimeMillis();
                // A second left click on the same row within 250 ms connects. The click state is
                // then reset, so a quick third click starts a new pair instead of connecting
                // again.
                if (this.lastClickIndex == index && now - this.lastClickTime < 250L) {
                    connectSelected();
                    this.lastClickIndex = -1;
                    this.lastClickTime = 0L;
                    return true;
                }
                this.lastClickIndex = index;
                this.lastClickTime = now;
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int listTop = 50;
        int listBottom = this.f_96544_ - 70;
        if (mouseY < listTop || mouseY > listBottom) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        int maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, this.servers.size() - maxVisible);
        // When every row already fits, the wheel event is passed on unchanged.
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        // Moves exactly one row per wheel event whatever the size of delta; a positive delta
        // scrolls up.
        int step = delta > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        // Runs m_169413_ and then setup again, so the buttons are rebuilt for the new size; setup
        // also reloads entries from DlcServerList and resolves the selection again.
        this.m_169413_();
        this.m_7856_();
    }

    private void openAdd() {
        // The edit screen gets a null entry for an add; its callback appends the result, saves the
        // whole list and selects the new last row.
        Minecraft.m_91087_().m_91152_(new DlcServerEditScreen(this, null, entry -> {
            this.servers.add(entry);
            DlcServerList.setEntries(this.servers);
            DlcServerList.save();
            this.selectedIndex = this.servers.size() - 1;
            updateButtonStates();
        }));
    }

    private void editSelected() {
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new DlcServerEditScreen(this, entry, updated -> {
            // Replaces the entry at whatever index is selected when the callback runs, and only if
            // that index is still in range.
            if (this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
                this.servers.set(this.selectedIndex, updated);
                DlcServerList.setEntries(this.servers);
                DlcServerList.save();
            }
            updateButtonStates();
        }));
    }

    private void deleteSelected() {
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            return;
        }
        Component title = Component.m_237115_("selectServer.deleteQuestion");
        Component message = Component.m_237110_("selectServer.deleteWarning", entry.getDisplayName());
        // Nothing changes unless the dialog returns true. If the selection falls off the end after
        // a delete it moves to the new last row: deleting index 4 of 5 entries leaves index 4 out
        // of range, so it becomes 3, and deleting the only row gives -1.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(result -> {
            if (result) {
                if (this.selectedIndex >= 0 && this.selectedIndex < this.servers.size()) {
                    this.servers.remove(this.selectedIndex);
                    if (this.selectedIndex >= this.servers.size()) {
                        this.selectedIndex = this.servers.size() - 1;
                    }
                    DlcServerList.setEntries(this.servers);
                    DlcServerList.save();
                }
            }
            updateButtonStates();
            // Both answers return to this screen.
            Minecraft.m_91087_().m_91152_(this);
        }, title, message));
    }

    private void connectSelected() {
        // Ignores repeat requests, such as a double click while a fetch is still running.
        if (this.connecting) {
            return;
        }
        DlcServerEntry entry = getSelectedEntry();
        if (entry == null) {
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.server.select_required"), Component.m_237119_());
            return;
        }
        // Set before the async fetch, so connect stays disabled and render shows the connecting
        // text until the completion runs.
        this.connecting = true;
        updateButtonStates();
        CompletableFuture
                .supplyAsync(() -> fetchInfo(entry))
                .whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
                    this.connecting = false;
                    updateButtonStates();
                    if (info == null) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.connect_failed"), Component.m_237119_());
                        return;
                    }
                    // Successful info is cached under the entry key before the detail screen
                    // opens.
                    DlcServerCache.put(entry.getKey(), info);
                    Minecraft.m_91087_().m_91152_(new DlcServerMaLiLibScreen(this, entry, info));
                }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        // Passes 5000 to fetchServerInfo and turns any Exception into null, which the completion
        // reports as a failed connection.
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The null checks cover calls made before setup has created the buttons. Add and back are
     * never disabled here, and connect is also disabled while a fetch runs.
     */
    private void updateButtonStates() {
        boolean hasSelection = getSelectedEntry() != null;
        if (this.deleteButton != null) {
            this.deleteButton.f_93623_ = hasSelection;
        }
        if (this.editButton != null) {
            this.editButton.f_93623_ = hasSelection;
        }
        if (this.connectButton != null) {
            this.connectButton.f_93623_ = hasSelection && !this.connecting;
        }
    }

    private DlcServerEntry getSelectedEntry() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.servers.size()) {
            return null;
        }
        return this.servers.get(this.selectedIndex);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        if (totalLines <= maxVisible) {
            return;
        }

        int barX = this.f_96543_ - 20;
        int barWidth = 6;
        // Thumb height follows the visible share of rows, with a 20 px minimum, and its top moves
        // linearly over the free track. For a 120 px track with 5 of 10 rows visible, the thumb is
        // 60 px, and scrollIndex 5 of maxScroll 5 places it at top+60.
        int barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines));
        int trackHeight = bottom - top;
        int barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

}
