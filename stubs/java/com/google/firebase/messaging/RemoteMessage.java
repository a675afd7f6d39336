// Stand-in for Firebase's RemoteMessage, because pushes come from Google's servers, which are not
// here. A test or the host builds one with the public constructor and hands it to
// FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
    private final Notification notification;
    private final Map<String, String> data;

    /** title and body both null: a data-only message (no notification payload). data may be null. */
    public RemoteMessage(String title, String body, Map<String, String> data)
    {
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    public Notification getNotification()
    {
        return notification;
    }

    public Map<String, String> getData()
    {
        return data;
    }

    public static class Notification
    {
        private final String title;
        private final String body;

        Notification(String title, String body)
        {
            this.title = title;
            this.body = body;
        }

        public String getTitle()
        {
            return title;
        }

        public String getBody()
        {
            return body;
        }
    }
}
