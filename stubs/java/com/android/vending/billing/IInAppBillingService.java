// Stand-in for the Play Store in-app billing AIDL interface (not served by any registry): called members only; the store answers "billing unavailable".
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        private static final int BILLING_UNAVAILABLE = 3;

        private Stub() {}

        /** Whatever the binder, the answer is a store without billing: no details, no purchases, no buy intent. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            // Unlike the real proxy, which calls the store through the binder, this stub ignores
            // the binder and all arguments.
            return new IInAppBillingService() {
                private Bundle unavailable() {
                    Bundle b = new Bundle();
                    b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                    return b;
                }

                public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return unavailable(); }

                public Bundle getPurchases(int v, String p, String t, String c) { return unavailable(); }

                public Bundle getBuyIntent(int v, String p, String s, String t, String d) throws RemoteException {
                    // The real getBuyIntent returns a Bundle; this stub throws instead.
                    throw new RemoteException("billing unavailable");
                }

                public int consumePurchase(int v, String p, String token) { return BILLING_UNAVAILABLE; }
            };
        }
    }
}
