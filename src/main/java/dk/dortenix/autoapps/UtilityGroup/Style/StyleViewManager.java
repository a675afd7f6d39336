/*
 * Applies the shared VisualStyle to a view tree: each view's tag selects a set of colors and a
 * text style, and the view's concrete type decides which of them are applied. styleView walks the
 * tree depth-first, styling every child before its parent. updateViewStyle turns the tag into a
 * ColorStyle and writes it to the view. The single shared instance keeps no state of its own and
 * reads VisualStyle.instance on each call, so restyling after a style update means calling
 * styleView again.
 */
package dk.dortenix.autoapps.UtilityGroup.Style;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class StyleViewManager {
    private static final StyleViewManager sharedInstance = new StyleViewManager();
    public static StyleViewManager instance() { return sharedInstance; }

    public void styleView(View v) {

        // Recursion happens before the NumberPicker check in updateViewStyle, so the children of a
        // NumberPicker are still styled even though the picker itself is not.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; ++i) {
                this.styleView(vg.getChildAt(i));
            }
        }

        this.updateViewStyle(v);
    }

    private void updateViewStyle(View v) {
        if (v instanceof NumberPicker) return;

        Object tag = v.getTag();

        // A view tagged DeleteButton must be a Button, or the cast throws. It skips ColorStyle and
        // the font entirely.
        if ("DeleteButton".equals(tag)) {
            this.styleForDeleteButton((Button)v);
        }
        else {
            // A null or unrecognized tag gives a ColorStyle with every color null and style 0.
            // Only the font is then applied, plus the cleared background for text fields and
            // labels.
            ColorStyle cs = new ColorStyle(tag);

            if (cs.backgroundColor != null) {
                v.setBackgroundColor(cs.backgroundColor);
            }

            Typeface tf = VisualStyle.instance.general.appFont;

            // Order matters: Button and EditText both extend TextView, so they must be tested
            // before the plain TextView branch.
            if (v instanceof Button) {
                Button b = (Button) v;
                b.setTypeface(tf);

                if (cs.textColor != null) {
                    b.setTextColor(cs.textColor);
                }
                // For buttons, the plain color set above is replaced by a rounded drawable of the
                // same color. The text transformation (for instance a theme's all-caps) is cleared
                // only in this case.
                if (cs.backgroundColor != null) {
                    GradientDrawable g = new GradientDrawable();
                    g.setCornerRadius(10f);
                    g.setColor(cs.backgroundColor);

                    b.setBackground(g);

                    b.setTransformationMethod(null);
                }
            }
            else if (v instanceof EditText){
                EditText e = (EditText) v;
                e.setTypeface(tf);

                if (cs.textColor != null) {
                    e.setTextColor(cs.textColor);
                }
                if (cs.secondaryColor != null) {
                    e.setHintTextColor(cs.secondaryColor);
                }

                // Text fields and labels always end with a transparent background, which overrides
                // any background color set from the tag above. For example, a TextView tagged with
                // the background style keeps its text color but loses the fill.
                v.setBackgroundColor(0);
            }
            else if (v instanceof TextView) {
                TextView t = (TextView) v;
                // Only plain TextViews take the tag's bold style; buttons and text fields get the
                // font with no style argument.
                t.setTypeface(tf, cs.textStyle);

                if (cs.textColor != null) {
                    t.setTextColor(cs.textColor);
                }
                if (cs.secondaryColor != null) {
                    t.setHintTextColor(cs.secondaryColor);
                }

                v.setBackgroundColor(0);
            }
        }
    }

    private void styleForDeleteButton(Button b) {
        // Uses a fixed opaque red fill with opaque white text, independent of VisualStyle.
        b.setBackgroundColor(0xFFFF0000);
        b.setTextColor(0xFFFFFFFF);
    }

    /**
     * Maps a tag to optional colors; a null field means that property of the view is left
     * unchanged.
     */
    private class ColorStyle  {
        public final Integer backgroundColor;
        public final Integer textColor;
        public final int textStyle;
        public final Integer secondaryColor;

        ColorStyle(Object tag) {
            if (tag == null) {
                backgroundColor = null;
                textColor = null;
                textStyle = 0;
                secondaryColor = null;
                return;
            }

            Integer bg = null, txt = null, hint = null;
            int style = 0;

            // Tags are compared against resource strings in order, and the first match wins. Each
            // branch sets only the values it names; the rest stay null. Tags using sideMenu values
            // need VisualStyle.update to have run first, since that group is null until then.
            Resources r = Utility.context.getResources();

            if (r.getString(R.string.style_title).equals(tag)) { // Title
                txt = VisualStyle.instance.input.titleColor;
            }
            else if (r.getString(R.string.style_title_bold).equals(tag)) { // Title bold
                txt = VisualStyle.instance.input.titleColor;
                style = Typeface.BOLD;
            }
            else if (r.getString(R.string.style_general_title).equals(tag)) { // General title
                txt = VisualStyle.instance.general.titleTextColor;
            }
            else if (r.getString(R.string.style_general_title_bold).equals(tag)) { // General title bold
                txt = VisualStyle.instance.general.titleTextColor;
                style = Typeface.BOLD;
            }
            else if (r.getString(R.string.style_value).equals(tag)) { // Value
                txt = VisualStyle.instance.input.textColor;
                hint = VisualStyle.instance.input.placeholderColor;
            }
            else if (r.getString(R.string.style_text).equals(tag)) { // Text
                txt = VisualStyle.instance.general.secondaryColor;
            }
            else if (r.getString(R.string.style_primary_text).equals(tag)) { // Primary text
                txt = VisualStyle.instance.general.primaryColor;
            }
            else if (r.getString(R.string.style_secondary_text).equals(tag)) { // Secondary text
                txt = VisualStyle.instance.general.secondaryColor;
            }
            else if (r.getString(R.string.style_separator).equals(tag)) { // Separator
                bg = VisualStyle.instance.input.separatorColor;
            }
            else if (r.getString(R.string.style_list_separator).equals(tag)) { // List separator
                bg = VisualStyle.instance.list.separatorColor;
            }
            else if (r.getString(R.string.style_side_menu_separator).equals(tag)) { // Side menu separator
                bg = VisualStyle.instance.sideMenu.separatorColor;
            }
            else if (r.getString(R.string.style_primary_action).equals(tag)) { // Primary action
                bg = VisualStyle.instance.general.primaryActionColor;
                txt = VisualStyle.instance.general.primaryActionTitleColor;
            }
            else if (r.getString(R.string.style_background).equals(tag)) { // Background
                bg = VisualStyle.instance.general.backgroundColor;
                txt = VisualStyle.instance.general.bodyTextColor;
            }
            else if (r.getString(R.string.style_list_group).equals(tag)) { // List group
                bg = VisualStyle.instance.list.groupBackgroundColor;
                txt = VisualStyle.instance.list.groupTitleColor;
            }
            else if (r.getString(R.string.style_side_menu_group).equals(tag)) { // Side menu group
                bg = VisualStyle.instance.sideMenu.groupBackgroundColor;
                txt = VisualStyle.instance.sideMenu.groupTitleColor;
            }
            else if (r.getString(R.string.style_topbar).equals(tag)) { // Top bar
                bg = VisualStyle.instance.general.topBarBackgroundColor;
                txt = VisualStyle.instance.general.topBarTitleColor;
                style = Typeface.BOLD;
            }
            else if (r.getString(R.string.style_top_bar_outline).equals(tag)) { // Top bar outline
                bg = VisualStyle.instance.general.outlineColor;
            }
            else if (r.getString(R.string.style_side_menu_element).equals(tag)) { // Side menu element
                bg = VisualStyle.instance.sideMenu.listBackgroundColor;
            }

            backgroundColor = bg;
            textColor = txt;
            textStyle = style;
            secondaryColor = hint;
        }
    }
}
