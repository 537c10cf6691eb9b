// Stand-in for MaLiLib's SliderCallbackInteger (fi.dy.masa.malilib.config.gui): maps a slider position onto an int
// option's range (rounded) and updates the reset button.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackInteger implements ISliderCallback {
    private final IConfigInteger config;
    private final ButtonGeneric resetButton;

    public SliderCallbackInteger(IConfigInteger config, ButtonGeneric resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public void setValueRelative(double relative) {
        int range = this.config.getMaxIntegerValue() - this.config.getMinIntegerValue();
        this.config.setIntegerValue(this.config.getMinIntegerValue() + (int) Math.round(relative * range));
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return this.config.getStringValue();
    }
}
