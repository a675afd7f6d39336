// Stand-in for Firebase's FirebaseInstanceId, because instance ids come from Google's servers,
// which are not here. getToken() makes a random token for this install once and keeps it in the
// app's SharedPreferences. Like the real one it needs no context: it uses the running application
// (null token while there is none).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    /**
     * Never null once an application runs; Firebase's may return null until generated.
     */
    public synchronized String getToken()
    {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return null;
        }
        SharedPreferences preferences = application.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
