// Stand-in for MaLiLib's IConfigSlider (fi.dy.masa.malilib.config.IConfigSlider): a numeric option that may be
// edited with a slider instead of a text field.
package fi.dy.masa.malilib.config;

public interface IConfigSlider extends IConfigValue {
    boolean shouldUseSlider();
}
