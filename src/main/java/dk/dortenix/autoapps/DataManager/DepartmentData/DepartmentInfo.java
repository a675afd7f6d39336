/*
 * Reads a department summary from a JSON object, with location and distance optional, and defines
 * equality by id alone.
 */
package dk.dortenix.autoapps.DataManager.DepartmentData;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentInfo {
    public final Integer id;
    public final String icon;
    public final String title;
    public final String address;
    public final String zipCode;
    public final String city;
    @Nullable
    public final LatLng coordinate;
    @Nullable
    public final Integer distance;

    DepartmentInfo(JSONObject info) throws JSONException {
        id = info.getInt("id");
        icon = info.getString("icon");
        String title = info.getString("title");
        if (title == null)
            this.title = "";
        else
            this.title = title;
        address = info.getString("address");
        zipCode = info.getString("zip");
        city = info.getString("city");

        // An absent or JSON-null location or distance leaves the field null instead of throwing.
        if (info.has("location") && !info.isNull("location")) {
            JSONObject coordinateInfo = info.getJSONObject("location");
            double latitude = coordinateInfo.getDouble("latitude");
            double longitude = coordinateInfo.getDouble("longitude");
            coordinate = new LatLng(latitude, longitude);
        } else
            coordinate = null;

        if (info.has("distance") && !info.isNull("distance"))
            distance = info.getInt("distance");
        else
            distance = null;
    }

    /**
     * Compares only ids, so a cached DepartmentFullInfo equals the same department in a fresh
     * list, which DepartmentDataManager.getCurrentDepartment relies on. An argument that is not a
     * department fails the cast and falls back to identity, and a null argument ends in false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual;
        try {
            DepartmentInfo checkInfo = (DepartmentInfo) obj;
            isEqual = (id == null) ? false : id.equals(checkInfo.id);
        } catch (Exception ex) {
            isEqual = super.equals(obj);
        }
        return isEqual;
    }
}
