// Stand-in for MaLiLib's ConfigString (fi.dy.masa.malilib.config.options.ConfigString): a text option.
package fi.dy.masa.malilib.config.options;

public class ConfigString extends ConfigBase<String> {
    public ConfigString(String name, String defaultValue, String comment) {
        super(name, defaultValue);
    }

    @Override
    public void setValueFromString(String value) {
        this.value = value;
    }
}
