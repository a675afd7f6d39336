/*
 * Fetches the bookable services and posts new bookings through the shared requestData of
 * BaseDataManager, and turns the JSON replies into typed results for the caller's handler. Each
 * public method builds a RequestInfo and hands requestData an adapter handler. That adapter
 * forwards exactly one outcome, either a parsed value or an error.
 */
package dk.dortenix.autoapps.DataManager.BookingData;

import android.support.annotation.Nullable;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

public class BookingDataManager extends BaseDataManager {

    public void getServiceList(final BaseDataManager.InfoRequestHandler<ServiceInfoCollection> handler) {
        getServiceList(null, handler);
    }
    /**
     * A department id is appended to the path, so 7 gives /info/services/7; null asks for the
     * unfiltered list.
     */
    public void getServiceList(Integer departmentID, final BaseDataManager.InfoRequestHandler<ServiceInfoCollection> handler) {
        RequestInfo requestInfo;
        if (departmentID == null)
            requestInfo = new RequestInfo("/info/services", RequestInfo.RequestType.Get, null);
        else
            requestInfo = new RequestInfo("/info/services/" + departmentID, RequestInfo.RequestType.Get, null);

        requestData(requestInfo, new BaseDataManager.ObjectRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(@Nullable JSONDictionary response) {
                ServiceInfoCollection infoCollection;
                // Any failure to parse the reply, including a null reply or a missing array, goes
                // to handleError instead of handleResponse.
                try {
                    infoCollection = new ServiceInfoCollection(response);
                } catch (Exception error) {
                    handler.handleError(error);
                    return;
                }
                handler.handleResponse(infoCollection);
            }
        });
    }

    public void addServiceInfo(BookingInfo info, final BaseDataManager.EmptyRequestHandler handler) {
        RequestInfo requestInfo = new RequestInfo("/book", RequestInfo.RequestType.Post, info.toJSON());
        requestData(requestInfo, new BaseDataManager.BoolRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(boolean response) {
                // A false reply carries no reason from the server, so it is turned into an
                // ApplicationException for the caller.
                if (response)
                    handler.handleResponse();
                else
                    handler.handleError(new ApplicationException("Unknown server error"));
            }
        });
    }
}
