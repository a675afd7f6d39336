package dk.dortenix.autoapps.Notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationService extends FirebaseInstanceIdService {

    public static Delegate delegate;

    public interface Delegate {
        void tokenDidUpdate();
    }

    /**
     * Fires when the instance id token changes. Only the delegate is notified, and it is not
     * passed the token.
     */
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token itself is not logged, as it is sent to the server as a credential.
        Log.i("autoapp_log", "Device token refreshed: " + (refreshedToken != null));

        if (delegate != null) {
            delegate.tokenDidUpdate();
        }
    }
}
