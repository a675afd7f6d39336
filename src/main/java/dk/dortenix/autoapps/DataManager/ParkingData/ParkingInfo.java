/*
 * Models one assistant record in both directions: the JSONObject constructor reads the server
 * form, and toJSON writes the form posted back. The two forms differ. Reading accepts the
 * coordinate either nested under "location" or as top-level fields, while writing always uses the
 * top-level fields. Expiration travels as whole seconds and is held as a Date in milliseconds.
 */
package dk.dortenix.autoapps.DataManager.ParkingData;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.UtilityGroup.ApplicationException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingInfo {

    public enum AssistantType {
        WayAssistant, ParkingAssistant;
    }

    public final AssistantType type;
    public LatLng coordinate;
    public String address;
    public Date expirationTime;
    public Integer remindMinutesAmount;
    public boolean needToRemind;

    /**
     * Starts a new record with only the type set; the other fields stay null or false until the
     * caller fills them in.
     */
    public ParkingInfo(AssistantType type) {
        this.type = type;
    }

    public ParkingInfo(JSONObject info) throws JSONException, ApplicationException {
        if (info.has("location") && !info.isNull("location")) {
            JSONObject locationInfo = info.getJSONObject("location");
            coordinate = new LatLng(locationInfo.getDouble("latitude"),
                    locationInfo.getDouble("longitude"));
        } else {
            coordinate = new LatLng(info.getDouble("latitude"), info.getDouble("longitude"));
        }

        address = info.getString("address");

        if (info.has("expiration") && !info.isNull("expiration")) {
            // Server seconds are scaled to milliseconds, e.g. 90 becomes 90000; getLong makes the
            // product a long, so large values do not overflow int.
            expirationTime = new Date(1000 * info.getLong("expiration"));
        } else {
            expirationTime = null;
        }

        if (info.has("reminder") && !info.isNull("reminder")) {
            remindMinutesAmount = info.getInt("reminder");
        } else {
            remindMinutesAmount = null;
        }

        if (info.has("reminded") && !info.isNull("reminded")) {
            needToRemind = info.getBoolean("reminded");
        } else {
            // Without an explicit "reminded" flag, a reminder counts as pending whenever a minute
            // count is present.
            needToRemind = (remindMinutesAmount != null);
        }

        String typeValue = info.getString("assistant_type");
        if ("way".equals(typeValue)) {
            type = AssistantType.WayAssistant;
        } else if ("parking".equals(typeValue)) {
            type = AssistantType.ParkingAssistant;
        } else {
            // An unknown "assistant_type" value leaves type null instead of failing the parse.
            type = null;
        }
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            switch(type) {
                case WayAssistant:
                    result.put("assistant_type", "way");
                    break;
                case ParkingAssistant:
                    result.put("assistant_type", "parking");
                    break;
            }

            result.put("latitude", coordinate.latitude);
            result.put("longitude", coordinate.longitude);

            // A missing address is sent as the literal text "None", so the address key is always
            // present in the body.
            if (address == null) {
                result.put("address", "None");
            } else {
                result.put("address", address);
            }

            if (expirationTime != null) {
                // Milliseconds are divided back to whole seconds, dropping any sub-second part.
                result.put("expiration", expirationTime.getTime() / 1000);
            }

            if (remindMinutesAmount != null) {
                result.put("reminder", remindMinutesAmount);
            }

            result.put("reminded", needToRemind);

        } catch (Exception error) {
            error.printStackTrace();
        }
        return result;
    }

}
