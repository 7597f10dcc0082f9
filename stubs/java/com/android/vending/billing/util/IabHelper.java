// Stand-in for the billing sample's IabHelper (not served by any registry): called members only; a store that answers UNPAID and never sells.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    private static final String TAG = "IabHelper-standin";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean disposed;

    /**
     * Both arguments are ignored; the sample helper keeps the key to check purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {}

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /** Setup succeeds (there is a "store"), asynchronously on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The sample helper binds to the store's billing service; this stub reports success at
        // once, without any connection.
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(OK, "Setup successful (stand-in store)"));
            }
        });
    }

    /** The inventory holds no purchase and no product details. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful (empty)"), new Inventory());
            }
        });
    }

    /** A purchase never completes: the listener gets a failure and no Purchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        log("launchPurchaseFlow " + sku + ": billing unavailable");
        post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing unavailable (stand-in store)"), null);
            }
        });
    }

    /** Nothing is ever owned, so nothing can be consumed. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onConsumeFinished(purchase, new IabResult(ITEM_NOT_OWNED, "Item not owned (stand-in store)"));
            }
        });
    }

    /** No purchase flow is ever pending, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The sample helper returns true for its pending purchase's request code; this stub always
        // returns false.
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable r) {
        main.post(new Runnable() {
            public void run() {
                if (!disposed) r.run();
            }
        });
    }

    private void log(String msg) {
        if (debug) Log.d(TAG, msg);
    }
}
