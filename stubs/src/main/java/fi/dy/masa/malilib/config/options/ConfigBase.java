// Stand-in for MaLiLib's ConfigBase (fi.dy.masa.malilib.config.options.ConfigBase): name, value and default of an
// option (the comment is not shown), whose string forms are the value's; it counts as modified while its string value
// differs from the default. The GUI name is the name run through translation (a name that is no translation key shows
// as it is).
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.util.StringUtils;

public abstract class ConfigBase<T> implements IConfigValue {
    private final String name;
    protected final T defaultValue;
    protected T value;

    protected ConfigBase(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getConfigGuiDisplayName() {
        return StringUtils.translate(this.name);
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
    public boolean isModified() {
        return !this.getStringValue().equals(this.getDefaultStringValue());
    }

    @Override
    public void resetToDefault() {
        this.setValueFromString(this.getDefaultStringValue());
    }
}
