// Stand-in for MaLiLib's ConfigInteger (fi.dy.masa.malilib.config.options.ConfigInteger): an int option kept within
// min..max, edited in a text field (the mod builds none with a slider). Text that is no number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;

public class ConfigInteger extends ConfigBase<Integer> implements IConfigInteger {
    private final int minValue;
    private final int maxValue;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        super(name, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getIntegerValue() {
        return this.value;
    }

    @Override
    public void setIntegerValue(int value) {
        this.value = Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    @Override
    public int getMinIntegerValue() {
        return this.minValue;
    }

    @Override
    public int getMaxIntegerValue() {
        return this.maxValue;
    }

    @Override
    public boolean shouldUseSlider() {
        // Always false here; MaLiLib's returns the option's own slider setting.
        return false;
    }

    @Override
    public void setValueFromString(String value) {
        try {
            this.setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
        }
    }
}
