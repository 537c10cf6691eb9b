/*
 * Shows a MaLiLib config screen for one DLC server entry, split into four tabs, where each tab is
 * its own screen instance over one tab's list of client config options. On its first initGui the
 * screen fetches the server's config JSON into DlcServerConfigClient. Save applies the list edits,
 * serialises the client configs and sends them back. Switching tabs passes configLoaded,
 * loadFailed and an edited flag to the new instance, so it skips the fetch and still knows about
 * unsaved work. Every reset button goes through a confirmation dialog before resetting the option
 * and rebuilding the screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonObject;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.GuiModConfigs;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase;
import fi.dy.masa.malilib.gui.widgets.WidgetSlider;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerConfigMaLiLibScreen extends GuiModConfigs {
    /**
     * Screen to return to after a successful save, a confirmed cancel or a direct close; it is
     * also handed to each screen built by a tab switch.
     */
    private final Screen parent;
    /**
     * Server entry passed to every fetch and save call, and carried over to the screens built by
     * tab switches.
     */
    private final DlcServerEntry entry;
    /**
     * Fixed for the lifetime of this instance; changing tab means building a new screen rather
     * than changing this value.
     */
    private final Tab currentTab;
    /**
     * Passed to the list widget as the cap on the label column; initGui recomputes it before
     * super.initGui builds the list.
     */
    private int maxLabelWidth;
    /**
     * Assigned in createListWidget during super.initGui, so it stays null until the first initGui
     * has run.
     */
    private WidgetListConfigOptionsBase<?, ?> listWidget;
    private ButtonGeneric selfUpdateCheckButton;
    private ButtonGeneric saveButton;
    private ButtonGeneric cancelButton;
    /**
     * Once true, initGui does not fetch from the server again.
     */
    private boolean configLoaded;
    /**
     * Keeps Save disabled; it is copied to screens opened by tab switches, so a failed load still
     * blocks saving on the other tabs.
     */
    private boolean loadFailed;
    /** Set on a screen opened by a tab switch when the tab left held unsaved edits. */
    private boolean editedOnOtherTab;

    /**
     * Opens on the SERVER tab.
     */
    public DlcServerConfigMaLiLibScreen(Screen parent, DlcServerEntry entry) {
        this(parent, entry, Tab.SERVER);
    }

    public DlcServerConfigMaLiLibScreen(Screen parent, DlcServerEntry entry, Tab tab) {
        // The option list is built inside the super call, before any field of this instance is
        // set, so it can only use the static helpers; resolveTab maps a null tab to SERVER both
        // here and for currentTab.
        super("dlc_manager", buildOptions(resolveTab(tab)), false, "dlc_manager.server.config_title");
        this.parent = parent;
        this.entry = entry;
        this.currentTab = resolveTab(tab);
        this.setParent(parent);
        this.setTitle(StringUtils.translate("dlc_manager.server.config_title"));
        // Starting value only; initGui replaces it before the list widget reads it.
        this.maxLabelWidth = 220;
    }

    @Override
    public void initGui() {
        // The server fetch runs only on the first initGui of this screen instance, and not at all
        // on a screen opened by a tab switch; later calls (resize, reopening after a dialog) keep
        // whatever the user has edited.
        if (!configLoaded) {
            loadFromServer();
            configLoaded = true;
        }

        int x = 10;
        int y = 28;
        int height = 20;
        int gap = 4;

        // The list starts 10 pixels below the tab row: 28 + 20 + 10 = 58.
        int listY = y + height + 10;
        setListPosition(10, listY);
        int browserWidth = getBrowserWidth();
        // Example: if browserWidth is 300 and the label column comes out at 110, then available is
        // 300 - 110 - 80 = 110 and configWidth is 110. With browserWidth 500 and a label column of
        // 164, available is 256 and configWidth stays 256, under the 320 cap.
        this.maxLabelWidth = computeDynamicLabelWidth(currentTab, browserWidth);
        int available = browserWidth - this.maxLabelWidth - 80;
        int configWidth = Math.max(110, Math.min(320, available));
        setConfigWidth(configWidth);

        // This must come after setConfigWidth and the maxLabelWidth update, because
        // createListWidget reads both while super.initGui builds the list.
        super.initGui();

        // Each addTabButton call returns the right edge of its button, so the four tabs sit in a
        // row with a 4-pixel gap between them.
        x = addTabButton(Tab.SERVER, x, y, height);
        x += gap;
        x = addTabButton(Tab.UI, x, y, height);
        x += gap;
        x = addTabButton(Tab.PATHS, x, y, height);
        x += gap;
        addTabButton(Tab.DOWNLOADS, x, y, height);

        int buttonWidth = 80;
        int buttonHeight = 20;
        int buttonY = this.f_96544_ - 28;
        int centerX = this.f_96543_ / 2;
        int spacing = 10;
        // Example: with checkWidth at its minimum of 110, totalWidth is 110 + 10 + 80 + 10 + 80 =
        // 290, and the row starts at centerX - 145.
        int checkWidth = Math.max(110, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.self_update.button")) + 12);
        int totalWidth = checkWidth + spacing + buttonWidth + spacing + buttonWidth;
        int startX = centerX - totalWidth / 2;
        int checkX = startX;
        int saveX = startX + checkWidth + spacing;
        int cancelX = saveX + buttonWidth + spacing;

        // The buttons are rebuilt on every initGui, and these fields are reassigned, so later
        // state updates act on the current buttons.
        this.selfUpdateCheckButton = new ButtonGeneric(checkX, buttonY, checkWidth, buttonHeight, StringUtils.translate("dlc_manager.self_update.button"));
        this.saveButton = new ButtonGeneric(saveX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.config.save"));
        this.cancelButton = new ButtonGeneric(cancelX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.config.cancel"));

        addButton(this.selfUpdateCheckButton, new SelfUpdateButtonListener());
        addButton(this.saveButton, new SaveButtonListener());
        addButton(this.cancelButton, new CancelButtonListener());

        updateSaveButtonState();
    }

    @Override
    public void m_86600_() {
        // Save is re-evaluated each time this runs, so it turns on as soon as the list reports an
        // edit.
        super.m_86600_();
        updateSaveButtonState();
    }

    /**
     * The title set in the constructor is not used here; the translated key is drawn directly at
     * (10, 10) in white.
     */
    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        drawString(guiGraphics, StringUtils.translate("dlc_manager.server.config_title"), 10, 10, 0xFFFFFF);
    }

    protected int getBrowserHeight() {
        // The list runs from y = 58 down to 32 pixels above this same value, which ends 4 pixels
        // above the bottom button row placed at 28 pixels above it.
        return this.f_96544_ - 90;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int x, int y) {
        // The list is created with a z level of 0 and receives maxLabelWidth as its label cap. The
        // reference is kept so the modified checks and the apply and clear calls can reach it.
        this.listWidget = new DlcServerConfigListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), getConfigWidth(), 0.0F, useKeybindSearch(), this, maxLabelWidth);
        return (WidgetListConfigOptions) this.listWidget;
    }

    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        // With no list widget yet and no edits carried from another tab, the screen counts as
        // unmodified, so Save stays disabled. After a failed load the options hold local values,
        // so Save stays disabled too.
        boolean modified = editedOnOtherTab || (listWidget != null && listWidget.wereConfigsModified());
        // A tab switch after a failed load keeps Save disabled even when edits were made.
        saveButton.setEnabled(modified && !loadFailed);
    }

    private int addTabButton(Tab tab, int x, int y, int height) {
        String label = StringUtils.translate(tab.labelKey);
        // Each tab button is at least 60 pixels wide, or the label width plus 10 if that is
        // larger.
        int width = Math.max(60, getStringWidth(label) + 10);
        ButtonGeneric button = new ButtonGeneric(x, y, width, height, label);
        // The button for the tab already shown is disabled, so only the other tabs can be clicked.
        button.setEnabled(tab != currentTab);
        addButton(button, new TabButtonListener(tab));
        return x + width;
    }

    private static Tab resolveTab(Tab tab) {
        return tab == null ? Tab.SERVER : tab;
    }

    private static java.util.List<GuiConfigsBase.ConfigOptionWrapper> buildOptions(Tab tab) {
        List<IConfigBase> configs = getConfigsForTab(tab);
        // The wrappers are copied into a new ArrayList before being handed to the super
        // constructor.
        return new ArrayList<>(GuiConfigsBase.ConfigOptionWrapper.createFor(configs));
    }

    private static List<IConfigBase> getConfigsForTab(Tab tab) {
        // The switch covers all four Tab constants, so every tab maps to exactly one config
        // getter.
        return switch (tab) {
            case SERVER -> DlcServerConfigClient.getServerConfigs();
            case UI -> DlcServerConfigClient.getUiConfigs();
            case PATHS -> DlcServerConfigClient.getPathConfigs();
            case DOWNLOADS -> DlcServerConfigClient.getDownloadConfigs();
        };
    }

    /**
     * Computes the label column width from the widest config label on the tab. The subtracted 80
     * and 110 match the margin and the minimum config width used in initGui, so the label column
     * and the config column fit in the browser together.
     */
    private int computeDynamicLabelWidth(Tab tab, int browserWidth) {
        int longest = 0;
        for (IConfigBase config : getConfigsForTab(tab)) {
            if (config == null) {
                continue;
            }
            String label = config.getConfigGuiDisplayName();
            // Configs with a null or blank display name are measured by their plain name instead.
            if (label == null || label.isBlank()) {
                label = config.getName();
            }
            longest = Math.max(longest, getStringWidth(label));
        }
        int desired = longest + 14;
        int maxByLayout = Math.max(60, browserWidth - 80 - 110);
        // Example: a longest label of 150 gives a desired width of 164. With browserWidth 500,
        // maxByLayout is 310, so the result is 164; with browserWidth 200, maxByLayout is max(60,
        // 10) = 60, so the result is 60.
        return Math.max(60, Math.min(desired, maxByLayout));
    }

    private void loadFromServer() {
        try {
            // This is a blocking fetch with a 5000 ms timeout. A null result or any exception
            // leaves the current client values unchanged, so the screen still opens, and is
            // reported as a failed load.
            JsonObject json = DlcServerConnection.fetchServerConfig(entry, 5000);
            if (json != null) {
                DlcServerConfigClient.loadFromJson(json);
            }
            // A null reply counts as a failure here, because no exception is thrown in that case.
            loadFailed = json == null;
        } catch (Exception ignored) {
            loadFailed = true;
        }
        if (loadFailed) {
            // The toast uses a translated title and an empty body.
            SystemToast.m_94869_(Minecraft.m_91087_().m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237115_("dlc_manager.server.connect_failed"), Component.m_237119_());
        }
    }

    private void saveAndClose() {
        if (listWidget != null) {
            // Pending edits are applied before serialising, so toJson reflects what the user
            // typed. The modified flag is only cleared once the server has taken them.
            listWidget.applyPendingModifications();
        }
        // toJson takes no tab, so what is sent does not depend on which tab is open.
        JsonObject json = DlcServerConfigClient.toJson();
        Minecraft mc = Minecraft.m_91087_();
        boolean ok;
        try {
            // A blocking call with a 5000 ms timeout; an exception counts the same as a false
            // result.
            ok = DlcServerConnection.saveServerConfig(entry, 5000, json);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            if (listWidget != null) {
                listWidget.clearConfigsModifiedFlag();
            }
            // Only a successful save leaves the screen.
            mc.m_91152_(getParent());
            return;
        }
        Component title = Component.m_237115_("dlc_manager.server.config_save_failed");
        // The title and the message use the same translation key.
        Component message = Component.m_237115_("dlc_manager.server.config_save_failed");
        Component okText = Component.m_237115_("gui.ok");
        Component backText = Component.m_237115_("gui.back");
        // Both answers return to this screen. configLoaded is already true, so no fetch replaces
        // the edits, and the modified flag is still set, so Save stays enabled for a retry.
        mc.m_91152_(new ConfirmScreen(accepted -> mc.m_91152_(this), title, message, okText, backText));
    }

    private void cancelAndClose() {
        // The discard prompt only appears when the list reports unsaved changes or edits were
        // carried from another tab. Otherwise the screen closes directly.
        if (editedOnOtherTab || (listWidget != null && listWidget.wereConfigsModified())) {
            Minecraft mc = Minecraft.m_91087_();
            // This is captured before the dialog opens, so the callback can restore it. Restoring
            // it first means declining leaves the user back on the config screen with their edits
            // in place.
            Screen returnScreen = mc.f_91080_;
            Component title = Component.m_237115_("dlc_manager.config.cancel_title");
            Component message = Component.m_237115_("dlc_manager.config.cancel_prompt");
            Component yes = Component.m_237115_("dlc_manager.config.cancel_yes");
            Component no = Component.m_237115_("dlc_manager.config.cancel_no");
            mc.m_91152_(new ConfirmScreen(accepted -> {
                mc.m_91152_(returnScreen);
                if (!accepted) {
                    return;
                }
                // Reached only when the user confirms the discard.
                mc.m_91152_(getParent());
            }, title, message, yes, no));
            return;
        }
        Minecraft.m_91087_().m_91152_(getParent());
    }

    private class TabButtonListener implements IButtonActionListener {
        private final Tab target;

        private TabButtonListener(Tab target) {
            this.target = target;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // The button for the current tab is disabled anyway; this check also makes clicking
            // the current tab do nothing.
            if (target == currentTab) {
                return;
            }
            openTab(target);
        }
    }

    private void openTab(Tab tab) {
        // Switching tab builds a fresh screen with the same parent and entry. Each instance shows
        // only one tab's configs. The edits are applied and kept: the new screen does not fetch
        // again, and knows they are still unsaved.
        boolean modified = editedOnOtherTab || (listWidget != null && listWidget.wereConfigsModified());
        if (listWidget != null) {
            listWidget.applyPendingModifications();
        }
        DlcServerConfigMaLiLibScreen screen = new DlcServerConfigMaLiLibScreen(getParent(), entry, tab);
        // These are set before the new screen is shown, so its first initGui already skips the
        // fetch and knows whether Save must stay disabled.
        screen.configLoaded = true;
        screen.loadFailed = loadFailed;
        screen.editedOnOtherTab = modified;
        Minecraft.m_91087_().m_91152_(screen);
    }

    private class SaveButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            saveAndClose();
        }
    }

    private class CancelButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            cancelAndClose();
        }
    }

    private class SelfUpdateButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // The update screen gets this screen as its parent and null as its second argument.
            Minecraft.m_91087_().m_91152_(new DlcSelfUpdateScreen(DlcServerConfigMaLiLibScreen.this, null));
        }
    }

    /**
     * The tabs are shown in the order of the addTabButton calls in initGui; each labelKey is
     * translated for its button text.
     */
    public enum Tab {
        SERVER("dlc_manager.config.tab.server"),
        UI("dlc_manager.config.tab.ui"),
        PATHS("dlc_manager.config.tab.paths"),
        DOWNLOADS("dlc_manager.config.tab.download");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * A config list whose label column is capped at the width computed by the screen.
     */
    private static class DlcServerConfigListWidget extends WidgetListConfigOptions {
        private final int labelWidthCap;

        public DlcServerConfigListWidget(int x, int y, int width, int height, int configWidth, float zLevel, boolean useKeybindSearch, DlcServerConfigMaLiLibScreen parent, int labelWidthCap) {
            super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
            this.labelWidthCap = labelWidthCap;
        }

        @Override
        public int getMaxNameLengthWrapped(java.util.List<GuiConfigsBase.ConfigOptionWrapper> list) {
            // Example: if the base class asks for 260 pixels and the cap is 164, the labels get
            // 164.
            return Math.min(super.getMaxNameLengthWrapped(list), labelWidthCap);
        }

        @Override
        protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, GuiConfigsBase.ConfigOptionWrapper entry) {
            // Every row is built as a DlcServerConfigOptionWidget, so every reset button in the
            // list asks for confirmation first.
            return new DlcServerConfigOptionWidget(x, y, browserEntryWidth, browserEntryHeight, maxLabelWidth, configWidth, entry, listIndex, parent, this);
        }
    }

    /**
     * A row widget that builds its own reset buttons and puts each reset behind
     * ConfirmResetListener.
     */
    private static class DlcServerConfigOptionWidget extends WidgetConfigOption {
        public DlcServerConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth, int configWidth, GuiConfigsBase.ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase parent, WidgetListConfigOptionsBase<?, ?> list) {
            super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, (WidgetListConfigOptionsBase<?, GuiConfigsBase.ConfigOptionWrapper>) list);
        }

        protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
            ButtonGeneric resetButton = createResetButtonLocal(x, y, config);
            // The reset button is passed to the change listener, which is how the button can
            // follow edits to the value.
            ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(config, resetButton, null);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config,
                    new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
                    resetButton, null);
            addButton(configButton, changeListener);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
            // The text field is inset 1 pixel from the top, and made 4 pixels narrower and 3
            // pixels shorter than its slot.
            GuiTextFieldGeneric textField = createTextField(x, y + 1, width - 4, height - 3);
            textField.m_94199_(maxTextfieldTextLength);
            textField.m_94144_(config.getStringValue());
            ButtonGeneric resetButton = createResetButtonLocal(resetButtonX, y, config);
            ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(config, textField, resetButton);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config,
                    new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                    resetButton, null);
            addTextField(textField, changeListener);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
            ButtonGeneric resetButton = createResetButtonLocal(resetButtonX, y, config);
            ISliderCallback callback;

            // Only double and integer sliders are supported; any other IConfigSlider gets neither
            // a slider nor a reset button.
            if (config instanceof IConfigDouble) {
                callback = new SliderCallbackDouble((IConfigDouble) config, resetButton);
            } else if (config instanceof IConfigInteger) {
                callback = new SliderCallbackInteger((IConfigInteger) config, resetButton);
            } else {
                return;
            }

            WidgetSlider slider = new WidgetSlider(x, y, width, height, callback);
            // No resetter is passed here, unlike the button and text field rows.
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config, null, resetButton, null);
            addWidget(slider);
            addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        private ButtonGeneric createResetButtonLocal(int x, int y, IConfigResettable config) {
            String label = StringUtils.translate("dlc_manager.config.reset");
            // At least 36 pixels wide, or the label width plus 10 if that is larger.
            int width = Math.max(36, StringUtils.getStringWidth(label) + 10);
            ButtonGeneric resetButton = new ButtonGeneric(x, y, width, 20, label);
            // The enabled state is set only when the row is built, from config.isModified() at
            // that moment.
            resetButton.setEnabled(config.isModified());
            return resetButton;
        }
    }

    /**
     * Wraps a MaLiLib reset listener so that the reset runs only after a yes in a confirmation
     * dialog.
     */
    private static class ConfirmResetListener implements IButtonActionListener {
        private final ConfigOptionListenerResetConfig delegate;

        private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Minecraft mc = Minecraft.m_91087_();
            // The screen shown when the reset button is clicked is captured, so it can be restored
            // whichever answer is given.
            Screen returnScreen = mc.f_91080_;
            Component title = Component.m_237115_("dlc_manager.config.reset_title");
            Component message = Component.m_237115_("dlc_manager.config.reset_prompt");
            Component yes = Component.m_237115_("dlc_manager.config.reset_yes");
            Component no = Component.m_237115_("dlc_manager.config.reset_no");
            mc.m_91152_(new ConfirmScreen(accepted -> {
                mc.m_91152_(returnScreen);
                if (!accepted) {
                    return;
                }
                // The wrapped reset listener runs only after the screen has been restored.
                delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcServerConfigMaLiLibScreen screen) {
                    // Rebuilding the screen recreates every row, so each widget shows the reset
                    // value and its reset button state is rebuilt. configLoaded is already true,
                    // so no fetch overwrites the other edits.
                    screen.initGui();
                }
            }, title, message, yes, no));
        }
    }
}
