/*
 * Exercises the settings area through the real screens. Most tests log in, open the preferences
 * menu from home, follow into one settings screen and drive its widgets. They then check the
 * outcome both in the UI, through toasts and spinner selections, and in the member record returned
 * by the server state endpoint. Loads and saves happen in the background, so every step that
 * depends on them is awaited with waitUntil. The @Before/@After pair turns Robolectric's real
 * spinner selection on and then off, and resets server data so one test's edits don't reach the
 * next. Helpers such as pick, loaded and untickAll wrap the spinner and dialog interactions.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.utils.Utils;

import cz.destil.settleup.gui.MultiSpinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/** J27-J32: the preferences menu, search criteria, my account, password, notification settings, site pages. */
public class SettingsTest extends AppTestBase {

	/** Spinners notify their selection from layout, as on a device (Robolectric otherwise adds an early call). */
	@Before
	public void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Back to the seeded members for the tests that follow. */
	@After
	public void legacySpinnerSelectionAndSeed() {
		// System properties are shared by the whole JVM, so clearing this restores the default for
		// test classes run afterwards.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		stub("/_reset");
	}

	/** What the stand-in server holds for a member (its /_state test aid). */
	private static JSONObject state(String id) throws Exception {
		// The record sits under "member"; if it is absent, getJSONObject throws and the test
		// fails.
		return stub("/_state?member=" + id).getJSONObject("member");
	}

	private static JSONObject matching(String id) throws Exception {
		return state(id).getJSONObject("matching");
	}

	/** Logs in and opens the preferences menu from Home's settings tile. */
	private EcranMenuPreferences menu(String id) {
		// Seeded members log in with "pass" followed by their id, e.g. 1001 with pass1001.
		click(login(id, "pass" + id), R.id.btnHomeSettings);
		return follow(EcranMenuPreferences.class);
	}

	/** Taps a button of the menu and returns the screen it opens. */
	private <T extends Activity> T open(EcranMenuPreferences menu, int button, Class<T> screen) {
		click(menu, button);
		return follow(screen);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	/** Selects an entry by its text, as a user picks it from the list. */
	private static void pick(Activity a, int id, String item) {
		Spinner s = spinner(a, id);
		// The loop doesn't stop at the first match, so with duplicate labels the last one is
		// selected; if nothing matches, the selection is unchanged and the assert below fails.
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
		assertEquals(item, s.getSelectedItem());
	}

	private static EcranMatchingSeul loaded(EcranMatchingSeul m) {
		// More than one country entry is taken as the sign that the criteria have loaded; the
		// spinners can't be checked or changed before that.
		waitUntil("the criteria", () -> spinner(m, R.id.country_spinner_1).getCount() > 1);
		return m;
	}

	@Test
	public void menuOpensTheFourSettingsScreens() {
		EcranMenuPreferences menu = menu("1001");
		int[] buttons = { R.id.btnModifMatch, R.id.btnModifCpt, R.id.btnModifPass, R.id.btnModifParams };
		Class<?>[] screens = { EcranMatchingSeul.class, EcranMonCompte.class, EcranChangerPassword.class,
				NotifsSettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(menu, buttons[i]);
			// Only the started intent is checked and no screen is built, so the menu stays in
			// front for the next button.
			assertEquals(screens[i].getName(), nextStarted(5000).getComponent().getClassName());
		}
	}

	@Test
	public void criteriaLoadChangeCountryAndSave() throws Exception {
		EcranMenuPreferences menu = menu("1027");
		// The returned list must still be empty after the save below.
		List<String> ui = uiThreadCalls();
		EcranMatchingSeul m = loaded(open(menu, R.id.btnModifMatch, EcranMatchingSeul.class));
		JSONObject held = matching("1027");
		assertEquals(held.getString("age_min"), text(m, R.id.editText3));
		assertEquals("France", spinner(m, R.id.country_spinner_1).getSelectedItem());
		assertEquals("Hauts-de-France", spinner(m, R.id.state_spinner_1).getSelectedItem());
		pick(m, R.id.country_spinner_2, "Belgique");
		// Choosing a country reloads that slot's states in the background, so the test waits for
		// the four Belgian entries before picking one.
		waitUntil("the states of Belgium", () -> spinner(m, R.id.state_spinner_2).getCount() == 4);
		pick(m, R.id.state_spinner_2, "Wallonie");
		type(m, R.id.editText3, "30");
		type(m, R.id.editText4, "40");
		click(m, R.id.save_matching);
		// Right after the click the screen isn't finishing yet, which shows the save runs off the
		// UI thread; the next line waits for it to end.
		assertFalse("saved on the UI thread", m.isFinishing());
		waitUntil("the save", m::isFinishing);
		assertEquals("Vos préférences ont été enregistrées", lastToast());
		assertEquals(List.of(), ui);
		held = matching("1027");
		assertEquals("30", held.getString("age_min"));
		// Slot 2's country and state are stored as codes, BE and WAL, in fields suffixed with the
		// slot number.
		assertEquals("BE", held.getString("country_code2"));
		assertEquals("WAL", held.getString("state_code2"));
		EcranMatchingSeul again = loaded(open(menu, R.id.btnModifMatch, EcranMatchingSeul.class));
		assertEquals("40", text(again, R.id.editText4));
		assertEquals("Wallonie", spinner(again, R.id.state_spinner_2).getSelectedItem());
	}

	@Test
	public void sixthSlotIsShownAndSurvivesASave() throws Exception {
		EcranMenuPreferences menu = menu("1028");
		EcranMatchingSeul m = loaded(open(menu, R.id.btnModifMatch, EcranMatchingSeul.class));
		pick(m, R.id.country_spinner_6, "Suisse");
		waitUntil("the states of Switzerland", () -> spinner(m, R.id.state_spinner_6).getCount() == 7);
		pick(m, R.id.state_spinner_6, "Genève");
		click(m, R.id.save_matching);
		waitUntil("the save", m::isFinishing);
		EcranMatchingSeul again = loaded(open(menu, R.id.btnModifMatch, EcranMatchingSeul.class));
		assertEquals("Suisse", spinner(again, R.id.country_spinner_6).getSelectedItem());
		assertEquals("Genève", spinner(again, R.id.state_spinner_6).getSelectedItem());
		// Saving the reloaded screen unchanged checks that slot 6 is written back as it was loaded
		// rather than lost.
		click(again, R.id.save_matching);
		waitUntil("the save", again::isFinishing);
		assertEquals("CH", matching("1028").getString("country_code6"));
		assertEquals("GE", matching("1028").getString("state_code6"));
		assertEquals("Geneve", matching("1028").getString("state_name6"));  // without accents, as the app sends it
	}

	private EcranMonCompte account(String id) {
		EcranMonCompte a = open(menu(id), R.id.btnModifCpt, EcranMonCompte.class);
		// A filled name box is the sign that the account data has arrived.
		waitUntil("the account", () -> !text(a, R.id.name_box).isEmpty());
		return a;
	}

	@Test
	public void accountLoadsFindsTownsPicksBirthDateAndSaves() throws Exception {
		EcranMonCompte a = account("1026");
		JSONObject held = state("1026");
		assertEquals(held.getString("email"), text(a, R.id.email_box));
		assertEquals(held.getString("city"), spinner(a, R.id.ville_spinner).getSelectedItem());
		type(a, R.id.cp_box, "06000");
		click(a, R.id.btn_cp_ok);
		// Looking up postcode 06000 must put Nice first in the town list.
		waitUntil("the towns", () -> "Nice".equals(spinner(a, R.id.ville_spinner).getItemAtPosition(0)));
		click(a, R.id.birth_box);
		waitUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May: the box shows 15/05/1993 and the server
		// gets 19930515.
		picker.updateDate(1993, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the date", () -> "15/05/1993".equals(text(a, R.id.birth_box)));
		// An empty first name is refused on the spot with a toast, before any request.
		type(a, R.id.name_box, "");
		click(a, R.id.save_account);
		assertEquals("Veuillez remplir tous les champs", lastToast());
		type(a, R.id.name_box, "Hugo & Léa");
		click(a, R.id.save_account);
		// Just after a valid save the toast is still the earlier refusal, which shows the request
		// runs off the UI thread; success is then awaited.
		assertEquals("sent on the UI thread", "Veuillez remplir tous les champs", lastToast());
		waitUntil("the save", () -> "Votre compte a été mis à jour".equals(lastToast()));
		held = state("1026");
		// The accent is dropped ("Léa" becomes "Lea") while the ampersand is kept.
		assertEquals("Hugo & Lea", held.getString("first_name"));
		assertEquals("Nice", held.getString("city"));
		assertEquals("06000", held.getString("zip_code"));
		assertEquals("19930515", held.getString("birth_date"));
	}

	/** Unticks every ticked entry of a multi-choice spinner through its dialog. */
	private void untickAll(Activity a, int id) {
		MultiSpinner s = a.findViewById(id);
		// Ticks are read before the dialog opens because each click below toggles an entry;
		// clicking only the ticked ones leaves all of them unticked.
		boolean[] ticked = s.getSelected();
		click(a, id);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Rows must be laid out before clickOnItem can reach them.
		waitUntil("the choices", () -> d.getListView().getChildCount() > 0);
		for (int i = 0; i < ticked.length; i++)
			if (ticked[i]) shadowOf(d).clickOnItem(i);
		d.dismiss();
	}

	@Test
	public void accountRefusesBadBirthDateNoLanguageNoRelationAndBadPostcodes() throws Exception {
		EcranMonCompte a = account("1023");
		// The format is valid but 31 February doesn't exist, so the date is refused.
		type(a, R.id.birth_box, "31/02/1990");
		click(a, R.id.save_account);
		assertEquals("Date de naissance incorrecte (jj/mm/aaaa)", lastToast());
		type(a, R.id.birth_box, "10/02/1983");
		untickAll(a, R.id.lang_spinner);
		click(a, R.id.save_account);
		assertEquals("Choisissez au moins une langue", lastToast());
		// Ticking the first language again lets validation get past the language check and reach
		// the relation check.
		click(a, R.id.lang_spinner);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		untickAll(a, R.id.relation_spinner);
		click(a, R.id.save_account);
		assertEquals("Choisissez au moins un type de relation", lastToast());
		// A four-digit postcode is refused locally at once; 99999 passes the local check, so its
		// refusal comes back from the server and must be awaited.
		type(a, R.id.cp_box, "7501");
		click(a, R.id.btn_cp_ok);
		assertEquals("Saisissez un code postal à 5 chiffres", lastToast());
		type(a, R.id.cp_box, "99999");
		click(a, R.id.btn_cp_ok);
		waitUntil("the refusal", () -> "Code postal incorrect ou inconnu".equals(lastToast()));
		// The relation stored on the server is unchanged, showing that none of the refused saves
		// reached it.
		assertEquals("4$6", state("1023").getString("relation"));
	}

	@Test
	public void passwordsMustMatchAndTheNewOneLogsIn() throws Exception {
		EcranMenuPreferences menu = menu("1025");
		EcranChangerPassword p = open(menu, R.id.btnModifPass, EcranChangerPassword.class);
		type(p, R.id.password, "clé&1025");
		type(p, R.id.cpassword, "neuf1052");
		click(p, R.id.save_password);
		assertEquals("Les deux mots de passe ne sont pas identiques", lastToast());
		// The mismatch leaves the stored password unchanged.
		assertEquals("pass1025", state("1025").getString("password"));
		type(p, R.id.cpassword, "clé&1025");
		click(p, R.id.save_password);
		assertEquals("sent on the UI thread", "Les deux mots de passe ne sont pas identiques", lastToast());
		waitUntil("the change", () -> "Votre mot de passe a été modifié".equals(lastToast()));
		// a login elsewhere makes the app's key stale: the app logs in again by itself
		stub("/api/?module=user&action=login&user_id=1025&password=" + Utils.sha1("clé&1025"));
		EcranMonCompte a = open(menu, R.id.btnModifCpt, EcranMonCompte.class);
		// The account screen must still load after that login.
		waitUntil("the account", () -> !text(a, R.id.name_box).isEmpty());
		// the next start logs in with the new password, and so does the chat
		launch();
		follow(EcranHome.class);
		runChatService();
	}

	@Test
	public void notificationTogglesAreSentWhenLeaving() throws Exception {
		click(menu("1024"), R.id.btnModifParams);
		ActivityController<NotifsSettingActivity> c = Robolectric.buildActivity(NotifsSettingActivity.class,
				nextStarted(5000)).setup();
		ListView list = c.get().findViewById(android.R.id.list);
		waitUntil("the settings", () -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			String key = ((Preference) list.getItemAtPosition(i)).getKey();
			// Positions are found by key, so the order of the list doesn't matter; each item click
			// toggles that preference.
			if (key.equals("pref_notif_visite_key") || key.equals("pref_notif_flash_key")) list.performItemClick(null, i, i);
		}
		// Leaving the screen is what triggers sending the settings, so the test then polls the
		// server until "notifs" appears.
		c.pause().stop();
		waitUntil("the settings on the server", () -> stub("/_state?member=1024").optJSONObject("notifs") != null);
		JSONObject sent = stub("/_state?member=1024").getJSONObject("notifs");
		// Eleven settings are sent; the two toggled ones, v and f, are now false while notif, r
		// and m stay true.
		assertEquals(11, sent.length());
		assertFalse(sent.getBoolean("v") || sent.getBoolean("f"));
		assertTrue(sent.getBoolean("notif") && sent.getBoolean("r") && sent.getBoolean("m"));
	}

	@Test
	public void eachMoreFunctionOpensItsSignedPage() throws Exception {
		click(login("1001", "pass1001"), R.id.btnHomePlus);
		EcranPlusFonctions more = follow(EcranPlusFonctions.class);
		String mail = "julien1001@mail.example";
		// The MD5 digest of the salt followed by the mail is read as a positive BigInteger (signum
		// 1), and %032x prints it as 32 hex digits with leading zeros kept.
		String chk = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(("SALT_PLACEHOLDER" + mail).getBytes(StandardCharsets.UTF_8))));
		int[] buttons = { R.id.btnWebFiche, R.id.btnWebDesabo, R.id.btnFindFriends, R.id.btnContact, R.id.btnSoutiens,
				R.id.btnQueJaime, R.id.btnQueJaimeRecip, R.id.btnQuiHesite };
		String[] pages = { "fr/co/_annonces/bas_fiche.php3?numero=1001", "fr/co/_annonces/sup.php3?",
				"get_involved/mes_amis.php?", "feedback/contact.php?", "get_involved/index.html?",
				"fr/co/_annonces/gestion_aime.php?etat=1", "fr/co/_annonces/gestion_aime.php?cc_type=mutuel",
				"fr/co/_annonces/gestion_aime.php?etat=5" };
		for (int i = 0; i < buttons.length; i++) {
			click(more, buttons[i]);
			WebView page = follow(EcranWeb.class).findViewById(R.id.vueWeb);
			// Each URL is the base, the page, then email, chk and black_hole=1; pages that end in
			// "?" get "&email" right after it.
			assertEquals("http://api.service.example/" + pages[i] + "&email=" + mail + "&chk=" + chk + "&black_hole=1",
					shadowOf(page).getLastLoadedUrl());
		}
	}
}
