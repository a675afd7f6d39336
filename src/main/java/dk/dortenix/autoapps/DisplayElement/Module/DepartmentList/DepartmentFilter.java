/*
 * One department filter choice for a list popup, built from a JSON object's id and name, plus one
 * shared no-filter entry whose id is null and whose name is a fixed label.
 */
package dk.dortenix.autoapps.DisplayElement.Module.DepartmentList;

import dk.dortenix.autoapps.UtilityGroup.Popup.ListPopup;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentFilter implements ListPopup.Content {

    /**
     * Callers compare against this instance by reference, and the private constructor keeps it the
     * only no-filter object.
     */
    public final static DepartmentFilter noneFilter = new DepartmentFilter();

    public final Integer id;
    public final String name;

    public DepartmentFilter(JSONObject info) throws JSONException {
        this.id = info.getInt("id");
        this.name = info.getString("name");
    }

    private DepartmentFilter() {
        this.id = null;
        this.name = "Alle mærker";
    }

    @Override
    public String getName() {
        return this.name;
    }

}
