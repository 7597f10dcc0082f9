// Stand-in for the billing sample's Base64DecoderException (not served by any registry): called members only.
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
