/*
 * Holds the app-wide color and font settings as one shared instance, split into groups: general,
 * lists, inputs, dashboard menu, contact menu and side menu. At first use the general, list and
 * input groups are filled from color resources, while the other three stay null. update replaces
 * all six from a JSON dictionary. Each group's fields are final, so changing a setting means
 * swapping in a new group object, and readers such as the styled views pick up new values only
 * when they read again.
 */
package dk.dortenix.autoapps.UtilityGroup.Style;

import android.content.res.Resources;
import android.graphics.Typeface;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import org.json.JSONException;

public class VisualStyle {
    /**
     * The instance is created when the class is first loaded, and the default groups read
     * Utility.context. That context must therefore be set before anything touches VisualStyle.
     */
    public static final VisualStyle instance = new VisualStyle();
    public GeneralStyle general;
    public ListStyle list;
    public InputStyle input;
    /**
     * Replaced wholesale by update; dashboard, contact and sideMenu are null until then.
     */
    public DashboardStyle dashboard;
    public ContactStyle contact;
    public SideMenuStyle sideMenu;

    private VisualStyle() {
        general = new GeneralStyle();
        list = new ListStyle();
        input = new InputStyle();
    }

    /**
     * Groups are assigned one at a time. If reading a later group throws, the groups already
     * assigned keep their new values and the rest keep their old ones. The top-level keys differ
     * from the field names, e.g. lists for list and inputs for input.
     */
    public void update(JSONDictionary dict) throws JSONException {
        this.general = new GeneralStyle(dict.getDictionary("general"));
        this.list = new ListStyle(dict.getDictionary("lists"));
        this.input = new InputStyle(dict.getDictionary("inputs"));
        this.dashboard = new DashboardStyle(dict.getDictionary("dashboard_menu"));
        this.contact = new ContactStyle(dict.getDictionary("contact_menu"));
        this.sideMenu = new SideMenuStyle(dict.getDictionary("side_menu"));
    }

    /**
     * The groups are inner (non-static) classes, so each one can only be created through a
     * VisualStyle instance. Since the outer constructor is private, that is always the shared one.
     */
    public class GeneralStyle {
        public final Typeface appFont;
        public final int primaryColor;
        public final int secondaryColor;
        public final int backgroundColor;
        public final int selectionColor;
        public final int titleTextColor;
        public final int topBarTitleColor;
        public final int topBarIconColor;
        public final int topBarBackgroundColor;
        public final int borderColor;
        public final int bodyTextColor;
        public final int primaryActionColor;
        public final int primaryActionTitleColor;
        public final int secondaryActionColor;
        public final int listGroupIconColor;
        public final int listIconColor;
        public final int attentionColor;
        public final int alertColor;
        public final int outlineColor;

        /**
         * Defaults come from color resources. No font is set, so appFont is null, and
         * StyleViewManager passes that null straight to setTypeface.
         */
        GeneralStyle() {
            Resources r = Utility.context.getResources();

            appFont = null;
            primaryColor = r.getColor(R.color.primaryColor);
            secondaryColor = r.getColor(R.color.secondaryColor);
            backgroundColor = r.getColor(R.color.backgroundColor);
            selectionColor = r.getColor(R.color.selectionColor);
            titleTextColor = r.getColor(R.color.titleColor);
            topBarTitleColor = r.getColor(R.color.topBarTitleColor);
            topBarBackgroundColor = r.getColor(R.color.topBarBackgroundColor);
            borderColor = r.getColor(R.color.borderColor);
            bodyTextColor = r.getColor(R.color.bodyTextColor);
            primaryActionColor = r.getColor(R.color.primaryActionColor);
            primaryActionTitleColor = r.getColor(R.color.primaryActionTextColor);
            secondaryActionColor = r.getColor(R.color.secondaryActionColor);
            topBarIconColor = r.getColor(R.color.topBarIconColor);
            listGroupIconColor = r.getColor(R.color.listGroupIconColor);
            listIconColor = r.getColor(R.color.listIconColor);
            attentionColor = r.getColor(R.color.attentionColor);
            alertColor = r.getColor(R.color.alertColor);
            outlineColor = r.getColor(R.color.outlineColor);
        }

        /**
         * Every color is read with a fallback argument of 0. The font family is read with a null
         * fallback and parsed by Utility.parseFont. outlineColor comes from the
         * topbar_outline_color key, which the Top bar outline tag uses.
         */
        GeneralStyle(JSONDictionary dict) throws JSONException {
            appFont = Utility.parseFont(dict.get("app_font_family", null));
            primaryColor = dict.get("primary_color", 0);
            secondaryColor = dict.get("secondary_color", 0);
            backgroundColor = dict.get("background_color", 0);
            selectionColor = dict.get("selection_color", 0);
            titleTextColor = dict.get("title_text_color", 0);
            topBarTitleColor = dict.get("topbar_title_color", 0);
            topBarIconColor = dict.get("topbar_icon_color", 0);
            topBarBackgroundColor = dict.get("topbar_background_color", 0);
            borderColor = dict.get("border_color", 0);
            bodyTextColor = dict.get("body_text_color", 0);
            primaryActionColor = dict.get("primary_action_color", 0);
            primaryActionTitleColor = dict.get("primary_action_title_color", 0);
            secondaryActionColor = dict.get("secondary_action_color", 0);
            listGroupIconColor = dict.get("list_group_icon_color", 0);
            listIconColor = dict.get("list_icon_color", 0);
            attentionColor = dict.get("attention_color", 0);
            alertColor = dict.get("alert_color", 0);
            outlineColor = dict.get("topbar_outline_color", 0);
        }
    }

    /**
     * By default the group title reads the titleTextColor resource and the group background reads
     * the primary color resource. The list separator color backs the List separator tag.
     */
    public class ListStyle {
        public final int backgroundColor;
        public final int groupTitleColor;
        public final int groupBackgroundColor;
        public final int separatorColor;

        ListStyle() {
            Resources r = Utility.context.getResources();

            backgroundColor = r.getColor(R.color.backgroundColor);
            groupTitleColor = r.getColor(R.color.titleTextColor);
            groupBackgroundColor = r.getColor(R.color.primaryColor);
            separatorColor = r.getColor(R.color.separatorColor);
        }

        ListStyle(JSONDictionary dict) throws JSONException {
            backgroundColor = dict.get("list_background_color", 0);
            groupTitleColor = dict.get("list_group_title_color", 0);
            groupBackgroundColor = dict.get("list_group_background_color", 0);
            separatorColor = dict.get("list_separator_color", 0);
        }
    }

    public class InputStyle {
        public final int titleColor;
        public final int textColor;
        public final int placeholderColor;
        public final int separatorColor;

        /**
         * Input colors feed the Title, Value and Separator tags: title and text color, hint color,
         * and separator background.
         */
        InputStyle(JSONDictionary dict) throws JSONException {
            titleColor = dict.get("input_title_color", 0);
            textColor = dict.get("input_text_color", 0);
            placeholderColor = dict.get("input_placeholder_color", 0);
            separatorColor = dict.get("input_separator_color", 0);
        }

        InputStyle() {
            Resources r = Utility.context.getResources();

            titleColor = r.getColor(R.color.titleColor);
            textColor = r.getColor(R.color.bodyTextColor);
            // By default the placeholder uses the primary color resource rather than a dedicated
            // one.
            placeholderColor = r.getColor(R.color.primaryColor);
            separatorColor = r.getColor(R.color.separatorColor);
        }
    }

    /**
     * Shared shape of the dashboard and contact menus. The two subclasses differ only in the key
     * prefix they read, and cornerRadius is kept as a plain int.
     */
    public class MenuStyle {
        public final int textColor;
        public final int backgroundColor;
        public final int cornerRadius;

        MenuStyle(int textColor, int backgroundColor, int cornerRadius) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.cornerRadius = cornerRadius;
        }
    }

    public class DashboardStyle extends MenuStyle {
        DashboardStyle(JSONDictionary dict) throws JSONException {
            super(dict.get("dashboard_menu_text_color", 0),
                    dict.get("dashboard_menu_background_color", 0),
                    dict.get("dashboard_menu_corner_radius", 0));
        }
    }

    public class ContactStyle extends MenuStyle {
        ContactStyle(JSONDictionary dict) throws JSONException {
            super(dict.get("contact_menu_text_color", 0),
                    dict.get("contact_menu_background_color", 0),
                    dict.get("contact_menu_corner_radius", 0));
        }
    }

    /**
     * Has only a JSON constructor, so a side menu group exists only after update. Its separator,
     * group and list background colors back the side-menu tags.
     */
    public class SideMenuStyle {
        public final int listBackgroundColor;
        public final int backgroundColor;
        public final int iconColor;
        public final int groupTitleColor;
        public final int groupBackgroundColor;
        public final int separatorColor;

        SideMenuStyle(JSONDictionary dict) throws JSONException {
            listBackgroundColor = dict.get("side_menu_list_background_color", 0);
            backgroundColor = dict.get("side_menu_background_color", 0);
            iconColor = dict.get("side_menu_list_icon_color", 0);
            groupTitleColor = dict.get("side_menu_list_group_title_color", 0);
            groupBackgroundColor = dict.get("side_menu_list_group_background_color", 0);
            separatorColor = dict.get("side_menu_separator_color", 0);
        }
    }
}
