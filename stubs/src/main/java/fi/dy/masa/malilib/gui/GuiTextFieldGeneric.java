// Stand-in for MaLiLib's GuiTextFieldGeneric (fi.dy.masa.malilib.gui.GuiTextFieldGeneric): the game's EditBox that
// tells its listener when its text changes.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class GuiTextFieldGeneric extends EditBox {
    private ITextFieldListener listener;

    public GuiTextFieldGeneric(int x, int y, int width, int height, Font font) {
        super(font, x, y, width, height, Component.m_237113_(""));
    }

    public void setListener(ITextFieldListener listener) {
        this.listener = listener;
    }

    public boolean hasFocus() {
        return this.m_93696_();
    }

    public void notifyListener() {
        if (this.listener != null) {
            this.listener.onTextChange(this);
        }
    }

    @Override
    public void m_94144_(String text) {
        super.m_94144_(text);
        this.notifyListener();
    }
}
