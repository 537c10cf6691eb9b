// Stand-in for MaLiLib's WidgetSlider (fi.dy.masa.malilib.gui.widgets.WidgetSlider): a click sets the callback's
// value to the clicked fraction of the slider's width; it shows the callback's formatted value.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class WidgetSlider extends WidgetBase {
    private final ISliderCallback callback;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height);
        this.callback = callback;
    }

    /** Stand-in only: the value shown on the slider. */
    public String getDisplayString() {
        return this.callback.getFormattedDisplayValue();
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // The value is set once per click; MaLiLib's slider keeps following a held drag.
        double relative = (mouseX - this.x) / (double) Math.max(1, this.width - 1);
        this.callback.setValueRelative(Math.max(0.0, Math.min(1.0, relative)));
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        guiGraphics.m_280137_(Minecraft.m_91087_().f_91062_, this.getDisplayString(), this.x + this.width / 2, this.y + (this.height - 8) / 2, 0xFFFFFFFF);
    }
}
