// Stand-in for Play Services' AdListener (not served by any registry): called members only; callbacks do nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {}

    public void onAdClosed() {}

    public void onAdLeftApplication() {}

    public void onAdLoaded() {}
}
