/*
 * Collects a port and password for one server entry, then fetches that server's info and opens
 * either DlcServerManagerScreen or DlcServerMaLiLibScreen. Setup fills the fields from the entry
 * and starts connecting at once when autoConnect is set and a non-blank password is stored.
 * startConnect writes the parsed port and trimmed password onto the entry before the fetch. On
 * success the completion, running on the client thread, merges the entry into DlcServerList,
 * caches the info and switches screens; on failure it only shows a toast.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerPasswordScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;
    private final boolean autoConnect;
    /**
     * Chooses which screen opens after a successful fetch; the three-argument constructor sets it
     * to false.
     */
    private final boolean openServerManagerOnSuccess;

    private EditBox portField;
    private EditBox passwordField;
    private Button connectButton;
    private Button backButton;
    /**
     * Set in startConnect and cleared inside the client-thread completion, never by the background
     * fetch.
     */
    private boolean connecting;

    public DlcServerPasswordScreen(Screen parent, DlcServerEntry entry, boolean autoConnect) {
        this(parent, entry, autoConnect, false);
    }

    public DlcServerPasswordScreen(Screen parent, DlcServerEntry entry, boolean autoConnect, boolean openServerManagerOnSuccess) {
        super(Component.m_237115_("dlc_manager.server.password_title"));
        this.parent = parent;
        this.entry = entry;
        this.autoConnect = autoConnect;
        this.openServerManagerOnSuccess = openServerManagerOnSuccess;
    }

    @Override
    protected void m_7856_() {
        int fieldWidth = Math.min(260, this.f_96543_ - 40);
        int fieldHeight = 18;
        int centerX = this.f_96543_ / 2;
        int startY = this.f_96544_ / 2 - 32;

        this.portField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.m_237119_());
        this.portField.m_94144_(Integer.toString(this.entry.port));
        // The filter accepts only digit strings, including the empty one, so parsePort's
        // NumberFormatException path is left for values beyond int range.
        this.portField.m_94153_(value -> value.chars().allMatch(Character::isDigit));
        this.m_142416_(this.portField);

        this.passwordField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, Component.m_237119_());
        if (this.entry.password != null) {
            this.passwordField.m_94144_(this.entry.password);
        }
        this.m_142416_(this.passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = startY + 56;
        this.connectButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.connect"), button -> startConnect())
                .m_252987_(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), button -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(centerX + 6, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(this.connectButton);
        this.m_142416_(this.backButton);

        updateButtonState();
        // Auto-connect runs only with a stored non-blank password; otherwise the user must press
        // connect.
        if (this.autoConnect && this.entry.password != null && !this.entry.password.isBlank()) {
            startConnect();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, this.f_96544_ / 2 - 60, 0xFFFFFF);
        String address = this.entry.host == null ? "" : this.entry.host;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.server.address", address),
                centerX, this.f_96544_ / 2 - 48, 0xC8C8C8);
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", this.portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", this.passwordField);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Applied again on every frame, so both buttons follow the connecting flag even though it
        // is cleared from a scheduled task.
        updateButtonState();
    }

    private void drawFieldLabel(GuiGraphics guiGraphics, String key, EditBox field) {
        int labelWidth = this.f_96547_.m_92852_(Component.m_237115_(key));
        // Right-aligns the label 8 px left of the field's x, but never nearer than x=8. The label
        // is also centered vertically against the field's height.
        int x = field.m_252754_() - labelWidth - 8;
        if (x < 8) {
            x = 8;
        }
        int y = field.m_252907_() + (field.m_93694_() - this.f_96547_.f_92710_) / 2;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xC8C8C8, false);
    }

    private void updateButtonState() {
        if (this.connectButton != null) {
            this.connectButton.f_93623_ = !this.connecting;
        }
        if (this.backButton != null) {
            this.backButton.f_93623_ = !this.connecting;
        }
    }

    private void startConnect() {
        if (this.connecting) {
            return;
        }
        // parsePort returns -1 after showing a toast for bad input; an empty field falls back to
        // the entry's current port.
        int port = parsePort();
        if (port <= 0) {
            return;
        }
        this.connecting = true;
        // Port and password are written onto the entry before the fetch because fetchInfo reads
        // them from it; they stay changed even when the fetch fails.
        this.entry.port = port;
        this.entry.password = this.passwordField.m_94155_().trim();
        updateButtonState();
        CompletableFuture
                .supplyAsync(() -> fetchInfo(this.entry))
                .whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
                    this.connecting = false;
                    updateButtonState();
                    if (info == null) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.connect_failed"), Component.m_237119_());
                        return;
                    }
                    // Only a successful fetch saves the entry.
                    saveEntry(this.entry);
                    DlcServerCache.put(this.entry.getKey(), info);
                    if (this.openServerManagerOnSuccess) {
                        Minecraft.m_91087_().m_91152_(new DlcServerManagerScreen(this.parent, this.entry, info,
                                DlcServerManagerScreen.Tab.SERVERS, true));
                    } else {
                        Minecraft.m_91087_().m_91152_(new DlcServerMaLiLibScreen(this.parent, this.entry, info));
                    }
                }));
    }

    private DlcServerInfo fetchInfo(DlcServerEntry entry) {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void saveEntry(DlcServerEntry entry) {
        // Reloads from storage first, so the merge works on the saved list. An entry with the same
        // key gets the new password and port, and takes the new name only when that name is
        // non-blank; otherwise the entry is appended. The key is also saved as last selected,
        // which the list screen uses to restore its selection.
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            DlcServerEntry existing = list.get(i);
            if (existing == null || !entry.getKey().equals(existing.getKey())) {
                continue;
            }
            existing.password = entry.password;
            existing.port = entry.port;
            if (entry.name != null && !entry.name.isBlank()) {
                existing.name = entry.name;
            }
            found = true;
            break;
        }
        if (!found) {
            list.add(entry);
        }
        DlcServerList.setEntries(list);
        DlcServerList.setLastSelectedKey(entry.getKey());
        DlcServerList.save();
    }

    private int parsePort() {
        if (this.portField == null) {
            // Without a field, the entry's stored port is used as is.
            return this.entry.port;
        }
        String value = this.portField.m_94155_().trim();
        if (value.isEmpty()) {
            return this.entry.port;
        }
        try {
            int port = Integer.parseInt(value);
            // Ports must be 1 to 65535; anything outside that range shows a toast and returns -1,
            // which makes startConnect stop.
            if (port < 1 || port > 65535) {
                SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237115_("dlc_manager.server.port_invalid"), Component.m_237119_());
                return -1;
            }
            return port;
        } catch (NumberFormatException ex) {
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.server.port_invalid"), Component.m_237119_());
            return -1;
        }
    }

}
