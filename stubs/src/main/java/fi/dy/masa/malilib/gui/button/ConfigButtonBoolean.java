// Stand-in for MaLiLib's ConfigButtonBoolean (fi.dy.masa.malilib.gui.button.ConfigButtonBoolean): an ON/OFF button
// that flips its ConfigBoolean when pressed.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.config.options.ConfigBoolean;

/**
 * Shows plain ON or OFF; MaLiLib shows the value as green or red true/false.
 */
public class ConfigButtonBoolean extends ButtonGeneric {
    private final ConfigBoolean config;

    public ConfigButtonBoolean(int x, int y, int width, int height, ConfigBoolean config) {
        super(x, y, width, height, "");
        this.config = config;
        this.updateDisplayString();
    }

    @Override
    protected void onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        this.config.setBooleanValue(!this.config.getBooleanValue());
        this.updateDisplayString();
    }

    @Override
    public void updateDisplayString() {
        this.setDisplayString(this.config.getBooleanValue() ? "ON" : "OFF");
    }
}
