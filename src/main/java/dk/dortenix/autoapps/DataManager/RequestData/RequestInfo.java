/*
 * Describes one server request: the absolute URL, an optional JSON body, the verb, and whether a
 * JSON reply is expected. Relative paths get the app's server address from string resources as a
 * prefix. getMethodValue turns the enum into the verb string that RequestAsyncTask sends.
 */
package dk.dortenix.autoapps.DataManager.RequestData;

import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import org.json.JSONObject;

public class RequestInfo
{
    public final String urlString;
    public final JSONObject parameters;
    private final RequestType method;
    public final boolean isJSONResponse;

    public RequestInfo(String url, RequestType method, JSONObject parameters)
    {
        // Defaults isJSONResponse to true, so RequestManager reports a non-JSON body with a
        // success code as code 500.
        this(url, method, parameters, true);
    }

    public RequestInfo(String url, RequestType method, JSONObject parameters, boolean isJSONResponse)
    {
        // A URL starting with "http", including https, is used unchanged. "/storyline" becomes the
        // server address resource followed by "/storyline", read through Utility.context.
        if (url.startsWith("http"))
        {
            this.urlString = url;
        }
        else
        {
            this.urlString = Utility.context.getString(R.string.app_server_address) + url;
        }

        this.method = method;
        this.parameters = parameters;
        this.isJSONResponse = isJSONResponse;
    }

    public String getMethodValue()
    {
        String methodValue;
        switch (method)
        {
            case Get:
                methodValue = "GET";
                break;
            case Post:
                methodValue = "POST";
                break;
            case Delete:
                methodValue = "DELETE";
                break;
            case Insert:
                methodValue = "INSERT";
                break;
            case Update:
                methodValue = "UPDATE";
                break;
            default:
                methodValue = null;
        }

        return methodValue;
    }

    public enum RequestType
    {
        Get,
        Post,
        Delete,
        Insert,
        Update
    }
}
