// Stand-in for MaLiLib's ButtonGeneric (fi.dy.masa.malilib.gui.button.ButtonGeneric): a plain text button; its hover
// lines are not kept, as nothing is drawn on hover.
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    public ButtonGeneric(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height, text);
    }
}
