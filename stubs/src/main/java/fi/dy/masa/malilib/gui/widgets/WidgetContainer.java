// Stand-in for MaLiLib's WidgetContainer (fi.dy.masa.malilib.gui.widgets.WidgetContainer): holds sub-widgets
// (buttons, sliders) and text fields, draws them and hands them clicks and keys.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class WidgetContainer extends WidgetBase {
    private final List<WidgetBase> subWidgets = new ArrayList<>();
    private final List<GuiTextFieldGeneric> textFields = new ArrayList<>();

    public WidgetContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        this.subWidgets.add(button);
        return button;
    }

    public <T extends WidgetBase> T addWidget(T widget) {
        this.subWidgets.add(widget);
        return widget;
    }

    public void addTextField(GuiTextFieldGeneric textField, ITextFieldListener listener) {
        textField.setListener(listener);
        this.textFields.add(textField);
    }

    /** Stand-in only: the buttons and other sub-widgets, in the order they were added. */
    public List<WidgetBase> getSubWidgets() {
        return this.subWidgets;
    }

    /** Stand-in only: the text fields, in the order they were added. */
    public List<GuiTextFieldGeneric> getTextFields() {
        return this.textFields;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        // Copies: a listener may rebuild this container or switch the screen.
        for (WidgetBase widget : new ArrayList<>(this.subWidgets)) {
            if (widget.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        boolean handled = false;
        for (GuiTextFieldGeneric field : new ArrayList<>(this.textFields)) {
            boolean hit = !handled && mouseX >= field.m_252754_() && mouseX < field.m_252754_() + field.m_5711_()
                    && mouseY >= field.m_252907_() && mouseY < field.m_252907_() + field.m_93694_();
            field.m_93692_(hit);
            if (hit) {
                field.m_6375_(mouseX, mouseY, mouseButton);
                handled = true;
            }
        }
        return handled;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (GuiTextFieldGeneric field : new ArrayList<>(this.textFields)) {
            if (field.hasFocus() && field.m_7933_(keyCode, scanCode, modifiers)) {
                field.notifyListener();
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        for (GuiTextFieldGeneric field : new ArrayList<>(this.textFields)) {
            if (field.hasFocus() && field.m_5534_(charIn, modifiers)) {
                field.notifyListener();
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        for (WidgetBase widget : this.subWidgets) {
            widget.render(mouseX, mouseY, false, guiGraphics);
        }
        for (GuiTextFieldGeneric field : this.textFields) {
            field.m_88315_(guiGraphics, mouseX, mouseY, 0.0F);
        }
    }
}
