/*
 * Shared harness for tests that use the app as a user would under Robolectric: it resets the
 * static session before each test and pauses open screens after it. Helpers start the launcher,
 * run the main looper while background work posts results, follow the screens the app starts, type
 * and click in views, and call the server directly for state the app cannot show. uiThreadCalls
 * swaps the JVM proxy selector to record network calls made on the main thread, and leaveApp puts
 * the original back.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.utils.Utils;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the app as a user does: from its launcher, against the stand-in servers that ./run.sh starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Context ctx;

	/** The JVM's own proxy selection: no proxy. */
	protected static final ProxySelector DIRECT = ProxySelector.getDefault();

	@Before
	public void resetSession() {
		ctx = RuntimeEnvironment.getApplication();
		// Static session fields outlive a test, so each test starts logged out.
		AmoureuxApplication.KEY = "";
		AmoureuxApplication.ID = "";
		AmoureuxApplication.PASS = "";
	}

	/** Pauses the screens left open, as Android does when the user leaves the app, so that their timers stop and post nothing into the next test. */
	@After
	public void leaveApp() {
		// Restores the selector that uiThreadCalls may have replaced, so recording stops at the
		// end of the test.
		ProxySelector.setDefault(DIRECT);
		for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
	}

	/** From now to the test's end, the app's calls made on the UI thread, where Android refuses network calls (HttpURLConnection
	 *  asks the proxy selector on the calling thread); the test's own calls (/_ aids, module=...) are left out. */
	protected static List<String> uiThreadCalls() {
		// A thread-safe list, since select runs on the app's threads while the test reads the
		// result.
		List<String> calls = new CopyOnWriteArrayList<>();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// String.valueOf turns a missing query into the text null, so startsWith never
				// meets a null; calls built by api and memberKey start their query with module=
				// and are left out.
				if (Looper.getMainLooper().isCurrentThread() && !uri.getPath().startsWith("/_") && !String.valueOf(uri.getQuery()).startsWith("module="))
					calls.add(uri.getPath() + "?" + uri.getQuery());
				// The real selection still happens, so recorded calls go through as before.
				return DIRECT.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress to, IOException e) {
			}
		});
		return calls;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Twenty seconds, after which the test fails with the name given.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs what background tasks have posted, so the check sees their
			// results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			// The short sleep lets background threads move on between checks.
			try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The next screen the app started, or null if none starts within the given time. */
	protected Intent nextStarted(long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		// Each started screen is taken off Robolectric's queue, so a screen is returned only once.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			// Posted work may be what starts the next screen, so the looper is run while waiting.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		return next;
	}

	/** Waits for the app to start the expected screen and starts it as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent next = nextStarted(20000);
		assertNotNull("no screen started, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup takes the screen through create, start and resume, as if Android had shown it.
		return (T) Robolectric.buildActivity(expected, next).setup().get();
	}

	protected AmoureuxAndroidActivity launch() {
		// The same intent Android uses to open the app from its launcher icon.
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(ctx, AmoureuxAndroidActivity.class.getName());
		return Robolectric.buildActivity(AmoureuxAndroidActivity.class, i).setup().get();
	}

	/** Not a first run, no saved login: the launcher opens the login screen. */
	protected EcranDeConnexion openLogin() {
		// commit, not apply, so the value is written before the launcher reads it.
		ctx.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("firstRun", false).commit();
		launch();
		return follow(EcranDeConnexion.class);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	protected void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		// Fails with the id when the screen has no such view, instead of a null pointer later.
		assertNotNull("no view " + id, v);
		v.performClick();
	}

	/** Logs in through the login screen as a user does and returns the Home screen. */
	protected EcranHome login(String id, String password) {
		EcranDeConnexion login = openLogin();
		type(login, R.id.editText1, id);
		type(login, R.id.editText2, password);
		click(login, R.id.btnSuppr);
		return follow(EcranHome.class);
	}

	/** Runs the chat service that the login started, as Android would (Robolectric only records it), until it is logged in on the chat server. */
	protected static ServiceController<ChatService> runChatService() {
		// The intent recorded when the login started the service.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Cleared so the wait below cannot be satisfied by a connection left over from an earlier
		// test.
		AmoureuxAndroidActivity.xmpp = null;
		// startCommand receives flags 0 and start id 0.
		ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 0);
		waitUntil("the chat login", () -> AmoureuxAndroidActivity.xmpp != null && AmoureuxAndroidActivity.xmpp.isAuthenticated());
		return service;
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** GET on the stand-in API server (/api/?..., or its test aids /_reset, /_state?member=ID), answer as JSON. */
	protected static JSONObject stub(String path) {
		// Reads the whole body and parses it as one JSON object; any failure becomes an
		// AssertionError naming the path.
		try (InputStream in = new URL("http://api.service.example" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError("GET " + path, e);
		}
	}

	/** Logs member id in on the server as the app does (password pass<id>): its key, the app's key for it goes stale. */
	protected static String memberKey(String id) {
		try {
			// The password is sent as the SHA-1 of pass followed by the id, so member 1002 logs in
			// with sha1(pass1002).
			return stub("/api/?module=user&action=login&user_id=" + id + "&password=" + Utils.sha1("pass" + id)).getString("key");
		} catch (Exception e) {
			throw new AssertionError("login of " + id, e);
		}
	}

	/** A member's own call to the API with the given key (the app's AmoureuxApplication.KEY, or a memberKey). */
	protected static JSONObject api(String key, String module, String action, String params) {
		// params is appended as is, with no encoding, so it must already be a key=value&key=value
		// string; the query starts with module=, so uiThreadCalls leaves these calls out.
		return stub("/api/?module=" + module + "&action=" + action + "&key=" + key + "&" + params);
	}
}
