/*
 * Loads the user's loyalty cards with a GET to /loyalty and stamps a card with a POST to
 * /loyalty/stamp carrying the scanned code. Each method passes a request description to the
 * inherited requestData. It converts the JSON that comes back into LoyaltyInfo objects and
 * forwards either the result or the error to the caller's handler. Any conversion failure is
 * reported through handleError rather than thrown.
 */
package dk.dortenix.autoapps.DataManager.LoyaltyData;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoyaltyDataManager extends BaseDataManager {

    /* --- Public methods --- */
    public void getCards(final InfoListRequestHandler<LoyaltyInfo> handler) {

        String requestURL = "/loyalty";
        RequestInfo requestInfo = new RequestInfo(requestURL, RequestInfo.RequestType.Get, null);

        requestData(requestInfo, new ListRequestHandler() {
            @Override
            public void handleResponse(JSONArray responseList) {

                // A null list reaches the caller as a null result through handleResponse, not as
                // an error.
                if (responseList == null) {
                    handler.handleResponse(null);
                    return;
                }

                LoyaltyInfo[] loyaltyInfoList = new LoyaltyInfo[responseList.length()];
                for (int i = 0; i < responseList.length(); i++) {
                    try {
                        // Each element is parsed again from its string form. One bad element ends
                        // the whole call with handleError, and no partial list is delivered.
                        JSONDictionary loyaltyData = new JSONDictionary(responseList.getString(i));
                        loyaltyInfoList[i] = new LoyaltyInfo(loyaltyData);
                    } catch (Exception e) {
                        handler.handleError(e);
                        return;
                    }
                }
                handler.handleResponse(loyaltyInfoList);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }

    public void stampCard(String stampCode, final InfoRequestHandler<LoyaltyInfo> handler) {

        JSONObject params = new JSONObject();
        try {
            params.put("qr_code", stampCode);
        } catch (Exception e) {
            // A failed put is only printed, and the request below is still sent.
            e.printStackTrace();
        }

        String requestUrl = "/loyalty/stamp";
        RequestInfo requestInfo = new RequestInfo(requestUrl, RequestInfo.RequestType.Post, params);

        requestData(requestInfo, new ObjectRequestHandler() {
            @Override
            public void handleResponse(JSONDictionary data) {

                LoyaltyInfo loyaltyInfo;

                try {
                    // The card is expected under the key card. If it is absent, null is passed in,
                    // and the resulting NullPointerException is caught below and sent to
                    // handleError.
                    loyaltyInfo = new LoyaltyInfo(data.getDictionary("card", null));
                } catch (Exception e) {
                    handler.handleError(e);
                    return;
                }
                handler.handleResponse(loyaltyInfo);
            }

            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }
        });
    }
}
