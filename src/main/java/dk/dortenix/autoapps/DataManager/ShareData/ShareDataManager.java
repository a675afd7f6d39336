/*
 * Shortens a link through the shortener service whose address is in string resources, appending
 * the URL-encoded full link. The result comes back without its scheme. The request is flagged as
 * non-JSON and goes through BaseDataManager.requestData with a string handler, and errors pass
 * straight to the caller.
 */
package dk.dortenix.autoapps.DataManager.ShareData;

import android.net.Uri;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class ShareDataManager extends BaseDataManager
{
    public void shortLink(final String fullLink, final InfoRequestHandler<String> handler)
    {
        final RequestInfo info = new RequestInfo(Utility.context.getString(R.string.share_shortener_address) + Uri.encode(fullLink), RequestInfo.RequestType.Get, null, false);
        requestData(info, new StringRequestHandler()
        {
            @Override
            public void handleResponse(String response)
            {
                if (response.startsWith("http://"))
                {
                    handler.handleResponse(response.substring(7));
                }
                else if (response.startsWith("https://"))
                {
                    handler.handleResponse(response.substring(8));
                }
                else
                {
                    handler.handleResponse(response);
                }
            }

            @Override
            public void handleError(Exception error)
            {
                handler.handleError(error);
            }
        });
    }
}
