package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcPathConfig;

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
    private static final int ROW = 22;
    private static final int TOP = 32;
    private static final long MB = 1024L * 1024L;

    private final Screen parent;
    private final List<String> rowKeys = new ArrayList<>();
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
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
        rowKeys.clear();
        rowWidgets.clear();
        int labelWidth = 160;
        int fieldWidth = 200;
        labelX = (this.f_96543_ - labelWidth - 6 - fieldWidth) / 2;
        int fieldX = labelX + labelWidth + 6;

        addToggle("dlc_manager.config.ui.serverSupport", DlcPathConfig.isServerSupportOnServer(), fieldX, fieldWidth);
        addField("dlc_manager.config.ui.serverPort", Integer.toString(DlcPathConfig.getServerPort()), fieldX, fieldWidth);
        addField("dlc_manager.config.ui.serverPassword", DlcPathConfig.getServerPassword(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isEnableAllButtonShown", DlcPathConfig.isEnableAllButtonShown(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isUpdateManagerOn", DlcPathConfig.isUpdateManagerOn(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", DlcPathConfig.isSelfUpdateAutoCheckOn(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isPresetFuncOn", DlcPathConfig.isPresetFuncOn(), fieldX, fieldWidth);
        addField("dlc_manager.config.dlc_root", DlcPathConfig.getDlcRootRaw(), fieldX, fieldWidth);
        addField("dlc_manager.config.tacz_root", DlcPathConfig.getTaczRootRaw(), fieldX, fieldWidth);
        addField("dlc_manager.config.resourcepack_root", DlcPathConfig.getResourcepackRootRaw(), fieldX, fieldWidth);
        addField("dlc_manager.config.datapack_root", DlcPathConfig.getDatapackRootRaw(), fieldX, fieldWidth);
        addField("dlc_manager.config.download.max_concurrent", Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()), fieldX, fieldWidth);
        addField("dlc_manager.config.download.max_segments", Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()), fieldX, fieldWidth);
        addField("dlc_manager.config.download.min_segment_bytes", Long.toString(DlcPathConfig.getMinSegmentBytes() / MB), fieldX, fieldWidth);
        addField("dlc_manager.config.download.max_retry", Integer.toString(DlcPathConfig.getMaxRetryCount()), fieldX, fieldWidth);
        addField("dlc_manager.config.download.connect_timeout", Integer.toString(DlcPathConfig.getConnectTimeoutMs() / 1000), fieldX, fieldWidth);
        addField("dlc_manager.config.download.task_timeout", Integer.toString(DlcPathConfig.getTaskTimeoutMs() / 1000), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isServerSupportOn", DlcPathConfig.isServerSupportOn(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isUButtomShown", DlcPathConfig.isUButtomShown(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isConfigButtonShown", DlcPathConfig.isConfigButtonShown(), fieldX, fieldWidth);
        addToggle("dlc_manager.config.ui.isShowOnFirstRun", DlcPathConfig.isShowOnFirstRun(), fieldX, fieldWidth);
        addField("dlc_manager.config.ui.alarmWaitingTime", Integer.toString(DlcPathConfig.getAlarmWaitingTime()), fieldX, fieldWidth);
        addField("dlc_manager.config.update.githubRepoUrl", DlcPathConfig.getUpdateGithubRepoUrl(), fieldX, fieldWidth);
        addField("dlc_manager.config.update.modpackUrl", DlcPathConfig.getModpackUrl(), fieldX, fieldWidth);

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
        addRow(key, button);
    }

    private void addField(String key, String value, int x, int width) {
        EditBox box = new EditBox(this.f_96547_, x, 0, width, 20, Component.m_237115_(key));
        box.m_94199_(256);
        // Text typed before a re-layout (resize) is kept.
        EditBox old = fields.get(key);
        box.m_94144_(old != null ? old.m_94155_() : value);
        fields.put(key, box);
        addRow(key, box);
    }

    private void addRow(String key, AbstractWidget widget) {
        rowKeys.add(key);
        rowWidgets.add(widget);
        this.m_142416_(widget);
    }

    private int visibleRows() {
        return Math.max(1, (this.f_96544_ - 34 - TOP) / ROW);
    }

    /** Shows the rows from the scroll position down, as many as fit above the buttons. */
    private void layoutRows() {
        scroll = Math.max(0, Math.min(scroll, rowWidgets.size() - visibleRows()));
        for (int i = 0; i < rowWidgets.size(); i++) {
            AbstractWidget widget = rowWidgets.get(i);
            widget.f_93624_ = i >= scroll && i < scroll + visibleRows();
            widget.m_253211_(TOP + (i - scroll) * ROW);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scroll += delta > 0 ? -1 : 1;
        layoutRows();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 12, 0xFFFFFF);
        for (int i = 0; i < rowWidgets.size(); i++) {
            if (rowWidgets.get(i).f_93624_) {
                guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(rowKeys.get(i)), labelX,
                        rowWidgets.get(i).m_252907_() + 6, 0xC8C8C8, false);
            }
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void saveAndClose() {
        DlcPathConfig.setServerSupportOnServer(toggles.get("dlc_manager.config.ui.serverSupport"));
        DlcPathConfig.setServerPort(Math.max(1, Math.min(65535, number("dlc_manager.config.ui.serverPort", DlcPathConfig.getServerPort()))));
        DlcPathConfig.setServerPassword(text("dlc_manager.config.ui.serverPassword"));
        DlcPathConfig.setEnableAllButtonShown(toggles.get("dlc_manager.config.ui.isEnableAllButtonShown"));
        DlcPathConfig.setUpdateManagerOn(toggles.get("dlc_manager.config.ui.isUpdateManagerOn"));
        DlcPathConfig.setSelfUpdateAutoCheckOn(toggles.get("dlc_manager.config.ui.isSelfUpdateAutoCheckOn"));
        DlcPathConfig.setPresetFuncOn(toggles.get("dlc_manager.config.ui.isPresetFuncOn"));
        DlcPathConfig.setDlcRootRaw(text("dlc_manager.config.dlc_root"));
        DlcPathConfig.setTaczRootRaw(text("dlc_manager.config.tacz_root"));
        DlcPathConfig.setResourcepackRootRaw(text("dlc_manager.config.resourcepack_root"));
        DlcPathConfig.setDatapackRootRaw(text("dlc_manager.config.datapack_root"));
        DlcPathConfig.setMaxConcurrentDownloads(number("dlc_manager.config.download.max_concurrent", DlcPathConfig.getMaxConcurrentDownloads()));
        DlcPathConfig.setMaxSegmentsPerFile(number("dlc_manager.config.download.max_segments", DlcPathConfig.getMaxSegmentsPerFile()));
        DlcPathConfig.setMinSegmentBytes(number("dlc_manager.config.download.min_segment_bytes", (int) (DlcPathConfig.getMinSegmentBytes() / MB)) * MB);
        DlcPathConfig.setMaxRetryCount(number("dlc_manager.config.download.max_retry", DlcPathConfig.getMaxRetryCount()));
        DlcPathConfig.setConnectTimeoutMs(number("dlc_manager.config.download.connect_timeout", DlcPathConfig.getConnectTimeoutMs() / 1000) * 1000);
        DlcPathConfig.setTaskTimeoutMs(number("dlc_manager.config.download.task_timeout", DlcPathConfig.getTaskTimeoutMs() / 1000) * 1000);
        DlcPathConfig.setServerSupportOn(toggles.get("dlc_manager.config.ui.isServerSupportOn"));
        DlcPathConfig.setUButtomShown(toggles.get("dlc_manager.config.ui.isUButtomShown"));
        DlcPathConfig.setConfigButtonShown(toggles.get("dlc_manager.config.ui.isConfigButtonShown"));
        DlcPathConfig.setShowOnFirstRun(toggles.get("dlc_manager.config.ui.isShowOnFirstRun"));
        DlcPathConfig.setAlarmWaitingTime(number("dlc_manager.config.ui.alarmWaitingTime", DlcPathConfig.getAlarmWaitingTime()));
        DlcPathConfig.setUpdateGithubRepoUrl(text("dlc_manager.config.update.githubRepoUrl"));
        DlcPathConfig.setModpackUrl(text("dlc_manager.config.update.modpackUrl"));
        DlcPathConfig.save();
        m_7379_();
    }

    private String text(String key) {
        return fields.get(key).m_94155_().trim();
    }

    /** Text that is not a whole number keeps the current value. */
    private int number(String key, int current) {
        try {
            return Integer.parseInt(text(key));
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private static Component toggleLabel(String key, boolean value) {
        return Component.m_237115_(key)
                .m_6881_()
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237115_(value ? "options.on" : "options.off"));
    }
}
