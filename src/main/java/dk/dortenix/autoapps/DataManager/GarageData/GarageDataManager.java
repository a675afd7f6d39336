/*
 * Calls the garage endpoints of the server. Each method builds a RequestInfo from a path, a verb
 * and an optional body and passes it to the inherited requestData with a handler that matches the
 * response shape. That handler forwards the outcome to the caller's handler. List and object
 * responses become CarInfo objects, an empty response hands back the caller's own CarInfo, and a
 * boolean false becomes an ApplicationException. Request errors pass through unchanged, and the
 * class keeps no state between calls.
 */
package dk.dortenix.autoapps.DataManager.GarageData;

import android.net.Uri;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.ArrayList;

import org.json.JSONArray;

public class GarageDataManager extends BaseDataManager {

    /**
     * Loads every car in the garage, keeping the order of the server's array.
     */
    public void getCarList(final InfoRequestHandler<ArrayList<CarInfo>> handler) {
        RequestInfo requestInfo = new RequestInfo("/garage", RequestInfo.RequestType.Get, null);
        requestData(requestInfo, new ListRequestHandler() {
            @Override
            public void handleResponse(JSONArray response) {
                ArrayList<CarInfo> infoArray = new ArrayList<>(response.length());
                try {
                    // Each element is turned back into text to build a JSONDictionary. If any
                    // element fails, the whole list is dropped: with three cars and a bad second
                    // one, the caller gets only handleError.
                    for (int i = 0; i < response.length(); i++) {
                        JSONDictionary json = new JSONDictionary(response.getJSONObject(i).toString());
                        CarInfo info = new CarInfo(json);
                        infoArray.add(info);
                    }
                } catch (Exception exp) {
                    handler.handleError(exp);
                    return;
                }

                handler.handleResponse(infoArray);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Fetches one car by id; the whole response is read as the car, so its plate comes from
     * plate_number.
     */
    public void getCar(int id, final InfoRequestHandler<CarInfo> handler) {
        RequestInfo requestInfo = new RequestInfo("/garage/car/" + id, RequestInfo.RequestType.Get, null);
        requestData(requestInfo, new ObjectRequestHandler() {
            @Override
            public void handleResponse(JSONDictionary response) {
                CarInfo carInfo = new CarInfo(response);

                handler.handleResponse(carInfo);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Looks up car data by plate; a null response is passed on as a null car, not as an error.
     */
    public void searchCar(final String plateNumber, final InfoRequestHandler<CarInfo> handler) {
        // The plate is encoded as one path segment, so characters such as spaces or "/" keep
        // the URL intact.
        RequestInfo requestInfo = new RequestInfo("/car/plate/lookup/" + Uri.encode(plateNumber),
                RequestInfo.RequestType.Get, null);

        requestData(requestInfo, new ObjectRequestHandler() {
            @Override
            public void handleResponse(JSONDictionary dictionary) {
                if (dictionary == null) {
                    handler.handleResponse(null);
                    return;
                }

                CarInfo info;
                try {
                    // The car details sit under car_type_information, and the searched plate is
                    // passed in so it overrides any plate there. A missing block or a failed parse
                    // goes to handleError.
                    JSONDictionary carInfo = dictionary.getDictionary("car_type_information");
                    info = new CarInfo(plateNumber, carInfo);
                } catch (Exception e) {
                    handler.handleError(e);
                    return;
                }

                handler.handleResponse(info);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Posts the car's toJSON. On success the caller gets back the same CarInfo object with no
     * server data read into it, so its id is unchanged.
     */
    public void addCar(final CarInfo carInfo, final InfoRequestHandler<CarInfo> handler) {
        RequestInfo requestInfo = new RequestInfo("/garage/car", RequestInfo.RequestType.Post, carInfo.toJSON());
        requestData(requestInfo, new EmptyRequestHandler() {
            @Override
            public void handleResponse() {
                handler.handleResponse(carInfo);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Posts toJSON to the car's own path. A false answer becomes an ApplicationException, so the
     * caller has a single failure path.
     */
    public void updateCar(final CarInfo carInfo, final EmptyRequestHandler handler) {
        RequestInfo requestInfo = new RequestInfo("/garage/car/" + carInfo.id,
                RequestInfo.RequestType.Post, carInfo.toJSON());
        requestData(requestInfo, new BoolRequestHandler() {
            @Override
            public void handleResponse(boolean success) {
                if (success) {
                    handler.handleResponse();
                } else {
                    handler.handleError(new ApplicationException("Unknown server error"));
                }
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Same flow as updateCar, with the same toJSON body sent to the serviceinfo subpath.
     */
    public void updateCarService(final CarInfo carInfo, final EmptyRequestHandler handler) {
        RequestInfo requestInfo = new RequestInfo("/garage/car/" + carInfo.id + "/serviceinfo",
                RequestInfo.RequestType.Post, carInfo.toJSON());
        requestData(requestInfo, new BoolRequestHandler() {
            @Override
            public void handleResponse(boolean success) {
                if (success) {
                    handler.handleResponse();
                } else {
                    handler.handleError(new ApplicationException("Unknown server error"));
                }
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    /**
     * Sends a DELETE to the car's path with the toJSON body attached; false is reported as an
     * error, as in the update calls.
     */
    public void deleteCar(final CarInfo carInfo, final EmptyRequestHandler handler) {
        RequestInfo requestInfo = new RequestInfo("/garage/car/" + carInfo.id,
                RequestInfo.RequestType.Delete, carInfo.toJSON());
        requestData(requestInfo, new BoolRequestHandler() {
            @Override
            public void handleResponse(boolean success) {
                if (success) {
                    handler.handleResponse();
                } else {
                    handler.handleError(new ApplicationException("Unknown server error"));
                }
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }
}
