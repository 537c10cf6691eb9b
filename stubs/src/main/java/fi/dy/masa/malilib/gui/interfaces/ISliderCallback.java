// Stand-in for MaLiLib's ISliderCallback (fi.dy.masa.malilib.gui.interfaces): the value behind a WidgetSlider,
// as a fraction 0..1 of its range.
package fi.dy.masa.malilib.gui.interfaces;

/**
 * MaLiLib's interface also has getMaxSteps and getValueRelative, left out here.
 */
public interface ISliderCallback {
    void setValueRelative(double relative);

    String getFormattedDisplayValue();
}
