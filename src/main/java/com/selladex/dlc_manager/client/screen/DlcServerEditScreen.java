/*
 * Provides a form screen with four text boxes for a server entry's name, host, port and password,
 * plus Save and Cancel buttons. The setup method lays the boxes out in rows around the screen
 * centre. It fills them from the boxes of an earlier setup, or else from the entry being edited,
 * or else with only the configured default port. Each frame redraws the labels and enables Save
 * only while the host box has non-blank text. Saving writes the trimmed values into an entry,
 * hands it to the callback and returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerEditScreen extends Screen {
    private final Screen parent;
    /**
     * Null means a new entry is being created; otherwise handleSave changes this same object in
     * place.
     */
    private final DlcServerEntry editing;
    /**
     * May be null; when set it receives the filled entry just before the parent screen is shown
     * again.
     */
    private final Consumer<DlcServerEntry> onSave;

    private EditBox nameField;
    private EditBox hostField;
    private EditBox portField;
    private EditBox passwordField;

    private Button saveButton;
    private Button cancelButton;

    public DlcServerEditScreen(Screen parent, DlcServerEntry editing, Consumer<DlcServerEntry> onSave) {
        super(Component.m_237115_("dlc_manager.server.edit_title"));
        this.parent = parent;
        this.editing = editing;
        this.onSave = onSave;
    }

    @Override
    protected void m_7856_() {
        // Boxes are 40 pixels narrower than the screen but capped at 260, so a width of 200 gives
        // 160 and a width of 400 gives 260.
        int fieldWidth = Math.min(260, this.f_96543_ - 40);
        int fieldHeight = 18;
        int centerX = this.f_96543_ / 2;
        // With a height of 240, startY is 60 and the four rows sit at 60, 82, 104 and 126, while
        // the buttons at height/2+40 land at 160.
        int startY = this.f_96544_ / 2 - 60;
        int rowSpacing = 22;
        // Boxes left by an earlier init (a resize) hold what was typed.
        EditBox oldNameField = this.nameField;
        EditBox oldHostField = this.hostField;
        EditBox oldPortField = this.portField;
        EditBox oldPasswordField = this.passwordField;

        this.nameField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.m_237119_());
        this.hostField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + rowSpacing, fieldWidth, fieldHeight, Component.m_237119_());
        this.portField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + rowSpacing * 2, fieldWidth, fieldHeight, Component.m_237119_());
        this.passwordField = new EditBox(this.f_96547_, centerX - fieldWidth / 2, startY + rowSpacing * 3, fieldWidth, fieldHeight, Component.m_237119_());
        // Set before any value, as the default 32 characters would cut longer hosts.
        nameField.m_94199_(256);
        hostField.m_94199_(256);
        passwordField.m_94199_(256);

        // A re-init keeps the typed values. Otherwise only set fields are copied in, so a null name
        // or a port of zero or less leaves that box empty rather than showing "null" or "0".
        if (oldNameField != null) {
            nameField.m_94144_(oldNameField.m_94155_());
            hostField.m_94144_(oldHostField.m_94155_());
            portField.m_94144_(oldPortField.m_94155_());
            passwordField.m_94144_(oldPasswordField.m_94155_());
        } else if (editing != null) {
            if (editing.name != null) {
                nameField.m_94144_(editing.name);
            }
            if (editing.host != null) {
                hostField.m_94144_(editing.host);
            }
            if (editing.port > 0) {
                portField.m_94144_(String.valueOf(editing.port));
            }
            if (editing.password != null) {
                passwordField.m_94144_(editing.password);
            }
        } else {
            // A new entry starts with only the port filled in, from the configured default.
            portField.m_94144_(String.valueOf(DlcPathConfig.getServerPort()));
        }

        m_142416_(nameField);
        m_142416_(hostField);
        m_142416_(portField);
        m_142416_(passwordField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = this.f_96544_ / 2 + 40;
        // Save sits left of centre and Cancel right of it, with 6 pixels on each side of the
        // centre line.
        this.saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.save"), btn -> handleSave())
                .m_252987_(centerX - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .m_253136_();
        this.cancelButton = Button.m_253074_(Component.m_237115_("gui.cancel"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(centerX + 6, buttonY, buttonWidth, buttonHeight)
                .m_253136_();

        m_142416_(saveButton);
        m_142416_(cancelButton);

        // Run once here so Save is already disabled on the first frame when the host box starts
        // empty.
        updateSaveButtonState();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        // The title goes 90 pixels above centre, 30 above the first row.
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, this.f_96544_ / 2 - 90, 0xFFFFFF);

        drawFieldLabel(guiGraphics, "dlc_manager.server.name", nameField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.host", hostField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.port", portField);
        drawFieldLabel(guiGraphics, "dlc_manager.server.password", passwordField);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Re-checked every frame so Save follows the host box as it is typed into or cleared.
        updateSaveButtonState();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Each box is offered the key in turn, and the first one that reports it handled ends the
        // chain before the screen's own handling.
        if (nameField.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (hostField.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (portField.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (passwordField.m_7933_(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (nameField.m_5534_(codePoint, modifiers)) return true;
        if (hostField.m_5534_(codePoint, modifiers)) return true;
        if (portField.m_5534_(codePoint, modifiers)) return true;
        if (passwordField.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_7379_() {
        // Escape returns to parent like Cancel, without calling onSave.
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void drawFieldLabel(GuiGraphics guiGraphics, String key, EditBox field) {
        int labelWidth = this.f_96547_.m_92852_(Component.m_237115_(key));
        // Labels end 8 pixels left of their box but are clamped to x = 8, so a box at x 70 with an
        // 80-pixel label gives -18, which becomes 8 and overlaps the box.
        int x = field.m_252754_() - labelWidth - 8;
        if (x < 8) {
            x = 8;
        }
        // Centres the text in the box: with a box height of 18 and a font value of 9, the text
        // starts 4 pixels down, after integer division.
        int y = field.m_252907_() + (field.m_93694_() - this.f_96547_.f_92710_) / 2;
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, 0xC8C8C8, false);
    }

    private void updateSaveButtonState() {
        if (saveButton != null) {
            // Only the host is required, and a host made only of spaces counts as blank.
            saveButton.f_93623_ = hostField != null && !hostField.m_94155_().isBlank();
        }
    }

    private void handleSave() {
        // Reusing the edited object means the caller's reference already holds the new values when
        // onSave runs.
        DlcServerEntry entry = editing == null ? new DlcServerEntry() : editing;
        entry.name = nameField.m_94155_().trim();
        entry.host = hostField.m_94155_().trim();
        entry.password = passwordField.m_94155_().trim();
        entry.useTcp = true;

        // Empty or non-numeric port text such as "abc" falls back to the configured default port.
        int port = DlcPathConfig.getServerPort();
        try {
            port = Integer.parseInt(portField.m_94155_().trim());
        } catch (NumberFormatException ex) {
            // keep default
        }
        entry.port = port;

        // Without a callback the entry is still filled but nothing receives it; the screen just
        // returns.
        if (onSave != null) {
            onSave.accept(entry);
        }
        Minecraft.m_91087_().m_91152_(parent);
    }
}
