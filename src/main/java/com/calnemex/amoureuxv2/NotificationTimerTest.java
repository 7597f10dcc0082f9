/*
 * Shows an incrementing counter in a TextView every 10000 ms by posting a self-rescheduling
 * Runnable on a Handler; stopNotificationTimer removes the pending post, which ends the chain.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

public class NotificationTimerTest {
	
	private Handler myHandler;
	private int delai=10000;
	private int count=0;
	
	private final Runnable myRunnable = new Runnable()
	{
        @Override
        public void run()
        {
        	Log.d("NEWTIMER", "run");
        	notification_text.setText(String.valueOf(count));
        	count++;
        	
            myHandler.postDelayed (this, delai);
        }    
	};
	
	TextView notification_text;

	public NotificationTimerTest(Activity activity, TextView tv) {
		super();
		notification_text = tv;
	}
	
	public void startNotificationTimer()
	{
		// new Handler() binds to the calling thread's Looper, so start must be called from a
		// thread that has one, normally the UI thread.
		myHandler = new Handler ();
		myHandler.postDelayed (myRunnable, delai);
	}
	
	public void stopNotificationTimer()
	{
        if (myHandler != null) {
        	myHandler.removeCallbacks(myRunnable);
        }
	}
	

}
