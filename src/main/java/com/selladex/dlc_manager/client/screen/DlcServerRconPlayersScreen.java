/*
 * Lists the players a server reports over RCON and lets the user run op, deop, kick or ban on one
 * selected name. The layout pass places a top row of buttons and a list rectangle, then starts a
 * refresh. The refresh sends "list" through DlcRconClient.execute on a pool thread and parses the
 * reply through the executor from Minecraft.m_91087_(). Clicking a row sets selected, and
 * updateButtonStates enables the four action buttons only while selected points at an existing
 * name. Each successful action triggers another refresh, which clears the selection; wheel, click
 * and drag scrolling share the scroll field with the scrollbar drawing.
 */
package com.selladex.dlc_manager.client.screen;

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

public class DlcServerRconPlayersScreen extends Screen {
    /**
     * Fixed pixel height of each player row; drawing, hit testing and all scroll math divide by
     * it.
     */
    private static final int ROW_HEIGHT = 18;

    private final Screen parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;

    private final List<String> players = new ArrayList<>();
    /**
     * -1 means nothing is selected, and any index outside players also counts as no selection.
     */
    private int selected = -1;
    /**
     * Index of the topmost visible row in players.
     */
    private int scroll;
    /**
     * Shown above the list only when not blank. It holds the translated connect-failure text after
     * a failed refresh and is cleared after a successful one.
     */
    private String statusText = "";

    private Button refreshButton;
    private Button opButton;
    private Button deopButton;
    private Button kickButton;
    private Button banButton;
    private Button backButton;

    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;

    private boolean draggingScrollbar;

    public DlcServerRconPlayersScreen(Screen parent, DlcServerEntry entry, int port, String password) {
        super(Component.m_237115_("dlc_manager.server.rcon_players"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        // A null password is stored as an empty string before it reaches DlcRconClient.execute.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void m_7856_() {
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.f_96543_ - margin;
        // The list runs from y 60 to 60 pixels above the bottom edge, the action row sits at y 32
        // above it, and back sits in the bottom-right corner.
        this.listTop = 60;
        this.listBottom = this.f_96544_ - 60;

        int buttonY = 32;
        // The buttons step right from x 20: refresh is 80 wide, then op, deop, kick and ban are 60
        // wide each at offsets 86, 150, 214 and 278, leaving a 6-pixel gap and then 4-pixel gaps.
        this.refreshButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_refresh"),
                btn -> refreshPlayers())
                .m_252987_(margin, buttonY, 80, 20)
                .m_253136_();

        this.opButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_op"),
                btn -> opSelected())
                .m_252987_(margin + 86, buttonY, 60, 20)
                .m_253136_();

        this.deopButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_deop"),
                btn -> deopSelected())
                .m_252987_(margin + 150, buttonY, 60, 20)
                .m_253136_();

        this.kickButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_kick"),
                btn -> kickSelected())
                .m_252987_(margin + 214, buttonY, 60, 20)
                .m_253136_();

        this.banButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_ban"),
                btn -> banSelected())
                .m_252987_(margin + 278, buttonY, 60, 20)
                .m_253136_();

        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(this.f_96543_ - margin - 80, this.f_96544_ - 30, 80, 20)
                .m_253136_();

        this.m_142416_(refreshButton);
        this.m_142416_(opButton);
        this.m_142416_(deopButton);
        this.m_142416_(kickButton);
        this.m_142416_(banButton);
        this.m_142416_(backButton);

        // Every layout pass starts a fresh query. The buttons are set now for the current
        // selection and set again when the reply arrives.
        refreshPlayers();
        updateButtonStates();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 12, 0xFFFFFF);
        if (!statusText.isBlank()) {
            guiGraphics.m_280056_(this.f_96547_, statusText, listLeft, 48, 0xC8C8C8, false);
        }
        drawList(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawList(GuiGraphics guiGraphics) {
        // A window under 120 pixels tall leaves no list area, so neither rows nor a scrollbar are
        // drawn.
        int height = listBottom - listTop;
        if (height <= 0) {
            return;
        }
        guiGraphics.m_280509_(listLeft, listTop, listRight, listBottom, 0x22000000);

        // Rows fit in whole ROW_HEIGHT units, with at least one; a 180-pixel list shows 10 rows.
        // Scroll is clamped here so a shrunken list never leaves an empty tail on screen.
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        int rowY = listTop + 2;
        // Walks the whole list but draws only indices scroll through scroll + maxVisible - 1,
        // advancing rowY only for rows that are drawn.
        for (int i = 0; i < players.size(); i++) {
            if (i < scroll || i >= scroll + maxVisible) {
                continue;
            }
            boolean isSelected = i == selected;
            // The selection shows as a translucent fill plus a one-pixel white outline on all four
            // sides.
            if (isSelected) {
                guiGraphics.m_280509_(listLeft + 2, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0x33222222);
                guiGraphics.m_280509_(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF);
                guiGraphics.m_280509_(listLeft + 2, rowY + ROW_HEIGHT - 2, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.m_280509_(listLeft + 2, rowY - 1, listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.m_280509_(listRight - 3, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
            }
            guiGraphics.m_280056_(this.f_96547_, players.get(i), listLeft + 6, rowY + 4, 0xE6E6E6, false);
            rowY += ROW_HEIGHT;
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar strip is checked first, so a click on it starts a drag rather than
        // selecting the row underneath.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // The row index is the pixel offset from listTop divided by ROW_HEIGHT, plus scroll:
            // at y 100 with listTop 60 and scroll 3, 40 / 18 = 2, so index 5. Clicks below the
            // last name fall through and leave the selection unchanged.
            int index = (int) ((mouseY - listTop) / ROW_HEIGHT) + scroll;
            if (index >= 0 && index < players.size()) {
                selected = index;
                updateButtonStates();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Inside the list and with something to scroll, a positive delta moves up one row and any
        // other delta moves down one, clamped to 0..maxScroll.
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int height = listBottom - listTop;
            int maxVisible = Math.max(1, height / ROW_HEIGHT);
            int maxScroll = Math.max(0, players.size() - maxVisible);
            if (maxScroll > 0) {
                scroll = Math.max(0, Math.min(maxScroll, scroll + (delta > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ends any scrollbar drag on every release.
        draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * With a 180-pixel list, 30 players and 10 visible, the track from 61 to 239 is 178 pixels.
     * The thumb is max(20, 178*10/30) = 59 tall, and at scroll 10 of 20 it starts at 61 +
     * 119*10/20 = 120.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = players.size();
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = listRight - barWidth - 2;
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = trackTop + (maxTrack * scroll / Math.max(1, maxScroll));
        guiGraphics.m_280509_(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The 8-pixel hit strip covers the 6-pixel drawn bar plus 2 pixels to its left, over the
        // full list height.
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom;
    }

    /**
     * Centres the thumb on the pointer: with the numbers above and the pointer at y 150, target =
     * 150 - 61 - 29.5 = 59, giving scroll 59*20/119 = 9.
     */
    private void updateScrollFromMouse(double mouseY) {
        int height = listBottom - listTop;
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, players.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void refreshPlayers() {
        String host = this.entry == null ? "" : this.entry.host;
        // Sends "list" with 8000 as the last argument. A null reply, which also covers an
        // exception from execute, sets the status line, shows a toast and keeps the old names. A
        // reply replaces the names, and in both cases the buttons are re-evaluated on the
        // Minecraft.m_91087_() executor.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    if (response == null) {
                        statusText = Component.m_237115_("dlc_manager.server.rcon_connect_failed").getString();
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.rcon_connect_failed"),
                                Component.m_237119_());
                    } else {
                        statusText = "";
                        updatePlayersFromList(response);
                    }
                    updateButtonStates();
                }));
    }

    private void updatePlayersFromList(String response) {
        // Names and selection are cleared before parsing, so a reply with no colon, or nothing
        // after it, leaves an empty list.
        players.clear();
        selected = -1;
        if (response == null) {
            return;
        }
        // Names follow the first colon as a comma-separated list
        int colon = response.indexOf(':');
        if (colon < 0 || colon + 1 >= response.length()) {
            return;
        }
        String list = response.substring(colon + 1).trim();
        if (list.isEmpty()) {
            return;
        }
        // Splits on commas, trims each part and drops empty ones: "Online: a, b," yields a and b.
        String[] split = list.split(",");
        for (String part : split) {
            String name = part.trim();
            if (!name.isEmpty()) {
                players.add(name);
            }
        }
    }

    /**
     * All four action handlers share this shape: with no selection nothing is sent; otherwise the
     * command word plus the name exactly as listed is sent, with a refresh requested.
     */
    private void kickSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("kick " + player, true);
    }

    private void banSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("ban " + player, true);
    }

    private void opSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("op " + player, true);
    }

    private void deopSelected() {
        String player = getSelectedPlayer();
        if (player == null) {
            return;
        }
        runCommand("deop " + player, true);
    }

    /**
     * Only a non-null reply counts as success, and its text is not shown. With refreshAfter,
     * success re-queries the list, which clears selected and disables the action buttons until a
     * row is picked again.
     */
    private void runCommand(String command, boolean refreshAfter) {
        String host = this.entry == null ? "" : this.entry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    if (response == null) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                                Component.m_237119_());
                    } else if (refreshAfter) {
                        refreshPlayers();
                    }
                }));
    }

    private String getSelectedPlayer() {
        // Returns null for -1 or a stale index past the end of players.
        if (selected < 0 || selected >= players.size()) {
            return null;
        }
        return players.get(selected);
    }

    private void updateButtonStates() {
        // Sets f_93623_ on op, deop, kick and ban to whether a name is selected; refresh and back
        // are never changed here, and each button is null-checked before use.
        boolean hasPlayer = getSelectedPlayer() != null;
        if (kickButton != null) {
            kickButton.f_93623_ = hasPlayer;
        }
        if (banButton != null) {
            banButton.f_93623_ = hasPlayer;
        }
        if (opButton != null) {
            opButton.f_93623_ = hasPlayer;
        }
        if (deopButton != null) {
            deopButton.f_93623_ = hasPlayer;
        }
    }
}
