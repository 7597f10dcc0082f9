// Stand-in for the Crashlytics SDK (not served by any registry): called members only, does nothing.
package com.crashlytics.android;

import android.content.Context;

/**
 * All methods here do nothing; the real SDK reports crashes and logs.
 */
public final class Crashlytics {
    private Crashlytics() {}

    public static void start(Context context) {}

    public static void logException(Throwable throwable) {}

    public static void log(String msg) {}

    public static void log(int priority, String tag, String msg) {}

    public static void setString(String key, String value) {}
}
