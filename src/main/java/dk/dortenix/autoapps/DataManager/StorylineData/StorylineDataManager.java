/*
 * Loads storyline entries from the server and builds StorylineInfo objects for the caller's
 * handler. getStorylineList requests "/storyline" and expects a JSON array. getStorylineItem
 * requests one entry by id and expects an object. Both go through BaseDataManager.requestData, and
 * each delivers one callback: the built result or the first error.
 */
package dk.dortenix.autoapps.DataManager.StorylineData;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StorylineDataManager extends BaseDataManager
{
    public void getStorylineList(final InfoRequestHandler<List<StorylineInfo>> handler)
    {
        RequestInfo info = new RequestInfo("/storyline", RequestInfo.RequestType.Get, null);
        requestData(info, new ListRequestHandler()
        {
            @Override
            public void handleResponse(JSONArray response)
            {
                // Capacity is set to the array length because each element yields one entry.
                ArrayList<StorylineInfo> infoList = new ArrayList<>(response.length());

                try
                {
                    for (int i = 0; i < response.length(); i++)
                    {
                        // Each element is serialized and parsed again because StorylineInfo takes
                        // a JSONDictionary, not the JSONObject the array holds.
                        JSONDictionary jsonInfo = new JSONDictionary(response.getJSONObject(i).toString());
                        StorylineInfo info = new StorylineInfo(jsonInfo);
                        infoList.add(info);
                    }
                }
                catch (Exception error)
                {
                    // One malformed entry or one with an unknown type fails the whole list, and no
                    // partial list is delivered.
                    handler.handleError(error);
                    return;
                }

                handler.handleResponse(infoList);
            }

            @Override
            public void handleError(Exception error)
            {
                handler.handleError(error);
            }
        });
    }

    public void getStorylineItem(int id, final InfoRequestHandler<StorylineInfo> handler)
    {
        // The id is appended to the relative path, so id 12 requests "/storyline/item/12" on the
        // server address.
        RequestInfo info = new RequestInfo("/storyline/item/" + id, RequestInfo.RequestType.Get, null);
        requestData(info, new ObjectRequestHandler()
        {
            @Override
            public void handleResponse(JSONDictionary response)
            {
                StorylineInfo info;
                try
                {
                    info = new StorylineInfo(response);
                }
                catch (Exception error)
                {
                    handler.handleError(error);
                    return;
                }

                handler.handleResponse(info);
            }

            @Override
            public void handleError(Exception error)
            {
                handler.handleError(error);
            }
        });
    }
}
