// Stand-in for MaLiLib's WidgetConfigOption (fi.dy.masa.malilib.gui.widgets.WidgetConfigOption): one option row:
// its name, then a toggle button (ConfigBoolean), a slider (IConfigSlider that asks for one) or a text field (any
// other IConfigValue). The constructor hands each to its addConfig*Entry method, which the mod's row implements (with
// the reset button). Typed text reaches the option through applyNewValueToConfig.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ConfigButtonBoolean;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetConfigOption extends WidgetListEntryBase<GuiConfigsBase.ConfigOptionWrapper> {
    protected int maxTextfieldTextLength = 256;
    private GuiTextFieldGeneric textField;
    private String initialText;

    public WidgetConfigOption(int x, int y, int width, int height, int labelWidth, int configWidth, GuiConfigsBase.ConfigOptionWrapper wrapper,
            int listIndex, GuiConfigsBase host, WidgetListConfigOptionsBase<?, ?> parent) {
        super(x, y, width, height, wrapper, listIndex);
        int valueX = x + labelWidth + 10;
        int resetX = valueX + configWidth + 10;
        // Only these three kinds of option get a value widget; MaLiLib's row also handles hotkeys,
        // string lists and colours.
        if (wrapper.getConfig() instanceof ConfigBoolean config) {
            this.addConfigButtonEntry(resetX, y + 1, config, new ConfigButtonBoolean(valueX, y + 1, configWidth, 20, config));
        } else if (wrapper.getConfig() instanceof IConfigSlider config && config.shouldUseSlider()) {
            this.addConfigSliderEntry(valueX, y + 1, resetX, configWidth, 20, config);
        } else if (wrapper.getConfig() instanceof IConfigValue config) {
            this.addConfigTextFieldEntry(valueX, y + 1, resetX, configWidth, 20, config);
        }
    }

    /**
     * These are abstract here; in MaLiLib, WidgetConfigOption implements them itself, reset button
     * included.
     */
    protected abstract void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton);

    protected abstract void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config);

    protected abstract void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config);

    protected GuiTextFieldGeneric createTextField(int x, int y, int width, int height) {
        return new GuiTextFieldGeneric(x, y, width, height, Minecraft.m_91087_().f_91062_);
    }

    @Override
    public void addTextField(GuiTextFieldGeneric textField, ITextFieldListener listener) {
        super.addTextField(textField, listener);
        this.textField = textField;
        this.initialText = textField.m_94155_();
    }

    /** True while the text field holds text typed since the row was built or last applied. */
    public boolean wasConfigModified() {
        return this.textField != null && !this.textField.m_94155_().equals(this.initialText);
    }

    public void applyNewValueToConfig() {
        if (this.wasConfigModified() && this.entry.getConfig() instanceof IConfigValue config) {
            this.initialText = this.textField.m_94155_();
            config.setValueFromString(this.initialText);
        }
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        this.drawString(this.x + 2, this.y + 7, 0xFFFFFFFF, this.entry.getConfig().getConfigGuiDisplayName(), guiGraphics);
        super.render(mouseX, mouseY, selected, guiGraphics);
    }
}
