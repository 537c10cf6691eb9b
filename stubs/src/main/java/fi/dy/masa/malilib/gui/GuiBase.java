// Stand-in for MaLiLib's GuiBase (fi.dy.masa.malilib.gui.GuiBase): a game Screen that builds itself in initGui(),
// keeps its buttons and text fields, draws title, contents, buttons and text fields, hands them the mouse and keys,
// and goes back to its parent on ESC.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;
import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import fi.dy.masa.malilib.gui.widgets.WidgetContainer;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiBase extends Screen {
    protected Font textRenderer;
    private final WidgetContainer widgets = new WidgetContainer(0, 0, 0, 0);
    private String title = "";
    private Screen parent;

    protected GuiBase() {
        super(Component.m_237113_(""));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleString() {
        return this.title;
    }

    public void setParent(Screen parent) {
        this.parent = parent;
    }

    public Screen getParent() {
        return this.parent;
    }

    @Override
    protected void m_7856_() {
        this.textRenderer = this.f_96547_;
        this.initGui();
    }

    public void initGui() {
        this.widgets.getSubWidgets().clear();
        this.widgets.getTextFields().clear();
    }

    protected void closeGui(boolean showParent) {
        Minecraft.m_91087_().m_91152_(showParent ? this.parent : null);
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        return this.widgets.addButton(button, listener);
    }

    public void clearButtons() {
        this.widgets.getSubWidgets().removeIf(widget -> widget instanceof ButtonBase);
    }

    public void addTextField(GuiTextFieldGeneric textField, ITextFieldListener listener) {
        this.widgets.addTextField(textField, listener);
    }

    /** Stand-in only: the screen's buttons, in the order they were added. */
    public List<WidgetBase> getSubWidgets() {
        return this.widgets.getSubWidgets();
    }

    /** Stand-in only: the screen's text fields, in the order they were added. */
    public List<GuiTextFieldGeneric> getTextFields() {
        return this.widgets.getTextFields();
    }

    public int getStringWidth(String text) {
        return StringUtils.getStringWidth(text);
    }

    public void drawString(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        guiGraphics.m_280056_(this.textRenderer, text, x, y, color, false);
    }

    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.drawString(guiGraphics, this.getTitleString(), 20, 10, 0xFFFFFFFF);
    }

    protected void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.drawTitle(guiGraphics, mouseX, mouseY, partialTicks);
        this.drawContents(guiGraphics, mouseX, mouseY, partialTicks);
        // Unlike MaLiLib, whose render also draws the screen background, button hover texts, other
        // hover texts and GUI messages, this stub draws only the title, the contents and the
        // widgets.
        this.widgets.render(mouseX, mouseY, false, guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return this.widgets.onMouseClicked(mouseX, mouseY, mouseButton);
    }

    /**
     * This stub always returns false. MaLiLib instead offers the scroll to the screen's buttons
     * first.
     */
    public boolean onMouseScrolled(int mouseX, int mouseY, double amount) {
        return false;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return this.widgets.onKeyTyped(keyCode, scanCode, modifiers);
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        return this.widgets.onCharTyped(charIn, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return this.onMouseClicked((int) mouseX, (int) mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        return this.onMouseScrolled((int) mouseX, (int) mouseY, amount);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            // ESC goes back to the parent; with Shift (GLFW modifier bit 1) it closes the GUI.
            this.closeGui((modifiers & 1) == 0);
            return true;
        }
        return this.onKeyTyped(keyCode, scanCode, modifiers) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char charIn, int modifiers) {
        return this.onCharTyped(charIn, modifiers) || super.m_5534_(charIn, modifiers);
    }
}
