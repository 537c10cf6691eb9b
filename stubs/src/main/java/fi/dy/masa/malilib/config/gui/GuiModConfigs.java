// Stand-in for MaLiLib's GuiModConfigs (fi.dy.masa.malilib.config.gui.GuiModConfigs): a config screen over a fixed
// list of option wrappers, titled by a translation key (the mod's screen makes the list).
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.GuiConfigsBase;

import java.util.List;

public abstract class GuiModConfigs extends GuiConfigsBase {
    private final List<ConfigOptionWrapper> configs;
    private final boolean useKeybindSearch;

    public GuiModConfigs(String modId, List<ConfigOptionWrapper> configs, boolean useKeybindSearch, String titleKey) {
        super(10, 50, titleKey);
        this.configs = configs;
        this.useKeybindSearch = useKeybindSearch;
    }

    @Override
    public List<ConfigOptionWrapper> getConfigs() {
        return this.configs;
    }

    public boolean useKeybindSearch() {
        return this.useKeybindSearch;
    }
}
