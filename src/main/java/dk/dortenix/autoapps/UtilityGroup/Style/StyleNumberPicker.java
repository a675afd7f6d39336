package dk.dortenix.autoapps.UtilityGroup.Style;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Number picker whose text takes the current VisualStyle colors, as StyleCheckBox does for its
 * images.
 */
public class StyleNumberPicker extends NumberPicker {

    public StyleNumberPicker(Context context) {
        super(context);
        // The color is taken once, from the style current when the picker is built.
        this.setTextColor(VisualStyle.instance.input.textColor);
    }
}
