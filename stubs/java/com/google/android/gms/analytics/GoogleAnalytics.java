// Stand-in for Google Analytics (Play services), because it needs Google's servers. Plain object:
// it remembers whether it was initialized and hands out Trackers that keep what is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;
    private boolean initialized;

    /**
     * The context is ignored here, unlike the real library.
     */
    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void initialize()
    {
        initialized = true;
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(trackingId);
    }
}
