/*
 * Robolectric tests of the Home screen against a stub server, built on helpers inherited from
 * AppTestBase (login, click, follow, nextStarted, waitUntil, api, stub, memberKey). Each test logs
 * in as a seeded member whose password is "pass" plus the id, then checks what Home shows, which
 * screen each action starts, or what changed on the server. Expected badge strings are built from
 * the server's own answers in the same order and format as badges() reads them from the screen, so
 * the two can be compared as plain strings. The static fields on AmoureuxApplication and the
 * "PREFERENCE" preferences persist between tests, so each test writes the values it relies on
 * before launching.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranAutourdemoi;
import com.calnemex.amoureuxv2.lazylist.EcranListeAutorisations;
import com.calnemex.amoureuxv2.lazylist.EcranListeChat;
import com.calnemex.amoureuxv2.lazylist.EcranListeFavoris;
import com.calnemex.amoureuxv2.lazylist.EcranListeFlashs;
import com.calnemex.amoureuxv2.lazylist.EcranListeRecherche;
import com.calnemex.amoureuxv2.lazylist.EcranListeVisites;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J6 Home, J7 back from the background, J35 rating prompt, key renewal. */
public class HomeTest extends AppTestBase {

	@Test
	public void homeShowsTheServerCountsAndEachTileOpensItsScreen() throws Exception {
		// Keeping the controller lets the test pause and resume Home later instead of only reading
		// the activity.
		ActivityController<EcranHome> home = loginHome("1002");
		// the first counts use the alerts of the timer's previous round: wait for a fresh one, then come back to Home
		String alerts = alerts();
		waitUntil("the notification counter", () -> text(home.get(), R.id.textNotification).equals(alerts));
		home.pause().resume();
		// Computed only after the resume, with the current key, so the expected string and the
		// refreshed screen reflect the same server state.
		String expected = serverBadges();
		waitUntil("the counters", () -> badges(home.get()).equals(expected));
		// GPS is enabled before the tiles are tapped because with it off the around-me tile shows
		// a dialog and starts nothing, as ListsTest checks.
		shadowOf((LocationManager) ctx.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Each row pairs a tile's view id with the activity its click must start; every click is
		// checked before the next one, so the order of rows does not matter.
		Object[][] tiles = { { R.id.btnHomeVisits, EcranListeVisites.class }, { R.id.btnHomeFavs, EcranListeFavoris.class },
				{ R.id.btnHomeFlash, EcranListeFlashs.class }, { R.id.btnHomeSearch, EcranListeRecherche.class },
				{ R.id.btnHomeChat, EcranListeChat.class }, { R.id.btnHomeMails, EcranMessagerie.class },
				{ R.id.btnHomeAuth, EcranListeAutorisations.class }, { R.id.btnHomeAide, EcranphotoTest.class },
				{ R.id.btnHomeSettings, EcranMenuPreferences.class }, { R.id.btnHomeLike, EcranJaimeJaimePas.class },
				{ R.id.btnHomeAroundme, EcranAutourdemoi.class }, { R.id.btnHomePlus, EcranPlusFonctions.class } };
		for (Object[] tile : tiles) {
			click(home.get(), (Integer) tile[0]);
			// Only the class name of the started intent is compared, so extras are ignored.
			assertEquals(((Class<?>) tile[1]).getName(), nextStarted(5000).getComponent().getClassName());
		}
	}

	@Test
	public void homeLeftBeforeAFixStopsAskingForTheLocationUntilItComesBack() {
		LocationManager lm = (LocationManager) ctx.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<EcranHome> home = loginHome("1008");
		// Exactly one request while resumed: a second listener added on resume would also fail
		// this check.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		home.pause();
		// Pausing before any fix must remove the request entirely.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		home.resume();
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void homeRestoredWithoutItsUserOpensLoginWithoutCrashing() {
		// Android restores Home in a new process: the logged user is gone, the saved login renews the session
		prefs().edit().putBoolean("firstRun", false).putString("login", "1009").putString("password", "pass1009")
				.putInt("stay_connected", 1).commit();
		// Clearing USER reproduces the restored process, where Home is created with no logged
		// member.
		AmoureuxApplication.USER = null;
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A crash on any thread is recorded here, because an exception on a background thread
		// would otherwise not fail the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Robolectric.buildActivity(EcranHome.class).setup();
			follow(EcranDeConnexion.class);
			// A non-empty KEY shows that the saved login and password were replayed to get a new
			// session.
			waitUntil("the renewed session", () -> !AmoureuxApplication.KEY.isEmpty());
		} finally {
			// Restored in finally so later tests run with the usual handler even if a step above
			// fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing against an empty list puts any recorded throwables into the failure message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void logoutClosesTheSessionAndStopsAutoLogin() throws Exception {
		EcranHome home = login("1003", "pass1003");
		click(home, R.id.deconexion);
		follow(EcranDeConnexion.class);
		assertTrue(home.isFinishing());
		waitUntil("the logout", () -> AmoureuxApplication.KEY.isEmpty());
		// The default of 1 means a missing value also fails the check; only an explicit 0 passes.
		assertEquals(0, prefs().getInt("stay_connected", 1));
		// The stub's own state confirms that the server closed the session and did not just forget
		// it locally.
		assertTrue(stub("/_state?member=1003").getJSONObject("member").isNull("key"));
		// With stay_connected at 0, a relaunch must stop at the login screen instead of going on
		// to Home.
		launch();
		follow(EcranDeConnexion.class);
	}

	@Test
	public void backTwiceOnHomeClosesEveryScreen() {
		// With firstRun false the launcher goes straight to the login screen.
		prefs().edit().putBoolean("firstRun", false).commit();
		AmoureuxAndroidActivity start = launch();
		EcranDeConnexion login = follow(EcranDeConnexion.class);
		click(login, R.id.perdu_mdp);
		// The lost-password screen is left open on the stack so the test can check it is also
		// closed; the typing that follows still targets the login activity.
		EcranMotDePasse lost = follow(EcranMotDePasse.class);
		type(login, R.id.editText1, "1004");
		type(login, R.id.editText2, "pass1004");
		click(login, R.id.btnSuppr);
		EcranHome home = follow(EcranHome.class);
		// Resetting the static timestamp makes the first press count as a fresh one, whatever an
		// earlier test left; the assertion after it checks Home stays open.
		AmoureuxAndroidActivity.lastBackPressTime = 0;
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		waitUntil("every screen closed", () -> home.isFinishing() && login.isFinishing() && start.isFinishing()
				&& lost.isFinishing());
	}

	@Test
	public void closedAnswerAfterTheBackgroundOpensCloseScreen() throws Exception {
		click(loginHome("1005").get(), R.id.btnHomeSettings);
		ActivityController<EcranMenuPreferences> menu = start(EcranMenuPreferences.class);
		click(menu.get(), R.id.btnModifCpt);
		ActivityController<EcranMonCompte> account = start(EcranMonCompte.class);
		// While this file exists, the stub answers the start call as closed; it is written only
		// after the screen is in the background, so the login above was not affected.
		File closed = new File("target/stubs-run/start_closed.json");
		try {
			toBackground(account); // BaseStartFragActivity
			Files.writeString(closed.toPath(), "{\"titre\":\"Maintenance\"}");
			account.resume();
			// The title shown on the close screen comes from the JSON written to the file.
			assertEquals("Maintenance", text(follow(EcranClose.class), R.id.ec_titre));
			assertTrue(account.get().isFinishing());
			toBackground(menu); // BaseStartActivity
			menu.resume();
			follow(EcranClose.class);
			assertTrue(menu.get().isFinishing());
		} finally {
			// Deleted in finally so later tests see the service open again.
			closed.delete();
		}
	}

	@Test
	public void ratingPromptOnceDueLaterPostponesItADay() {
		// A reminder date of 1 ms after the epoch is already past, so the prompt is due at this
		// login.
		prefs().edit().putBoolean("rappelVote", true).putLong("dateRappelVote", 1L).commit();
		login("1006", "pass1006");
		EcranNoterApplication prompt = follow(EcranNoterApplication.class);
		click(prompt, R.id.btnRappeler);
		assertTrue(prompt.isFinishing());
		// 23 * 3600000 = 82,800,000 ms, so a date set a day after the click passes with an hour of
		// slack.
		assertTrue(prefs().getLong("dateRappelVote", 0) > System.currentTimeMillis() + 23 * 3600000L);
	}

	@Test
	public void ratingPromptNotBeforeItsDateAndNotAfterVoteOrNever() {
		login("1007", "pass1007");
		// A fresh member has no reminder date, so no prompt starts within 1000 ms.
		assertNull(nextStarted(1000));
		prefs().edit().putLong("dateRappelVote", 1L).commit();
		launch();
		follow(EcranHome.class);
		EcranNoterApplication prompt = follow(EcranNoterApplication.class);
		click(prompt, R.id.btnVoter);
		// The vote button opens the store page for the app's own package and clears rappelVote.
		assertEquals("market://details?id=com.calnemex.amoureuxv2", nextStarted(1000).getDataString());
		assertFalse(prefs().getBoolean("rappelVote", true));
		click(prompt, R.id.btnPlusDemander);
		assertTrue(prompt.isFinishing());
		// The relaunch shows no prompt even though the date is still past, because rappelVote is
		// now false.
		launch();
		follow(EcranHome.class);
		assertNull(nextStarted(1000));
	}

	@Test
	public void staleKeyIsRenewedAndTheCallRetriedWithTheNewKey() throws Exception {
		ActivityController<EcranHome> home = loginHome("1002");
		String alerts = alerts();
		waitUntil("the notification counter", () -> text(home.get(), R.id.textNotification).equals(alerts));
		// Saved so the test can detect when the app replaces its key.
		String key = AmoureuxApplication.KEY;
		home.pause();
		memberKey("1002"); // a login elsewhere makes the app's key stale (error 128): WebService (site/get_count)
		home.resume();
		// A changed KEY shows the app renewed its session on the stale-key error.
		waitUntil("a new key", () -> !AmoureuxApplication.KEY.equals(key));
		String expected = serverBadges();
		// Matching counters show that the failed call was retried with the new key rather than
		// dropped.
		waitUntil("the counters", () -> badges(home.get()).equals(expected));
		// A non-zero favourites badge rules out counters that merely stayed at zero after a failed
		// call.
		assertNotEquals("0", text(home.get(), R.id.txtHomeFavsNotifs));
		memberKey("1002"); // BaseWebService (site/deconnect_user): the renewed session is the one closed
		click(home.get(), R.id.deconexion);
		waitUntil("the logout", () -> AmoureuxApplication.KEY.isEmpty());
		// Checked on the stub, so the logout reached the server with the renewed key.
		assertTrue(stub("/_state?member=1002").getJSONObject("member").isNull("key"));
	}

	// ---------------------------------------------------------------- helpers

	/** Waits for the app to start the expected screen and starts it, keeping its controller (pause / resume). */
	private <T extends Activity> ActivityController<T> start(Class<T> expected) {
		// Up to 20000 ms, since the screen is started only after a server round trip.
		Intent next = nextStarted(20000);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}

	/**
	 * Logs in through the login form and returns the started Home screen's controller.
	 */
	private ActivityController<EcranHome> loginHome(String id) {
		EcranDeConnexion login = openLogin();
		type(login, R.id.editText1, id);
		type(login, R.id.editText2, "pass" + id);
		click(login, R.id.btnSuppr);
		return start(EcranHome.class);
	}

	/** The screen leaves the front; AmoureuxApplication counts the app in the background after 2 s. */
	private void toBackground(ActivityController<?> screen) {
		screen.pause();
		AmoureuxApplication app = (AmoureuxApplication) ctx;
		// wasInBackground is polled because the app sets it on its own timer after the pause.
		waitUntil("the app in the background", () -> app.wasInBackground);
	}

	/** The Home counters as the server's numbers give them: visits, messages, favourites, flashes, online. */
	private String serverBadges() throws Exception {
		String key = AmoureuxApplication.KEY;
		// Two calls: plain counts in c, alert counts in a, both fetched with the current key.
		JSONObject c = api(key, "site", "get_count", ""), a = api(key, "site", "get_count_alert", "");
		// either takes the alert count when it is positive: V=3 with visit=10 gives "3", V=0 gives
		// "10"; the online count comes last, matching the chat badge in badges().
		return either(a.getInt("V"), c.getInt("visit")) + " " + either(c.getInt("message"), c.getInt("all_message")) + " "
				+ c.getInt("favoris") + " " + either(a.getInt("F"), c.getInt("flash")) + " "
				+ api(key, "site", "get_count_online_people", "").getInt("nb_users_online");
	}

	private static String badges(EcranHome h) {
		// The same five badges in the same order, joined by single spaces, so the result can be
		// compared directly with serverBadges().
		return text(h, R.id.txtHomeVisitsNotifs) + " " + text(h, R.id.txtHomeMailsNotifs) + " " + text(h, R.id.txtHomeFavsNotifs)
				+ " " + text(h, R.id.txtHomeFlashsNotifs) + " " + text(h, R.id.txtHomeChatNotifs);
	}

	/** The notification counter as the server's alerts give it. */
	private String alerts() throws Exception {
		JSONObject a = api(AmoureuxApplication.KEY, "site", "get_count_alert", "");
		int sum = 0;
		// Sums the ten single-letter counters; getInt throws if one is absent, so a missing field
		// fails the test instead of undercounting.
		for (char t : "VRDFICNMOP".toCharArray())
			sum += a.getInt(String.valueOf(t));
		return Integer.toString(sum);
	}

	private static int either(int first, int otherwise) {
		// either(0, 7) is 7 and either(2, 7) is 2; negative values also fall back to the second
		// argument.
		return first > 0 ? first : otherwise;
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the file name must match the one the app reads.
		return ctx.getSharedPreferences("PREFERENCE", 0);
	}

	private static String text(Activity a, int id) {
		// Fails with a ClassCastException if the id is not a TextView, and with a
		// NullPointerException if the view is absent.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
