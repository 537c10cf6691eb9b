// Stand-in for MaLiLib's ConfigBase (fi.dy.masa.malilib.config.options.ConfigBase): name and comment of an option;
// it counts as modified while its string value differs from the default. The GUI name is the name run through
// translation (a name that is no translation key shows as it is).
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.util.StringUtils;

public abstract class ConfigBase implements IConfigValue {
    private final String name;
    private final String comment;

    protected ConfigBase(String name, String comment) {
        this.name = name;
        this.comment = comment;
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
    public String getComment() {
        return this.comment;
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
