// Stand-in for MaLiLib's GuiConfigsBase (fi.dy.masa.malilib.gui.GuiConfigsBase): a list screen of config options,
// one WidgetConfigOption row per ConfigOptionWrapper of getConfigs(); the mod's screen makes the list widget and sets
// its height.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GuiConfigsBase extends GuiListBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption, WidgetListConfigOptions> {
    private int configWidth = 204;

    protected GuiConfigsBase(int listX, int listY, String titleKey) {
        super(listX, listY);
        this.setTitle(StringUtils.translate(titleKey));
    }

    public abstract List<ConfigOptionWrapper> getConfigs();

    public int getConfigWidth() {
        return this.configWidth;
    }

    public void setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
    }

    @Override
    protected int getBrowserWidth() {
        return this.f_96543_ - 20;
    }

    /**
     * This wrapper only ever holds a config. MaLiLib's wrapper can also stand for a label row.
     */
    public static class ConfigOptionWrapper {
        private final IConfigBase config;

        public ConfigOptionWrapper(IConfigBase config) {
            this.config = config;
        }

        public IConfigBase getConfig() {
            return this.config;
        }

        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                wrappers.add(new ConfigOptionWrapper(config));
            }
            return wrappers;
        }
    }
}
