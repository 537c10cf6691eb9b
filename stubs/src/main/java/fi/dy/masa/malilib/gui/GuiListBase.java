// Stand-in for MaLiLib's GuiListBase (fi.dy.masa.malilib.gui.GuiListBase): a GuiBase with one list widget, made by
// createListWidget on the first initGui (or by reCreateListWidget), sized from getBrowserWidth/Height, drawn in
// drawContents and given the mouse and keys the screen's own widgets did not take.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import net.minecraft.client.gui.GuiGraphics;

public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>> extends GuiBase {
    private WIDGETLIST listWidget;
    protected int listX;
    protected int listY;

    protected GuiListBase(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    protected abstract int getBrowserWidth();

    protected abstract int getBrowserHeight();

    /**
     * MaLiLib's getter builds the list on its first call. This one returns null until initGui or
     * reCreateListWidget has run.
     */
    public WIDGETLIST getListWidget() {
        return this.listWidget;
    }

    public void setListPosition(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
        if (this.listWidget != null) {
            this.listWidget.setX(listX);
            this.listWidget.setY(listY);
        }
    }

    public void reCreateListWidget() {
        this.listWidget = this.createListWidget(this.listX, this.listY);
        this.listWidget.setSize(this.getBrowserWidth(), this.getBrowserHeight());
        this.listWidget.initGui();
    }

    @Override
    public void initGui() {
        super.initGui();
        // An existing list is kept (with its scroll position and state) and only resized.
        if (this.listWidget == null) {
            this.reCreateListWidget();
        } else {
            this.setListPosition(this.listX, this.listY);
            this.listWidget.setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.listWidget.initGui();
        }
    }

    @Override
    protected void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        if (this.listWidget != null) {
            this.listWidget.drawContents(guiGraphics, mouseX, mouseY, partialTicks);
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return super.onMouseClicked(mouseX, mouseY, mouseButton)
                || this.listWidget != null && this.listWidget.onMouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean onMouseScrolled(int mouseX, int mouseY, double amount) {
        return this.listWidget != null && this.listWidget.onMouseScrolled(mouseX, mouseY, amount);
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return super.onKeyTyped(keyCode, scanCode, modifiers)
                || this.listWidget != null && this.listWidget.onKeyTyped(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean onCharTyped(char charIn, int modifiers) {
        return super.onCharTyped(charIn, modifiers)
                || this.listWidget != null && this.listWidget.onCharTyped(charIn, modifiers);
    }
}
