/*
 * Takes the user from RCON credentials to a hub of RCON tools for one saved server entry. While
 * connectOnly is true, m_7856_ shows port and password fields with connect and back buttons and
 * asks the server for its RCON settings in the background. connect probes the server with a list
 * command. Once the server answers, connect saves the port and password into DlcServerList, clears
 * connectOnly and calls m_7856_ again to show the players, console and common-commands buttons.
 * Those buttons open the other RCON screens with this screen as parent and the stored port and
 * password. Network work runs on CompletableFuture tasks whose results are applied through
 * Minecraft's execute.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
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

public class DlcServerRconScreen extends Screen {

    private final Screen parent;
    private final DlcServerEntry entry;

    private EditBox portField;
    private EditBox passwordField;
    private Button connectButton;
    private Button backButton;
    private Button playersButton;
    private Button consoleButton;
    private Button quickButton;

    private boolean rconEnabled;
    private boolean passwordSet;
    private boolean connected;
    private boolean loadingInfo;
    /**
     * Starts true so the first layout shows the credential panel; only a successful connect turns
     * it off.
     */
    private boolean connectOnly = true;
    /**
     * Keeps later m_7856_ calls from repeating the automatic connect.
     */
    private boolean autoConnectAttempted;
    /**
     * True while a connect probe is pending; the connect button stays disabled meanwhile.
     */
    private boolean connectingRcon;
    private String statusText;
    /**
     * Fallback port used whenever no saved or valid port is available.
     */
    private int rconPort = 25575;
    private String rconPassword = "";

    public DlcServerRconScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.rcon_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        // Widgets are cleared first because this method also runs after a successful connect to
        // swap panels.
        this.m_169413_();
        // Saved values are reloaded on every pass; after a connect they match what saveRconConfig
        // just stored.
        loadSavedRcon();
        if (this.connectOnly) {
            initConnectPanel();
        } else {
            initHubPanel();
        }
    }

    private void initConnectPanel() {
        int centerX = this.f_96543_ / 2;
        int topY = 60;
        // Fields are 220px wide unless f_96543_ is below 300; at 260 they shrink to 180.
        int fieldWidth = Math.min(220, this.f_96543_ - 80);
        int fieldX = centerX - fieldWidth / 2;

        this.portField = new EditBox(this.f_96547_, fieldX, topY + 18, fieldWidth, 20, Component.m_237115_("dlc_manager.server.rcon_port"));
        this.passwordField = new EditBox(this.f_96547_, fieldX, topY + 44, fieldWidth, 20, Component.m_237115_("dlc_manager.server.rcon_password"));
        this.portField.m_94199_(16);
        this.passwordField.m_94199_(256);
        // Fields are filled from rconPort and rconPassword, so a rebuild shows the last attempted
        // values, not any unsent edits.
        this.portField.m_94144_(Integer.toString(this.rconPort));
        this.passwordField.m_94144_(this.rconPassword == null ? "" : this.rconPassword);
        this.m_142416_(this.portField);
        this.m_142416_(this.passwordField);

        int buttonY = topY + 76;
        int buttonWidth = 90;
        int gap = 8;
        // Two 90px buttons and an 8px gap make 188px, centred by starting 94px left of centre.
        int totalWidth = buttonWidth * 2 + gap;
        int startX = centerX - totalWidth / 2;

        this.connectButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_connect"), btn -> connect())
                .m_252987_(startX, buttonY, buttonWidth, 20)
                .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(startX + buttonWidth + gap, buttonY, buttonWidth, 20)
                .m_253136_();

        this.m_142416_(this.connectButton);
        this.m_142416_(this.backButton);

        // Requested each time this panel is built; loadingInfo drops a request while one is still
        // pending.
        loadRconInfo();
        updateButtonStates();

        // Only a non-blank saved password triggers the one-time automatic connect.
        if (!autoConnectAttempted && this.rconPassword != null && !this.rconPassword.isBlank()) {
            autoConnectAttempted = true;
            connect();
        }
    }

    private void initHubPanel() {
        int centerX = this.f_96543_ / 2;
        // Hub buttons stack 28px apart at y 80, 108 and 136, with back at 170 after an extra 6px
        // gap.
        int startY = 80;
        int buttonWidth = 140;
        int buttonHeight = 20;
        int gap = 8;

        this.playersButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_players"), btn -> openPlayers())
                .m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .m_253136_();
        this.consoleButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_console"), btn -> openConsole())
                .m_252987_(centerX - buttonWidth / 2, startY + buttonHeight + gap, buttonWidth, buttonHeight)
                .m_253136_();
        this.quickButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_common"), btn -> openQuickCommands())
                .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight)
                .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
                .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight)
                .m_253136_();

        this.m_142416_(this.playersButton);
        this.m_142416_(this.consoleButton);
        this.m_142416_(this.quickButton);
        this.m_142416_(this.backButton);

        updateButtonStates();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 20, 0xFFFFFF);

        String hostValue = this.entry == null || this.entry.host == null ? "" : this.entry.host;
        Component hostLabel = Component.m_237115_("dlc_manager.server.rcon_host");
        int hostLabelWidth = this.f_96547_.m_92852_(hostLabel);
        // The host line starts 120px left of centre, and the value follows the translated label
        // after a 6px gap.
        int hostX = this.f_96543_ / 2 - 120;
        guiGraphics.m_280614_(this.f_96547_, hostLabel, hostX, 42, 0xC8C8C8, false);
        guiGraphics.m_280056_(this.f_96547_, hostValue, hostX + hostLabelWidth + 6, 42, 0xE6E6E6, false);

        if (this.statusText != null && !this.statusText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.statusText, this.f_96543_ / 2, 60, 0xC8C8C8);
        }

        if (this.connectOnly) {
            if (this.portField != null) {
                Component portLabel = Component.m_237115_("dlc_manager.server.rcon_port");
                // Each label is right-aligned 6px left of its field and lowered 6px to sit
                // mid-height in the 20px field.
                int labelX = this.portField.m_252754_() - this.f_96547_.m_92852_(portLabel) - 6;
                guiGraphics.m_280614_(this.f_96547_, portLabel, labelX, this.portField.m_252907_() + 6, 0xC8C8C8, false);
            }
            if (this.passwordField != null) {
                Component passwordLabel = Component.m_237115_("dlc_manager.server.rcon_password");
                int labelX = this.passwordField.m_252754_() - this.f_96547_.m_92852_(passwordLabel) - 6;
                guiGraphics.m_280614_(this.f_96547_, passwordLabel, labelX, this.passwordField.m_252907_() + 6, 0xC8C8C8, false);
            }
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        // Applies the same enablement rules as updateButtonStates, so the buttons follow
        // connectingRcon and connected between explicit updates.
        if (this.connectOnly) {
            if (this.connectButton != null) {
                this.connectButton.f_93623_ = !this.connectingRcon;
            }
            return;
        }
        boolean enable = this.connected;
        if (this.playersButton != null) {
            this.playersButton.f_93623_ = enable;
        }
        if (this.consoleButton != null) {
            this.consoleButton.f_93623_ = enable;
        }
        if (this.quickButton != null) {
            this.quickButton.f_93623_ = enable;
        }
    }

    private void connect() {
        final String host = this.entry == null ? "" : this.entry.host;
        final int port = parsePort();
        final String password = this.passwordField == null ? "" : this.passwordField.m_94155_();

        // With no host, nothing changes and no probe is sent.
        if (host == null || host.isBlank()) {
            return;
        }

        this.connectingRcon = true;
        // The attempted port and password are stored before the result is known, so a failed
        // attempt still changes what a rebuild shows.
        this.rconPort = port;
        this.rconPassword = password == null ? "" : password;
        updateButtonStates();

        // A list command serves as the probe, and any non-null reply counts as success. An
        // exception leaves response null and is reported as a failure.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> Minecraft.m_91087_().execute(() -> {
                    this.connectingRcon = false;
                    if (response == null) {
                        this.connected = false;
                        this.statusText = Component.m_237115_("dlc_manager.server.rcon_connect_failed").getString();
                        SystemToast.m_94869_(
                                Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.rcon_connect_failed"),
                                Component.m_237119_()
                        );
                    } else {
                        this.connected = true;
                        this.statusText = Component.m_237115_("dlc_manager.server.rcon_connected").getString();
                        // Saving before clearing connectOnly and rebuilding means the rebuild's
                        // loadSavedRcon reads back these same values.
                        saveRconConfig();
                        this.connectOnly = false;
                        // Rebuilds the screen as the hub panel.
                        this.m_7856_();
                    }
                    updateButtonStates();
                }));
    }

    private void openPlayers() {
        Minecraft.m_91087_().m_91152_(new DlcServerRconPlayersScreen(this, this.entry, this.rconPort, this.rconPassword));
    }

    private void openConsole() {
        Minecraft.m_91087_().m_91152_(new DlcServerRconConsoleScreen(this, this.entry, this.rconPort, this.rconPassword));
    }

    private void openQuickCommands() {
        Minecraft.m_91087_().m_91152_(new DlcServerRconQuickScreen(this, this.entry, this.rconPort, this.rconPassword));
    }

    /**
     * Falls back to rconPort before the fields exist. Otherwise it parses the trimmed text and
     * uses 25575 for anything unparsable or outside 1..65535: "abc" and "70000" both give 25575,
     * while " 25580 " gives 25580.
     */
    private int parsePort() {
        if (this.portField == null) {
            return this.rconPort;
        }
        String text = this.portField.m_94155_().trim();
        int port = 25575;
        try {
            port = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }
        if (port < 1 || port > 65535) {
            port = 25575;
        }
        return port;
    }

    private void loadRconInfo() {
        if (this.loadingInfo) {
            return;
        }
        this.loadingInfo = true;
        // fetchRconInfo runs on the common pool; its result is applied through Minecraft's
        // execute.
        CompletableFuture.supplyAsync(this::fetchRconInfo)
                .whenComplete((info, throwable) -> Minecraft.m_91087_().execute(() -> {
                    this.loadingInfo = false;
                    if (info != null) {
                        this.rconEnabled = info.enabled;
                        this.passwordSet = info.passwordSet;
                        // The port the server reports replaces whatever the port field currently
                        // holds.
                        if (this.portField != null) {
                            this.portField.m_94144_(Integer.toString(info.port));
                        }
                    }
                    // If the fetch fails, info is null and the flags keep their old values; on a
                    // first fetch rconEnabled is still false, so the disabled message shows. The
                    // order is disabled, then missing password, then not connected, and when
                    // connected statusText is left as it is.
                    if (!this.rconEnabled) {
                        this.statusText = Component.m_237115_("dlc_manager.server.rcon_disabled").getString();
                    } else if (!this.passwordSet) {
                        this.statusText = Component.m_237115_("dlc_manager.server.rcon_password_missing").getString();
                    } else if (!this.connected) {
                        this.statusText = Component.m_237115_("dlc_manager.server.rcon_disconnected").getString();
                    }
                    updateButtonStates();
                }));
    }

    private DlcServerRconInfo fetchRconInfo() {
        try {
            // Any exception from the fetch becomes null, which loadRconInfo treats as no
            // information.
            return DlcServerConnection.fetchRconInfo(this.entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void updateButtonStates() {
        // In the connect panel only the connect button is managed; in the hub the three tool
        // buttons are enabled only while connected.
        if (this.connectOnly) {
            if (this.connectButton != null) {
                this.connectButton.f_93623_ = !this.connectingRcon;
            }
            return;
        }
        boolean enable = this.connected;
        if (this.playersButton != null) {
            this.playersButton.f_93623_ = enable;
        }
        if (this.consoleButton != null) {
            this.consoleButton.f_93623_ = enable;
        }
        if (this.quickButton != null) {
            this.quickButton.f_93623_ = enable;
        }
    }

    private void loadSavedRcon() {
        if (this.entry == null) {
            return;
        }
        // Only a positive saved port and a non-null saved password override the defaults.
        if (this.entry.rconPort > 0) {
            this.rconPort = this.entry.rconPort;
        }
        if (this.entry.rconPassword != null) {
            this.rconPassword = this.entry.rconPassword;
        }
    }

    private void saveRconConfig() {
        if (this.entry == null) {
            return;
        }
        // Writes to this.entry and also to the matching item in the list from getEntries, which
        // need not be the same object.
        this.entry.rconPort = this.rconPort;
        this.entry.rconPassword = this.rconPassword == null ? "" : this.rconPassword;
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean updated = false;
        for (DlcServerEntry item : list) {
            // Entries are matched by getKey and only the first match is updated; when none
            // matches, this.entry is appended.
            if (item != null && this.entry.getKey().equals(item.getKey())) {
                item.rconPort = this.rconPort;
                item.rconPassword = this.rconPassword == null ? "" : this.rconPassword;
                updated = true;
                break;
            }
        }
        if (!updated) {
            list.add(this.entry);
        }
        // The copied and edited list replaces the stored entries before DlcServerList.save is
        // called.
        DlcServerList.setEntries(list);
        DlcServerList.save();
    }
}
