/*
 * Base for the Amx screens, built on BaseActivity's static helpers. onCreate refreshes the tracker
 * and network state and registers one receiver that finishes the screen on any action in
 * INTENT_FILTER; onDestroy removes it. A connectivity receiver lives from onResume to onPause and
 * calls onConnectionChanged. That method calls reloadPage only when the network comes back. The
 * class also provides toast helpers, a connection check with a dialog, and the ad banner task.
 */
package com.calnemex.amoureuxv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.Tracker;
import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.BaseStartActivity;
import com.calnemex.amoureuxv2.utils.Consts;

/**
 * Base des écrans "Amx" : statistiques, pub, état du réseau, fermeture générale.
 * onResume / onPause / onDestroy restent protected (EcranAutourdemoi, EcranChat).
 */
public class AmxBaseActivity extends BaseStartActivity {

	/** Actions qui ferment les écrans (voir aussi AmoureuxAndroidActivity.BaseActivityReceiver) */
	public static final IntentFilter INTENT_FILTER = new IntentFilter();
	static {
		// The filter is shared by every instance, so an action added here closes every Amx screen
		// that registered it.
		INTENT_FILTER.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
		INTENT_FILTER.addAction("com.calnemex.amoureux.KILL_ACTIVITY_ACTION");
		INTENT_FILTER.addAction(AmoureuxApplication.UNEXCEP_ACTIVITY_ACTION);
	}

	/** static : EcranPhoto.getBitmapFromURL (statique) s'en sert */
	protected static Tracker mGaTracker;
	protected LinearLayout layoutPub;
	protected int zonePub = Consts.OPENX_ZONE_PAGE;

	private BroadcastReceiver baseActivityReceiver;
	/**
	 * One instance per screen, so the same object is registered and unregistered.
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
		Log.d("Activity", "AmxBaseActivity - onCreate " + getClass().getSimpleName());
		mGaTracker = BaseActivity.tracker(this);
		// état du réseau sans appeler onConnectionChanged (les vues des sous-classes n'existent pas encore)
		BaseActivity.majConnexion(this);
		// fermeture générale pour tous les écrans (EcranWeb et EcranphotoTest ne l'appellent pas)
		registerBaseActivityReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.desinscrire(this, connReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseActivity.desinscrire(this, baseActivityReceiver);
		// Reset to null so a later registerBaseActivityReceiver call registers a new receiver
		// instead of being skipped.
		baseActivityReceiver = null;
	}

	/** Ferme l'écran sur les actions de INTENT_FILTER ; un seul enregistrement par écran. */
	protected void registerBaseActivityReceiver() {
		// The null check prevents registering twice, which would deliver each broadcast to this
		// screen twice.
		if (baseActivityReceiver == null) {
			baseActivityReceiver = BaseActivity.receveurFermeture(this);
			registerReceiver(baseActivityReceiver, INTENT_FILTER);
		}
	}

	/** Ferme tous les écrans ; peut être appelé hors du thread UI. */
	protected void killAllActivities() {
		// closeAllActivities comes from a parent class; posting it runs it on the UI thread even
		// when a background task calls this method.
		runOnUiThread(new Runnable() {
			public void run() {
				closeAllActivities();
			}
		});
	}

	/** Appelé à chaque changement de réseau ; reloadPage() quand le réseau revient. */
	public void onConnectionChanged() {
		// Read before majConnexion overwrites the shared flag, to detect a transition. From false
		// to true calls reloadPage; true to true, or any change to false, does not.
		boolean avant = AmoureuxApplication.isConnected;
		// The flag is global. If another majConnexion call has already recorded the network's
		// return, this screen sees no transition and does not reload.
		BaseActivity.majConnexion(this);
		Log.d("CONN", "onConnectionChanged " + AmoureuxApplication.isConnected);
		if (!avant && AmoureuxApplication.isConnected)
			reloadPage();
	}

	/** Recharge les données de l'écran (surchargé par les écrans concernés). */
	protected void reloadPage() {
	}

	/** Affiche la boîte "pas de connexion" si le réseau manque. */
	public void checkIfConnected() {
		// Refreshes the flag first instead of relying on a possibly stale value.
		BaseActivity.majConnexion(this);
		// The dialog is shown but not kept, so this class cannot dismiss it later.
		if (!AmoureuxApplication.isConnected)
			BaseActivity.dialogConnexion(this);
	}

	public void alertTimeout() {
		Toast.makeText(this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
	}

	public void alertErreur() {
		Toast.makeText(this, R.string.messageErreur, Toast.LENGTH_LONG).show();
	}

	public void alertErreurConnexion() {
		Toast.makeText(this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
	}

	/** Message d'erreur puis fermeture de l'écran. */
	public void finishActivity() {
		// Unlike Activity.finishActivity(int), this no-argument version shows a generic error and
		// then closes this screen.
		Toast.makeText(this, R.string.messageErreur, Toast.LENGTH_LONG).show();
		finish();
	}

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
			// Reads layoutPub and zonePub on the UI thread at completion; a null layoutPub shows
			// nothing.
			BaseActivity.afficherPub(layoutPub, zonePub);
		}
	}
}
