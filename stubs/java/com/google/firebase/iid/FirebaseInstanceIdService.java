// Stand-in for Firebase's FirebaseInstanceIdService, because instance ids come from Google's
// servers, which are not here. A plain Service; the token of FirebaseInstanceId never changes, so
// nothing calls onTokenRefresh unless a test or the host does.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
    public void onTokenRefresh()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
