// Stand-in for MaLiLib's ConfigString (fi.dy.masa.malilib.config.options.ConfigString): a text option.
package fi.dy.masa.malilib.config.options;

public class ConfigString extends ConfigBase {
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        super(name, comment);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public String getDefaultStringValue() {
        return this.defaultValue;
    }

    @Override
    public void setValueFromString(String value) {
        this.value = value;
    }
}
