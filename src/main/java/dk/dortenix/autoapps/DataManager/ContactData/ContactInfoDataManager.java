/*
 * Loads phone numbers, email addresses and the location from the server and converts them into the
 * inner Info and NavigationInfo types. The phone and email calls share one path that requests a
 * list and keeps only the active entries. The location call requests a single object and wraps it
 * in a one-element list. Every adapter forwards either the parsed list or the first error to the
 * caller's handler.
 */
package dk.dortenix.autoapps.DataManager.ContactData;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoDataManager extends BaseDataManager {

    public void getCallInfo(final InfoRequestHandler<ArrayList<Info>> handler) {
        getInfo("phones", handler);
    }

    public void getEmailInfo(final InfoRequestHandler<ArrayList<Info>> handler) {
        getInfo("emails", handler);
    }

    /**
     * requestFiled is appended to the path, so phones requests /contact/info/phones and emails
     * requests /contact/info/emails.
     */
    private void getInfo(String requestFiled, final InfoRequestHandler<ArrayList<Info>> handler) {
        RequestInfo info = new RequestInfo("/contact/info/" + requestFiled, RequestInfo.RequestType.Get, null);
        requestData(info,  new BaseDataManager.ListRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(JSONArray response) {
                ArrayList<Info> infoList = new ArrayList<Info>(response.length());
                try {
                    // A single bad entry, such as one without a value, stops the loop and reports
                    // the error instead of returning a partial list.
                    for (int index = 0; index < response.length(); index++) {
                        JSONObject jsonInfo = response.getJSONObject(index);
                        Info callInfo = new Info(jsonInfo);
                        if (callInfo.active)
                            infoList.add(callInfo);
                    }
                } catch (Exception error) {
                    handler.handleError(error);
                    return;
                }
                handler.handleResponse(infoList);
            }
        });
    }

    public void getNavigationInfo(final BaseDataManager.InfoRequestHandler<ArrayList<NavigationInfo>> handler) {
        RequestInfo info = new RequestInfo("/contact/info/locations", RequestInfo.RequestType.Get, null);
        requestData(info,  new BaseDataManager.ObjectRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(@Nullable JSONDictionary response) {
                // A null reply is forwarded as a null list, not as an empty one.
                if (response == null) {
                    handler.handleResponse(null);
                    return;
                }

                ArrayList<NavigationInfo> infoList = new ArrayList<NavigationInfo>(response.length());
                try {
                    NavigationInfo navigationInfo = new NavigationInfo(response);
                    infoList.add(navigationInfo);
                } catch (Exception error) {
                    handler.handleError(error);
                    return;
                }
                handler.handleResponse(infoList);
            }
        });
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing
     * ContactInfoDataManager; value is required, title defaults to an empty string and active
     * defaults to true.
     */
    public class Info {
        public final String title;
        public final String value;
        public final boolean active;

        public Info(JSONObject objectInfo) throws JSONException {
            // The JSONObject is re-read through its JSON text, so the same JSONDictionary defaults
            // apply as in the other constructor.
            JSONDictionary info = new JSONDictionary(objectInfo.toString());
            title = info.get("title", "");
            value = info.getString("value");
            active = info.get("active", true);
        }

        public Info(JSONDictionary info) throws JSONException {
            title = info.get("title", "");
            value = info.getString("value");
            active = info.get("active", true);
        }
    }

    /**
     * Both the address and position objects are required; within address, missing parts become
     * empty strings, while a missing latitude or longitude throws.
     */
    public class NavigationInfo {
        public final String address;
        public final String zipCode;
        public final String city;
        public final LatLng location;

        public NavigationInfo(JSONDictionary info) throws JSONException {
            JSONDictionary addressInfo = info.getDictionary("address");
            address = addressInfo.get("address", "");
            zipCode = addressInfo.get("zip", "");
            city = addressInfo.get("city", "");
            JSONDictionary locationInfo = info.getDictionary("position");
            location = new LatLng(locationInfo.getDouble("latitude"), locationInfo.getDouble("longitude"));
        }
    }

}
