// Stand-in for MaLiLib's WidgetListConfigOptionsBase (fi.dy.masa.malilib.gui.widgets): a list of config option rows.
// It remembers the option values as they were when the list first filled (or at clearConfigsModifiedFlag) and counts
// as modified while any option differs from that or a row holds typed text not yet applied. Typed text is applied
// before the rows are rebuilt, so it survives re-init and scrolling.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET> extends WidgetListBase<TYPE, WIDGET> {
    protected int maxLabelWidth;
    protected int configWidth;
    private Map<IConfigValue, String> savedValues;

    public WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height, null);
        this.configWidth = configWidth;
    }

    public int getMaxNameLengthWrapped(List<GuiConfigsBase.ConfigOptionWrapper> wrappers) {
        int width = 0;
        for (GuiConfigsBase.ConfigOptionWrapper wrapper : wrappers) {
            width = Math.max(width, StringUtils.getStringWidth(wrapper.getConfig().getConfigGuiDisplayName()));
        }
        return width;
    }

    @Override
    public void refreshEntries() {
        this.applyPendingModifications();
        if (this.savedValues == null) {
            this.clearConfigsModifiedFlag();
        }
        super.refreshEntries();
    }

    public boolean wereConfigsModified() {
        for (WidgetContainer widget : this.listWidgets) {
            if (widget instanceof WidgetConfigOption option && option.wasConfigModified()) {
                return true;
            }
        }
        if (this.savedValues != null) {
            for (Map.Entry<IConfigValue, String> saved : this.savedValues.entrySet()) {
                if (!saved.getKey().getStringValue().equals(saved.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void applyPendingModifications() {
        for (WidgetContainer widget : this.listWidgets) {
            if (widget instanceof WidgetConfigOption option) {
                option.applyNewValueToConfig();
            }
        }
    }

    public void clearConfigsModifiedFlag() {
        this.savedValues = new IdentityHashMap<>();
        for (TYPE entry : this.getAllEntries()) {
            if (entry instanceof GuiConfigsBase.ConfigOptionWrapper wrapper && wrapper.getConfig() instanceof IConfigValue value) {
                this.savedValues.put(value, value.getStringValue());
            }
        }
    }
}
