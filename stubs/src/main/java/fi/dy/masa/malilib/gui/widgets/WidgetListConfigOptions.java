// Stand-in for MaLiLib's WidgetListConfigOptions (fi.dy.masa.malilib.gui.widgets): the option list of a
// GuiConfigsBase; its rows are the screen's getConfigs(), its label column as wide as the widest option name. The
// mod's list builds the row widgets.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiConfigsBase;

import java.util.Collection;

public abstract class WidgetListConfigOptions extends WidgetListConfigOptionsBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;

    /**
     * zLevel and useKeybindSearch are ignored and no search bar is made, unlike MaLiLib.
     */
    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel, boolean useKeybindSearch, GuiConfigsBase parent) {
        super(x, y, width, height, configWidth);
        this.parent = parent;
    }

    @Override
    protected Collection<GuiConfigsBase.ConfigOptionWrapper> getAllEntries() {
        return this.parent.getConfigs();
    }

    @Override
    public void refreshEntries() {
        this.maxLabelWidth = this.getMaxNameLengthWrapped(this.parent.getConfigs());
        super.refreshEntries();
    }
}
