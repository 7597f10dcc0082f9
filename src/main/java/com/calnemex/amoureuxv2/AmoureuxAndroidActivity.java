/*
 * Acts as the start screen: it routes the user to the right screen and holds static state that
 * other screens share. onCreate records the screen size and applies the default notification
 * settings. onResume sets up the shared services, preferences and a fresh user profile, registers
 * a receiver for app-wide finish and kill broadcasts, then runs GetInfoStartWork. If that task's
 * result does not open the closing screen, suite() picks the next step in order: an opened link,
 * the first run, a saved login through ConnectWork, or else the login screen. A static Timer can
 * poll alert counts into nombre_notifications every six seconds.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.objects.ProfilUser;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;
import com.calnemex.amoureuxv2.webservices.WebServiceNombreAlertes;
import com.calnemex.amoureuxv2.webservices.WebServiceStart;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.XMPPConnection;

public class AmoureuxAndroidActivity extends Activity
{
	/**
	 * Assigned in onResume from the "PREFERENCE" file, so suite() and ConnectWork may only run
	 * after onResume.
	 */
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
	
	protected static final String TIMER = "TIMER";
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to the Play services error dialog when the problem can be fixed by the
	 * user.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public final static String GOOGLEAD_ID ="YOUR_ADMOB_ID";
	
	private Intent intent;
	public static ActivityManager activityManager;
	public static AlertDialog.Builder alertDialogBuilder;
	
	public static XMPPConnection xmpp = null;
	public static HashMap<String,ArrayList<ArrayList>> hmListChat = new HashMap<String,ArrayList<ArrayList>>();
	public static int chat_count = 0;
	public static String cId = "";
	public static HashMap<String,Profil> chat_profils = new HashMap<String,Profil>();
	public static ArrayList<String> roster_online = new ArrayList<String>();
	public static ArrayList<String> roster = new ArrayList<String>();
	public static int last_chat_number;
	/**
	 * Replaced as a whole by the polling task, not updated in place; it starts as eleven zeros.
	 */
	public static int [] nombre_notifications = new int[11];
	
	/**
	 * Created when the class loads; stopNotificationTimer nulls it because a cancelled Timer
	 * cannot schedule again, and startNotificationTimer creates a new one.
	 */
	public static Timer notifsTimer = new Timer();
    /**
     * Stops a second polling task from being scheduled on the same timer.
     */
    public static Boolean timerRunning = false;
	public static TextView notifs_text = null;
	
	/**
	 * Null until the timer is first started or stopped; false while polling runs and true after it
	 * stops.
	 */
	public static Boolean authNotifsPush = null;
		
	public static Toast toast = null;
	public static ConnectivityManager connectMngr;
	public static boolean isNETenabled = false;
	public static boolean isGPSenabled = false;
	public static LocationListener locationListener;
	public static double latitude = 0;
	public static double longitude = 0;
	public static LocationManager locationManager; 
	public static int ecranWidth=0;
	public static int ecranHeight=0;
	/**
	 * Read in onResume with a default of true, so a fresh install counts as a first run.
	 */
	public static boolean firstRun = false;
	public static long lastBackPressTime = 0;
	
	private static GoogleAnalytics mGaInstance;
	public static Tracker mGaTracker;
	final static String TRACKING_ID ="UA-XXXXXXXX-X";

	final int RQS_GooglePlayServices = 1;
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String regid;
	AtomicInteger msgId = new AtomicInteger();
	
    /**
     * One instance, registered in onResume and unregistered in onDestroy.
     */
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();
    
    @Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
    {
    	Log.d("Activity", "AmoureuxAndroidActivity - onCreate");
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			// permitAll lets network and disk calls run on the main thread without StrictMode
			// reporting them.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists only from API 13; older devices use getWidth and getHeight
		// instead.
		if (android.os.Build.VERSION.SDK_INT >= 13)
		{
			Point size = new Point();
			display.getSize(size);
			ecranWidth = size.x;
			ecranHeight = size.y;
		}
		else
		{
			ecranWidth = display.getWidth();
			ecranHeight = display.getHeight();
		}
		
		// With false, the defaults from pref_notifs are applied only once, so values the user set
		// are kept.
		PreferenceManager.setDefaultValues(this, R.xml.pref_notifs, false);
    }
    
    @Override
    @SuppressLint("NewApi")
	public void onResume()
    {
    	Log.d("Activity", "AmoureuxAndroidActivity - onResume");
    	
    	// Set on every resume, before any routing happens.
    	AmoureuxApplication.cleanLaunch = true;
    	
		super.onResume();
		Crashlytics.start(this);
		
		connectMngr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(TRACKING_ID);

		// Built on the application context rather than on this activity.
		alertDialogBuilder = new AlertDialog.Builder(this.getApplicationContext());
		activityManager = (ActivityManager)getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		sp = getSharedPreferences("PREFERENCE",MODE_PRIVATE);
		editor = sp.edit();
		
		firstRun = sp.getBoolean("firstRun", true);

		// Each resume replaces the user profile with a new, empty one.
		AmoureuxApplication.USER = new ProfilUser();
		
		registerBaseActivityReceiver();
		
		// Routing waits for this task; suite() runs from its onPostExecute on the main thread.
		new GetInfoStartWork().execute();
    }
    
    /**
     * Called only after the start info has been handled; exactly one branch starts the next
     * screen.
     */
    public void suite()
    {
        // =======================================
        // REDIRECTION SUITE A NOTIFS
        // =======================================
        
        intent = getIntent();
    	String action = intent.getAction();
        // a link with no query part names no profile: the usual start below follows
        if (Intent.ACTION_VIEW.equals(action) && intent.getData().getQuery() != null)
        { 
        	String query = intent.getData().getQuery();
        	// For "numero=12&email=a@b&chk=" this gives numero "12", email "a@b" and chk "". In
        	// "x=a=b" only "a" is kept as the value.
        	String[] tab1 = query.split("&");
        	HashMap<String,String> listParams = new HashMap<String,String>(); 
        	
        	for (String s : tab1)
        	{
        		String[] tmp = s.split("=");
        		// a parameter with an empty value has no second part
        		listParams.put(tmp[0], tmp.length > 1 ? tmp[1] : "");
        	}
        	
        	Intent intent = new Intent(action);
	  		// A parameter that is missing from the link becomes a null extra.
	  		intent.putExtra("numero", listParams.get("numero"));
	  		intent.putExtra("email", listParams.get("email"));
	  		intent.putExtra("chk", listParams.get("chk"));
	  		intent.setClassName(this, EcranFiche.class.getName());
	  		startActivity(intent);
	  		// Returning here leaves the firstRun preference unchanged, so the first-connection
	  		// screen still appears on a later normal launch.
	  		return;
        }
        
		if (firstRun)
		{
			// Cleared before the screen opens, so the first-connection screen appears only once;
			// commit writes synchronously.
			editor.putBoolean("firstRun", false);
			editor.commit();
			
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
	  		intent1.setClassName(this, EcranPremiereConnexion.class.getName());
	  		startActivity(intent1);
		}
		else
		{
			Log.d("Activity", "AmoureuxAndroidActivity - onResume - not firstrun");

			String id_s = null;
			String mdp_s = null;
			int  stay_connect = 0;
			
			id_s = sp.getString("login",null);
			mdp_s = sp.getString("password",null);
			stay_connect = sp.getInt("stay_connected",0);
			
			Log.d("Activity", "AmoureuxAndroidActivity - onResume - id_s " + id_s);
			
			// All three are needed; stay_connected defaults to 0, so credentials saved without it
			// still lead to the login screen.
			if(id_s!=null && mdp_s!=null && stay_connect==1)
			{
				// ConnectWork reads the login from params[0] and the password from params[1], so
				// the order matters.
				new ConnectWork().execute(id_s,mdp_s);
			}
			else
			{
				// =======================================
				// SI LOGIN & MDP = KO
				// =======================================
				Intent intent = new Intent(Intent.ACTION_VIEW);
		  		intent.setClassName(this, EcranDeConnexion.class.getName());
		  		startActivity(intent);
			}
		}
    }

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
    // =======================================
	// GESTION DES NOTIFICATION PUSH
	// =======================================
    public static void startNotificationTimer()
    {
    	// The first poll runs after 1 s and then every 6 s on the Timer's own thread;
    	// authNotifsPush is false while polling runs.
    	Log.d(TIMER, "startNotifTimer");
    	
    	authNotifsPush = false;
    	
    	// Needed after stopNotificationTimer has nulled the timer.
    	if(notifsTimer==null) notifsTimer = new Timer();
    	
    	// A second call while polling runs schedules nothing, but it still sets authNotifsPush to
    	// false.
    	if(!timerRunning)
    	{
	    	notifsTimer.scheduleAtFixedRate(
	    			new TimerTask()
	    			{
	    				public void run()
	    			    {
	    					try
	    					{
	    						Log.d(TIMER, "getAlertes");

	    						WebServiceNombreAlertes wsna = new WebServiceNombreAlertes();
	    						// Runs off the main thread; an exception goes to the tracker and
	    						// the next run still happens.
	    						int[] temp = wsna.getNombreAlertes();
	    						// A null result keeps the last counts.
	    						if(temp!=null) nombre_notifications = temp;
	    					}
	    					catch(Exception e)
	    					{
	    						mGaTracker.sendException("startNotificationTimer " + e.getMessage(), false);
	    					}
	    			    }
	    			}, 1000, 6000
	    	);
    	}
    	timerRunning = true;
    }
    
    public static void stopNotificationTimer()
    {
    	Log.d(TIMER, "stopNotificationTimer");
    	// cancel stops further runs and purge removes the cancelled tasks; nulling the field makes
    	// the next start build a new Timer.
    	authNotifsPush = true;
    	
		if(notifsTimer!=null)
		{
			notifsTimer.cancel();
			notifsTimer.purge();
			notifsTimer = null;
		}
		
		notifs_text = null;
    	timerRunning = false;
    }
    
    // =======================================
    // ON DESTROY
    // =======================================
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();

		// Stops the chat service that ConnectWork starts after a successful login.
		stopService(new Intent(this, ChatService.class));
		unRegisterBaseActivityReceiver();
    }
    
    public String getLocalIpAddress()
    {
        try
        {
            // Returns the first address that is not loopback, in the order the interfaces are
            // listed; it may be IPv4 or IPv6. It returns null when there is none or when a
            // SocketException occurs.
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex){}
        return null;
    }

    
    /*
    ----------------------------------------------
    GOOGLE PLAY SERVICES
    ----------------------------------------------
    */
    // Check that Google Play services are available
	private boolean checkPlayServices()
	{
		// True only on SUCCESS; a fixable problem shows a dialog, and any other problem finishes
		// this activity.
		boolean ok = true;
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS)
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        else
	        {
	            Log.i("GooglePlayServices", "This device is not supported.");
	            finish();
	        }
	        ok = false;
	    }
	    return ok;
	}
	
	// Get the registration id
	private String getRegistrationId(Context context) {
		// Returns "" when no ID is stored or when the app's versionCode has changed since it was
		// stored, so a new registration is needed.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GooglePlayServices", "Registration not found.");
			return "";
		}
		// Integer.MIN_VALUE stands in when no version was stored.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GooglePlayServices", "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	//Get shared preferences 
	@SuppressLint("NewApi")
	private SharedPreferences getGCMPreferences(Context context) 
	{
		// A preference file named after this class, separate from the "PREFERENCE" file that holds
		// the login.
		return getSharedPreferences(AmoureuxAndroidActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	//Get app version
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// A NameNotFoundException for the app's own package is turned into a RuntimeException.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	//Register in background
	private void registerInBackground() {
		// gcm.register blocks, so registration runs in registerTask rather than on the main
		// thread.
		new registerTask().execute();
	}

	//Register task
	private class registerTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		};

		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				}
				// On IOException nothing is stored, and only the error message reaches
				// onPostExecute.
				regid = gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + regid;

				// The ID is stored only after register has succeeded.
				sendRegistrationIdToBackend();

				// Persist the regID - no need to register again.
				storeRegistrationId(getApplicationContext(), regid);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {

		}

	}

	// Does nothing: the registration ID is not sent to any server
	private void sendRegistrationIdToBackend() {
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */

	private void storeRegistrationId(Context context, String regId) {
		// The versionCode is saved with the ID so that getRegistrationId can tell when the app has
		// been upgraded.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GoogleplayServices", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	// ===============================
	// RECEIVER
	// ===============================
    protected void registerBaseActivityReceiver() {
        // Listens for the actions in AmxBaseActivity.INTENT_FILTER.
        registerReceiver(baseActivityReceiver, AmxBaseActivity.INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {
    	try
    	{
    		// unregisterReceiver throws when the receiver is not registered; that exception is
    		// swallowed here.
    		unregisterReceiver(baseActivityReceiver);
    	}
    	catch (Exception e) {}
    }
    
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Both the finish-all and the UNEXCEP actions finish only this activity, while the
        	// kill action ends the whole process.
        	if (intent.getAction().equals(AmoureuxApplication.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
            	finish();
            	
            } else if (intent.getAction().equals("com.calnemex.amoureux.KILL_ACTIVITY_ACTION")) {
            	android.os.Process.killProcess(android.os.Process.myPid());
            	
            } else if (intent.getAction().equals(AmoureuxApplication.UNEXCEP_ACTIVITY_ACTION)) {
            	finish();
            }
        }
    }
	
	private class ConnectWork extends AsyncTask<String, Void, String>
	{
		/**
		 * Kept from doInBackground so that onPostExecute can save them after a successful login.
		 */
		String id;
		String pass;
		
		@Override
		protected void onPreExecute(){}

		@Override
		protected String doInBackground(String... params) 
		{
			id = params[0];
			pass = params[1];
			
			WebServiceKeyNew wsk = new WebServiceKeyNew();
			// Returns the session key; null or "erreur_log" means the login failed.
			return wsk.connexion(id, pass);
		}
		
		@Override
		protected void onPostExecute(String key)
		{
			// A key of "abc" logs in; null or "erreur_log" leads to the login screen.
			if(key!=null && !key.equals("erreur_log"))
			{
				// =======================================
				// SI LOGIN & MDP = OK
				// =======================================
				AmoureuxApplication.KEY = key;
				AmoureuxApplication.ID = id;
				AmoureuxApplication.PASS = pass;
				
				// Saving stay_connected=1 makes suite() log in automatically on the next launch.
				editor.putString("login",id);
				editor.putString("password",pass);
				editor.putInt("stay_connected",1);
				editor.commit();
				
				// =======================================
				// LORSQUE CONNECTE => CONNECT SUR LE CHAT
				// =======================================
				try
				{
					// If the chat service fails to start, the failure goes to the tracker and the
					// home screen still opens.
					Intent service_intent = new Intent(AmoureuxAndroidActivity.this, ChatService.class);
		    		startService(service_intent);
	    		}
				catch(Exception e)
				{
		    		mGaTracker.sendException("AmoureuxAndroidActivity - Connexion au chat " + e.getMessage(), false);
	    		}
				
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName( AmoureuxAndroidActivity.this, EcranHome.class.getName() );
    			AmoureuxAndroidActivity.this.startActivity(intent);
			}
			else
			{
				// =======================================
				// SI LOGIN & MDP = KO
				// =======================================
				Intent intent = new Intent(Intent.ACTION_VIEW);
		  		intent.setClassName(AmoureuxAndroidActivity.this, EcranDeConnexion.class.getName());
		  		startActivity(intent);
			}
		}
	 }
	
	/**
	 * Fetches start info in the background; onPostExecute either shows the closing screen or
	 * continues with suite().
	 */
	private class GetInfoStartWork extends AsyncTask<Void, Void, ArrayMap<String, String>>
	{
		WebServiceStart wsk;
		
		@Override
		protected ArrayMap<String, String> doInBackground(Void... params) 
		{
			wsk = new WebServiceStart();
			return wsk.getInfos();
		}
		
		@Override
		protected void onPostExecute(ArrayMap<String, String> infos)
		{
			Log.d("START0", "post " + this.getClass().getName() + " - " + infos);
			
			if(infos!=null && infos.size()>0)
			{
				// A result of "ok" (any case) with url "x" opens EcranClose; a result of "OK" with
				// url "" falls through to suite().
				if(infos.get("result")!=null && infos.get("url")!=null && infos.get("result").equalsIgnoreCase("OK") && !infos.get("url").isEmpty())
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setClassName(AmoureuxAndroidActivity.this, EcranClose.class.getName());
	                intent.putExtra("titre",infos.get("titre"));
	                intent.putExtra("contenu",infos.get("contenu"));
	                intent.putExtra("url",infos.get("url"));
	                AmoureuxAndroidActivity.this.startActivity(intent);
	                // Finishing here means suite() never runs and Back does not return to this
	                // screen.
	                AmoureuxAndroidActivity.this.finish();
	                return;
		        }
				else
				{
					suite();
				}
			}
			else
			{
				suite();
			}
		}
	 }
	
}
