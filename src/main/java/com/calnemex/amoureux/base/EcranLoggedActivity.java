/*
 * Logged-in screen base that keeps a notification counter current. A subclass assigns
 * receveurNotif before onStart, which then shows the value of
 * AmoureuxAndroidActivity.nombre_notifications[10] and creates nt once. Afterwards nt and the
 * shared AmoureuxAndroidActivity timer are started on resume or when connectivity returns, and
 * stopped on pause or when it is lost.
 */
package com.calnemex.amoureux.base;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.NotificationTimer;

public class EcranLoggedActivity extends LoggedActivity {

	// Notifications
	protected TextView receveurNotif;
	protected NotificationTimer nt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranLoggedActivity - onCreate");
	}

	@Override
	public void onStart() {
		Log.d("Activity", "EcranLoggedActivity - onStart - receveurNotif " + receveurNotif + " nt " + nt);
		super.onStart();
		// nt is created only the first time onStart finds receveurNotif set and is reused after
		// that; a screen that never sets receveurNotif only drives the shared timer.
		if (receveurNotif != null && nt == null) {
			Log.d("Activity", "EcranLoggedActivity - onStart 2");
			receveurNotif.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
			nt = new NotificationTimer(this, receveurNotif, 1500, 6000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (nt != null) {
			nt.startNotificationTimer();
		}
		AmoureuxAndroidActivity.startNotificationTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (nt != null) {
			nt.stopNotificationTimer();
		}
		AmoureuxAndroidActivity.stopNotificationTimer();
	}

	@Override
	public void doIsConnected() {
		super.doIsConnected();
		if (nt != null) {
			nt.startNotificationTimer();
		}
		AmoureuxAndroidActivity.startNotificationTimer();
	}

	@Override
	public void doIsNotConnected() {
		super.doIsNotConnected();
		if (nt != null) {
			nt.stopNotificationTimer();
		}
		AmoureuxAndroidActivity.stopNotificationTimer();
	}
}
