/*
 * FragmentActivity counterpart of the portrait-locked start screen. Like the plain-activity
 * version, it runs the start web service when the app resumes from the background, and it pairs
 * onPause and onResume with the application's transition timer. A successful answer opens
 * EcranClose with titre, contenu and url extras and finishes only this activity, with no
 * finish-all broadcast. A null or empty answer shows the connection message when the service's
 * error code is ERROR_CONNECTION, and the general error message otherwise.
 */
package com.calnemex.amoureux.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranClose;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.webservices.WebServiceStart;

public class BaseStartFragActivity extends FragmentActivity {

	protected static final String TAG = "START0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume " + getClass().getName());
		AmoureuxApplication myApp = (AmoureuxApplication) this.getApplication();
		if (myApp.wasInBackground) {
			// Screens whose runtime class name contains EcranHome never start the request, even
			// after a return from the background.
			if (!getClass().getName().contains("EcranHome")) {
				new GetInfoStartWork().execute();
			}
		}
		// Runs on every resume, whether or not a request was started, so it always ends the timer
		// started by the last onPause.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((AmoureuxApplication) this.getApplication()).startActivityTransitionTimer();
	}

	private class GetInfoStartWork extends AsyncTask<Void, Void, ArrayMap<String, String>> {

		WebServiceStart wsk;

		@Override
		protected ArrayMap<String, String> doInBackground(Void... params) {
			wsk = new WebServiceStart();
			return wsk.getInfos();
		}

		@Override
		protected void onPostExecute(ArrayMap<String, String> infos) {
			if (infos != null && infos.size() > 0) {
				if (infos.get("result") != null && infos.get("url") != null) {
					// For example, result "ok" with a url passes because the comparison ignores
					// case, while result OK with an empty url does nothing.
					if (infos.get("result").equalsIgnoreCase("OK") && !infos.get("url").isEmpty()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(BaseStartFragActivity.this, EcranClose.class.getName());
						intent.putExtra("titre", infos.get("titre"));
						intent.putExtra("contenu", infos.get("contenu"));
						intent.putExtra("url", infos.get("url"));
						startActivity(intent);
						// Only this screen is finished; other open activities stay on the back
						// stack under EcranClose.
						finish();
					}
				}
			} else {
				// Erreur de connection ou autre
				if (wsk.error_code == AmoureuxApplication.ERROR_CONNECTION)
					Toast.makeText(BaseStartFragActivity.this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(BaseStartFragActivity.this, R.string.messageErreur, Toast.LENGTH_LONG).show();
			}
		}
	}
}
