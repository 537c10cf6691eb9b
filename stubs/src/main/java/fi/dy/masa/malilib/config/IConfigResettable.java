// Stand-in for MaLiLib's IConfigResettable (fi.dy.masa.malilib.config.IConfigResettable): an option with a default.
package fi.dy.masa.malilib.config;

public interface IConfigResettable {
    boolean isModified();

    void resetToDefault();
}
