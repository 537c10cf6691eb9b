// Stand-in for MaLiLib's ConfigInteger (fi.dy.masa.malilib.config.options.ConfigInteger): an int option kept within
// min..max; edited in a text field, or with a slider when built with useSlider. Text that is no number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;

public class ConfigInteger extends ConfigBase<Integer> implements IConfigInteger {
    private final int minValue;
    private final int maxValue;
    private final boolean useSlider;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        this(name, defaultValue, minValue, maxValue, false, comment);
    }

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, boolean useSlider, String comment) {
        super(name, comment, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.useSlider = useSlider;
    }

    @Override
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
        return this.useSlider;
    }

    @Override
    public void setValueFromString(String value) {
        try {
            this.setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
        }
    }
}
