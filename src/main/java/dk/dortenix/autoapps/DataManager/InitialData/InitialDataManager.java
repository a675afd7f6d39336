/*
 * Runs app start-up against the server. registerDevice reuses a cached access token, or registers
 * a fresh random UUID to obtain one. getTrackId then fetches the config and caches the splash
 * link, track id, app name and store links. If the config says the server holds no push token, the
 * Firebase token is found or awaited and sent with retries; RegisterHandler is told of completion
 * without waiting for that. The inherited cacheManager and requestManager carry state between the
 * steps.
 */
package dk.dortenix.autoapps.DataManager.InitialData;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestException;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.Notification.NotificationService;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialDataManager extends BaseDataManager {
    /**
     * Static, so it holds for the whole process; true until a config answer sets it from its
     * reminders field.
     */
    private static boolean activeReminders = true;

    /**
     * Getters return what the last config answer cached, or null before one has arrived; only
     * getTrackId calls the private setters.
     */
    public String getSplashLink() {
        return cacheManager.getStringByKey(R.string.splash_link, null);
    }

    public static String getAppName() {
        return cacheManager.getStringByKey(R.string.app_name_cache, null);
    }

    private static void setAppName(String name) {
        cacheManager.setStringByKey(R.string.app_name_cache, name);
    }

    public static String getAndroidMarketLink() {
        return cacheManager.getStringByKey(R.string.android_market_link_cache, null);
    }

    private static void setAndroidMarketLink(String link) {
        cacheManager.setStringByKey(R.string.android_market_link_cache, link);
    }

    public static String getiOSMarketLink() {
        return cacheManager.getStringByKey(R.string.ios_market_link_cache, null);
    }

    private static void setiOSMarketLink(String link) {
        cacheManager.setStringByKey(R.string.ios_market_link_cache, link);
    }

    public static boolean needShowReminders() {
        return activeReminders;
    }

    /**
     * A cached access token skips registration and goes straight to the config request. Otherwise
     * a new UUID is sent; it is never stored, so each run without a cached token registers a
     * different uuid.
     */
    public void registerDevice(final RegisterHandler registerHandler) {
        String accessToken = cacheManager.getStringByKey(R.string.access_token, null);
        if (accessToken != null) {
            requestManager.accessToken = accessToken;
            getTrackId(registerHandler);
        } else {
            String deviceToken = UUID.randomUUID().toString();
            sendRegisterRequest(registerHandler, deviceToken);
        }
    }

    private void sendRegisterRequest(final RegisterHandler registerHandler, final String deviceToken) {
        JSONObject params = new JSONObject();
        String apiKey = Utility.context.getString(R.string.app_api_key);
        try {
            params.put("api_key", apiKey);
            params.put("uuid", deviceToken);
            params.put("os_type", 2);
            // Scales the 160 baseline by the device scale and truncates: a scale of 1.5 gives 240
            // and 2.0 gives 320.
            int density = (int) (160.0F * Utility.deviceScale);
            params.put("density", density);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestInfo requestInfo = new RequestInfo("/register", RequestInfo.RequestType.Post, params);

        requestData(requestInfo, new StringRequestHandler() {
            @Override
            public void handleResponse(String response) {
                // The response text is the access token; it is cached for later starts and set on
                // requestManager before the config request.
                cacheManager.setStringByKey(R.string.access_token, response);
                requestManager.accessToken = response;
                getTrackId(registerHandler);
            }

            @Override
            public void handleError(Exception error) {
                registerHandler.handleError(error);
            }
        });
    }

    /**
     * A cached push token is used first; Firebase is asked only when none is cached, and its
     * answer is cached before use.
     */
    private void checkNotificationRegistration() {
        String updatedToken = cacheManager.getStringByKey(R.string.device_token, null);
        if (updatedToken == null) {
            updatedToken = FirebaseInstanceId.getInstance().getToken();
            cacheManager.setStringByKey(R.string.device_token, updatedToken);
        }

        // With no token yet, a delegate on NotificationService reruns this method from
        // tokenDidUpdate, so the send is deferred until then.
        if (updatedToken == null) {
            NotificationService.delegate = new NotificationService.Delegate() {
                @Override
                public void tokenDidUpdate() {
                    checkNotificationRegistration();
                }
            };
        } else {
            sendRegisterNotificationRequest(updatedToken, 3);
        }
    }

    /**
     * Sends the push token at most attempts times; a token still unsent is sent again at the next
     * start, as the config then reports that the server has none.
     */
    private void sendRegisterNotificationRequest(final String deviceToken, final int attempts) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("device_token", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestInfo requestInfo = new RequestInfo("/register/devicetoken", RequestInfo.RequestType.Post, jObject);

        // Success needs no action. Starting from 3 attempts, repeated failures give at most three
        // sends, counting 3, 2, 1.
        requestData(requestInfo, new EmptyRequestHandler() {
            @Override
            public void handleResponse() {
            }

            @Override
            public void handleError(Exception exp) {
                // A 400 answer is not retried
                if ((exp instanceof RequestException) && ((RequestException) exp).code == 400)
                    return;

                // Any other failure retries until the attempts are used up.
                if (attempts > 1)
                    sendRegisterNotificationRequest(deviceToken, attempts - 1); // retry
            }
        });
    }

    private void getTrackId(final RegisterHandler registerHandler) {
        // The current time in whole seconds goes into the path, e.g. 1,000,000 ms gives
        // /config/1000.
        long timestamp = Calendar.getInstance().getTime().getTime() / 1000;
        RequestInfo requestInfo = new RequestInfo("/config/" + timestamp, RequestInfo.RequestType.Get, null);

        requestData(requestInfo, new ObjectRequestHandler() {
            @Override
            public void handleResponse(JSONDictionary jsonResponse) {
                String splash = null;
                String trackId = null;
                boolean serverHasToken = false;
                // Values are cached as soon as each is read. If a later getString fails, the
                // earlier values stay cached, the handler gets the JSONException, and neither push
                // registration nor registerComplete runs.
                try {
                    splash = jsonResponse.getString("splash");
                    cacheManager.setStringByKey(R.string.splash_link, splash);
                    trackId = jsonResponse.getString("track_id");
                    cacheManager.setStringByKey(R.string.track_id, trackId);
                    serverHasToken = jsonResponse.get("device_token", false);
                    String appName = jsonResponse.getString("name");
                    setAppName(appName);
                    // The store links and the reminder flag have fallbacks, so if they are absent
                    // the config still succeeds.
                    String marketLink = jsonResponse.get("url_googleplay", null);
                    setAndroidMarketLink(marketLink);
                    marketLink = jsonResponse.get("url_appstore", null);
                    setiOSMarketLink(marketLink);
                    activeReminders = jsonResponse.get("reminders", true);
                } catch (JSONException e) {
                    registerHandler.handleError(e);
                    return;
                }

                // registerComplete runs right after this check and does not wait for the push
                // token to be sent.
                if (!serverHasToken) {
                    checkNotificationRegistration();
                }
                registerHandler.registerComplete(splash, trackId);
            }

            @Override
            public void handleError(Exception error) {
                registerHandler.handleError(error);
            }
        });
    }

    /**
     * Callback for registerDevice: registerComplete receives the config's splash link and track
     * id, and failures arrive through the inherited handleError.
     */
    public interface RegisterHandler extends BaseDataManager.BaseRequestHandler {
        void registerComplete(String splashUrl, String trackId);
    }

}
