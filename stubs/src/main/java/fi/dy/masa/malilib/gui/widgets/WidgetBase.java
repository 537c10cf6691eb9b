// Stand-in for MaLiLib's WidgetBase (fi.dy.masa.malilib.gui.widgets.WidgetBase): a rectangle that can draw strings
// through GuiGraphics and take clicks.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetBase {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * This always returns false and ignores the mouse; MaLiLib's version calls onMouseClickedImpl
     * when the mouse is over the widget.
     */
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return false;
    }

    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
    }

    public void drawString(int x, int y, int color, String text, GuiGraphics guiGraphics) {
        guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, color, false);
    }

    public void drawStringWithShadow(int x, int y, int color, String text, GuiGraphics guiGraphics) {
        guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, color, true);
    }
}
