/*
 * Handles each push intent passed on by GcmBroadcastReceiver2. A regular message becomes a system
 * notification after a five-second wait, but only when three conditions hold: notifications are
 * enabled in the default preferences, the user stays connected, and the activity's push flag is
 * not false. onHandleIntent ends by calling completeWakefulIntent, which releases the receiver's
 * wake lock. sendNotification posts under one fixed id, so a newer message replaces the shown one.
 * It also starts or restarts a static NotifTimer that removes the notification after 55 minutes,
 * and that timer and its running flag outlive each service instance.
 */
package com.calnemex.amoureuxv2.services;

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
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */

public class GcmIntentService2 extends IntentService 
{
    /**
     * One id for every notification: notify with the same id replaces the current one, and
     * deleteNotif cancels it with this id.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    public static final String TAG = "NotifsPush";
    /**
     * Shared by all service instances. It is created on the first notification and restarted on
     * later ones, so the removal delay always counts from the latest message.
     */
    static NotifTimer mNT ;
    public static Timer myTimer;
	/**
	 * Guards NotifTimer.start, so no second removal is scheduled until stop resets the flag to
	 * false.
	 */
	public static Boolean isTimerRunning = false;

    public GcmIntentService2()
    {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
        Log.d(TAG, "GcmIntentService " );
        
        if(myTimer==null)
        	myTimer =new Timer();

    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

    	Log.d(TAG, "GcmIntentService onHandleIntent " + AmoureuxAndroidActivity.authNotifsPush);

    	// Defaults to true, so notifications are on while the preference has never been saved.
    	if(sharedPref.getBoolean("pref_notifs_actif_key", true))
    	{
    		
    		// stay_connected must be exactly 1. A null push flag counts as allowed; only an
    		// explicit false blocks the notification.
    		if(sp.getInt("stay_connected",0)==1 && (AmoureuxAndroidActivity.authNotifsPush==null|| AmoureuxAndroidActivity.authNotifsPush==true))
    		{

    			Bundle extras = intent.getExtras();

    			String msg = intent.getStringExtra("msg");
    			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

    			String messageType = gcm.getMessageType(intent);

    			// An intent with empty extras is dropped without a notification, but the wake lock
    			// is still released below.
    			if (!extras.isEmpty()) 
    			{
    				// Send errors and server-side deletions are only logged; only
    				// MESSAGE_TYPE_MESSAGE leads to sendNotification.
    				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
    				{
    					Log.w(TAG, "Send error: " + extras.toString());
    				} 
    				else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
    				{
    					Log.w(TAG, "Deleted messages on server: " + extras.toString());
    					// If it's a regular GCM message, do some work.
    				}
    				else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
    				{
    					// This loop represents the service doing some work.
    					for (int i = 0; i < 5; i++) 
    					{

    						// The loop blocks the worker thread for about 5 × 1000 ms before the
    						// notification is posted. An interruption is swallowed and the loop
    						// continues.
    						Log.i(TAG, "Working... " + (i + 1)
    								+ "/5 @ " + SystemClock.elapsedRealtime());
    						try 
    						{
    							Thread.sleep(1000);
    						} 
    						catch (InterruptedException e) 
    						{
    						}
    					}
    					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
    					// Post notification of received message.
    					sendNotification(msg);
    					Log.i(TAG, "Received: " + extras.toString());
    				}
    			}
  
    		}
    	}

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver2.completeWakefulIntent(intent);

    }
   
	/**
	 * Tapping the notification opens EcranListeNotifications with msg in the "message" extra.
	 * Request code 0 with FLAG_UPDATE_CURRENT means one pending intent is reused and refreshed
	 * with the newest message.
	 */
	private void sendNotification(String msg) {
        // Kept in a field so that deleteNotif, run later from the timer thread, can cancel through
        // it.
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent myintent = new Intent(this, EcranListeNotifications.class);
        myintent.putExtra("message",msg);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, myintent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_amoureux)
                        .setContentTitle(getString(R.string.nouvelle_notif))
                        .setStyle(new NotificationCompat.BigTextStyle()
                        		.bigText(msg));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Light defaults to on, blinking 300 ms on and 100 ms off.
        if(sharedPref.getBoolean("pref_notif_voyant_key", true))
        	mBuilder.setLights(0xFF3399FF, 300, 100);
        
        // The vibration pattern waits 500 ms, vibrates 500 ms, then pauses 500 ms.
        if(sharedPref.getBoolean("pref_notifs_vibreur_key", true))
        	mBuilder.setVibrate(new long[]{500, 500,500}  );
        
        // The stored string is used directly as the sound URI; unset, the device's notification sound.
        String alarms = sharedPref.getString("pref_notifs_ringtone_key", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        Uri uri = Uri.parse(alarms);
        mBuilder.setSound(uri);

        mBuilder.setContentIntent(contentIntent);
        // Tapping also removes the notification, besides the timed removal.
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        
        //timer
        
        if(mNT==null)
        {
        	// First notification in the process: create the timer and schedule removal.
        	Log.d(TAG,"mNT est null");
        	mNT = new NotifTimer();
        	mNT.start();
        }
        else
        {
        	Log.d(TAG,"mNT not null");
        	// Later notifications stop the old countdown and start a new one, so the 55 minutes
        	// restart from this message.
        	mNT.restart();
        }
    }
	
	
	
    /**
     * Wraps one Timer that cancels the notification once after a delay. restart is stop followed
     * by start, because start does nothing while isTimerRunning is true.
     */
    private class NotifTimer
    {
    	/**
    	 * Null when stopped. A fresh Timer is built on each start, because a cancelled
    	 * java.util.Timer cannot schedule again.
    	 */
    	Timer nTimer;
        public void restart() 
        {
        	Log.d(TAG,"mNT restart");
        	stop();
        	start();
		}
        
		
		
		public void start()
		{
			Log.d(TAG,"mNT start");
			// When already running, start keeps the existing deadline instead of adding a second
			// task.
			if(!isTimerRunning)
			{
				nTimer = new Timer();
				// 55 minutes before the notification is removed
				int delai = 1000*60*55;
				nTimer.schedule(
				new TimerTask() 
				{
					@Override
					public void run()
					{
						Log.d(TAG,"effacer la notif");
						// Runs on the Timer's own thread, not on the IntentService worker thread.
						deleteNotif();
					}
				}, 
				delai);
			}
			// Set even when nothing new was scheduled, so the flag stays true until stop.
			isTimerRunning = true;
		}
		
		
		
      public void stop()
      {
    	  Log.d(TAG,"mNT stop");
    	  // nTimer is null before the first start and after an earlier stop.
    	  if(nTimer != null)
    	  {
    		  nTimer.cancel();
    	      nTimer.purge();
    		  nTimer = null;
    	  }
    	  isTimerRunning = false;
      }
      
      
      

    }
    
    /**
     * Cancels the notification under NOTIFICATION_ID. It does nothing on an instance whose
     * sendNotification never set the manager.
     */
    public void deleteNotif()
	{
		
		if (mNotificationManager != null)
		{
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

	}
}
