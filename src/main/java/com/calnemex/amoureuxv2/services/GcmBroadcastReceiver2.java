/*
 * Receives push messages and hands each incoming intent, retargeted at GcmIntentService2 in this
 * package, to that service through startWakefulService, which holds a wake lock until the service
 * releases it. The broadcast result is then set to OK.
 */
package com.calnemex.amoureuxv2.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver2 extends WakefulBroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{

		Log.d("NotifsPush", "GcmBroadcastReceiver onReceive");

		ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService2.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);

	}
}
