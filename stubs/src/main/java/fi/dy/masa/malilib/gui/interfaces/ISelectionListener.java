// Stand-in for MaLiLib's ISelectionListener (fi.dy.masa.malilib.gui.interfaces): told when a list entry is clicked.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISelectionListener<T> {
    void onSelectionChange(T entry);
}
