// Stand-in for MaLiLib's IConfigDouble (fi.dy.masa.malilib.config.IConfigDouble): a double option with a range.
package fi.dy.masa.malilib.config;

public interface IConfigDouble extends IConfigSlider {
    double getDoubleValue();

    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
