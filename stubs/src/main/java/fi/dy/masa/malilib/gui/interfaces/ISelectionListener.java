// Stand-in for MaLiLib's ISelectionListener (fi.dy.masa.malilib.gui.interfaces): the type of a list's selection
// listener; the mod passes none, so it has nothing to be told.
package fi.dy.masa.malilib.gui.interfaces;

/**
 * MaLiLib's interface declares onSelectionChange; this one declares nothing.
 */
public interface ISelectionListener<T> {
}
