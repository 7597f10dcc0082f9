// Stand-in for the Google Analytics v2 Tracker (not served by any registry): called members only; logs, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "GAv2-standin";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only logs at verbose level; the real tracker sends a hit to Google Analytics.
     */
    public void sendView(String screen) {
        Log.v(TAG, trackingId + " view: " + screen);
    }

    public void sendException(String description, boolean fatal) {
        Log.v(TAG, trackingId + " exception (fatal=" + fatal + "): " + description);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.v(TAG, trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
