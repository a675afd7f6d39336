/*
 * Wraps the server's reminder and message endpoints. Each public method builds a RequestInfo with
 * a path and HTTP verb and passes it to the inherited requestData with a typed adapter. The
 * adapter turns the raw int, JSON array or JSON object into the shape the caller's handler
 * expects. Transport errors are forwarded unchanged, and parsing failures go to the caller through
 * the same handleError path, so each call ends in exactly one callback.
 */
package dk.dortenix.autoapps.DataManager.MessageData;

import android.support.annotation.Nullable;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.RequestData.RequestInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import org.json.JSONArray;

public class MessageDataManager extends BaseDataManager {

    /**
     * Reports the count from /reminders/count as a boxed Integer; the int from IntRequestHandler
     * is passed straight through with no checks.
     */
    public void getReminderAmount(final InfoRequestHandler<Integer> handler) {
        RequestInfo info = new RequestInfo("/reminders/count", RequestInfo.RequestType.Get, null);
        requestData(info, new IntRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(int response) {
                handler.handleResponse(response);
            }
        });
    }

    public void getReminderList(final InfoListRequestHandler<ReminderInfo> handler) {
        RequestInfo info = new RequestInfo("/reminders", RequestInfo.RequestType.Get, null);
        requestData(info, new ListRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(@Nullable JSONArray response) {
                // A null array is passed on as a null list rather than as an error, so callers
                // must tell "no data" apart from an array of length zero.
                if (response == null) {
                    handler.handleResponse(null);
                } else {
                    ReminderInfo[] reminderList = new ReminderInfo[response.length()];
                    try {
                        for (int index = 0; index < response.length(); index++) {
                            // Each element is read back as its string form and parsed again as
                            // JSON, so every element has to be a JSON object for ReminderInfo to
                            // accept it.
                            JSONDictionary info = new JSONDictionary(response.getString(index));
                            reminderList[index] = new ReminderInfo(info);
                        }
                    } catch (Exception error) {
                        handler.handleError(error);
                        return;
                    }
                    handler.handleResponse(reminderList);
                }
            }
        });
    }

    public void deleteReminder(ReminderInfo reminder, EmptyRequestHandler handler) {
        RequestInfo info = new RequestInfo("/reminder/" + reminder.id, RequestInfo.RequestType.Delete, null);
        requestData(info, handler);
    }

    public void getMessage(long timestamp, final InfoRequestHandler<String> handler) {
        RequestInfo info = new RequestInfo("/info/message/" + timestamp, RequestInfo.RequestType.Get, null);
        requestData(info, new ObjectRequestHandler() {
            @Override
            public void handleError(Exception error) {
                handler.handleError(error);
            }

            @Override
            public void handleResponse(@Nullable JSONDictionary response) {
                String message = null;
                if (response != null) {
                    // A missing "message" key yields null through the default, the same result the
                    // caller gets for a null response.
                    message = response.get("message", null);
                }
                handler.handleResponse(message);
            }
        });
    }

}
