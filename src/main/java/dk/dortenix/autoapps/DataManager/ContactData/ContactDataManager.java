/*
 * Loads the contact menu entries from the server and hands the caller only the active ones as
 * SegueInfo objects. The request goes through BaseDataManager.requestData with a list handler, and
 * the adapter forwards exactly one outcome per request.
 */
package dk.dortenix.autoapps.DataManager.ContactData;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ContactDataManager extends BaseDataManager {

    public interface MenuRequestHandler extends BaseDataManager.BaseRequestHandler {
        void handleResponse(List<SegueInfo> menuList);
    }

    public void getContactMenu(final MenuRequestHandler handler) {
        RequestInfo info = new RequestInfo("/contact/menu", RequestInfo.RequestType.Get, null);
        requestData(info, new BaseDataManager.ListRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(JSONArray response) {
                // A null reply is passed on as a null list rather than an empty one.
                if (response == null) {
                    handler.handleResponse(null);
                    return;
                }

                ArrayList<SegueInfo> menuInfoList = new ArrayList<SegueInfo>(response.length());
                // One malformed entry aborts the whole list: the caller gets the error and no
                // partial menu.
                try {
                    for (int infoIndex = 0; infoIndex < response.length(); infoIndex++) {
                        JSONDictionary info = new JSONDictionary(response.getString(infoIndex));
                        SegueInfo menuInfo = new SegueInfo(info);
                        // Inactive entries are dropped, so the list may be shorter than the reply.
                        if (menuInfo.active)
                            menuInfoList.add(menuInfo);
                    }
                } catch (Exception error) {
                    handler.handleError(error);
                    return;
                }
                handler.handleResponse(menuInfoList);
            }
        });
    }

}
