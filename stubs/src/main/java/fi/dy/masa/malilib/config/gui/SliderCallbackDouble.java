// Stand-in for MaLiLib's SliderCallbackDouble (fi.dy.masa.malilib.config.gui): maps a slider position onto a double
// option's range and updates the reset button.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonGeneric resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonGeneric resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public void setValueRelative(double relative) {
        double range = this.config.getMaxDoubleValue() - this.config.getMinDoubleValue();
        this.config.setDoubleValue(this.config.getMinDoubleValue() + relative * range);
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format(java.util.Locale.ROOT, "%.2f", this.config.getDoubleValue());
    }
}
