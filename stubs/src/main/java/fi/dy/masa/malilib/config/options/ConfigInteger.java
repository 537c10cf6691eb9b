// Stand-in for MaLiLib's ConfigInteger (fi.dy.masa.malilib.config.options.ConfigInteger): an int option kept within
// min..max; edited in a text field, or with a slider when built with useSlider. Text that is no number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;

public class ConfigInteger extends ConfigBase implements IConfigInteger {
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;
    private final boolean useSlider;
    private int value;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        this(name, defaultValue, minValue, maxValue, false, comment);
    }

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, boolean useSlider, String comment) {
        super(name, comment);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.useSlider = useSlider;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public int getIntegerValue() {
        return this.value;
    }

    public int getDefaultIntegerValue() {
        return this.defaultValue;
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
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    @Override
    public String getDefaultStringValue() {
        return String.valueOf(this.defaultValue);
    }

    @Override
    public void setValueFromString(String value) {
        try {
            this.setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
        }
    }
}
