/*
 * Holds the fields a user fills in for a booking, checks that the required ones are set, and
 * serializes them into the JSON body that BookingDataManager.addServiceInfo posts.
 */
package dk.dortenix.autoapps.DataManager.BookingData;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.uacba.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class BookingInfo {
    public Integer departmentId;
    public Integer carId;
    public Integer currentKM;
    public Integer replacementCar;
    public String comment;
    public Date date;
    public ServiceInfo[] services;

    public JSONDictionary toJSON() {
        JSONDictionary result = new JSONDictionary();
        try {
            result.put("department_id", departmentId);
            result.put("car_id", carId);
            result.put("current_km", currentKM);

            result.put("user_preference", replacementCar);

            // The date is sent in whole seconds, so 90061500 ms becomes 90061.
            result.put("date", date.getTime() / 1000);
            if (comment == null)
                result.put("comment", "");
            else
                result.put("comment", comment);

            // Only each service's type string is sent, not the whole service object.
            JSONArray serviceInfoList = new JSONArray();
            for (ServiceInfo service : services) {
                serviceInfoList.put(service.type);
            }
            result.put("services", serviceInfoList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the string resource id of the first missing field, checked in the order car,
     * services, date, km, or null when all are set; an empty services array counts as missing.
     */
    public Integer checkAccuracy() {
        if (carId == null)
            return R.string.booking_car_error;

        if (services == null || services.length == 0)
            return R.string.booking_service_error;

        if (date == null)
            return R.string.booking_date_error;

        if (currentKM == null)
            return R.string.booking_km_error;

        return null;
    }

}
