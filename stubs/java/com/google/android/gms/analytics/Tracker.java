// Stand-in for the Google Analytics Tracker, because Analytics needs Google's servers. It keeps
// its parameters (Measurement Protocol keys) and every hit sent, instead of uploading them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId)
    {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName)
    {
        params.put("&cd", screenName);
    }

    public String get(String key)
    {
        return params.get(key);
    }

    public void send(Map<String, String> hit)
    {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        sentHits.add(sent);
    }

    public List<Map<String, String>> getSentHits()
    {
        return sentHits;
    }
}
