/*
 * Parses the reply of the service list request into an array of services and an array of
 * serviceable time slots. Both the services and serviceable_hours arrays are required. A missing
 * key or a bad element throws out of the constructor, and BookingDataManager reports that as an
 * error.
 */
package dk.dortenix.autoapps.DataManager.BookingData;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceInfoCollection {
    public final ServiceInfo[] serviceList;
    public final ServiceTimeInfo[] timeList;

    public ServiceInfoCollection(JSONDictionary info) throws JSONException, ParseException {
        JSONArray serviceInfoList = info.getJSONArray("services");
        serviceList = new ServiceInfo[serviceInfoList.length()];
        for (int index = 0; index < serviceInfoList.length(); index++) {
            // Each element is read as text and parsed again into a JSONDictionary, so the
            // ServiceInfo reader can be used.
            JSONDictionary serviceInfo = new JSONDictionary(serviceInfoList.getString(index));
            serviceList[index] = new ServiceInfo(serviceInfo);
        }

        JSONArray serviceTimeInfoList = info.getJSONArray("serviceable_hours");
        timeList = new ServiceTimeInfo[serviceTimeInfoList.length()];
        for (int index = 0; index < serviceTimeInfoList.length(); index++) {
            JSONDictionary timeInfo = new JSONDictionary(serviceTimeInfoList.getString(index));
            timeList[index] = new ServiceTimeInfo(timeInfo);
        }
    }
}
