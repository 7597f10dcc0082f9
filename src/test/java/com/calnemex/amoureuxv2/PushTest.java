/*
 * Drives the app under Robolectric to check push messaging end to end. After a login, the home
 * screen stores a push registration id in shared preferences, and the test compares that id with
 * the token the server state endpoint holds. push() simulates an incoming message: it broadcasts
 * the receive intent, drains the main looper so the receiver runs, finds the GcmIntentService2
 * start among queued service starts, and runs that service synchronously. It then returns whatever
 * notification ended up under the service's id. The second test uses this to check when a
 * notification is posted: on a cold start, with a screen in front, and after logout.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.services.GcmIntentService2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;

/** J36: the device's push token reaches the server; a push becomes a notification that opens the notifications list. */
public class PushTest extends AppTestBase {

	@Test
	public void tokenReachesServerAndPushOpensNotifications() throws Exception {
		EcranDeConnexion login = openLogin();
		type(login, R.id.editText1, "1002");
		type(login, R.id.editText2, "pass1002");
		click(login, R.id.btnSuppr);
		ActivityController<EcranHome> home = Robolectric.buildActivity(EcranHome.class, nextStarted(20000)).setup();
		SharedPreferences gcm = ctx.getSharedPreferences("EcranHome", 0);
		// Registration finishes asynchronously, so the test polls until the preference holds a
		// non-empty id; the empty default means not registered yet.
		waitUntil("the registration", () -> !gcm.getString("registration_id", "").isEmpty());
		JSONObject held = stub("/_state?member=1002").getJSONObject("token");
		assertEquals(gcm.getString("registration_id", ""), held.getString("token"));
		assertEquals("F", held.getString("sex"));

		// With home paused and stopped, no screen is in front, so the service is expected to post
		// a notification rather than leave the alert to a screen.
		home.pause().stop(); // the user leaves the app
		Notification n = push("Julien a visité votre profil");
		assertEquals("Julien a visité votre profil", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// Firing the notification's PendingIntent must start the notifications list, which follow
		// checks.
		n.contentIntent.send();
		follow(EcranListeNotifications.class);
	}

	@Test
	public void pushIsShownOnlyWhenNoScreenIsInFrontAndTheMemberStaysLoggedIn() throws Exception {
		// a push that starts the app: no screen has run yet in this process
		AmoureuxAndroidActivity.authNotifsPush = freshAuthNotifsPush();
		// commit writes the preference synchronously, so the service run inside push() already
		// sees stay_connected as 1.
		ctx.getSharedPreferences("PREFERENCE", 0).edit().putInt("stay_connected", 1).commit();
		assertNotNull(push("Nouveau flash"));
		// with a screen in front the app shows the alerts itself
		EcranHome home = login("1003", "pass1003");
		// Null means the service posted nothing under its notification id.
		assertNull(push("Nouveau message"));
		// after logout the push is dropped
		click(home, R.id.deconexion);
		follow(EcranDeConnexion.class);
		assertNull(push("Nouvelle visite"));
	}

	/** Delivers a push as Google's service does and runs the service it starts; the notification shown, or null. */
	private Notification push(String msg) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means a notification left by an earlier push under the same id can't pass
		// for this one, so a null result really means this push posted nothing.
		nm.cancelAll();
		// The category and package limit the broadcast to this app's receiver, as a delivered push
		// is.
		ctx.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ctx.getPackageName())
				.setPackage(ctx.getPackageName()).putExtra("msg", msg));
		// Idling delivers the queued broadcast, so the receiver has started its service before the
		// loop below looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Other services may have been started meanwhile, so queued starts are skipped until the
		// push service's own; the assert fails the test cleanly when the queue runs out.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("the push service was not started", started);
		} while (!GcmIntentService2.class.getName().equals(started.getComponent().getClassName()));
		// handleIntent runs the service's work on this thread, so the notification is already
		// posted when this line returns.
		Robolectric.buildIntentService(GcmIntentService2.class, started).create().handleIntent();
		return shadowOf(nm).getNotification(GcmIntentService2.NOTIFICATION_ID);
	}

	/** authNotifsPush as a newly started process holds it: AmoureuxAndroidActivity loaded afresh. */
	private static Boolean freshAuthNotifsPush() throws Exception {
		String name = AmoureuxAndroidActivity.class.getName();
		// The child loader passes every class except AmoureuxAndroidActivity to its parent and
		// defines that one from its class-file bytes, so its static initialisation runs anew and
		// yields the field's initial value, whatever earlier tests assigned to it.
		ClassLoader fresh = new ClassLoader(AmoureuxAndroidActivity.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (!n.equals(name)) return super.loadClass(n, resolve);
				try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
					byte[] b = in.readAllBytes();
					return defineClass(n, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(n, e);
				}
			}
		};
		// The field is static, hence get(null).
		return (Boolean) fresh.loadClass(name).getField("authNotifsPush").get(null);
	}
}
