// Stand-in for Firebase's FirebaseMessagingService, because pushes come from Google's servers,
// which are not here. A plain Service; a test or the host calls onMessageReceived with a
// RemoteMessage it built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
