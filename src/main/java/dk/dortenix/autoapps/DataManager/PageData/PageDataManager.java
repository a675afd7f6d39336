/*
 * Fetches the link for a named page from /page/<slug> and delivers its title, URL and popup flag
 * through PageHandler's three-argument callback. Unlike the reminder and message lookups, an empty
 * response here is an error. All three fields must be present and correctly typed, or the caller
 * gets a generic "Corrupted server response" error in place of the JSON parse detail.
 */
package dk.dortenix.autoapps.DataManager.PageData;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import org.json.JSONException;

public class PageDataManager extends BaseDataManager {

    public interface PageHandler extends BaseRequestHandler {
        void handleResponse(String title, String url, boolean popup);
    }

    public void getPageLink(String pageSlug, final PageHandler handler) {
        RequestInfo info = new RequestInfo("/page/" + pageSlug, RequestInfo.RequestType.Get, null);
        requestData(info, new ObjectRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(JSONDictionary response) {
                if (response == null) {
                    handler.handleError(new ApplicationException("Server response is empty"));
                } else {
                    // Fields are read into locals first so handleResponse runs only after all
                    // three reads succeed, and outside the try block, so an exception thrown by
                    // the caller's handler is not mistaken for a corrupted response.
                    String title;
                    String link;
                    boolean popup;
                    try {
                        title = response.getString("title");
                        link = response.getString("url");
                        popup = response.getBoolean("popup");
                    } catch (JSONException e) {
                        handler.handleError(new ApplicationException("Corrupted server response"));
                        return;
                    }
                    handler.handleResponse(title, link, popup);
                }
            }
        });
    }

}
