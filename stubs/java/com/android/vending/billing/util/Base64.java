// Stand-in for the billing sample's Base64 helper (not served by any registry): called members only; really decodes, via android.util.Base64.
package com.android.vending.billing.util;

public final class Base64 {
    private Base64() {}

    /** Decodes standard Base64 (whitespace ignored); any other character is an error. */
    public static byte[] decode(String s) throws Base64DecoderException {
        if (s == null) throw new Base64DecoderException("null input");
        String compact = s.replaceAll("\\s+", "");
        if (!compact.matches("[A-Za-z0-9+/]*={0,2}")) throw new Base64DecoderException("bad Base64 input");
        try {
            return android.util.Base64.decode(compact, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 input: " + e.getMessage());
        }
    }
}
