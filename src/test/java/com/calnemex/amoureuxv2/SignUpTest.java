/*
 * Covers the first-run screens: the welcome screen's two buttons, the lost-password form and
 * two-step sign-up. Results are read from toasts, from the last alert dialog and from the member
 * data the server state endpoint returns. openSignUpStep2 runs the shared first sign-up step, and
 * sendPassword fills and submits the lost-password form.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2 welcome, J4 lost password, J5 sign-up. */
public class SignUpTest extends AppTestBase {

	@Test
	public void welcomeOpensLoginAndSignUp() {
		launch();
		EcranPremiereConnexion welcome = follow(EcranPremiereConnexion.class);
		// The same welcome screen is used for both buttons.
		click(welcome, R.id.btnSuppr);
		follow(EcranDeConnexion.class);
		click(welcome, R.id.btnBuy);
		follow(EcranInscription.class);
	}

	@Test
	public void lostPasswordMailsTheMember() throws Exception {
		click(openLogin(), R.id.perdu_mdp);
		EcranMotDePasse screen = follow(EcranMotDePasse.class);
		// Counting the mails first makes the check below expect exactly one new mail, whatever
		// earlier tests sent.
		int mails = stub("/_state?member=1004").getJSONArray("mails").length();
		assertEquals(ctx.getString(R.string.mdp_coord_send), sendPassword(screen, "manon+1004@mail.example"));
		assertEquals(mails + 1, stub("/_state?member=1004").getJSONArray("mails").length());
	}

	@Test
	public void lostPasswordRefusesMalformedOrUnknownEmail() {
		click(openLogin(), R.id.perdu_mdp);
		EcranMotDePasse screen = follow(EcranMotDePasse.class);
		String refused = ctx.getString(R.string.inscr_email_incorrecte2);
		// An address without "@" and an unknown address get the same refusal.
		assertEquals(refused, sendPassword(screen, "lea1003.mail.example"));
		assertEquals(refused, sendPassword(screen, "inconnue@mail.example"));
	}

	@Test
	public void signUpCreatesTheAccountLogsInAndConnectsTheChat() throws Exception {
		EcranInscription2 step2 = openSignUpStep2();
		// The timestamp keeps the address unique on every run, so the server doesn't refuse it as
		// already used.
		String mail = "nina+" + System.currentTimeMillis() + "@mail.example";
		type(step2, R.id.inscription2_email, mail);
		type(step2, R.id.inscription2_prenom, "Nina");
		type(step2, R.id.inscription2_naissance, "14/02/1990");
		click(step2, R.id.inscription2_valider);
		follow(AmoureuxAndroidActivity.class);
		follow(EcranHome.class);
		// After the login, AmoureuxApplication.ID holds the new member's id.
		String id = AmoureuxApplication.ID;
		JSONObject m = stub("/_state?member=" + id).getJSONObject("member");
		assertEquals(mail, m.getString("email"));
		// Step one's woman seeking a man gives F and H, and postcode 75001 gives Paris; the birth
		// date is stored as yyyymmdd.
		assertEquals("Nina F H Paris 19900214", m.getString("first_name") + " " + m.getString("sex") + " "
				+ m.getString("forsex") + " " + m.getString("city") + " " + m.getString("birth_date"));
		// the chat service started by the login signs the new member in on the chat server
		runChatService();
		// The chat user must be the new member's id followed by "@".
		assertTrue(AmoureuxAndroidActivity.xmpp.getUser().startsWith(id + "@"));
	}

	@Test
	public void signUpRefusesBadBirthDateAndUsedEmail() {
		EcranInscription2 step2 = openSignUpStep2();
		type(step2, R.id.inscription2_email, "camille1002@mail.example");
		type(step2, R.id.inscription2_prenom, "Nina");
		type(step2, R.id.inscription2_naissance, "31/02/1990");
		click(step2, R.id.inscription2_valider);
		// The impossible date is refused locally, so the toast is already there when the click
		// returns.
		assertEquals(ctx.getString(R.string.inscr_format_incorrect), lastToast());
		type(step2, R.id.inscription2_naissance, "14/02/1990");
		click(step2, R.id.inscription2_valider);
		// The used address is refused by the server, so its toast has to be awaited.
		waitUntil("the refusal", () -> ctx.getString(R.string.inscr_email_refusee).equals(lastToast()));
		// No screen starts within 500 ms, so the sign-up did not go on.
		assertNull(nextStarted(500));
	}

	private String sendPassword(EcranMotDePasse screen, String mail) {
		type(screen, R.id.motdepasse_email, mail);
		click(screen, R.id.motdepasse_envoyer);
		// The screen reports the outcome in an alert dialog, and the latest dialog's message is
		// returned.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Welcome, sign up as a woman seeking a man in 75001, pick the town, continue. */
	private EcranInscription2 openSignUpStep2() {
		launch();
		click(follow(EcranPremiereConnexion.class), R.id.btnBuy);
		EcranInscription step1 = follow(EcranInscription.class);
		click(step1, R.id.inscription_femme1);
		type(step1, R.id.edit_text_postal, "75001");
		click(step1, R.id.inscription_ok);
		Spinner towns = step1.findViewById(R.id.spinner);
		// The towns for the postcode arrive in the background; finishing before the spinner fills
		// would leave no town picked.
		waitUntil("the towns", () -> towns.getCount() > 0);
		click(step1, R.id.inscription_finish);
		return follow(EcranInscription2.class);
	}
}
