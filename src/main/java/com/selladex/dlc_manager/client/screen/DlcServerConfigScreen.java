/*
 * Edits the settings of one remote server entry. The screen lays out toggle buttons and text
 * fields and fills them from the local DlcPathConfig values. It then fetches the server's JSON
 * config in the background and overwrites the widgets with whatever sections that config contains.
 * Saving reads the toggles and fields back into a JSON object with the same four sections (server,
 * ui, paths, downloads) and the same keys, then submits it in the background. Both network calls
 * run through CompletableFuture.supplyAsync and go back to the client thread with
 * Minecraft.execute before they touch widgets or show a toast.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

/**
 * The server entry and the screen to return to are fixed at construction, so every fetch and save
 * from one instance targets the same entry.
 */
public class DlcServerConfigScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;

    /**
     * Pairs a label text with the y of its row; m_88315_ draws it at labelX and y + 6, so the text
     * sits vertically inside the 20-pixel-high widget beside it.
     */
    private static class LabelEntry {
        private final Component label;
        private final int y;

        private LabelEntry(Component label, int y) {
            this.label = label;
            this.y = y;
        }
    }

    /**
     * m_7856_ clears this list before adding rows, so a second layout pass does not draw every
     * label twice.
     */
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * State of the five on/off buttons. Each starts from the local DlcPathConfig value and may be
     * replaced by the fetched server value. Each click flips it, and saveConfig writes it into the
     * JSON as it stands.
     */
    private boolean serverSupport;
    private boolean uiEnableAll;
    private boolean uiUpdateManagerOn;
    private boolean uiSelfUpdateAutoCheckOn;
    private boolean uiPresetFuncOn;

    private EditBox serverPortField;
    private EditBox serverPasswordField;
    private EditBox dlcRootField;
    private EditBox taczRootField;
    private EditBox resourcepackRootField;
    private EditBox datapackRootField;
    private EditBox maxConcurrentField;
    private EditBox maxSegmentsField;
    private EditBox minSegmentField;
    private EditBox maxRetryField;
    private EditBox connectTimeoutField;
    private EditBox taskTimeoutField;

    private Button serverSupportButton;
    private Button uiEnableAllButton;
    private Button uiUpdateManagerButton;
    private Button uiSelfUpdateButton;
    private Button uiPresetButton;
    private Button selfUpdateCheckButton;
    private Button saveButton;
    private Button backButton;

    /**
     * Computed in m_7856_ from the screen width and shared with m_88315_, which draws every label
     * at labelX.
     */
    private int labelX;
    private int fieldX;
    /**
     * True while a config fetch is in flight. loadConfig uses it so it does not start a second
     * fetch, and it is cleared on the client thread when the fetch ends, on success or failure.
     */
    private boolean loading;

    public DlcServerConfigScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.config_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        labels.clear();

        // The label column is 160 wide, then comes a 6-pixel gap, then a 220-wide field column:
        // 386 in total, centred. For a width of 854, centerX is 427, labelX is 427 - 193 = 234 and
        // fieldX is 234 + 166 = 400.
        int centerX = this.f_96543_ / 2;
        int labelWidth = 160;
        int fieldWidth = 220;
        int totalWidth = labelWidth + 6 + fieldWidth;
        labelX = centerX - totalWidth / 2;
        fieldX = labelX + labelWidth + 6;

        // Rows start at y 40 and advance by 22 (a 20-pixel widget plus 2 of spacing). An extra 6
        // is added after the server, ui and paths groups to separate them.
        int y = 40;
        int row = 22;

        // The toggles are seeded before the buttons are built, because each button's first label
        // is rendered from these fields.
        serverSupport = DlcPathConfig.isServerSupportOnServer();
        uiEnableAll = DlcPathConfig.isEnableAllButtonShown();
        uiUpdateManagerOn = DlcPathConfig.isUpdateManagerOn();
        uiSelfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
        uiPresetFuncOn = DlcPathConfig.isPresetFuncOn();

        addLabel("dlc_manager.config.ui.serverSupport", y);
        // Each toggle handler flips its field and rebuilds the text through toggleLabel, so the
        // button always shows the current state. The same key serves as both the row label and the
        // button text.
        serverSupportButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport),
                btn -> {
                    serverSupport = !serverSupport;
                    btn.m_93666_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
                }).m_252987_(fieldX, y, fieldWidth, 20).m_253136_();
        m_142416_(serverSupportButton);
        y += row;

        addLabel("dlc_manager.config.ui.serverPort", y);
        serverPortField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.serverPort"));
        // Eight characters covers any valid port; the value is parsed and clamped only when
        // saving.
        serverPortField.m_94199_(8);
        m_142416_(serverPortField);
        y += row;

        addLabel("dlc_manager.config.ui.serverPassword", y);
        serverPasswordField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.serverPassword"));
        serverPasswordField.m_94199_(256);
        m_142416_(serverPasswordField);
        y += row + 6;

        addLabel("dlc_manager.config.ui.isEnableAllButtonShown", y);
        uiEnableAllButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll),
                btn -> {
                    uiEnableAll = !uiEnableAll;
                    btn.m_93666_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
                }).m_252987_(fieldX, y, fieldWidth, 20).m_253136_();
        m_142416_(uiEnableAllButton);
        y += row;

        addLabel("dlc_manager.config.ui.isUpdateManagerOn", y);
        uiUpdateManagerButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn),
                btn -> {
                    uiUpdateManagerOn = !uiUpdateManagerOn;
                    btn.m_93666_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
                }).m_252987_(fieldX, y, fieldWidth, 20).m_253136_();
        m_142416_(uiUpdateManagerButton);
        y += row;

        addLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", y);
        uiSelfUpdateButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn),
                btn -> {
                    uiSelfUpdateAutoCheckOn = !uiSelfUpdateAutoCheckOn;
                    btn.m_93666_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
                }).m_252987_(fieldX, y, fieldWidth, 20).m_253136_();
        m_142416_(uiSelfUpdateButton);
        y += row;

        addLabel("dlc_manager.config.ui.isPresetFuncOn", y);
        uiPresetButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn),
                btn -> {
                    uiPresetFuncOn = !uiPresetFuncOn;
                    btn.m_93666_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
                }).m_252987_(fieldX, y, fieldWidth, 20).m_253136_();
        m_142416_(uiPresetButton);
        y += row + 6;

        addLabel("dlc_manager.config.dlc_root", y);
        dlcRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.dlc_root"));
        // Path fields share the 256-character limit. They hold raw text that is never checked on
        // this screen.
        dlcRootField.m_94199_(256);
        m_142416_(dlcRootField);
        y += row;

        addLabel("dlc_manager.config.tacz_root", y);
        taczRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.tacz_root"));
        taczRootField.m_94199_(256);
        m_142416_(taczRootField);
        y += row;

        addLabel("dlc_manager.config.resourcepack_root", y);
        resourcepackRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.resourcepack_root"));
        resourcepackRootField.m_94199_(256);
        m_142416_(resourcepackRootField);
        y += row;

        addLabel("dlc_manager.config.datapack_root", y);
        datapackRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.datapack_root"));
        datapackRootField.m_94199_(256);
        m_142416_(datapackRootField);
        y += row + 6;

        addLabel("dlc_manager.config.download.max_concurrent", y);
        maxConcurrentField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_concurrent"));
        maxConcurrentField.m_94199_(8);
        m_142416_(maxConcurrentField);
        y += row;

        addLabel("dlc_manager.config.download.max_segments", y);
        maxSegmentsField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_segments"));
        maxSegmentsField.m_94199_(8);
        m_142416_(maxSegmentsField);
        y += row;

        addLabel("dlc_manager.config.download.min_segment_bytes", y);
        minSegmentField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.min_segment_bytes"));
        minSegmentField.m_94199_(8);
        m_142416_(minSegmentField);
        y += row;

        addLabel("dlc_manager.config.download.max_retry", y);
        maxRetryField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_retry"));
        maxRetryField.m_94199_(8);
        m_142416_(maxRetryField);
        y += row;

        addLabel("dlc_manager.config.download.connect_timeout", y);
        connectTimeoutField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.connect_timeout"));
        connectTimeoutField.m_94199_(8);
        m_142416_(connectTimeoutField);
        y += row;

        addLabel("dlc_manager.config.download.task_timeout", y);
        taskTimeoutField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.task_timeout"));
        taskTimeoutField.m_94199_(8);
        m_142416_(taskTimeoutField);

        int buttonHeight = 20;
        // The bottom row sits 36 pixels above the bottom edge, whatever the height of the rows
        // above.
        int bottomY = this.f_96544_ - 36;
        int gap = 6;
        int saveWidth = 100;
        int backWidth = 100;
        // The self-update button is at least 110 wide and widens to fit its text plus 12. At 110,
        // the row is 110 + 6 + 100 + 6 + 100 = 322 wide, so startX is centerX - 161.
        int checkWidth = Math.max(110,
                this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.self_update.button")) + 12);
        int totalButtonWidth = checkWidth + gap + saveWidth + gap + backWidth;
        int startX = centerX - totalButtonWidth / 2;

        // Opens the self-update screen with this screen as its first argument. Nothing is saved
        // before it opens.
        selfUpdateCheckButton = Button.m_253074_(
                        Component.m_237115_("dlc_manager.self_update.button"),
                        btn -> Minecraft.m_91087_().m_91152_(new DlcSelfUpdateScreen(this, null)))
                .m_252987_(startX, bottomY, checkWidth, buttonHeight)
                .m_253136_();

        saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.config.save"), btn -> saveConfig())
                .m_252987_(startX + checkWidth + gap, bottomY, saveWidth, buttonHeight)
                .m_253136_();

        // Its x is derived from saveButton's m_252754_() plus saveWidth and gap. Returning to
        // parent writes nothing, so unsaved edits are dropped.
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(saveButton.m_252754_() + saveWidth + gap, bottomY, backWidth, buttonHeight)
                .m_253136_();

        m_142416_(selfUpdateCheckButton);
        m_142416_(saveButton);
        m_142416_(backButton);

        // Local defaults are shown until the server's config arrives asynchronously
        loadConfig();
        // If a fetch from an earlier layout pass is still running, loadConfig returns early. This
        // line still resets the new fields, and the pending fetch later writes into them, because
        // applyConfig reads the current field references.
        populateFromDefaults();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Labels are drawn after the title in colour 0xC8C8C8, and super.m_88315_ runs last so the
        // widgets draw over them.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 16, 0xFFFFFF);

        for (LabelEntry entry : labels) {
            guiGraphics.m_280614_(this.f_96547_, entry.label, labelX, entry.y + 6, 0xC8C8C8, false);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void addLabel(String key, int y) {
        labels.add(new LabelEntry(Component.m_237115_(key), y));
    }

    /**
     * Builds "<label>: <state>" using the shared options.on and options.off keys. For example,
     * serverSupport set to true shows the translated serverSupport text, then ": ", then the
     * translated on text.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.m_237115_(key)
                .m_6881_()
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237115_(value ? "options.on" : "options.off"));
    }

    /**
     * Fills every field from local config. Port and counts appear as plain integers, the minimum
     * segment size is converted from bytes to whole MB, and both timeouts go from milliseconds to
     * whole seconds, which are the units saveConfig sends. The toggles are not touched here.
     */
    private void populateFromDefaults() {
        serverPortField.m_94144_(Integer.toString(DlcPathConfig.getServerPort()));
        serverPasswordField.m_94144_(DlcPathConfig.getServerPassword());
        dlcRootField.m_94144_(DlcPathConfig.getDlcRootRaw());
        taczRootField.m_94144_(DlcPathConfig.getTaczRootRaw());
        resourcepackRootField.m_94144_(DlcPathConfig.getResourcepackRootRaw());
        datapackRootField.m_94144_(DlcPathConfig.getDatapackRootRaw());
        maxConcurrentField.m_94144_(Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()));
        maxSegmentsField.m_94144_(Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()));
        minSegmentField.m_94144_(Integer.toString(getDefaultMinSegmentMb()));
        maxRetryField.m_94144_(Integer.toString(DlcPathConfig.getMaxRetryCount()));
        connectTimeoutField.m_94144_(Integer.toString(getDefaultConnectTimeoutSeconds()));
        taskTimeoutField.m_94144_(Integer.toString(getDefaultTaskTimeoutSeconds()));
    }

    /**
     * Starts one fetch unless one is already running.
     */
    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        // supplyAsync runs fetchConfig on the common fork-join pool, off the client thread. The
        // whenComplete callback may run on that pool thread, so all widget work is handed to
        // Minecraft.execute.
        CompletableFuture.supplyAsync(this::fetchConfig)
                .whenComplete((config, throwable) -> Minecraft.m_91087_().execute(() -> {
                    loading = false;
                    // config is null both when fetchConfig catches an exception and when the
                    // future itself fails, so throwable is never inspected.
                    if (config != null) {
                        applyConfig(config);
                    } else {
                        // The fields still hold local values, so saving them would overwrite the
                        // server's settings: the failure is shown and Save stays off.
                        saveButton.f_93623_ = false;
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.connect_failed"),
                                Component.m_237119_());
                    }
                }));
    }

    private JsonObject fetchConfig() {
        try {
            // The 8000 is passed through to the connection call. Any exception is turned into
            // null, which the caller reports as a failed load.
            return DlcServerConnection.fetchServerConfig(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Merges the fetched JSON into the screen. Each of the four sections is optional, and a
     * missing one leaves its widgets as they were. Inside a section, a missing or unreadable key
     * falls back to one of three things: the local DlcPathConfig value, the current toggle state
     * for booleans, or an empty string for serverPassword. So a server that omits the password
     * clears that field.
     */
    private void applyConfig(JsonObject root) {
        // Sections and keys are looked up through JsonCaseUtil, with names spelled as saveConfig
        // writes them.
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(root, "server");
        if (server != null) {
            serverSupport = getBoolean(server, "serverSupport", serverSupport);
            serverPortField.m_94144_(Integer.toString(getInt(server, "serverPort", DlcPathConfig.getServerPort())));
            serverPasswordField.m_94144_(getString(server, "serverPassword", ""));
            // The label is refreshed explicitly, because assigning serverSupport alone leaves the
            // old button text in place.
            serverSupportButton.m_93666_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }

        JsonObject ui = JsonCaseUtil.getObjectIgnoreCase(root, "ui");
        if (ui != null) {
            uiEnableAll = getBoolean(ui, "isEnableAllButtonShown", uiEnableAll);
            uiUpdateManagerOn = getBoolean(ui, "isUpdateManagerOn", uiUpdateManagerOn);
            uiSelfUpdateAutoCheckOn = getBoolean(ui, "isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
            uiPresetFuncOn = getBoolean(ui, "isPresetFuncOn", uiPresetFuncOn);
            uiEnableAllButton.m_93666_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
            uiUpdateManagerButton.m_93666_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
            uiSelfUpdateButton.m_93666_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
            uiPresetButton.m_93666_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }

        JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(root, "paths");
        if (paths != null) {
            dlcRootField.m_94144_(getString(paths, "dlcRoot", DlcPathConfig.getDlcRootRaw()));
            taczRootField.m_94144_(getString(paths, "taczRoot", DlcPathConfig.getTaczRootRaw()));
            resourcepackRootField.m_94144_(getString(paths, "resourcepackRoot", DlcPathConfig.getResourcepackRootRaw()));
            datapackRootField.m_94144_(getString(paths, "datapackRoot", DlcPathConfig.getDatapackRootRaw()));
        }

        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(root, "downloads");
        if (downloads != null) {
            maxConcurrentField.m_94144_(Integer.toString(getInt(downloads, "maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads())));
            maxSegmentsField.m_94144_(Integer.toString(getInt(downloads, "maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile())));
            // The minimum segment is read in MB and the timeouts in seconds, the same units the
            // fields display.
            minSegmentField.m_94144_(Integer.toString(getInt(downloads, "minSegmentMB", getDefaultMinSegmentMb())));
            maxRetryField.m_94144_(Integer.toString(getInt(downloads, "maxRetryCount", DlcPathConfig.getMaxRetryCount())));
            connectTimeoutField.m_94144_(Integer.toString(getInt(downloads, "connectTimeoutSeconds", getDefaultConnectTimeoutSeconds())));
            taskTimeoutField.m_94144_(Integer.toString(getInt(downloads, "taskTimeoutSeconds", getDefaultTaskTimeoutSeconds())));
        }
    }

    /**
     * Reads the current widgets into a fresh JSON object with the section and key names that
     * applyConfig reads, so a saved config loads back into the same fields. Each click builds and
     * submits its own request, and the button stays clickable while one is pending.
     */
    private void saveConfig() {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", serverSupport);
        // Only the port is range-checked. The text is parsed with the local port as fallback, then
        // clamped to 1..65535: "70000" becomes 65535, "0" becomes 1 and "abc" becomes
        // DlcPathConfig.getServerPort().
        server.addProperty("serverPort", clampInt(parseInt(serverPortField.m_94155_(), DlcPathConfig.getServerPort()), 1, 65535));
        // The password and path strings are sent exactly as typed, without trimming.
        server.addProperty("serverPassword", serverPasswordField.m_94155_());
        root.add("server", server);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", uiEnableAll);
        ui.addProperty("isUpdateManagerOn", uiUpdateManagerOn);
        ui.addProperty("isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
        ui.addProperty("isPresetFuncOn", uiPresetFuncOn);
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", dlcRootField.m_94155_());
        paths.addProperty("taczRoot", taczRootField.m_94155_());
        paths.addProperty("resourcepackRoot", resourcepackRootField.m_94155_());
        paths.addProperty("datapackRoot", datapackRootField.m_94155_());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        // The download numbers fall back to local defaults when unparsable but are not
        // range-checked, so "-5" or "0" is sent unchanged. The minimum segment goes out in MB and
        // the timeouts in seconds.
        downloads.addProperty("maxConcurrentDownloads", parseInt(maxConcurrentField.m_94155_(), DlcPathConfig.getMaxConcurrentDownloads()));
        downloads.addProperty("maxSegmentsPerFile", parseInt(maxSegmentsField.m_94155_(), DlcPathConfig.getMaxSegmentsPerFile()));
        downloads.addProperty("minSegmentMB", parseInt(minSegmentField.m_94155_(), getDefaultMinSegmentMb()));
        downloads.addProperty("maxRetryCount", parseInt(maxRetryField.m_94155_(), DlcPathConfig.getMaxRetryCount()));
        downloads.addProperty("connectTimeoutSeconds", parseInt(connectTimeoutField.m_94155_(), getDefaultConnectTimeoutSeconds()));
        downloads.addProperty("taskTimeoutSeconds", parseInt(taskTimeoutField.m_94155_(), getDefaultTaskTimeoutSeconds()));
        root.add("downloads", downloads);

        // submitConfig also runs on the common pool; its result is read only on the client thread.
        CompletableFuture.supplyAsync(() -> submitConfig(root))
                .whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
                    // ok is null when the future fails, and this check treats that the same as
                    // false.
                    if (ok != null && ok) {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.config_save_success"),
                                Component.m_237119_());
                    } else {
                        SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(),
                                SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                                Component.m_237115_("dlc_manager.server.config_save_failed"),
                                Component.m_237119_());
                    }
                }));
    }

    /**
     * Any exception from the save call becomes false. Connection errors and a false result from
     * saveServerConfig therefore both show the failure toast. The 8000 is passed through as in
     * fetchConfig.
     */
    private boolean submitConfig(JsonObject root) {
        try {
            return DlcServerConnection.saveServerConfig(entry, 8000, root);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Trims before parsing, so " 25 " gives 25. Null, empty or non-numeric text and values outside
     * the int range all give the fallback. The 8-character field limit keeps typed digits at most
     * 99999999, which fits in an int.
     */
    private static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Both bounds are inclusive. The only call here passes 1 and 65535, so min never exceeds max.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Returns the fallback for a missing key or for a JSON object, array or null. Gson's getAsInt
     * truncates numbers, so 3.7 gives 3. It also parses strings: "12" gives 12, while "abc" throws
     * and falls back.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Works like getInt. For a primitive that is not a boolean, Gson parses its string form, so
     * "TRUE" in any letter case gives true, while 1 or "yes" gives false rather than the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back in string form, e.g. 25565 as "25565"; JSON null, objects and
     * arrays give the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The field shows whole megabytes, so a local value that is not a multiple of 1 MB is rounded
     * down when shown, and saving sends that rounded MB value.
     */
    private static int getDefaultMinSegmentMb() {
        return toMb(DlcPathConfig.getMinSegmentBytes());
    }

    /**
     * Rounds down to whole seconds with a floor of 1: 1500 ms gives 1, and 500 ms gives 0, which
     * is raised to 1.
     */
    private static int getDefaultConnectTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000);
    }

    /**
     * Same rounding as the connect timeout; 30500 ms shows as 30.
     */
    private static int getDefaultTaskTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000);
    }

    /**
     * Divides by 1,048,576 and floors, so 1,572,864 bytes (1.5 MB) gives 1. Results below 1,
     * including for zero or negative byte counts, become 1. Results above Integer.MAX_VALUE are
     * capped before the int cast, so the cast cannot wrap.
     */
    private static int toMb(long bytes) {
        long mb = bytes / (1024L * 1024L);
        return mb > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(1L, mb);
    }
}
