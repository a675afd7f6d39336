/*
 * Reads, saves and deletes the user's assistant record at /parking, and turns a map coordinate
 * into a street address. Reads go through the inherited cache under R.string.parking_info. A
 * successful save or delete drops that cached entry, so the next getAssistantInfo fetches fresh
 * data. Save and delete treat a false boolean reply as a failure and report "Unknown server
 * error". Address lookup returns only the first result's formatted address.
 */
package dk.dortenix.autoapps.DataManager.ParkingData;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.DataManager.RequestData.RequestManager;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class ParkingDataManager extends BaseDataManager {

    public void getAssistantInfo(final InfoRequestHandler<ParkingInfo> requestHandler) {
        RequestInfo info = new RequestInfo("/parking", RequestInfo.RequestType.Get, null);
        // This is the only request here that passes a cache key and lifetime; setAssistantInfo and
        // clearAssistantInfo remove the same key, so all three calls must keep using R.string.parking_info.
        requestData(info, R.string.parking_info, CacheManager.DataShortLifeTime, new ObjectRequestHandler() {
            @Override
            public void handleResponse(JSONDictionary response) {
                // A null response means no record is stored and is passed on as a null
                // ParkingInfo, not as an error.
                if (response == null) {
                    requestHandler.handleResponse(null);
                } else {
                    ParkingInfo info;
                    try {
                        // Any exception from ParkingInfo's constructor, such as a missing address
                        // or coordinate, goes to handleError in place of a result.
                        info = new ParkingInfo(response);
                    } catch (Exception error) {
                        requestHandler.handleError(error);
                        return;
                    }
                    requestHandler.handleResponse(info);
                }
            }

            @Override
            public void handleError(Exception error) {
                requestHandler.handleError(error);
            }
        });
    }

    public void setAssistantInfo(ParkingInfo parkingInfo, final EmptyRequestHandler requestHandler) {
        // The body comes from ParkingInfo.toJSON(), which sends the coordinate as top-level
        // latitude and longitude fields.
        RequestInfo info =
                new RequestInfo("/parking", RequestInfo.RequestType.Post, parkingInfo.toJSON());
        requestData(info, new BoolRequestHandler() {
            @Override
            public void handleError(Exception error) {
                requestHandler.handleError(error);
            }

            @Override
            public void handleResponse(boolean response) {
                if (response) {
                    // The cache is cleared only after the server confirms, so a failed save leaves
                    // the previously cached record readable.
                    cacheManager.clearValueByKey(R.string.parking_info);
                    requestHandler.handleResponse();
                } else {
                    requestHandler.handleError(new ApplicationException("Unknown server error"));
                }
            }
        });
    }

    public void clearAssistantInfo(final EmptyRequestHandler requestHandler) {
        RequestInfo info = new RequestInfo("/parking", RequestInfo.RequestType.Delete, null);
        requestData(info, new BoolRequestHandler() {
            @Override
            public void handleError(Exception error) {
                requestHandler.handleError(error);
            }

            @Override
            public void handleResponse(boolean response) {
                if (response) {
                    // This clears the cache the same way a save does; without it, getAssistantInfo
                    // could keep returning the deleted record until its short cache lifetime ran
                    // out.
                    cacheManager.clearValueByKey(R.string.parking_info);
                    requestHandler.handleResponse();
                } else {
                    requestHandler.handleError(new ApplicationException("Unknown server error"));
                }
            }
        });
    }

    public void loadAddress(LatLng location, final InfoRequestHandler<String> responseHandler) {
        // The request goes to the geocoding service (the setting R.string.geocoding_address) and not
        // the app's own server, so it is sent straight through the request manager and skips requestData.
        String link = Utility.context.getString(R.string.geocoding_address) +
                location.latitude + "," + location.longitude +
                "&key=YOUR_GOOGLE_API_KEY";
        // The link is the configured prefix, then "lat,lng" in Java's default double formatting,
        // for example 55.6761,12.5683, then the key parameter.
        RequestInfo info = new RequestInfo(link, RequestInfo.RequestType.Get, null);
        requestManager.sendAsynchronousRequest(info, new RequestManager.RequestHandler() {
            @Override
            public void handleError(Exception error) {
                responseHandler.handleError(error);
            }

            @Override
            public void handleResponse(JSONDictionary response) {
                String address;
                try {
                    // An empty results array makes getJSONObject(0) throw, so a location with no
                    // match reaches handleError rather than returning a null address.
                    address = response.getJSONArray("results").getJSONObject(0)
                            .getString("formatted_address");
                } catch (Exception error) {
                    responseHandler.handleError(error);
                    return;
                }
                responseHandler.handleResponse(address);
            }
        });
    }

}
