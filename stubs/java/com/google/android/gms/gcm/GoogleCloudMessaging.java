// Stand-in for Play Services' GoogleCloudMessaging (not served by any registry): called members only; local, stable registration tokens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return instance;
    }

    /** Token derived from the package name and the sender ids: the same inputs give the same token. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_PARAMETERS");
        StringBuilder key = new StringBuilder(context.getPackageName());
        for (String id : senderIds) key.append('|').append(id);
        try {
            // The real call asks the GCM servers; here the token is computed locally as the prefix
            // plus the first 16 digest bytes as 32 hex digits.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("amx-token-");
            for (int i = 0; i < 16; i++) hex.append(String.format("%02x", d[i] & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The "message_type" extra of a push intent, MESSAGE_TYPE_MESSAGE when absent; null for other actions. */
    public String getMessageType(Intent intent) {
        if (intent == null) return null;
        String action = intent.getAction();
        // A null action passes here; the real method returns null for it.
        if (action != null && !ACTION_RECEIVE.equals(action)) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
