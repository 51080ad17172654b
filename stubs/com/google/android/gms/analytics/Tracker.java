// Stand-in for the analytics tracker: keeps hit parameters, and sends hits by logging them and
// recording their screen names with the analytics front end.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final Map<String, String> params = new HashMap<>();
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    void initialize() {
        Log.i(GoogleAnalytics.TAG, "tracker ready: " + trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Sets a parameter sent with every later hit ("&cd" is the screen name). */
    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /** Sends a hit: the set parameters merged with the hit's own. */
    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        if (trackingId != null) {
            merged.put("&tid", trackingId);
        }
        // Hits are only logged here, with screen names recorded on the front end; the library
        // queues them for dispatch to the analytics service.
        Log.i(GoogleAnalytics.TAG, "hit: " + merged);
        String screen = merged.get("&cd");
        if ("screenview".equals(merged.get("&t")) && screen != null) {
            analytics.screens.add(screen);
        }
    }
}
