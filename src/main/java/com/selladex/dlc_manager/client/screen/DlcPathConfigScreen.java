/*
 * Builds one widget per ROWS entry from the current config JSON, with a toggle for a boolean value
 * and a text field for anything else, and keeps them in one list whose order matches ROWS. The
 * list is shown through a scroll window that layoutRows recomputes after each rebuild and each
 * wheel step. Edited toggle states and field boxes live in maps keyed by label key, which survive
 * a rebuild so that unsaved edits are kept. On Save the maps are turned back into sectioned JSON,
 * applied to DlcPathConfig, the port is clamped and the file is written.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edits the local settings (server, interface, folders, downloads, update) in one scrolled column
 * of labelled toggles and text fields. Save writes the config file and returns to the parent;
 * Cancel and Escape return without saving. Sizes are shown in MB and timeouts in seconds.
 */
public class DlcPathConfigScreen extends Screen {
    /**
     * Row pitch in pixels: a 20 px widget plus a 2 px gap.
     */
    private static final int ROW = 22;
    private static final int TOP = 32;
    // Label key, then the section and key of the setting in the config file, whose units (MB,
    // seconds) the fields show. A boolean setting is a toggle, any other a text field.
    private static final String[][] ROWS = {
            {"dlc_manager.config.ui.serverSupport", "server", "serverSupport"},
            {"dlc_manager.config.ui.serverPort", "server", "serverPort"},
            {"dlc_manager.config.ui.serverPassword", "server", "serverPassword"},
            {"dlc_manager.config.ui.isEnableAllButtonShown", "ui", "isEnableAllButtonShown"},
            {"dlc_manager.config.ui.isUpdateManagerOn", "ui", "isUpdateManagerOn"},
            {"dlc_manager.config.ui.isSelfUpdateAutoCheckOn", "ui", "isSelfUpdateAutoCheckOn"},
            {"dlc_manager.config.ui.isPresetFuncOn", "ui", "isPresetFuncOn"},
            {"dlc_manager.config.dlc_root", "paths", "dlcRoot"},
            {"dlc_manager.config.tacz_root", "paths", "taczRoot"},
            {"dlc_manager.config.resourcepack_root", "paths", "resourcepackRoot"},
            {"dlc_manager.config.datapack_root", "paths", "datapackRoot"},
            {"dlc_manager.config.download.max_concurrent", "downloads", "maxConcurrentDownloads"},
            {"dlc_manager.config.download.max_segments", "downloads", "maxSegmentsPerFile"},
            {"dlc_manager.config.download.min_segment_bytes", "downloads", "minSegmentMB"},
            {"dlc_manager.config.download.max_retry", "downloads", "maxRetryCount"},
            {"dlc_manager.config.download.connect_timeout", "downloads", "connectTimeoutSeconds"},
            {"dlc_manager.config.download.task_timeout", "downloads", "taskTimeoutSeconds"},
            {"dlc_manager.config.ui.isServerSupportOn", "ui", "isServerSupportOn"},
            {"dlc_manager.config.ui.isUButtomShown", "ui", "isUButtomShown"},
            {"dlc_manager.config.ui.isConfigButtonShown", "ui", "isConfigButtonShown"},
            {"dlc_manager.config.ui.isShowOnFirstRun", "ui", "isShowOnFirstRun"},
            {"dlc_manager.config.ui.alarmWaitingTime", "ui", "alarmWaitingTime"},
            {"dlc_manager.config.update.githubRepoUrl", "update", "githubRepoUrl"},
            {"dlc_manager.config.update.modpackUrl", "update", "modpackUrl"}
    };

    private final Screen parent;
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
    /**
     * Keyed by label key, so each label key in ROWS must be unique; an entry here marks its row as
     * a toggle at save time.
     */
    private final Map<String, Boolean> toggles = new HashMap<>();
    private final Map<String, EditBox> fields = new HashMap<>();
    private int scroll;
    private int labelX;

    public DlcPathConfigScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.config"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The rebuild adds every row again, and without this clear the list would grow past ROWS
        // and the label drawn for index i would no longer match its widget.
        rowWidgets.clear();
        int labelWidth = 160;
        int fieldWidth = 200;
        // The 160 px label, 6 px gap and 200 px field are centred as one block, e.g. with f_96543_
        // = 400, labelX = (400 - 366) / 2 = 17 and fieldX = 183.
        labelX = (this.f_96543_ - labelWidth - 6 - fieldWidth) / 2;
        int fieldX = labelX + labelWidth + 6;

        JsonObject config = DlcPathConfig.toJson();
        for (String[] row : ROWS) {
            // Assumes toJson yields every section and key named in ROWS; the JSON kind of the
            // value, not the key, chooses the widget.
            JsonPrimitive value = config.getAsJsonObject(row[1]).getAsJsonPrimitive(row[2]);
            if (value.isBoolean()) {
                addToggle(row[0], value.getAsBoolean(), fieldX, fieldWidth);
            } else {
                addField(row[0], value.getAsString(), fieldX, fieldWidth);
            }
        }

        int buttonY = this.f_96544_ - 28;
        int centerX = this.f_96543_ / 2;
        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.config.save"), btn -> saveAndClose())
                .m_252987_(centerX - 106, buttonY, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.config.cancel"), btn -> m_7379_())
                .m_252987_(centerX + 6, buttonY, 100, 20).m_253136_());
        layoutRows();
    }

    private void addToggle(String key, boolean initial, int x, int width) {
        // The edited value outlives a re-layout; the config itself changes only on Save.
        toggles.putIfAbsent(key, initial);
        Button button = Button.m_253074_(toggleLabel(key, toggles.get(key)), btn -> {
            toggles.put(key, !toggles.get(key));
            btn.m_93666_(toggleLabel(key, toggles.get(key)));
        }).m_252987_(x, 0, width, 20).m_253136_();
        addRow(button);
    }

    private void addField(String key, String value, int x, int width) {
        EditBox box = new EditBox(this.f_96547_, x, 0, width, 20, Component.m_237115_(key));
        box.m_94199_(256);
        // Text typed before a re-layout (resize) is kept.
        EditBox old = fields.get(key);
        box.m_94144_(old != null ? old.m_94155_() : value);
        fields.put(key, box);
        addRow(box);
    }

    private void addRow(AbstractWidget widget) {
        rowWidgets.add(widget);
        this.m_142416_(widget);
    }

    private int visibleRows() {
        // Leaves TOP above and 34 px for the buttons below, never fewer than one row; e.g.
        // f_96544_ = 240 gives (240 - 66) / 22 = 7 rows.
        return Math.max(1, (this.f_96544_ - 34 - TOP) / ROW);
    }

    /** Shows the rows from the scroll position down, as many as fit above the buttons. */
    private void layoutRows() {
        // Clamps the scroll to 0..(rows - visible), e.g. 24 rows with 7 visible allow 0..17, so
        // overscrolling from the wheel or a smaller size is undone here.
        scroll = Math.max(0, Math.min(scroll, rowWidgets.size() - visibleRows()));
        for (int i = 0; i < rowWidgets.size(); i++) {
            AbstractWidget widget = rowWidgets.get(i);
            // Rows outside the window are hidden, not removed, so they keep their values and take
            // no clicks.
            widget.f_93624_ = i >= scroll && i < scroll + visibleRows();
            widget.m_253211_(TOP + (i - scroll) * ROW);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One row per wheel notch whatever the size of delta; a positive delta moves toward the
        // top.
        scroll += delta > 0 ? -1 : 1;
        layoutRows();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 12, 0xFFFFFF);
        // Relies on rowWidgets[i] belonging to ROWS[i], which holds because the rebuild adds
        // exactly one widget per row in order.
        for (int i = 0; i < rowWidgets.size(); i++) {
            if (rowWidgets.get(i).f_93624_) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(ROWS[i][0]), labelX,
                        rowWidgets.get(i).m_252907_() + 6, 0xC8C8C8, false);
            }
        }
        // Called after the labels are drawn, so the widgets are drawn over them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Goes back to the parent without saving; Cancel uses this directly, and Save calls it
        // after writing.
        Minecraft.m_91087_().m_91152_(parent);
    }

    /** Text that is not a whole number keeps the current value (applyJson); the port stays in 1..65535. */
    private void saveAndClose() {
        JsonObject edited = new JsonObject();
        for (String[] row : ROWS) {
            // Sections are created lazily as ROWS first names them, so rows of one section may
            // appear in any order.
            if (!edited.has(row[1])) {
                edited.add(row[1], new JsonObject());
            }
            Boolean toggle = toggles.get(row[0]);
            edited.getAsJsonObject(row[1]).add(row[2],
                    toggle != null ? new JsonPrimitive(toggle) : new JsonPrimitive(fields.get(row[0]).m_94155_().trim()));
        }
        DlcPathConfig.applyJson(edited);
        // Reads the port after applyJson, so an entry such as 70000 becomes 65535 and 0 becomes 1
        // before save.
        DlcPathConfig.setServerPort(Math.max(1, Math.min(65535, DlcPathConfig.getServerPort())));
        DlcPathConfig.save();
        m_7379_();
    }

    private static Component toggleLabel(String key, boolean value) {
        // Yields e.g. the translated label followed by ": " and the translated on or off text.
        return Component.m_237115_(key)
                .m_6881_()
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237115_(value ? "options.on" : "options.off"));
    }
}
