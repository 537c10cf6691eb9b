// Stand-in for MaLiLib's ConfigBoolean (fi.dy.masa.malilib.config.options.ConfigBoolean): an on/off option, shown as
// a toggle button.
package fi.dy.masa.malilib.config.options;

public class ConfigBoolean extends ConfigBase<Boolean> {
    public ConfigBoolean(String name, boolean defaultValue, String comment) {
        super(name, defaultValue);
    }

    public boolean getBooleanValue() {
        return this.value;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public void setValueFromString(String value) {
        this.value = Boolean.parseBoolean(value.trim());
    }
}
