/*
 * Periodically refreshes a TextView with the count held in
 * AmoureuxAndroidActivity.nombre_notifications[10], using a java.util.Timer whose first run comes
 * after start ms and then repeats every delay ms. Timer threads cannot touch views, so each tick
 * posts updateNotifications to the activity's UI thread.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationTimer {
	
	Timer nTimer;
	TextView notification_text;
	Activity activity;
	
	int start;
	int delay;
	
	Boolean running;

	public NotificationTimer(Activity activity, TextView tv, int start, int delay) {
		super();
		this.activity = activity;
		notification_text = tv;
		this.start = start;
		this.delay = delay;
		running = false;
	}
	
	public void startNotificationTimer()
	{
		// The running flag keeps a second call from stacking another Timer; after a stop, a fresh
		// Timer is created because a cancelled one cannot be rescheduled.
		if(!running)
		{
			nTimer = new Timer();
			nTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log.d("NotificationTimer", "WSNA Lance WebServiceNombreAlertes");
					activity.runOnUiThread(updateNotifications);
				}
			},start,delay);
			
		}
		running = true;
	}
	
	public void stopNotificationTimer()
	{
        if (nTimer != null) {
        	nTimer.cancel();
        	nTimer.purge();
        	nTimer=null;
        }
        running = false;
	}
	
	public Boolean isRunning()
	{
		return running;
	}
	
	
	public final Runnable updateNotifications = new Runnable() {
        public void run() {
        	Log.w("NotificationTimer", "Activity : "+activity.getLocalClassName());
        	notification_text.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
        }
    }; 
	

}
