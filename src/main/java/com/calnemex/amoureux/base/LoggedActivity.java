/*
 * Keeps logged-in screens tied to a live session. Each onResume calls verifierSession, which does
 * one of three things. It does nothing when a key exists or the intent carries "chk". It opens the
 * login screen when no credentials are saved. Otherwise it runs ReconnectWork with the saved login
 * and password. When the task ends, the callback clears connecting and calls afterLogWork if a key
 * is now set. Network changes are routed to the doIsConnected and doIsNotConnected hooks.
 */
package com.calnemex.amoureux.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.ChatService;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;

/**
 * Base des écrans du membre connecté : suit le réseau (doIsConnected / doIsNotConnected) et
 * reconnecte la session perdue (KEY vide) avec les identifiants enregistrés.
 */
public class LoggedActivity extends BaseActivity {

	/** Vrai pendant une reconnexion en tâche de fond. */
	protected boolean connecting = false;

	@Override
	public void onResume() {
		super.onResume();
		// Stops a resume that happens during a running ReconnectWork from starting a second one.
		if (!connecting) {
			// connecting becomes true only when a task was actually launched; otherwise the
			// callback is never run.
			connecting = verifierSession(this, new Runnable() {
				public void run() {
					connecting = false;
					// A failed reconnect leaves KEY empty, and ouvrirConnexion leaves the screen
					// finishing, so afterLogWork only runs after a success.
					if (!AmoureuxApplication.KEY.isEmpty() && !isFinishing())
						afterLogWork();
				}
			});
		}
	}

	@Override
	public void onConnectionChanged() {
		// super refreshes the global flag first, so isConnected() reflects this event.
		super.onConnectionChanged();
		if (isConnected())
			doIsConnected();
		else
			doIsNotConnected();
	}

	public boolean isConnected() {
		return AmoureuxApplication.isConnected;
	}

	/** Appelé quand la reconnexion a réussi. */
	public void afterLogWork() {
		Log.d("Activity", "LoggedActivity - afterLogWork " + getClass().getSimpleName());
	}

	public void doIsConnected() {
	}

	public void doIsNotConnected() {
	}

	// ===============================
	// SESSION (partagé avec LoggedFragmentActivity)
	// ===============================

	/**
	 * KEY vide : relance la connexion avec login / password enregistrés (stay_connected=1), comme
	 * AmoureuxAndroidActivity.ConnectWork ; sans identifiants, ouvre EcranDeConnexion et ferme
	 * l'écran. Renvoie true si une reconnexion est lancée ; fin.run() est appelé à son terme.
	 */
	static boolean verifierSession(Activity a, Runnable fin) {
		// A non-empty key means the session is live; a null or empty key goes on to reconnection.
		if (AmoureuxApplication.KEY != null && !AmoureuxApplication.KEY.isEmpty())
			return false;
		// lien e-mail (numero, email, chk) : l'écran se connecte lui-même (EcranFiche)
		Intent intent = a.getIntent();
		if (intent != null && intent.hasExtra("chk"))
			return false;
		SharedPreferences prefs = a.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		String login = prefs.getString("login", null);
		String password = prefs.getString("password", null);
		// All three are required. A missing login or password, or stay_connected other than 1,
		// sends the user to the login screen instead.
		if (login == null || password == null || prefs.getInt("stay_connected", 0) != 1) {
			ouvrirConnexion(a);
			return false;
		}
		Log.d("CONN", "reconnexion " + a.getClass().getSimpleName());
		// The credentials arrive in doInBackground as params[0] and params[1], in that order.
		new ReconnectWork(a, fin).execute(login, password);
		return true;
	}

	static void ouvrirConnexion(Activity a) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(a, EcranDeConnexion.class.getName());
		a.startActivity(intent);
		// Finishing the current screen keeps back from returning to a screen without a session.
		a.finish();
	}

	private static class ReconnectWork extends AsyncTask<String, Void, String> {
		private final Activity act;
		private final Runnable fin;
		private WebServiceKeyNew wsk;
		private String id;
		private String pass;

		ReconnectWork(Activity act, Runnable fin) {
			this.act = act;
			this.fin = fin;
		}

		@Override
		protected String doInBackground(String... params) {
			id = params[0];
			pass = params[1];
			wsk = new WebServiceKeyNew();
			return wsk.connexion(id, pass);
		}

		@Override
		protected void onPostExecute(String key) {
			// "erreur_log" is never stored as a key; it falls through to the login screen.
			if (key != null && !key.equals("erreur_log")) {
				AmoureuxApplication.KEY = key;
				AmoureuxApplication.ID = id;
				AmoureuxApplication.PASS = pass;
				try {
					// A failure to start the chat is only logged; the new session is kept.
					act.startService(new Intent(act, ChatService.class));
				} catch (Exception e) {
					Log.w("CONN", "reconnexion - chat " + e.getMessage());
				}
			} else if (key == null && AmoureuxApplication.ERROR_CONNECTION.equals(wsk.error_code)) {
				// réseau absent : nouvel essai au prochain onResume
				Toast.makeText(act, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
			} else {
				// Covers "erreur_log", a refused login, and a null key with any error code other
				// than ERROR_CONNECTION.
				ouvrirConnexion(act);
			}
			// Always called, whatever the outcome, so the caller's connecting flag is cleared in
			// every case.
			fin.run();
		}
	}
}
