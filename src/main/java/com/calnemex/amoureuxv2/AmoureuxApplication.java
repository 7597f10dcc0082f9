/*
 * Holds process-wide static settings and session state that the screens read: API address, timeout
 * values, the login key, id and password, ad types and popup counters. onCreate sets up the
 * analytics tracker and replaces the default language code with the api_lg string resource. A pair
 * of methods tracks background moves. startActivityTransitionTimer sets wasInBackground to true
 * after 2000 ms unless stopActivityTransitionTimer runs first. The stop method cancels the pending
 * task and resets the flag to false.
 */
package com.calnemex.amoureuxv2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calnemex.amoureuxv2.objects.ProfilUser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AmoureuxApplication extends Application
{
	Context context;
	
	public static final String URL_API = "http://api.service.example/api/";
	public static ProfilUser USER;
	public final static String GOOGLEAD_ID ="YOUR_ADMOB_ID";
	public final static String TRACKING_ID ="UA-XXXXXXXX-X";
	public static final Integer TIMEOUT_VAL = 50000;
	public static final Integer TIMEOUT_VAL_READ = 20000;
	public static final Integer TIMEOUT_VAL_PLUS = 90000;
	public static Boolean alert_connexion_settings = true;
	public static boolean isConnected = false;
	public static boolean cleanLaunch = false;
	public static boolean isInfoInterstiCalled = false;
	public static ArrayList<String> LIST_ACTIVITY = new ArrayList<String>();
	
	/**
	 * Action names that BaseActivityReceiver in AmoureuxAndroidActivity compares against incoming
	 * broadcasts.
	 */
	protected static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.calnemex.amoureux.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
	public static final String UNEXCEP_ACTIVITY_ACTION = "com.calnemex.amoureux.UNEXCEP_ACTIVITY_ACTION";
	
	private static GoogleAnalytics mGaInstance;
	public static Tracker mGaTracker;
	
	public static final Integer ERROR_CONNECTION = 1;
	public static final Integer ERROR_EXCEPTION = 2;
	
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;

	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Written by the timer thread and by stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	/**
	 * Empty until ConnectWork stores them after a successful login.
	 */
	public static String KEY = "";
	public static String ID = "";
	public static String PASS = "";
	
	/**
	 * Only a default; onCreate replaces it from resources.
	 */
	public static CharSequence LG = "fr_FR";
	
	public static final int TYPE_PUB_GOOGLE = 0;
	public static final int TYPE_PUB_OPENX = 1;
	
	public static int P_POPUP_NBCLICFICHE_MIN = 5;
	public static int P_POPUP_NBCLICFICHE_ECART = 6;
	public static String P_POPUP_FICHE_LIEN = "";
	
	public static int CPT_NBCLICFICHE = 0;
	/**
	 * Starts at 5; its use is not shown here.
	 */
	public static int RAND_CLICFICHE = 5;
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 {
		 super.onConfigurationChanged(newConfig);
	 }
	 
	 @Override
	public void onCreate()
	 {
		 Log.d("Activity", "AmoureuxApplication - onCreate");
		 	super.onCreate();
			context = this;
			
				
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(AmoureuxApplication.TRACKING_ID);
		    
			// getText returns a CharSequence, which may keep styling from the resource.
			LG = this.getText(R.string.api_lg);
	 }
	 
	 // Called when the overall system is running low on memory,
	 // and would like actively running processes to tighten their belts.
	 @Override
	public void onLowMemory()
	 {
		 	super.onLowMemory();
	 }
	 
	 @Override
	 public void onTerminate()
	 {
		super.onTerminate();
	 }
	 
	 public void showToast(CharSequence c)
	 {
		Toast toast = Toast.makeText(getBaseContext(), c, Toast.LENGTH_SHORT);
		toast.show();
	 }
	 
	// method safety method which would take care of uncaughtexceptions
  	private void MySafetyMethod()
  	{
  		// Installs a handler for uncaught exceptions on every thread; it prints the stack trace
  		// and ends the process with status 2.
  		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
 		{
   			@Override
   			public void uncaughtException(Thread thread, Throwable ex)
  			{
   				System.out.println("inside the process of handling exceptions");
   				System.err.println("inside the process of handling exceptions");
   				ex.printStackTrace();
   				System.exit(2);
   				
   				startActivity(new Intent(context, AmoureuxAndroidActivity.class));
   			}
  		});
  	}
  	
	public void startActivityTransitionTimer()
	{
		// Each call creates a new Timer and task, replacing any earlier references.
		this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask()
		{
			public void run()
			{
				wasInBackground = true;
			}
		};
		// After 2000 ms the task sets wasInBackground on the Timer's thread.
		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, this.MAX_ACTIVITY_TRANSITION_TIME_MS);
	}
	
	public void stopActivityTransitionTimer()
	{
		if (this.mActivityTransitionTimerTask != null)
		{
			// Cancelling the task before the delay has passed keeps wasInBackground from becoming
			// true.
			this.mActivityTransitionTimerTask.cancel();
		}
		
		if (this.mActivityTransitionTimer != null)
		{
			this.mActivityTransitionTimer.cancel();
		}
		
		// Reset even when no timer was ever started.
		this.wasInBackground = false;
	}
}
