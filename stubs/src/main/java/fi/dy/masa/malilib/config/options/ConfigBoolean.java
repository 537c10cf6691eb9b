// Stand-in for MaLiLib's ConfigBoolean (fi.dy.masa.malilib.config.options.ConfigBoolean): an on/off option, shown as
// a toggle button.
package fi.dy.masa.malilib.config.options;

public class ConfigBoolean extends ConfigBase {
    private final boolean defaultValue;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment) {
        super(name, comment);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean getBooleanValue() {
        return this.value;
    }

    public boolean getDefaultBooleanValue() {
        return this.defaultValue;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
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
        this.value = Boolean.parseBoolean(value.trim());
    }
}
