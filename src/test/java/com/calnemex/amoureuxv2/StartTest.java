/*
 * Robolectric tests of which screen the app reaches at start: a first run, saved credentials with
 * stay_connected set, a VIEW intent whose link has no query, and a closed answer read from a JSON
 * file. Each test first seeds state, either the "PREFERENCE" shared preferences or the file
 * start_closed.json under target/stubs-run. It then starts AmoureuxAndroidActivity and checks,
 * through the base class's follow helper, which activity is opened next.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** J1: what the launcher opens. */
public class StartTest extends AppTestBase {

	@Test
	public void firstRunOpensWelcomeThenLoginScreen() {
		launch();
		follow(EcranPremiereConnexion.class);
		// The second launch is expected to reach the login screen, so the first launch must leave
		// state that marks the first run as done.
		launch();
		follow(EcranDeConnexion.class);
	}

	@Test
	public void savedLoginWithStayConnectedReachesHome() {
		// firstRun=false skips the welcome screen; the stored login, password and stay_connected=1
		// are expected to sign in without input, which the ID check on AmoureuxApplication
		// confirms.
		ctx.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("firstRun", false)
				.putString("login", "1001").putString("password", "pass1001").putInt("stay_connected", 1).commit();
		launch();
		follow(EcranHome.class);
		assertEquals("1001", AmoureuxApplication.ID);
	}

	@Test
	public void linkWithoutQueryStartsAsTheLauncherDoes() {
		// Without firstRun=false the first test shows the welcome screen would open, not the login
		// screen.
		ctx.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("firstRun", false).commit();
		// setClassName makes the VIEW intent explicit so it reaches this activity; the link has no
		// query string, so the outcome must match a plain launch.
		Robolectric.buildActivity(AmoureuxAndroidActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.service.example/"))
				.setClassName(ctx, AmoureuxAndroidActivity.class.getName())).setup();
		follow(EcranDeConnexion.class);
	}

	@Test
	public void closedAnswerOpensCloseScreenWithItsLink() throws Exception {
		File closed = new File("target/stubs-run/start_closed.json");
		// Deleted in the finally block, so the file is removed even when an assertion fails and
		// does not affect later tests.
		Files.writeString(closed.toPath(), "{\"titre\":\"Maintenance\",\"contenu\":\"Revenez plus tard\",\"url\":\"http://api.service.example/info\"}");
		try {
			launch();
			EcranClose close = follow(EcranClose.class);
			assertEquals("Maintenance", ((TextView) close.findViewById(R.id.ec_titre)).getText().toString());
			assertEquals("Revenez plus tard", ((TextView) close.findViewById(R.id.ec_desc)).getText().toString());
			click(close, R.id.ec_bouton);
			// The close screen's button is expected to start an intent whose data is the "url"
			// value from the JSON.
			Intent link = nextStarted(1000);
			assertEquals("http://api.service.example/info", link.getDataString());
		} finally {
			closed.delete();
		}
	}
}
