/*
 * Sends a RequestInfo on a RequestAsyncTask and turns the outcome into exactly one RequestHandler
 * callback on the main thread. Transport failures are mapped to errors and a body that parses as
 * JSON is passed through. Any other body is wrapped in a dictionary holding a "code" and the raw
 * "data". The current accessToken is captured when each request starts.
 */
package dk.dortenix.autoapps.DataManager.RequestData;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.io.IOException;

public class RequestManager
{
    public interface RequestHandler
    {
        void handleResponse(JSONDictionary response);

        void handleError(Exception error);
    }

    /**
     * When null, requests go out without an Authorization header. Changing it affects only tasks
     * created afterwards.
     */
    public String accessToken = null;

    public void sendAsynchronousRequest(final RequestInfo info, final RequestHandler handler)
    {
        RequestAsyncTask task = new RequestAsyncTask(info, accessToken)
        {
            @Override
            void completeRequest(String response, int responseCode, Exception responseError)
            {
                if (responseError != null)
                {
                    // IOException covers OkHttp connection and read failures. It is replaced by
                    // ConnectException, whose text is the localized server message.
                    if (responseError instanceof IOException)
                    {
                        handler.handleError(new ConnectException());
                    }
                    else
                    {
                        handler.handleError(responseError);
                    }
                }
                else
                {
                    JSONDictionary jsonResponse;
                    try
                    {
                        // A body that parses is returned as is, whatever the HTTP status code, and
                        // no "code" entry is added.
                        jsonResponse = new JSONDictionary(response);
                    }
                    catch (Exception error)
                    {
                        jsonResponse = new JSONDictionary();

                        try
                        {
                            // The body is not JSON. If the code is 100–399 and JSON was expected,
                            // the code becomes 500, so a 200 HTML page reads as a server error.
                            // Otherwise the real code is kept: a 404 stays 404, and a plain-text
                            // 200 stays 200 when isJSONResponse is false.
                            if (responseCode >= 100 && responseCode < 400  && info.isJSONResponse)
                            {
                                jsonResponse.put("code", 500); // non-JSON body where JSON was expected
                            }
                            else
                            {
                                jsonResponse.put("code", responseCode);
                            }

                            jsonResponse.put("data", response);
                        }
                        catch (Exception jsonException)
                        {
                            // If building the wrapper fails, the error path is used and
                            // handleResponse is skipped.
                            handler.handleError(jsonException);
                            return;
                        }
                    }

                    handler.handleResponse(jsonResponse);
                }
            }
        };

        task.execute();
    }
}
