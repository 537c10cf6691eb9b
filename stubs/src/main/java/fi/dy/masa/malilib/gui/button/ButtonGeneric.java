// Stand-in for MaLiLib's ButtonGeneric (fi.dy.masa.malilib.gui.button.ButtonGeneric): a plain text button with
// optional hover lines (kept, not drawn).
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    protected final String[] hoverStrings;

    public ButtonGeneric(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height, text);
        this.hoverStrings = hoverStrings;
    }
}
