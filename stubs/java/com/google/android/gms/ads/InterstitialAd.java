// Stand-in for Play Services' InterstitialAd (not served by any registry): called members only; "loads" at once, shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "Ads-standin";
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Marks the ad loaded and calls onAdLoaded on the main thread. */
    public void loadAd(AdRequest request) {
        // Never fails here, unlike a real load.
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    /** Logs instead of showing an ad, then reports it closed. */
    public void show() {
        if (!loaded) {
            Log.w(TAG, "show() before the ad is loaded: " + adUnitId);
            return;
        }
        loaded = false;
        Log.i(TAG, "interstitial shown (stand-in, nothing displayed): " + adUnitId);
        // Runs at once inside show(); a real ad closes when the user dismisses it.
        if (listener != null) listener.onAdClosed();
    }
}
