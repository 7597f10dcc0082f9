/*
 * Shows NotifsSettingsFragment as the whole screen and, whenever the activity stops, pushes the
 * stored notification switches to the server. onStop reads eleven booleans from the default
 * SharedPreferences, maps each to a short JSON key and hands the object to a background AsyncTask
 * that calls WebServiceNotifsPush.send_params. The upload happens on every stop, whether or not a
 * setting changed.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calnemex.amoureuxv2.utils.NotifsSettingsFragment;
import com.calnemex.amoureuxv2.webservices.WebServiceNotifsPush;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NotifsSettingActivity extends Activity {
	
	public final static String TAG_NOTIF = "NotifsPush";
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		
        super.onCreate(savedInstanceState);
        
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new NotifsSettingsFragment()).commit();
        
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.d(TAG_NOTIF, "NotifsSettingActivity - onStop");
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		JSONObject params = new JSONObject();

		try {
			// Unset preferences default to true, so a switch the user never touched is reported as
			// enabled.
			params.put("notif", sharedPref.getBoolean("pref_notifs_actif_key", true));
			
			params.put("i", sharedPref.getBoolean("pref_notifs_enligne_key", true));
			
			params.put("v", sharedPref.getBoolean("pref_notif_visite_key", true));
			params.put("r", sharedPref.getBoolean("pref_notif_message_key", true));
			params.put("d", sharedPref.getBoolean("pref_notif_demandeAcces_key", true));
			params.put("p", sharedPref.getBoolean("pref_notif_authAcces_key", true));
			params.put("f", sharedPref.getBoolean("pref_notif_flash_key", true));
			
			params.put("c", sharedPref.getBoolean("pref_notif_demandeChat_key", true));
			params.put("n", sharedPref.getBoolean("pref_notif_refusChat_key", true));
			params.put("o", sharedPref.getBoolean("pref_notif_authChat_key", true));
			params.put("m", sharedPref.getBoolean("pref_notif_messChat_key", true));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The network call cannot run on the UI thread, so it goes through AsyncTask; the result
		// is not awaited and the activity may already be gone when it finishes.
		new setNotifsWork().execute(params);
		
	}
	
	private class setNotifsWork extends AsyncTask<JSONObject, Void, Void> {
		
		@Override
		protected void onPreExecute() {
		}
	 
		protected Void doInBackground(JSONObject... params) {
			Log.d(TAG_NOTIF, "setNotifsWork - doInBackground");
			// Any failure, including network errors, is only logged; nothing is retried or shown
			// to the user.
			try {
				WebServiceNotifsPush wsn = new WebServiceNotifsPush();
				wsn.send_params(params[0]);
			} catch (Exception e) {
				Log.w(TAG_NOTIF, "e : "+e.getMessage());
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void param) {
			Log.d(TAG_NOTIF, "setNotifsWork - done");
	    }
		
	}
}
