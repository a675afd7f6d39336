/*
 * Builds checked and unchecked images for a checkbox (or, on request, a radio button) from colors
 * in the shared VisualStyle, and swaps the button image whenever the checked state changes. Each
 * constructor builds the checkbox images at once, and setRadioButtonStyle replaces them with radio
 * images. Colors are read only when the images are built, so a later style change shows only after
 * one of the two style methods runs again.
 */
package dk.dortenix.autoapps.UtilityGroup.Style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class StyleCheckBox extends CheckBox {

    private Drawable inactiveDrawable;
    private Drawable activeDrawable;

    public StyleCheckBox(Context context) {
        super(context);
        this.setCheckBoxStyle();
    }

    public StyleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCheckBoxStyle();
    }

    public StyleCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setCheckBoxStyle();
    }

    public void setCheckBoxStyle() {
        createCheckBoxDrawable();
        updateDrawable();
    }

    private void createCheckBoxDrawable() {
        // Keeps the RGB of the secondary color and sets its alpha byte to 0x0c. Because the mask
        // clears the alpha byte first, the addition cannot carry: for example, 0xFF336699 becomes
        // 0x0C336699.
        int secondaryAlphaColor = (VisualStyle.instance.general.secondaryColor & 0x00ffffff) + 0x0c000000;

        Bitmap background = Utility.createMaskImage(R.drawable.inc_checkbox_background, secondaryAlphaColor);
        // Each later createMaskImage call receives the previous bitmap. The active image therefore
        // derives from the border image, which in turn derives from the faint background.
        Bitmap border = Utility.createMaskImage(R.drawable.inc_checkbox_border, VisualStyle.instance.general.secondaryColor, background);
        this.inactiveDrawable = new BitmapDrawable(this.getResources(), border);

        Bitmap active = Utility.createMaskImage(R.drawable.inc_checkbox_active, VisualStyle.instance.general.primaryColor, border);
        this.activeDrawable = new BitmapDrawable(this.getResources(), active);
    }

    public void setRadioButtonStyle() {
        createRadioButtonDrawable();
        updateDrawable();
    }

    private void createRadioButtonDrawable() {
        int secondaryAlphaColor = (VisualStyle.instance.general.secondaryColor & 0x00ffffff) + 0x0c000000;

        Bitmap background = Utility.createMaskImage(R.drawable.inc_radio_background, secondaryAlphaColor);
        Bitmap border = Utility.createMaskImage(R.drawable.inc_radio_border, VisualStyle.instance.general.secondaryColor, background);
        this.inactiveDrawable = new BitmapDrawable(this.getResources(), border);

        Bitmap active = Utility.createMaskImage(R.drawable.inc_radio_active, VisualStyle.instance.general.primaryColor, border);
        this.activeDrawable = new BitmapDrawable(this.getResources(), active);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        this.updateDrawable();
    }

    private void updateDrawable() {

        Drawable d = this.isChecked() ?
                this.activeDrawable : this.inactiveDrawable;

        // The null check covers calls made before any images exist, such as setChecked invoked
        // during superclass construction.
        if (d != null)
            this.setButtonDrawable(d);
    }
}
