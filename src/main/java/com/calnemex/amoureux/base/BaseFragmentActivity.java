/*
 * Does the same job as BaseActivity for fragment screens by calling its static helpers. onCreate
 * sets the tracker and network state. A finish-all receiver lives from onCreate to onDestroy, and
 * a connectivity receiver only between onResume and onPause. It keeps no preferences, NetworkInfo
 * or dialog fields, so subclasses read AmoureuxApplication.isConnected directly.
 */
package com.calnemex.amoureux.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.Tracker;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.utils.Consts;

/**
 * Jumelle de BaseActivity pour les écrans à fragments (FragmentActivity).
 */
public class BaseFragmentActivity extends BaseStartFragActivity implements View.OnClickListener {

	protected Tracker mGaTracker;
	protected ProgressDialog mProgressDialog;
	protected LinearLayout layoutPub;
	protected int zonePub = Consts.OPENX_ZONE_PAGE;

	private BroadcastReceiver finishReceiver;
	/**
	 * Same instance registered in onResume and removed in onPause, which is why it is a final
	 * field.
	 */
	private final BroadcastReceiver connReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onConnectionChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "BaseFragmentActivity - onCreate " + getClass().getSimpleName());
		mGaTracker = BaseActivity.tracker(this);
		// The return value is ignored: only the global isConnected flag is refreshed, and
		// onConnectionChanged is not called here.
		BaseActivity.majConnexion(this);
		finishReceiver = BaseActivity.receveurFermeture(this);
		registerReceiver(finishReceiver, new IntentFilter(BaseStartActivity.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// A receiver that is not registered is ignored instead of throwing.
		BaseActivity.desinscrire(this, connReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BaseActivity.desinscrire(this, finishReceiver);
	}

	public void onClick(View v) {
	}

	/** Appelé à chaque changement de réseau (receiver CONNECTIVITY_ACTION). */
	public void onConnectionChanged() {
		BaseActivity.majConnexion(this);
		Log.d(BaseActivity.TAG_CONN, "onConnectionChanged " + AmoureuxApplication.isConnected);
	}

	/**
	 * Only stores the zone that WebServicePub reads when it completes.
	 */
	public void setOpenxUrl(int zone) {
		zonePub = zone;
	}

	public class WebServicePub extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread with the layoutPub and zonePub current at completion; shows
			// nothing while layoutPub is null.
			BaseActivity.afficherPub(layoutPub, zonePub);
		}
	}
}
