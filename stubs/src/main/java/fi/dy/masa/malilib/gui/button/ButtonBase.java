// Stand-in for MaLiLib's ButtonBase (fi.dy.masa.malilib.gui.button.ButtonBase): a labelled button; a click on an
// enabled button runs onMouseClickedImpl and then the action listener given to addButton.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class ButtonBase extends WidgetBase {
    protected String displayString;
    protected boolean enabled = true;
    private IButtonActionListener actionListener;

    public ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.displayString = text;
    }

    public void setActionListener(IButtonActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Stand-in only: whether a click would press this button. */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setDisplayString(String text) {
        this.displayString = text;
    }

    /** Stand-in only: the label shown on the button. */
    public String getDisplayString() {
        return this.displayString;
    }

    public void updateDisplayString() {
    }

    protected void onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!this.enabled || !this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // No click sound is played here, unlike MaLiLib's buttons.
        this.onMouseClickedImpl(mouseX, mouseY, mouseButton);
        if (this.actionListener != null) {
            this.actionListener.actionPerformedWithButton(this, mouseButton);
        }
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        // Only the centred label is drawn; MaLiLib's buttons also draw a background.
        if (this.width > 0 && this.displayString != null && !this.displayString.isEmpty()) {
            int color = this.enabled ? 0xFFFFFFFF : 0xFFA0A0A0;
            guiGraphics.m_280137_(Minecraft.m_91087_().f_91062_, this.displayString, this.x + this.width / 2, this.y + (this.height - 8) / 2, color);
        }
    }
}
