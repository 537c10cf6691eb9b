// Stand-in for MaLiLib's IConfigInteger (fi.dy.masa.malilib.config.IConfigInteger): an int option with a range.
package fi.dy.masa.malilib.config;

public interface IConfigInteger extends IConfigSlider {
    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
