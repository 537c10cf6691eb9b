/*
 * Provides a text console that sends commands to a server over RCON and shows the replies. The
 * layout pass fixes the console rectangle and a bottom row holding a back button, a command field
 * and a send button. Sending echoes the command, runs DlcRconClient.execute on a pool thread, and
 * appends the reply through the executor from Minecraft.m_91087_(). Each appended line is wrapped
 * to the console width into the lines list, and scroll snaps to the bottom after every append. The
 * wheel, click and drag handlers share that scroll value with the scrollbar drawing.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRconConsoleScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;

    /**
     * Holds display rows, each already wrapped narrow enough to draw on one line; nothing in this
     * class removes entries, so the list grows with every command and reply.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index into lines of the topmost visible row, kept within 0..maxScroll by the draw, wheel and
     * drag code.
     */
    private int scroll;
    private EditBox commandField;
    private Button sendButton;
    private Button backButton;

    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;

    /**
     * Set when a press lands on the scrollbar strip and cleared on any release; while it is set,
     * drag events move the scroll instead of reaching the superclass.
     */
    private boolean draggingScrollbar;

    public DlcServerRconConsoleScreen(Screen parent, DlcServerEntry entry, int port, String password) {
        super(Component.m_237115_("dlc_manager.server.rcon_console"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        // A null password is stored as an empty string, so DlcRconClient.execute is never handed
        // null here.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void m_7856_() {
        // The console spans the width minus 20-pixel margins, from y 50 down to 10 pixels above
        // the control row, which sits 30 pixels above the bottom edge.
        int margin = 20;
        this.listLeft = margin;
        this.listRight = this.f_96543_ - margin;
        this.listTop = 50;
        int buttonY = this.f_96544_ - 30;
        this.listBottom = buttonY - 10;

        int backWidth = 80;
        int sendWidth = 60;
        int gap = 6;
        int backX = margin;
        int sendX = this.f_96543_ - margin - sendWidth;
        int fieldX = backX + backWidth + gap;
        int fieldWidth = sendX - gap - fieldX;
        // At 320 pixels wide the field runs from x 106 to 234 (128 pixels) between back and send.
        // When it would be under 80 pixels, it is widened to the full width minus margins, send
        // width and gap, and centred. Back is then placed just left of it, while send keeps its
        // position.
        if (fieldWidth < 80) {
            fieldWidth = Math.max(80, this.f_96543_ - margin * 2 - sendWidth - gap);
            fieldX = this.f_96543_ / 2 - fieldWidth / 2;
            backX = fieldX - backWidth - gap;
        }
        this.commandField = new EditBox(this.f_96547_, fieldX, buttonY, fieldWidth, 20,
                Component.m_237115_("dlc_manager.server.rcon_command"));
        this.commandField.m_94199_(256);

        this.sendButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_send"), btn -> sendCommand())
                .m_252987_(sendX, buttonY, sendWidth, 20)
                .m_253136_();

        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(backX, buttonY, backWidth, 20)
                .m_253136_();

        this.m_142416_(commandField);
        this.m_142416_(sendButton);
        this.m_142416_(backButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The title is centred at y 16 and the console is drawn before the superclass pass, so the
        // registered widgets are painted after it.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 16, 0xFFFFFF);
        drawConsole(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawConsole(GuiGraphics guiGraphics) {
        guiGraphics.m_280509_(listLeft, listTop, listRight, listBottom, 0x22000000);

        // Row height is the font's f_92710_ plus one pixel, and 4 pixels of padding come off the
        // height; at least one row always counts as visible. With 10-pixel rows and a console from
        // y 50 to 200, (150 - 4) / 10 = 14 rows fit.
        int lineHeight = this.f_96547_.f_92710_ + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        // Clamps here so a scroll value left over from a larger console or a shorter page never
        // starts past the last full page.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        int startY = listTop + 2;
        int index = scroll;
        // Draws only the slice starting at scroll, stopping after maxVisible rows or at the end of
        // lines, whichever comes first.
        for (int i = 0; i < maxVisible && index + i < lines.size(); i++) {
            String line = lines.get(index + i);
            int textY = startY + i * lineHeight;
            guiGraphics.m_280056_(this.f_96547_, line, listLeft + 4, textY, 0xC8C8C8, false);
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only inside the console and only when there is something to scroll: a positive delta
        // moves up one row and any other delta moves down one, clamped to 0..maxScroll. Otherwise
        // the superclass gets the event.
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int lineHeight = this.f_96547_.f_92710_ + 1;
            int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
            int maxScroll = Math.max(0, lines.size() - maxVisible);
            if (maxScroll > 0) {
                scroll = Math.max(0, Math.min(maxScroll, scroll + (delta > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A press on the scrollbar strip starts a drag and jumps the view straight to that
        // position.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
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
        // Clears the drag on every release, whether or not it started on the scrollbar.
        draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Nothing is drawn when all rows fit. With 40 lines, 14 visible, a track from 51 to 199 (148
     * pixels) and scroll 13 of 26, the thumb is max(20, 148*14/40) = 51 pixels tall and starts at
     * 51 + 97*13/26 = 99.
     */
    private void drawScrollbar(GuiGraphics guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = lines.size();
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
        // The hit strip is 8 pixels wide and ends 2 pixels inside listRight, so it covers the
        // drawn 6-pixel bar plus 2 pixels to its left, over the full console height.
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom;
    }

    /**
     * Inverts drawScrollbar's thumb placement so the thumb centres on the pointer. Using the
     * numbers above with the pointer at y 150, target = 150 - 51 - 25.5 = 73, which is clamped to
     * 0..97 and gives scroll 73*26/97 = 19.
     */
    private void updateScrollFromMouse(double mouseY) {
        int lineHeight = this.f_96547_.f_92710_ + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, lines.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    /**
     * Blank input is ignored. Otherwise the field is cleared and the command echoed at once, so
     * replies are appended in the order they complete, after whatever lines came before them.
     */
    private void sendCommand() {
        if (commandField == null) {
            return;
        }
        String command = commandField.m_94155_().trim();
        if (command.isEmpty()) {
            return;
        }
        commandField.m_94144_("");
        appendLine("> " + command);
        String host = this.entry == null ? "" : this.entry.host;
        // The reply is handled through Minecraft.m_91087_().execute, so lines, scroll and the
        // toast are touched there rather than on the pool thread. If execute throws, the response
        // is null and the same failure toast appears.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    if (response == null) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                                Component.m_237119_());
                    } else {
                        appendResponse(response);
                    }
                }));
    }

    private void appendResponse(String response) {
        // A blank reply still adds one line, the translated rcon_response text with an empty
        // argument. Otherwise each part separated by \n or \r\n becomes its own entry.
        if (response == null || response.isBlank()) {
            appendLine(Component.m_237110_("dlc_manager.server.rcon_response", "").getString());
            return;
        }
        String[] parts = response.split("\\r?\\n");
        for (String part : parts) {
            appendLine(part);
        }
    }

    /**
     * Skips null. After wrapping, scroll jumps to the last page so the newest text is in view;
     * this reads the console bounds, so it relies on the layout pass having run.
     */
    private void appendLine(String line) {
        if (line == null) {
            return;
        }
        appendWrapped(line);
        int lineHeight = this.f_96547_.f_92710_ + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        scroll = maxScroll;
    }

    private void appendWrapped(String line) {
        // The wrap width is the console width less 12 pixels, but at least 40.
        int maxWidth = Math.max(40, listRight - listLeft - 12);
        if (this.f_96547_.m_92895_(line) <= maxWidth) {
            lines.add(line);
            return;
        }
        // Split into the longest prefixes that fit the console width
        String remaining = line;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            // Shrinks cut one character at a time until the prefix fits. The rest is trimmed so
            // continuation rows don't start with spaces.
            while (cut > 0 && this.f_96547_.m_92895_(remaining.substring(0, cut)) > maxWidth) {
                cut--;
            }
            // If not even one character fits, wrapping stops and whatever remains is added
            // unwrapped below.
            if (cut <= 0) {
                break;
            }
            lines.add(remaining.substring(0, cut));
            remaining = remaining.substring(cut).trim();
        }
        if (remaining.length() > 0) {
            lines.add(remaining);
        }
    }
}
