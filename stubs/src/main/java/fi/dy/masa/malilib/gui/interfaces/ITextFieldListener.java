// Stand-in for MaLiLib's ITextFieldListener (fi.dy.masa.malilib.gui.interfaces): told after a text field's text changed.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;

public interface ITextFieldListener {
    void onTextChange(GuiTextFieldGeneric textField);
}
