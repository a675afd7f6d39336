/*
 * Extends the department summary with its logo, background images, dashboard menu, grouped side
 * menu, reminder flags and style timestamp, all read from a department configuration reply. The
 * constructor also pushes the reply's styles into the shared VisualStyle instance, so building one
 * changes global state. A missing required key throws JSONException before the styles are applied.
 */
package dk.dortenix.autoapps.DataManager.DepartmentData;

import android.support.annotation.NonNull;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentFullInfo extends DepartmentInfo {
    public final String logo;
    public final String dashboardBackground;
    public final String contactBackground;
    public final List<SegueInfo> dashboardSegueList;
    public final List<SegueInfoGroup> sideMenuSegueList;
    public final long timestamp;

    public final boolean availableRemindService;
    public final boolean availableRemindRustService;

    public class SegueInfoGroup {
        private final String title;
        public final List<SegueInfo> infoList;

        public SegueInfoGroup(String title, List<SegueInfo> infoList) {
            this.title = title;
            this.infoList = infoList;
        }

        /**
         * The stored title is passed through LocaleDataManager on each call, so the text follows
         * the current locale data rather than being fixed at parse time.
         */
        @NonNull
        public String title() {
            LocaleDataManager localeDataManager = new LocaleDataManager();
            return localeDataManager.getTextFromServerResponse(title);
        }
    }

    DepartmentFullInfo(JSONDictionary info) throws JSONException {
        super(info);

        this.logo = info.getString("logo");
        this.dashboardBackground = info.getString("dashboard_image");
        this.contactBackground = info.getString("contact_image");

        // A missing or unreadable timestamp becomes 0, which is never newer than the default
        // stored style timestamp of 0.
        long time = 0;
        try {
            time = info.getLong("timestamp");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.timestamp = time;

        // Both reminder flags default to off when absent.
        this.availableRemindService = info.get("reminder_service_on", false);
        this.availableRemindRustService = info.get("reminder_rust_control_on", false);

        JSONObject menuInfo = info.getJSONObject("menus");
        JSONArray dashboardInfo = menuInfo.getJSONArray("dashboard_menu");
        dashboardSegueList = SegueInfo.parseJSONArray(dashboardInfo);

        JSONArray sideMenuInfo = menuInfo.getJSONArray("side_menu");
        ArrayList<SegueInfoGroup> sideMenuSegueList = new ArrayList<>(sideMenuInfo.length());
        // Each side menu group needs a title and an items array; a group missing either throws and
        // aborts the whole construction.
        for (int index = 0; index < sideMenuInfo.length(); index++) {
            JSONObject menuGroupInfo = sideMenuInfo.getJSONObject(index);
            String menuGroupTitle = menuGroupInfo.getString("menu_group_title");
            JSONArray menuGroupContent = menuGroupInfo.getJSONArray("menu_group_items");
            SegueInfoGroup infoGroup = new SegueInfoGroup(menuGroupTitle, SegueInfo.parseJSONArray(menuGroupContent));
            sideMenuSegueList.add(infoGroup);
        }
        this.sideMenuSegueList = sideMenuSegueList;

        JSONDictionary styleInfo = info.getDictionary("styles");
        VisualStyle.instance.update(styleInfo);
    }
}
