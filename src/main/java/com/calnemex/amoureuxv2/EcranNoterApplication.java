/*
 * Asks the user to rate the app and stores the answer in the "PREFERENCE" shared preferences.
 * Rating now clears the "rappelVote" flag and opens the store page, later sets it with a reminder
 * time one day ahead and closes, never clears it and closes. The buttons are clickable only while
 * AmoureuxApplication.isConnected is true.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class EcranNoterApplication extends AmxBaseActivity implements
		View.OnClickListener {

	Button vote_now;
	Button vote_later;
	Button vote_never;
	SharedPreferences sp;
	SharedPreferences.Editor pref_editor;
	Boolean rappel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecran_noter_app);

		vote_now = (Button) findViewById(R.id.btnVoter);
		vote_now.setOnClickListener(this);
		vote_later = (Button) findViewById(R.id.btnRappeler);
		vote_later.setOnClickListener(this);
		vote_never = (Button) findViewById(R.id.btnPlusDemander);
		vote_never.setOnClickListener(this);

		sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		pref_editor = sp.edit();
		
		

		try {
			setOpenxUrl(1);
			new AmxBaseActivity.WebServicePub().execute(); // On charge la pub
			layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Noter Pub google " + e.getMessage(), false);
		}

		registerBaseActivityReceiver();
	}

	public void onStart() {
		super.onStart();

		// Applies the current connection state on each start, not only when a change is reported.
		onConnectionChanged();

		mGaTracker.sendView("Ecran NoterApplication");
	}

	@Override
	public void onConnectionChanged() {
		super.onConnectionChanged();

		if (AmoureuxApplication.isConnected) {
			vote_now.setClickable(true);
			vote_later.setClickable(true);
			vote_never.setClickable(true);
		} else {
			vote_now.setClickable(false);
			vote_later.setClickable(false);
			vote_never.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == vote_now) {
			// Clearing the flag stops further reminders; this screen stays open behind the store
			// page.
			pref_editor.putBoolean("rappelVote", false);
			pref_editor.commit();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.calnemex.amoureuxv2"));
			startActivity(intent);

		} else if (v == vote_later) {
			pref_editor.putBoolean("rappelVote", true);
			// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int before being
			// added to the long time.
			pref_editor.putLong("dateRappelVote", System.currentTimeMillis() + 1000 * 60 * 60 * 24);
			pref_editor.commit();
			finish();

		} else if (v == vote_never) {
			Log.d("TEST", "EcranNoterApp -  ");
			// Stores the same flag as rating now, without opening the store.
			pref_editor.putBoolean("rappelVote", false);
			pref_editor.commit();
			finish();
		}

	}

}
