/*
 * Tests of the member-list screens, each showing pages of 15 rows in a ListView and starting a
 * profile, a chat or a conversation on a tap. show() stores the controller and the list in the
 * fields ctl and lv, and every row helper reads lv, so each test must open or show a screen before
 * using them. Data is prepared through api calls made as other members before logging in as the
 * member whose list is checked; tests that create members or favourites reset the stub in finally.
 * Paging is observed through the visibility of the top loader, and a tap's result is the intent it
 * started, including the tabFiches id list that lets the profile screen swipe across the list.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranAutourdemoi;
import com.calnemex.amoureuxv2.lazylist.EcranListeAutorisations;
import com.calnemex.amoureuxv2.lazylist.EcranListeChat;
import com.calnemex.amoureuxv2.lazylist.EcranListeFavoris;
import com.calnemex.amoureuxv2.lazylist.EcranListeFlashs;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.lazylist.EcranListeQuiAime;
import com.calnemex.amoureuxv2.lazylist.EcranListeRecherche;
import com.calnemex.amoureuxv2.lazylist.EcranListeVisites;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** J8-J16: the member lists, 15 a page, a tap opens the profile (or the chat / conversation). */
public class ListsTest extends AppTestBase {

	/**
	 * Controller of the list screen under test, replaced by each show; the lifecycle calls in
	 * tests go through it.
	 */
	private ActivityController<? extends Activity> ctl;
	private ListView lv;

	/** Logs in as member id (password pass<id>), even after another member's login. */
	private EcranHome home(String id) {
		// Turning stay_connected off stops the app from reusing the previous member's session
		// instead of logging in as this one.
		ctx.getSharedPreferences("PREFERENCE", 0).edit().putInt("stay_connected", 0).commit();
		return login(id, "pass" + id);
	}

	/** Taps the view, starts the list screen the app opened and waits for its first rows. */
	private <T extends Activity> T open(Activity from, int view, Class<T> screen) {
		click(from, view);
		// Up to 20000 ms, as the list screen starts only after a server answer.
		Intent i = nextStarted(20000);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return show(Robolectric.buildActivity(screen, i));
	}

	private <T extends Activity> T show(ActivityController<T> c) {
		ctl = c.setup();
		lv = (ListView) ctl.get().findViewById(R.id.list);
		waitUntil("the rows", () -> lv.getCount() > 0);
		return c.get();
	}

	private View row(int pos) {
		// A null convertView gives a fresh view built from the adapter's current data at that
		// position.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** "Name, age ans" of a row, null for the separator row. */
	private String name(int pos) {
		TextView t = (TextView) row(pos).findViewById(R.id.visites_nameAge);
		// Falls back to first_name for rows of other layouts; the separator row has neither and
		// yields null.
		if (t == null) t = (TextView) row(pos).findViewById(R.id.first_name);
		return t == null ? null : t.getText().toString();
	}

	private List<String> names() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) l.add(name(i));
		return l;
	}

	private int find(String text, int id) {
		for (int i = 0; i < lv.getCount(); i++) {
			TextView t = (TextView) row(i).findViewById(id);
			// Prefix match, so "Name" finds "Name, 25 ans"; the first matching row wins.
			if (t != null && t.getText().toString().startsWith(text)) return i;
		}
		throw new AssertionError(text + " not in " + names());
	}

	private Intent tap(int pos) {
		// The row position is also passed as the item id.
		lv.performItemClick(row(pos), pos, pos);
		return nextStarted(500); // the screens start synchronously on a tap
	}

	/** Scrolls so that the row is shown, then lets the list react. */
	private void scrollTo(int pos) {
		lv.setSelection(pos);
		waitUntil("the scroll", () -> true);
	}

	private boolean loading() {
		// The top loader is visible while a page is being fetched.
		return ctl.get().findViewById(R.id.topLoader).getVisibility() == View.VISIBLE;
	}

	private AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so loading spinners are excluded and only real
		// alerts are returned; null otherwise.
		return d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void visitsShowTheVisitorsFifteenAPage() {
		home("1019");
		api(AmoureuxApplication.KEY, "search", "get_profil", "profil_id=1001&champs=first_name"); // Charlotte opens Julien's profile
		EcranHome home = home("1001");
		open(home, R.id.btnHomeVisits, EcranListeVisites.class);
		// Exactly one page of 15 rows before any scroll.
		assertEquals(15, lv.getCount());
		View first = row(0);
		assertTrue(name(0), name(0).matches("Charlotte, \\d\\d ans"));
		assertEquals("Lyon", ((TextView) first.findViewById(R.id.visites_cityDistance)).getText().toString());
		assertEquals("En ligne", ((TextView) first.findViewById(R.id.visites_online)).getText().toString());
		// Today's date in the default locale, since the visit was made just above.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
				((TextView) first.findViewById(R.id.visites_lastVisite)).getText().toString());
		// Waits for the loaded photo, whose bitmap is 80 pixels wide, rather than a placeholder.
		waitUntil("the photo", () -> ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.visites_image))
				.getDrawable()).getBitmap().getWidth() == 80);
		// the next page loads only near the end of the loaded rows, and not after a short page
		scrollTo(2);
		// Row 2 is far from the end of the loaded rows, so no page is requested.
		assertFalse(loading());
		scrollTo(14);
		// Row 14 is the last of the first page, which triggers page 2.
		assertTrue(loading());
		waitUntil("page 2", () -> !loading());
		int all = lv.getCount();
		// More than 15 but under 30 rows means page 2 was short.
		assertTrue(all > 15 && all < 30);
		scrollTo(all - 1);
		// After a short page, reaching the end requests nothing more.
		assertFalse(loading());
		Intent fiche = tap(0);
		assertEquals(EcranSlideFiches.class.getName(), fiche.getComponent().getClassName());
		assertEquals("1019", fiche.getStringExtra("id"));
		// tabFiches holds the id of every loaded row in list order, with the tapped member first
		// here.
		assertEquals(all, fiche.getStringArrayListExtra("tabFiches").size());
		assertEquals("1019", fiche.getStringArrayListExtra("tabFiches").get(0));
	}

	@Test
	public void searchShowsTheWiderResultsAfterASeparatorAndReloadsAfterTheCriteria() {
		// Romain seeks women of 27 to 47 in Ile-de-France: 17 of them, then 3 in Lyon after the separator
		EcranListeRecherche search = open(home("1029"), R.id.btnHomeSearch, EcranListeRecherche.class);
		assertEquals(15, lv.getCount());
		scrollTo(14);
		waitUntil("page 2", () -> lv.getCount() > 15 && !loading());
		// The separator is the only row without a name; it must come after the first page and
		// appear once.
		int ghost = names().indexOf(null);
		assertTrue(names().toString(), ghost > 15 && names().lastIndexOf(null) == ghost);
		scrollTo(ghost);
		scrollTo(0);
		scrollTo(6); // the separator row's view is recycled for a member's row
		// Tapping the separator starts nothing.
		assertNull(tap(ghost));
		Intent fiche = tap(ghost + 1);
		assertTrue(List.of("1019", "1020", "1021").contains(fiche.getStringExtra("id")));
		// The separator is left out of tabFiches, hence one id fewer than rows.
		assertEquals(lv.getCount() - 1, fiche.getStringArrayListExtra("tabFiches").size());
		// Removing the separator shifts later ids down by one: with the separator at 17, row 18 is
		// tabFiches[17].
		assertEquals(fiche.getStringExtra("id"), fiche.getStringArrayListExtra("tabFiches").get(ghost));
		// the criteria button opens the criteria screen; back from it, the list reloads from page 1
		click(search, R.id.btn_modif_match);
		assertEquals(EcranMatchingSeul.class.getName(), nextStarted(5000).getComponent().getClassName());
		// This lifecycle sequence stands for the return from the criteria screen.
		ctl.pause().stop().restart().start().resume();
		waitUntil("the reload", () -> lv.getCount() == 15);
		// The reloaded first page has no separator, so tabFiches again holds all 15 ids.
		assertEquals(15, tap(3).getStringArrayListExtra("tabFiches").size());
	}

	@Test
	public void searchOverThreePagesSwipesThroughEveryRow() {
		try {
			for (int i = 1; i <= 11; i++) // eleven women of Lyon sign up: the wider results run to a third page
				stub("/api/?module=user&action=create_annonce&criteria=" + URLEncoder.encode("email=lyon" + i
						+ "@mail.example&first_name=Lyonnaise&birth_date=19900101&sex=F&city=Lyon", StandardCharsets.UTF_8));
			open(home("1029"), R.id.btnHomeSearch, EcranListeRecherche.class);
			scrollTo(14);
			waitUntil("page 2", () -> lv.getCount() > 15 && !loading());
			scrollTo(lv.getCount() - 1);
			// Two pages of 15 plus the separator make 31 rows, so more than 31 means page 3
			// arrived.
			waitUntil("page 3", () -> lv.getCount() > 31 && !loading());
			Intent fiche = tap(0);
			assertEquals(lv.getCount() - 1, fiche.getStringArrayListExtra("tabFiches").size()); // all but the separator
			assertEquals(fiche.getStringExtra("id"), fiche.getStringArrayListExtra("tabFiches").get(0));
		} finally {
			// Removes the members created above so other tests see the seeded data.
			stub("/_reset");
		}
	}

	@Test
	public void favouritesMineAndOfMe() {
		home("1016");
		api(AmoureuxApplication.KEY, "site", "add_favoris", "profil_id=1001"); // Elodie adds Julien to her favourites
		EcranListeFavoris fav = open(home("1001"), R.id.btnHomeFavs, EcranListeFavoris.class);
		// find throws if the member is absent, so this line checks the first entry.
		find("Chloé", R.id.visites_nameAge);
		((Spinner) fav.findViewById(R.id.list_spinner)).setSelection(1);
		waitUntil("members who favourited me", () -> names().toString().contains("Élodie"));
		Intent fiche = tap(find("Inès", R.id.visites_nameAge));
		assertEquals("1007", fiche.getStringExtra("id"));
		List<String> ids = fiche.getStringArrayListExtra("tabFiches");
		// No separator in this list, so every row's id is in tabFiches.
		assertEquals(lv.getCount(), ids.size());
		assertTrue(ids.toString(), ids.contains("1016") && !ids.contains("1005")); // 1005: only in my favourites
	}

	@Test
	public void favouritesEntryChangedWhileAPageLoadsLoadsEveryPageOfTheNewEntry() {
		try {
			EcranHome home = home("1001");
			for (int i = 1002; i <= 1018; i++) { // Julien and seventeen women add each other to their favourites
				api(AmoureuxApplication.KEY, "site", "add_favoris", "profil_id=" + i);
				// memberKey returns the other member's key, so the reverse favourite is made in
				// that member's name.
				api(memberKey("" + i), "site", "add_favoris", "profil_id=1001");
			}
			EcranListeFavoris fav = open(home, R.id.btnHomeFavs, EcranListeFavoris.class);
			scrollTo(14);
			// The entry is switched while page 2 is still on its way.
			assertTrue(loading()); // page 2 of my favourites is on its way
			((Spinner) fav.findViewById(R.id.list_spinner)).setSelection(1);
			// Waits until no page is loading and the latest dialog is closed.
			waitUntil("members who favourited me", () -> !loading() && !ShadowAlertDialog.getLatestDialog().isShowing());
			scrollTo(14);
			// The new entry's page 2 must still load, so the switch did not leave paging stuck.
			waitUntil("their page 2", () -> lv.getCount() > 15 && !loading());
		} finally {
			stub("/_reset");
		}
	}

	@Test
	public void flashesReceivedAndSent() {
		home("1017");
		api(AmoureuxApplication.KEY, "site", "generate_flash", "profil_id=1001"); // Océane flashes Julien
		EcranListeFlashs flashs = open(home("1001"), R.id.btnHomeFlash, EcranListeFlashs.class);
		find("Océane", R.id.visites_nameAge);
		((Spinner) flashs.findViewById(R.id.list_spinner)).setSelection(1);
		waitUntil("the flashes sent", () -> lv.getCount() > 0 && !names().toString().contains("Océane"));
		Intent fiche = tap(find("Emma", R.id.visites_nameAge));
		assertEquals("1006", fiche.getStringExtra("id"));
		List<String> ids = fiche.getStringArrayListExtra("tabFiches");
		assertEquals(lv.getCount(), ids.size());
		assertFalse(ids.contains("1017"));
	}

	@Test
	public void onlineMembersOpenTheChatOrTheProfileAndNoneOffersTheCriteria() {
		EcranListeChat chat = open(home("1001"), R.id.btnHomeChat, EcranListeChat.class);
		// While the static chat map has an entry for that id, a tap opens the chat instead of the
		// profile.
		AmoureuxAndroidActivity.hmListChat.put("1006", new ArrayList<ArrayList>()); // chatting with Emma
		try {
			Intent i = tap(find("Emma", R.id.visites_nameAge));
			assertEquals(EcranChat.class.getName(), i.getComponent().getClassName());
			assertEquals("1006", i.getStringExtra("id"));
			assertEquals("Emma", i.getStringExtra("first_name"));
		} finally {
			// Removed in finally so later taps and tests open the profile again.
			AmoureuxAndroidActivity.hmListChat.remove("1006");
		}
		Intent fiche = tap(find("Camille", R.id.visites_nameAge));
		assertEquals(EcranSlideFiches.class.getName(), fiche.getComponent().getClassName());
		assertEquals("1002", fiche.getStringExtra("id"));
		click(chat, R.id.btn_modif_match);
		assertEquals(EcranMatchingSeul.class.getName(), nextStarted(5000).getComponent().getClassName());
		ctl.pause().stop().restart().start().resume();
		// Waits for the reload's progress dialog to close.
		waitUntil("the reload", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(lv.getCount(), tap(0).getStringArrayListExtra("tabFiches").size());
		// Hugo (Marseille) finds no woman online in his region: the dialog offers to change the criteria
		click(home("1026"), R.id.btnHomeChat);
		// Started directly from the captured intent, since the dialog appears only on a live
		// screen.
		Robolectric.buildActivity(EcranListeChat.class, nextStarted(5000)).setup();
		waitUntil("the dialog", () -> alert() != null && alert().isShowing());
		assertEquals(ctx.getString(R.string.aucun_membres_criteres), shadowOf(alert()).getTitle().toString());
		// The negative button leads to the criteria screen.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(EcranMatchingSeul.class.getName(), nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void accessRequestsOpenTheProfileWithGrantOrDeny() {
		home("1020");
		api(AmoureuxApplication.KEY, "site", "ask_autorisation", "profil_id=1001"); // Zoé asks for Julien's private space
		open(home("1001"), R.id.btnHomeAuth, EcranListeAutorisations.class);
		Intent fiche = tap(find("Zoé", R.id.visites_nameAge));
		assertEquals(EcranSlideFiches.class.getName(), fiche.getComponent().getClassName());
		assertEquals("1020", fiche.getStringExtra("id"));
		// Rows from this list pass type "D" to the profile.
		assertEquals("D", fiche.getStringExtra("type"));
		assertEquals(lv.getCount(), fiche.getStringArrayListExtra("tabFiches").size());
	}

	@Test
	public void membersWhoLikeMe() {
		home("1021");
		api(AmoureuxApplication.KEY, "site", "set_shortlist", "profil_id=1001&status=1"); // Alice likes Julien
		home("1001");
		// Built with an explicit intent instead of a tile, since Home has no tile for this list.
		show(Robolectric.buildActivity(EcranListeQuiAime.class, new Intent(ctx, EcranListeQuiAime.class)));
		Intent fiche = tap(find("Alice", R.id.visites_nameAge));
		// This list opens the single profile screen, not the swiping one.
		assertEquals(EcranFiche.class.getName(), fiche.getComponent().getClassName());
		assertEquals("1021", fiche.getStringExtra("id"));
	}

	@Test
	public void notificationsOpenTheConversationTheChatOrTheProfile() {
		home("1014"); // Lucie visits Julien, writes to him, accepts his chat and writes on the chat
		api(AmoureuxApplication.KEY, "search", "get_profil", "profil_id=1001&champs=first_name");
		api(AmoureuxApplication.KEY, "site", "send_response", "profil_id=1001&message=Bonjour");
		api(AmoureuxApplication.KEY, "chat", "acceptation_chat", "profil_id=1001");
		api(AmoureuxApplication.KEY, "site", "send_alert", "profil_id=1001&type_alerte=M");
		EcranHome home = home("1001");
		waitUntil("the alert counter", () -> AmoureuxAndroidActivity.nombre_notifications[10] > 0);
		EcranListeVisites visits = open(home, R.id.btnHomeVisits, EcranListeVisites.class);
		open(visits, R.id.big_notifs, EcranListeNotifications.class); // the top banner's bell
		// Each notification is found by the start of its action text and opens a screen chosen by
		// its kind.
		Intent i = tap(find("Visite votre profil", R.id.action));
		assertEquals(EcranFiche.class.getName(), i.getComponent().getClassName());
		assertEquals("1014", i.getStringExtra("id"));
		assertEquals("V", i.getStringExtra("type"));
		i = tap(find("Vous a ecrit", R.id.action));
		assertEquals(EcranMessagerieReponse.class.getName(), i.getComponent().getClassName());
		assertEquals("1014", i.getStringExtra("id"));
		// Both chat notifications open the chat, carrying the id and first name.
		for (String chat : new String[] {"A accepté votre invitation au chat", "Vous écrit sur le chat"}) {
			i = tap(find(chat, R.id.action));
			assertEquals(EcranChat.class.getName(), i.getComponent().getClassName());
			assertEquals("1014", i.getStringExtra("id"));
			assertEquals("Lucie", i.getStringExtra("first_name"));
		}
	}

	@Test
	public void aroundMeNearestFirstAndGpsOffShowsTheDialog() {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location lyon = new Location(LocationManager.GPS_PROVIDER);
		lyon.setLatitude(45.76);
		lyon.setLongitude(4.85);
		// The last known position is set before login, so the first page is sorted by distance
		// from it.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, lyon);
		EcranHome home = home("1001");
		open(home, R.id.btnHomeAroundme, EcranAutourdemoi.class);
		assertEquals(15, lv.getCount());
		assertTrue(names().toString(), names().get(0).startsWith("Zoé") && names().get(1).startsWith("Charlotte")
				&& names().get(2).startsWith("Alice"));
		scrollTo(14);
		waitUntil("page 2", () -> lv.getCount() > 15);
		// Row 1, the second nearest, is member 1019.
		Intent fiche = tap(1);
		assertEquals("1019", fiche.getStringExtra("id"));
		assertEquals(lv.getCount(), fiche.getStringArrayListExtra("tabFiches").size());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(home, R.id.btnHomeAroundme);
		// With GPS off the tile shows this message and starts no screen.
		assertEquals(ctx.getString(R.string.message_GPS_desactive), shadowOf(alert()).getMessage().toString());
		assertNull(nextStarted(500));
	}

	@Test
	public void aroundMeLeftBeforeTheFirstFixLoadsOnItAndKeepsItForTheNextPages() {
		click(home("1001"), R.id.btnHomeAroundme);
		ctl = Robolectric.buildActivity(EcranAutourdemoi.class, nextStarted(5000)).setup();
		lv = (ListView) ctl.get().findViewById(R.id.list);
		ctl.pause().stop().restart().start().resume(); // a call comes in while the GPS looks for the signal
		Location lyon = new Location(LocationManager.GPS_PROVIDER);
		lyon.setLatitude(45.76);
		lyon.setLongitude(4.85);
		// The fix arrives only after the resume, so the list must load when it comes.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lyon);
		waitUntil("the rows", () -> lv.getCount() > 0);
		assertTrue(names().get(0), names().get(0).startsWith("Zoé"));
		scrollTo(14);
		waitUntil("page 2", () -> lv.getCount() > 15 && !loading());
		// At least 20 rows with no repeated name shows that page 2 was fetched with the same
		// position.
		assertTrue(names().toString(), lv.getCount() >= 20 && new HashSet<String>(names()).size() == lv.getCount());
	}
}
