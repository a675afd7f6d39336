/*
 * Sends server requests for subclasses, answers from a shared cache when it can, and passes each
 * JSON reply to a typed handler. requestData checks the cache first. It then loads the access
 * token from storage if none is set, and sends the request asynchronously. A reply with code 401
 * wipes the cache and opens InitActivity. Other replies are cached, when a key was given and the
 * code is a success, and then passed to handleRequestResponse. That method picks the handler by
 * its interface, converts the "data" field to the matching type, and turns error codes or
 * unreadable data into an exception for handleError.
 */
package dk.dortenix.autoapps.DataManager;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import dk.dortenix.autoapps.DataManager.RequestData.RequestException;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.DataManager.RequestData.RequestManager;
import dk.dortenix.autoapps.InitActivity;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseDataManager
{
    /**
     * Both managers are static, so every subclass shares one access token and one cache.
     */
    protected static final RequestManager requestManager = new RequestManager();
    protected static final CacheManager cacheManager = new CacheManager();

    protected void requestData(RequestInfo requestInfo, final BaseRequestHandler responseHandler)
    {
        // A null cache key skips both the cache lookup and the cache write, so the lifetime of 0
        // is never used.
        requestData(requestInfo, null, 0, responseHandler);
    }

    protected void requestData(RequestInfo requestInfo, final Integer cacheKey, final long cacheDataLife, final BaseRequestHandler responseHandler)
    {
        // Parameters and response bodies are not logged, as they carry tokens and personal data.
        Log.i("autoapp_log", "Send request to " + requestInfo.urlString);

        if (cacheKey != null)
        {
            // getValueByKey returns null for a missing, expired or unparseable entry, so all of
            // these fall through to the network.
            JSONDictionary cacheValue = cacheManager.getValueByKey(cacheKey);
            if (cacheValue != null)
            {
                Log.i("autoapp_log", "Get result from cache");
                // A cache hit calls the handler synchronously, before requestData returns, and
                // sends no request.
                handleRequestResponse(cacheValue, responseHandler);
                return;
            }
        }

        if (requestManager.accessToken == null)
        {
            // The token is loaded once and kept in the request manager. If nothing is stored it
            // stays null and the request is still sent.
            requestManager.accessToken = cacheManager.getStringByKey(R.string.access_token, null);
            Log.i("autoapp_log", "No access token - " + (requestManager.accessToken == null ? "not stored" : "loaded from cache"));
        }

        requestManager.sendAsynchronousRequest(requestInfo, new RequestManager.RequestHandler()
        {
            public void handleError(Exception error)
            {
                responseHandler.handleError(error);
            }

            public void handleResponse(JSONDictionary jsonResponse)
            {
                // A reply without a "code" field counts as 400, so it is treated as an error.
                Log.i("autoapp_log", "Get server response code " + jsonResponse.get("code", 400));

                if (jsonResponse.get("code", 400) == 401)
                {
                    // Clearing all values also removes the stored token, since it lives in the
                    // same preference file. The response handler is not called in this branch, so
                    // the caller gets neither a result nor an error.
                    cacheManager.clearAllValues();
                    Intent loginIntent = new Intent(Utility.context, InitActivity.class);
                    Utility.context.startActivity(loginIntent);
                }
                else
                {
                    // Only success responses (codes 100 to 399) are cached; an error is not replayed.
                    int responseCode = jsonResponse.get("code", 400);
                    if (cacheKey != null && responseCode >= 100 && responseCode < 400)
                    {
                        cacheManager.setValueByKey(cacheKey, jsonResponse, cacheDataLife);
                    }

                    handleRequestResponse(jsonResponse, responseHandler);
                }
            }
        });
    }

    /**
     * The first matching interface in this chain wins. For example, {"code":200,"data":"abc"} with
     * a StringRequestHandler delivers "abc". {"code":404,"message":"Not found"} delivers
     * RequestException(404, "Not found"), and a reply with no message uses "Unknown error". Codes
     * below 100 are also treated as errors.
     */
    private void handleRequestResponse(JSONDictionary jsonResponse, BaseRequestHandler responseHandler)
    {
        final int ERROR_STATUS_MIN = 400;

        int responseCode = jsonResponse.get("code", ERROR_STATUS_MIN);
        if (responseCode >= 100 && responseCode < ERROR_STATUS_MIN)
        {
            try
            {
                if (responseHandler instanceof StringRequestHandler)
                {
                    StringRequestHandler stringRequestHandler = (StringRequestHandler)responseHandler;
                    String response = null;

                    // A missing or JSON-null "data" gives the string handler null instead of
                    // throwing.
                    if (!jsonResponse.isNull("data"))
                    {
                        response = jsonResponse.getString("data");
                    }

                    stringRequestHandler.handleResponse(response);
                }
                else if (responseHandler instanceof IntRequestHandler)
                {
                    IntRequestHandler intRequestHandler = (IntRequestHandler)responseHandler;
                    // The int, double and bool handlers have no null case. A JSONException while
                    // reading "data" ends in the "Server response data corrupted" error below.
                    int response = jsonResponse.getInteger("data");

                    intRequestHandler.handleResponse(response);
                }
                else if (responseHandler instanceof DoubleRequestHandler)
                {
                    DoubleRequestHandler doubleRequestHandler = (DoubleRequestHandler)responseHandler;
                    double response = jsonResponse.getDouble("data");

                    doubleRequestHandler.handleResponse(response);
                }
                else if (responseHandler instanceof BoolRequestHandler)
                {
                    BoolRequestHandler boolRequestHandler = (BoolRequestHandler)responseHandler;
                    boolean response = jsonResponse.getBoolean("data");

                    boolRequestHandler.handleResponse(response);
                }
                else if (responseHandler instanceof ObjectRequestHandler)
                {
                    ObjectRequestHandler objectRequestHandler = (ObjectRequestHandler)responseHandler;

                    // Both checks are needed so that a missing field and an explicit null both
                    // give the handler null instead of an exception.
                    if (jsonResponse.has("data") && !jsonResponse.isNull("data"))
                    {
                        JSONDictionary response = jsonResponse.getDictionary("data");
                        objectRequestHandler.handleResponse(response);
                    }
                    else
                    {
                        objectRequestHandler.handleResponse(null);
                    }
                }
                else if (responseHandler instanceof ListRequestHandler)
                {
                    ListRequestHandler listRequestHandler = (ListRequestHandler)responseHandler;

                    if (jsonResponse.has("data") && !jsonResponse.isNull("data"))
                    {
                        JSONArray response = jsonResponse.getJSONArray("data");
                        listRequestHandler.handleResponse(response);
                    }
                    else
                    {
                        listRequestHandler.handleResponse(null);
                    }
                }
                else if (responseHandler instanceof EmptyRequestHandler)
                {
                    EmptyRequestHandler emptyHandler = (EmptyRequestHandler)responseHandler;
                    emptyHandler.handleResponse();
                }
                else
                {
                    // InfoRequestHandler and InfoListRequestHandler are not in this chain, so
                    // passing one of them directly ends here.
                    responseHandler.handleError(new ApplicationException("Unknown response handler"));
                }
            }
            catch (JSONException error)
            {
                Exception dataError = new ApplicationException("Server response data corrupted");
                responseHandler.handleError(dataError);
            }
        }
        else
        {
            String message = jsonResponse.get("message", "Unknown error");

            Exception error = new RequestException(responseCode, message);
            responseHandler.handleError(error);
        }
    }

    /**
     * Every handler reports failures through this one method. Each sub-interface adds one typed
     * handleResponse.
     */
    protected interface BaseRequestHandler
    {
        void handleError(Exception error);
    }

    protected interface IntRequestHandler extends BaseRequestHandler
    {
        void handleResponse(int response);
    }

    protected interface DoubleRequestHandler extends BaseRequestHandler
    {
        void handleResponse(double response);
    }

    public interface BoolRequestHandler extends BaseRequestHandler
    {
        void handleResponse(boolean response);
    }

    protected interface StringRequestHandler extends BaseRequestHandler
    {
        void handleResponse(String response);
    }

    protected interface ListRequestHandler extends BaseRequestHandler
    {
        void handleResponse(@Nullable JSONArray response);
    }

    protected interface ObjectRequestHandler extends BaseRequestHandler
    {
        void handleResponse(@Nullable JSONDictionary response);
    }

    public interface EmptyRequestHandler extends BaseRequestHandler
    {
        void handleResponse();
    }

    public interface InfoRequestHandler<ResponseObject> extends BaseRequestHandler
    {
        void handleResponse(@Nullable ResponseObject response);
    }

    public interface InfoListRequestHandler<ResponseObject> extends BaseRequestHandler
    {
        void handleResponse(@Nullable ResponseObject[] response);
    }
}
