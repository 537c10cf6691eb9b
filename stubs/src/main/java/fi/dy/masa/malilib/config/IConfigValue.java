// Stand-in for MaLiLib's IConfigValue (fi.dy.masa.malilib.config.IConfigValue): an option whose value reads and
// writes as a string.
package fi.dy.masa.malilib.config;

public interface IConfigValue extends IConfigBase, IConfigResettable {
    String getStringValue();

    String getDefaultStringValue();

    void setValueFromString(String value);
}
