// Stand-in for MaLiLib's ConfigOptionChangeListenerButton (fi.dy.masa.malilib.config.gui): after a config button
// changed its option, enables the reset button while the option differs from its default, then runs the
// optional dirty listener.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonGeneric resetButton;
    private final IButtonActionListener dirtyListener;

    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonGeneric resetButton, IButtonActionListener dirtyListener) {
        this.config = config;
        this.resetButton = resetButton;
        this.dirtyListener = dirtyListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.resetButton.setEnabled(this.config.isModified());
        if (this.dirtyListener != null) {
            this.dirtyListener.actionPerformedWithButton(button, mouseButton);
        }
    }
}
