/*
 * Runs one HTTP request off the main thread with OkHttp, then hands the raw body, status code or
 * caught exception to the subclass's completeRequest on the main thread. doInBackground stores its
 * results in three fields, and onPostExecute later reads them. When a request fails, responseError
 * is set and the other fields keep only what was assigned before the throw.
 */
package dk.dortenix.autoapps.DataManager.RequestData;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class RequestAsyncTask extends AsyncTask<Void, Void, Void>
{
    private RequestInfo requestInfo;
    private String accessToken;

    private String response;
    private int responseCode;
    private Exception responseError;

    RequestAsyncTask(RequestInfo info, String accessToken)
    {
        this.requestInfo = info;
        this.accessToken = accessToken;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            OkHttpClient client = new OkHttpClient();

            // A null body is passed when there are no JSON parameters. OkHttp accepts that for GET
            // but throws for verbs that need a body, and that throw is caught below.
            RequestBody requestBody = null;
            if (requestInfo.parameters != null)
            {
                MediaType typeJSON = MediaType.parse("application/json; charset=utf-8");
                requestBody = RequestBody.create(typeJSON, requestInfo.parameters.toString());
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(requestInfo.urlString)
                    .method(requestInfo.getMethodValue(), requestBody);

            // The token is sent as a bearer Authorization header only when the caller supplied
            // one.
            if (accessToken != null)
            {
                requestBuilder.header("Authorization", "Bearer " + accessToken);
            }

            Request request = requestBuilder.build();

            Response okResponse = client.newCall(request).execute();

            response = okResponse.body().string();
            responseCode = okResponse.code();
        }
        catch (Exception error)
        {
            // Failures of any kind, network or otherwise, are stored rather than thrown, so they
            // are delivered on the main thread.
            responseError = error;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // onPostExecute runs on the UI thread, so completeRequest implementations may touch views.
        completeRequest(response, responseCode, responseError);
    }

    abstract void completeRequest(String response, int responseCode, Exception responseError);
}
