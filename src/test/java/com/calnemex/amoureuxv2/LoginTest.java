/*
 * Drives the login screen through the shared test base. A good login fills the application's key,
 * starts the chat service and keeps the member signed in, while bad or empty credentials leave the
 * key empty. The tests also follow the screen's two links and check that a second back press
 * closes it.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J3: the login screen. */
public class LoginTest extends AppTestBase {

	@Test
	public void memberReachesHomeAndConnectsTheChat() {
		login("1001", "pass1001");
		assertFalse(AmoureuxApplication.KEY.isEmpty());
		// getNextStartedService takes the oldest start from the shadow's queue, so the chat
		// service must be the first service the login starts.
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(chat);
		assertEquals(ChatService.class.getName(), chat.getComponent().getClassName());
		assertEquals(1, ctx.getSharedPreferences("PREFERENCE", 0).getInt("stay_connected", 0));
	}

	@Test
	public void emailWithAPlusLogsIn() {
		login("manon+1004@mail.example", "pass1004");
		assertFalse(AmoureuxApplication.KEY.isEmpty());
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefused() {
		EcranDeConnexion login = openLogin();
		type(login, R.id.editText1, "1001");
		type(login, R.id.editText2, "nope");
		click(login, R.id.btnSuppr);
		// The wrong password is refused by the server's answer, so the test waits for it; the
		// empty field below is refused before any call, so its toast is checked at once.
		waitUntil("the refusal", () -> "Mauvais identifiants".equals(lastToast()));
		type(login, R.id.editText2, "");
		click(login, R.id.btnSuppr);
		assertEquals("Un des deux champs est vide", lastToast());
		assertTrue(AmoureuxApplication.KEY.isEmpty());
	}

	@Test
	public void linksOpenLostPasswordAndSignUp() {
		EcranDeConnexion login = openLogin();
		click(login, R.id.perdu_mdp);
		follow(EcranMotDePasse.class);
		click(login, R.id.txtPrix);
		follow(EcranInscription.class);
	}

	@Test
	public void backTwiceQuits() {
		EcranDeConnexion login = openLogin();
		// Zero makes the first press count as a first press, whatever an earlier test pressed.
		AmoureuxAndroidActivity.lastBackPressTime = 0;
		login.onBackPressed();
		assertFalse(login.isFinishing());
		login.onBackPressed();
		assertTrue(login.isFinishing());
	}
}
