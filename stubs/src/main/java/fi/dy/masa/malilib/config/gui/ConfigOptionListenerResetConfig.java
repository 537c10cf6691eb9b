// Stand-in for MaLiLib's ConfigOptionListenerResetConfig (fi.dy.masa.malilib.config.gui): the reset button's
// listener; resets the option to its default, updates the reset button, lets the resetter refresh the widget that
// shows the value, then runs the optional dirty listener.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetterBase resetter;
    private final ButtonGeneric resetButton;
    private final IButtonActionListener dirtyListener;

    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetterBase resetter, ButtonGeneric resetButton, IButtonActionListener dirtyListener) {
        this.config = config;
        this.resetter = resetter;
        this.resetButton = resetButton;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.config.resetToDefault();
        this.resetButton.setEnabled(this.config.isModified());
        if (this.resetter != null) {
            this.resetter.resetConfigs();
        }
        if (this.dirtyListener != null) {
            this.dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }

    public abstract static class ConfigResetterBase {
        public abstract void resetConfigs();
    }

    public static class ConfigResetterButton extends ConfigResetterBase {
        private final ButtonBase button;

        public ConfigResetterButton(ButtonBase button) {
            this.button = button;
        }

        @Override
        public void resetConfigs() {
            this.button.updateDisplayString();
        }
    }

    public static class ConfigResetterTextField extends ConfigResetterBase {
        private final IConfigValue config;
        private final GuiTextFieldGeneric textField;

        public ConfigResetterTextField(IConfigValue config, GuiTextFieldGeneric textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigs() {
            this.textField.m_94144_(this.config.getStringValue());
        }
    }
}
