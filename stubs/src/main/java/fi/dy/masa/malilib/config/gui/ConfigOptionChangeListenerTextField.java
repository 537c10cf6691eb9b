// Stand-in for MaLiLib's ConfigOptionChangeListenerTextField (fi.dy.masa.malilib.config.gui): while typing, enables
// the reset button when the text differs from the option's default (the text reaches the option on apply).
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

public class ConfigOptionChangeListenerTextField implements ITextFieldListener {
    private final IConfigValue config;
    private final ButtonGeneric resetButton;

    public ConfigOptionChangeListenerTextField(IConfigValue config, GuiTextFieldGeneric textField, ButtonGeneric resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public void onTextChange(GuiTextFieldGeneric textField) {
        this.resetButton.setEnabled(!textField.m_94155_().equals(this.config.getDefaultStringValue()));
    }
}
