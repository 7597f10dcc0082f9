package com.calnemex.amoureuxv2;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.services.GcmBroadcastReceiver2;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    
    public static final String TAG = "NotifsPush";
    /**
     * A single fixed id means each new message replaces the previous notification instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 1;


    public GcmIntentService() {
        super("GcmIntentService");
        Log.d(TAG, "GcmIntentService ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// User settings come from the default preferences, while session state comes from the
    	// separate "PREFERENCE" file.
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    	Log.d(TAG, "GcmIntentService onHandleIntent");
    	// Posting needs three checks to pass: the notifications setting (on by default),
    	// "stay_connected" equal to 1 in the private "PREFERENCE" file, and authNotifsPush being
    	// null or true. If any check fails, the intent is only released at the end.
    	if (sharedPref.getBoolean("pref_notifs_actif_key", true)) {
    		if (sp.getInt("stay_connected", 0) == 1) {
    			if (AmoureuxAndroidActivity.authNotifsPush == null || Boolean.TRUE.equals(AmoureuxAndroidActivity.authNotifsPush)) {
    		    		
    		    		Bundle extras = intent.getExtras();
    					String msg = intent.getStringExtra("msg");
    		    		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    		    		// The getMessageType() intent parameter must be the intent you received
    		    		// in your BroadcastReceiver.
    		    		String messageType = gcm.getMessageType(intent);

    		    		// An empty extras bundle posts and logs nothing, but the wake lock is
    		    		// still released after the checks.
    		    		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
    		    			
    		    			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
    		    				Log.w(TAG, "Send error: " + extras.toString());
    		    			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
    		    	            Log.w(TAG, "Deleted messages on server: " + extras.toString());
    		    	        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
    		    	            // post a notification with a delay
    		                	for (int i = 0; i < 5; i++) {
    		    						// This waits about five seconds (5 × 1000 ms) before
    		    						// posting. An interrupt only cuts the current sleep short,
    		    						// and the loop carries on.
    		    						Log.i(TAG, "Working... " + (i+1) + "/5 @ " + SystemClock.elapsedRealtime());
    		    						try {
    		    							Thread.sleep(1000);
    		    						} catch (InterruptedException e) {
    		    						}
    		    					}
    		    					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
    		    	                // Post notification of a received message.
    		    					sendNotification(msg);
    		    					Log.i(TAG, "Received: " + extras.toString());
    		                    }
    		    		}
    		    		
    				
    			}
    		}
    	}
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver2.completeWakefulIntent(intent);
    }


    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
               this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        
        
        Intent myintent = new Intent(this, EcranListeNotifications.class);
        myintent.putExtra("message", msg);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its "message" extra
        // always holds the latest msg.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,myintent, PendingIntent.FLAG_UPDATE_CURRENT);

        
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_amoureux)
        .setContentTitle(getString(R.string.nouvelle_notif))
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg));
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	if (sharedPref.getBoolean("pref_notif_voyant_key", true)){
    		// The light is on for 300 ms and off for 100 ms.
    		mBuilder.setLights(0xff3399ff, 300, 100);
        }
    	
    	if (sharedPref.getBoolean("pref_notifs_vibreur_key", true)) {
    		// The first value is the delay before vibrating, so this waits 500 ms, vibrates 500
    		// ms, then pauses 500 ms.
    		mBuilder.setVibrate(new long[] {500,500,500});
    	}
    	
    	// The sound is always set. When the setting is absent, the device's notification sound is
    	// used.
    	String alarms = sharedPref.getString("pref_notifs_ringtone_key", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    	Uri uri = Uri.parse(alarms);
    	mBuilder.setSound(uri);
        
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
