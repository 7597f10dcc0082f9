/*
 * Gives each screen that extends it the same lifecycle setup. onCreate gets the analytics tracker,
 * opens the "PREFERENCE" preferences with one shared editor, and records the network state. It
 * also registers a receiver that finishes the screen on FINISH_ALL_ACTIVITIES_ACTION; onDestroy
 * removes that receiver. Network change events are only received between onResume and onPause, and
 * each one goes through onConnectionChanged, which refreshes the global
 * AmoureuxApplication.isConnected flag. The real work is done by static helpers at the end, which
 * other base classes call from their own lifecycle methods.
 */
package com.calnemex.amoureux.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.utils.Consts;

/**
 * Base des écrans (connectés ou non) : statistiques, pub, état du réseau, fermeture générale.
 * Les méthodes statiques en bas servent aussi à BaseFragmentActivity et AmxBaseActivity.
 */
public class BaseActivity extends BaseStartActivity implements View.OnClickListener {

	protected static final String TAG_CONN = "CONN";

	/**
	 * Set from tracker(this) in onCreate; null before that.
	 */
	protected Tracker mGaTracker;
	protected SharedPreferences sp;
	/**
	 * Created once in onCreate from sp; writers still have to call commit or apply, as
	 * EcranInscription2 does with commit.
	 */
	protected SharedPreferences.Editor pref_editor;
	/**
	 * Last result of majConnexion, null when no network is active; refreshed on each connectivity
	 * event while the screen is resumed.
	 */
	protected NetworkInfo activeNetwork;
	protected AlertDialog alert;
	protected ProgressDialog mProgressDialog;
	protected LinearLayout layoutPub;
	/**
	 * Zone passed to afficherPub when a WebServicePub completes; set it with setOpenxUrl before
	 * running the task.
	 */
	protected int zonePub = Consts.OPENX_ZONE_PAGE;
	protected boolean isBackPressed = false;

	private BroadcastReceiver finishReceiver;
	/**
	 * Final and created with the instance, so the same object is registered in onResume and
	 * unregistered in onPause on every cycle.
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
		Log.d("Activity", "BaseActivity - onCreate " + getClass().getSimpleName());
		mGaTracker = tracker(this);
		sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		pref_editor = sp.edit();
		// état du réseau sans appeler onConnectionChanged (les vues des sous-classes n'existent pas encore)
		activeNetwork = majConnexion(this);
		// Kept in a field because unregisterReceiver needs the exact instance that was registered.
		finishReceiver = receveurFermeture(this);
		registerReceiver(finishReceiver, new IntentFilter(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while in the foreground, so a paused screen does not react to network
		// changes until it resumes.
		registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// desinscrire ignores a receiver that is not registered, so an unmatched onPause does not
		// throw.
		desinscrire(this, connReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		desinscrire(this, finishReceiver);
	}

	/**
	 * Empty default, so subclasses can pass this class as a click listener and override the method
	 * for their own views.
	 */
	public void onClick(View v) {
	}

	/** Appelé à chaque changement de réseau (receiver CONNECTIVITY_ACTION). */
	public void onConnectionChanged() {
		// Also rewrites the global AmoureuxApplication.isConnected flag that every screen reads.
		activeNetwork = majConnexion(this);
		Log.d(TAG_CONN, "onConnectionChanged " + AmoureuxApplication.isConnected);
	}

	/** Boîte "pas de connexion" : paramètres réseau, ou continuer sans. */
	public void afficheDialogConnexion() {
		// Kept in alert so the screen can dismiss the dialog later.
		alert = dialogConnexion(this);
	}

	public void alertErreur() {
		Toast.makeText(this, R.string.messageErreur, Toast.LENGTH_LONG).show();
	}

	/** Zone de pub (Consts.OPENX_ZONE_START / HOME / PAGE) lue par WebServicePub. */
	public void setOpenxUrl(int zone) {
		// Only stores the zone; nothing is displayed until a WebServicePub task completes.
		zonePub = zone;
	}

	/** Pub : la zone reçoit un simple encart. */
	public class WebServicePub extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// No background work: the task only defers building the banner to onPostExecute. That
			// runs on the UI thread after the current main-thread work, for example after onCreate
			// returns.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reads layoutPub and zonePub when the task completes, not when it is executed. Either
			// field can therefore be assigned after execute(), as long as the UI thread is still
			// busy.
			afficherPub(layoutPub, zonePub);
		}
	}

	// ===============================
	// PARTAGE AVEC BaseFragmentActivity ET AmxBaseActivity
	// ===============================

	public static Tracker tracker(Context c) {
		// Prefers the application-wide tracker; otherwise asks GoogleAnalytics for one with
		// TRACKING_ID on each call, without storing it.
		if (AmoureuxApplication.mGaTracker != null)
			return AmoureuxApplication.mGaTracker;
		return GoogleAnalytics.getInstance(c).getTracker(AmoureuxApplication.TRACKING_ID);
	}

	/** Met à jour AmoureuxApplication.isConnected et renvoie le réseau actif (ou null). */
	public static NetworkInfo majConnexion(Context c) {
		// Uses the application context so the connectivity manager holds no reference to the
		// calling screen.
		ConnectivityManager cm = (ConnectivityManager) c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// EcranDeConnexion.onConnectionChanged lit AmoureuxAndroidActivity.connectMngr
		if (AmoureuxAndroidActivity.connectMngr == null)
			AmoureuxAndroidActivity.connectMngr = cm;
		// A missing connectivity service and a missing active network both give null and set
		// isConnected to false.
		NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
		// Only a network that reports itself connected counts; one still connecting counts as
		// offline.
		AmoureuxApplication.isConnected = (ni != null && ni.isConnected());
		return ni;
	}

	/** Receiver qui ferme l'activité (fermeture générale). */
	public static BroadcastReceiver receveurFermeture(final Activity a) {
		// The receiver finishes the activity on every broadcast it gets, whatever the action;
		// callers choose the actions through their IntentFilter.
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("Activity", "fermeture " + a.getClass().getSimpleName() + " - " + intent.getAction());
				a.finish();
			}
		};
	}

	public static void desinscrire(Context c, BroadcastReceiver r) {
		// Null is accepted so callers can pass a receiver field that was never created.
		if (r == null)
			return;
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example on a second call; that case is ignored.
			c.unregisterReceiver(r);
		} catch (IllegalArgumentException e) {
			// pas enregistré
		}
	}

	public static AlertDialog dialogConnexion(final Activity a) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		// Not cancelable: back does not close it, so the user must pick a button.
		builder.setMessage(R.string.messageErreurConnection)
				.setCancelable(false)
				.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The button closes the dialog by itself. Only the cancel path clears
						// AmoureuxApplication.alert_connexion_settings.
						a.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AmoureuxApplication.alert_connexion_settings = false;
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		// Showing a dialog for a finishing activity can fail for lack of a window, so it is
		// skipped; the dialog is still returned, unshown.
		if (!a.isFinishing())
			dialog.show();
		return dialog;
	}

	/** Encart de pub, retrouvable par son tag "pub" + zone. */
	public static void afficherPub(LinearLayout layout, int zone) {
		// Null when the screen has no ad container or has not looked it up yet; nothing is shown
		// in that case.
		if (layout == null)
			return;
		// Clearing first means repeated completions replace the banner instead of stacking
		// several.
		layout.removeAllViews();
		TextView tv = new TextView(layout.getContext());
		tv.setText("Publicité");
		// Example: zone 3 gives the tag "pub3", so the banner can be found with findViewWithTag.
		tv.setTag("pub" + zone);
		tv.setGravity(Gravity.CENTER);
		layout.addView(tv);
		Log.d("PUB", "zone " + zone);
	}
}
