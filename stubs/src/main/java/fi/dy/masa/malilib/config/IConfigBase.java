// Stand-in for MaLiLib's IConfigBase (fi.dy.masa.malilib.config.IConfigBase): a named config option.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    String getConfigGuiDisplayName();
}
