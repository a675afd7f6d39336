/*
 * Reads one bookable service from a JSON object, with absent text defaulting to null and absent
 * flags to false; type defaults to an empty string and is the value BookingInfo.toJSON sends for
 * each chosen service.
 */
package dk.dortenix.autoapps.DataManager.BookingData;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

public class ServiceInfo {

    public final String icon;
    public final String type;
    public final String email;
    public final String title;
    public final boolean isActive;
    public final String description;
    public final boolean replacementCar;

    public ServiceInfo(JSONDictionary info) {
        this.icon = info.get("icon", null);
        this.type = info.get("type", "");
        this.email = info.get("email", null);
        this.title = info.get("title", null);
        this.isActive = info.get("active", false);
        this.description = info.get("description", null);
        this.replacementCar = info.get("replacement", false);
    }
}
