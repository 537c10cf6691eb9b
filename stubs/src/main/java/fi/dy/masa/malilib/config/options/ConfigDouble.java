// Stand-in for MaLiLib's ConfigDouble (fi.dy.masa.malilib.config.options.ConfigDouble): a double option kept within
// min..max; edited in a text field, or with a slider when built with useSlider. Text that is no number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigDouble;

public class ConfigDouble extends ConfigBase implements IConfigDouble {
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;
    private final boolean useSlider;
    private double value;

    public ConfigDouble(String name, double defaultValue, double minValue, double maxValue, String comment) {
        this(name, defaultValue, minValue, maxValue, false, comment);
    }

    public ConfigDouble(String name, double defaultValue, double minValue, double maxValue, boolean useSlider, String comment) {
        super(name, comment);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.useSlider = useSlider;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public double getDoubleValue() {
        return this.value;
    }

    public double getDefaultDoubleValue() {
        return this.defaultValue;
    }

    @Override
    public void setDoubleValue(double value) {
        this.value = Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    @Override
    public double getMinDoubleValue() {
        return this.minValue;
    }

    @Override
    public double getMaxDoubleValue() {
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
            this.setDoubleValue(Double.parseDouble(value.trim()));
        } catch (NumberFormatException ignored) {
        }
    }
}
