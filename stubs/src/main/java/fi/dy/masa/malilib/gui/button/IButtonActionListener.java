// Stand-in for MaLiLib's IButtonActionListener (fi.dy.masa.malilib.gui.button): runs when a button is pressed.
package fi.dy.masa.malilib.gui.button;

public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
