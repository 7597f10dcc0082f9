// Stand-in for the billing sample's IabResult (not served by any registry): called members only.
package com.android.vending.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The sample class shows the response's description, not the bare number.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
