/*
 * Exercises the profile screens through the list screens that open them: one profile, the swiped
 * series, the answers to chat and private-access requests, the photo views, the paid presence
 * graph and the e-mail link that logs in. Rows are opened with openRow(), which taps a list until
 * the wanted screen is started and then builds it. The outcome of each action is checked both on
 * screen, through toasts and dialogs, and on the server, through holds() on the member's state.
 * The server is reset before each test, and after each one no app call may have run on the UI
 * thread.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.lazylist.EcranListeVisites;
import com.calnemex.amoureuxv2.utils.Utils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;


/** J17-J23: a profile (EcranFiche, the slides), acting on it, answering requests, photos, presence graph, e-mail link. */
public class ProfilesTest extends AppTestBase {

	/** The app's calls made on the UI thread. */
	private List<String> uiThreadCalls;

	@Before
	public void seed() {
		stub("/_reset");
		// Taken fresh for each test, so one test's calls never reach another test's check.
		uiThreadCalls = uiThreadCalls();
	}

	/** The profile screens call the server and fetch the photos off the UI thread (Android refuses network calls on it). */
	@After
	public void nothingFetchedOnTheUiThread() {
		// Compared as a string, so a failure prints the offending calls.
		assertEquals("[]", uiThreadCalls.toString());
	}

	@Test
	public void profileShowsFieldsCoquinSectionsAndGrantedPrivateText() {  // J17
		EcranHome home = login("1001", "pass1001");
		// Opens the notifications row of alert type F from member 1002.
		EcranFiche f = openRow(notifications(home), EcranFiche.class, "1002", "F");
		assertEquals("Camille", text(f, R.id.fiche_pseudo));
		assertTrue(text(f, R.id.fiche_age).endsWith(" ans"));
		assertEquals("Paris", text(f, R.id.fiche_ville));
		assertEquals("Divorcé(e)", text(f, R.id.textView12));
		assertEquals("Lingerie fine\nNuisette\n", text(f, R.id.fiche_cacheVetement));
		assertEquals(View.GONE, f.findViewById(R.id.fiche_monde).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.accepte).getVisibility());
		// The private text appears only after a background answer, so it is awaited rather than
		// read.
		waitUntil("the private text", () -> f.findViewById(R.id.fiche_priv).getVisibility() == View.VISIBLE);
		assertEquals("Mon jardin secret", text(f, R.id.fiche_priv_titre));
		assertEquals("Voir ses photos privées", text(f, R.id.acces));
		// Opening the profile recorded a visit from 1001 to 1002 on the server.
		assertTrue(holds("1002", "visits", "1001", "1002"));

		// a deactivated member, from the photo of his message in the inbox
		click(home, R.id.btnHomeMails);
		ListView inbox = (ListView) follow(EcranMessagerie.class).findViewById(R.id.listView1);
		waitUntil("the inbox", () -> inbox.getAdapter() != null && inbox.getAdapter().getCount() > 3);
		Intent next = null;
		// Taps each row's photo until one starts a profile for 1030; a photo that starts nothing,
		// or starts another member, is passed over.
		for (int i = 0; i < inbox.getAdapter().getCount() && next == null; i++) {
			inbox.getAdapter().getView(i, null, inbox).findViewById(R.id.photo).performClick();
			next = nextStarted(1000);
			if (next != null && !"1030".equals(next.getStringExtra("id"))) next = null;
		}
		EcranFiche gone = Robolectric.buildActivity(EcranFiche.class, next).setup().get();
		// A deactivated profile shows a toast and closes itself.
		waitUntil("the toast", () -> "Ce profil est désactivé".equals(lastToast()));
		assertTrue(gone.isFinishing());
	}

	/** J18, and J19's chat button with the chat connected: the chat opens only with an online member whose chat was accepted. */
	@Test
	public void swipeShowsTheNextProfileAndActsOnIt() {
		EcranHome home = login("1001", "pass1001");
		// The chat button opens a chat only while the chat service runs; the service is destroyed
		// in finally, so it never outlives the test.
		ServiceController<ChatService> service = runChatService();
		try {
			EcranSlideFiches s = openRow(visits(home), EcranSlideFiches.class, "1002", null);
			View camille = page(s, 0);
			assertEquals("Camille", text(camille, R.id.fiche_pseudo));
			// The press sends a chat request, which is checked below as pending on the server.
			camille.findViewById(R.id.fiche_chat).performClick();  // online, no accepted chat
			assertEquals("Votre demande de chat a été envoyée", lastToast());
			ViewPager pager = (ViewPager) s.findViewById(R.id.pager);
			// Pages are awaited through page() because each one loads its profile in the
			// background after the pager moves.
			pager.setCurrentItem(1);
			View lea = page(s, 1);
			assertEquals("Léa", text(lea, R.id.fiche_pseudo));
			assertEquals("1003", text(lea, R.id.fiche_id));
			lea.findViewById(R.id.fiche_favoris).performClick();
			seeToast("Membre ajouté à vos favoris");
			assertTrue(holds("1001", "favorites", "1001", "1003"));
			lea.findViewById(R.id.acces).performClick();
			// Nothing earlier in this test asked for access to 1003, so the "already pending"
			// dialog comes from the seed.
			seeDialog("Votre demande d'accès est déjà en attente");

			pager.setCurrentItem(4);
			View emma = page(s, 4);
			assertEquals("1006", text(emma, R.id.fiche_id));
			emma.findViewById(R.id.fiche_chat).performClick();  // online, chat accepted in the seed
			// With the chat accepted, the press starts EcranChat with the member's id and first
			// name.
			Intent chat = nextStarted(2000);
			assertEquals(EcranChat.class.getName(), chat.getComponent().getClassName());
			assertEquals("1006", chat.getStringExtra("id"));
			assertEquals("Emma", chat.getStringExtra("first_name"));
			assertTrue(holds("1006", "chats", "1001", "1006", "accepted"));
			assertTrue(holds("1002", "chats", "1001", "1002", "pending"));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void actionsOnAProfileAndTheirAlreadyDoneAnswers() {  // J19
		// Actions the server can answer with "already done" are done twice, and the first and
		// second answers must differ.
		EcranFiche f = openRow(notifications(login("1001", "pass1001")), EcranFiche.class, "1004", "V");
		click(f, R.id.fiche_favoris);
		seeToast("Membre ajouté à vos favoris");
		click(f, R.id.fiche_favoris);
		seeToast("Ce membre est déjà dans vos favoris");
		click(f, R.id.fiche_flashs);
		seeToast("Flash envoyé");
		click(f, R.id.fiche_flashs);
		seeToast("Vous avez déjà flashé sur ce membre");
		click(f, R.id.fiche_signaler);
		seeToast("Membre signalé, merci");
		click(f, R.id.acces);
		seeDialog("Votre demande d'accès a été envoyée");
		click(f, R.id.acces);
		seeDialog("Votre demande d'accès est déjà en attente");
		click(f, R.id.fiche_chat);
		assertEquals("Votre demande de chat a été envoyée", lastToast());
		click(f, R.id.btnJhesite);
		// The vote of 5 is visible only on the server, so the test polls for it.
		waitUntil("the vote", () -> holds("1001", "votes", "1001", "1004", "5"));
		click(f, R.id.fiche_message);
		Intent write = nextStarted(2000);
		assertEquals(EcranMessagerieReponse.class.getName(), write.getComponent().getClassName());
		assertEquals("1004", write.getStringExtra("id"));
		assertTrue(holds("1001", "flashes", "1001", "1004"));
		assertTrue(holds("1001", "reports", "1001", "1004"));
		assertTrue(holds("1004", "access", "1001", "1004", "pending"));
		assertTrue(holds("1004", "chats", "1001", "1004", "pending"));
		// The alert list of 1004 must hold one alert each of types F, D and C from 1001; the match
		// relies on frm coming right before type in the server's JSON.
		String alerts = stub("/_state?member=1004").optJSONArray("alerts").toString();
		for (String type : new String[] {"F", "D", "C"})
			assertTrue(type, alerts.contains("\"frm\":\"1001\",\"type\":\"" + type + "\""));
	}

	@Test
	public void acceptAChatRequestAndGrantPrivateAccess() {  // J20
		Activity list = notifications(login("1001", "pass1001"));
		// A C alert from 1008 opens the profile together with its request panel.
		EcranFiche chat = openRow(list, EcranFiche.class, "1008", "C");
		assertEquals("souhaite chatter avec vous", text(chat, R.id.text));
		click(chat, R.id.yes);
		// Accepting opens the chat at once, and the server's chat row from 1008 to 1001 turns
		// accepted.
		Intent opened = nextStarted(2000);
		assertEquals(EcranChat.class.getName(), opened.getComponent().getClassName());
		assertEquals("1008", opened.getStringExtra("id"));
		assertTrue(holds("1008", "chats", "1008", "1001", "accepted"));  // WebServiceAcceptation sends its request

		EcranFiche access = openRow(list, EcranFiche.class, "1007", "D");
		assertEquals("souhaite voir votre espace privé", text(access, R.id.text));
		click(access, R.id.yes);
		// The panel hides at once, while the grant reaches the server in the background and so is
		// awaited.
		assertEquals(View.GONE, access.findViewById(R.id.accepte).getVisibility());
		waitUntil("the grant", () -> holds("1007", "access", "1007", "1001", "granted"));
	}

	@Test
	public void refusingAChatRequestOrPrivateAccess() {
		Activity list = notifications(login("1001", "pass1001"));
		EcranFiche chat = openRow(list, EcranFiche.class, "1008", "C");
		click(chat, R.id.no);
		assertEquals(View.GONE, chat.findViewById(R.id.accepte).getVisibility());
		// Refusing opens nothing within half a second and leaves the chat row pending.
		assertNull(nextStarted(500));
		assertTrue(holds("1008", "chats", "1008", "1001", "pending"));
		click(openRow(list, EcranFiche.class, "1007", "D"), R.id.no);
		// Waits for the pending access row to go, then checks that it was not granted instead.
		waitUntil("the refusal", () -> !holds("1007", "access", "1007", "1001", "pending"));
		assertFalse(holds("1007", "access", "1007", "1001", "granted"));
	}

	@Test
	public void aProfileKeepsActingOnItsOwnMemberAfterAnotherOpens() {
		EcranFiche first = openRow(notifications(login("1001", "pass1001")), EcranFiche.class, "1004", "V");
		// The first profile opens a second list from its own notification button, and a second
		// profile, for 1003, opens over it.
		click(first, R.id.big_notifs);
		EcranFiche second = openRow(follow(EcranListeNotifications.class), EcranFiche.class, "1003", "V");
		assertEquals("Léa", text(second, R.id.fiche_pseudo));
		// A favourite added from the first screen must go to 1004, not to the member that the
		// second screen shows.
		click(first, R.id.fiche_favoris);
		waitUntil("the favourite", () -> holds("1001", "favorites", "1001", "1004"));
		assertFalse(holds("1001", "favorites", "1001", "1003"));
	}

	@Test
	public void profilePhotoFullScreenAndGrantedPrivatePhotosInTheSlideshow() {  // J21
		EcranSlideFiches s = openRow(visits(login("1001", "pass1001")), EcranSlideFiches.class, "1002", null);
		View camille = page(s, 0);
		camille.findViewById(R.id.fiche_photo).performClick();
		// The full-screen photo shows the member's name and receives its picture in the
		// background.
		EcranPhoto full = follow(EcranPhoto.class);
		assertEquals("Camille", text(full, R.id.banner_text));
		waitUntil("the photo", () -> ((ImageView) full.findViewById(R.id.photo)).getDrawable() != null);

		waitUntil("the private access", () -> "Voir ses photos privées".equals(text(camille, R.id.acces)));
		camille.findViewById(R.id.acces).performClick();
		EcranPhotoSlide slides = follow(EcranPhotoSlide.class);
		// Member 1002 has three private photos: the back arrow is hidden on the first and shown
		// after one step.
		assertEquals(3, slides.getIntent().getStringArrayListExtra("tabPhotos").size());
		assertEquals(View.INVISIBLE, slides.findViewById(R.id.btn_prev).getVisibility());
		click(slides, R.id.btn_next);
		assertEquals(1, ((ViewPager) slides.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.VISIBLE, slides.findViewById(R.id.btn_prev).getVisibility());
		// Waits until every page fragment the pager made holds a picture.
		waitUntil("the photos", () -> slides.getSupportFragmentManager().getFragments().stream()
				.allMatch(p -> ((ImageView) p.getView().findViewById(R.id.photo)).getDrawable() != null));
	}

	@Test
	public void photosOfAGrantingMemberWithoutPrivatePhotosShowTheProfilePhoto() {  // J21
		// Member 1004 first grants 1001 private access through the API; with no private photos,
		// the slideshow gets a single picture, the profile photo.
		api(memberKey("1004"), "site", "change_autorisation", "list_profil=1001%3D1");
		EcranFiche f = openRow(notifications(login("1001", "pass1001")), EcranFiche.class, "1004", "V");
		waitUntil("the private access", () -> "Voir ses photos privées".equals(text(f, R.id.acces)));
		click(f, R.id.fiche_photo);
		assertEquals(1, follow(EcranPhotoSlide.class).getIntent().getStringArrayListExtra("tabPhotos").size());
	}

	/** EcranPhoto's private mode, as the profile screens open it before Android 3.0: next shows again after a step back. */
	@Test
	public void privatePhotosStepBackAndForth() {  // J21
		login("1001", "pass1001");
		// Built directly with the extras that the profile screens pass: asAccess, private, id and
		// pseudo.
		EcranPhoto p = Robolectric.buildActivity(EcranPhoto.class, new Intent(Intent.ACTION_VIEW).setClassName(ctx, EcranPhoto.class.getName())
				.putExtra("asAccess", true).putExtra("private", true).putExtra("id", "1002").putExtra("pseudo", "Camille")).setup().get();
		waitUntil("the next arrow", () -> p.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE);
		click(p, R.id.btn_next);
		waitUntil("the last photo", () -> p.findViewById(R.id.btn_next).getVisibility() == View.INVISIBLE);
		click(p, R.id.btn_prev);
		waitUntil("the first photo", () -> p.findViewById(R.id.btn_prev).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, p.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void presenceGraphOnlyWithAPurchaseRecordedOnTheServer() {  // J22
		EcranSlideFiches s = openRow(visits(login("1001", "pass1001")), EcranSlideFiches.class, "1002", null);
		page(s, 0).findViewById(R.id.fiche_graph).performClick();
		PopupGraph unpaid = follow(PopupGraph.class);
		// Without a purchase, the popup shows the refusal and no graph image.
		waitUntil("the refusal", () -> unpaid.findViewById(R.id.epg_txt_noacces).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, unpaid.findViewById(R.id.imgGraph).getVisibility());
		unpaid.onHelpButtonClicked(null);
		PopupAideGraph help = follow(PopupAideGraph.class);
		click(help, R.id.btnFermer);
		assertTrue(help.isFinishing());
		unpaid.onFermerButtonClicked(null);
		// The extra is read with a default of true, so false proves that the popup set it.
		assertFalse(shadowOf(unpaid).getResultIntent().getBooleanExtra("asAccessGraph", true));

		api(AmoureuxApplication.KEY, "app", "set_achat_graph", "profil_id=1002&id_transaction=test-1");  // a purchase record only a test may make
		page(s, 0).findViewById(R.id.fiche_graph).performClick();
		PopupGraph paid = follow(PopupGraph.class);
		ImageView graph = (ImageView) paid.findViewById(R.id.imgGraph);
		waitUntil("the graph", () -> graph.getVisibility() == View.VISIBLE && graph.getDrawable() != null);
		paid.onFermerButtonClicked(null);
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());  // set before finish, not in onDestroy
		assertEquals("1002", shadowOf(paid).getResultIntent().getStringExtra("idFiche"));
		assertTrue(shadowOf(paid).getResultIntent().getBooleanExtra("asAccessGraph", false));
	}

	@Test
	public void emailLinkLogsInAndOpensTheProfile() {  // J23
		String mail = "manon+1004@mail.example";
		// The link's check is the md5 of the fixed prefix followed by the mail, which the app
		// accepts: it logs 1004 in, stores the login and keeps the member connected.
		openLink("1002", mail, Utils.md5("SALT_PLACEHOLDER" + mail));
		EcranFiche f = follow(EcranFiche.class);
		waitUntil("the profile", () -> "Camille".equals(text(f, R.id.fiche_pseudo)));
		assertEquals("1004", AmoureuxApplication.ID);
		assertEquals("1004", ctx.getSharedPreferences("PREFERENCE", 0).getString("login", null));
		assertEquals(1, ctx.getSharedPreferences("PREFERENCE", 0).getInt("stay_connected", 0));
	}

	@Test
	public void emailLinkWithAWrongCheckOpensTheLoginScreen() {
		// The check is computed for a different mail, so the link must not log anyone in.
		openLink("1002", "julien1001@mail.example", Utils.md5("SALT_PLACEHOLDER" + "camille1002@mail.example"));
		// The profile screen starts first and then sends the visitor to the login screen.
		follow(EcranFiche.class);
		follow(EcranDeConnexion.class);
		assertTrue(AmoureuxApplication.KEY.isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	private void openLink(String numero, String mail, String chk) {
		// The mail goes into the query unencoded; the intent names AmoureuxAndroidActivity
		// explicitly, so no intent filter is needed to reach it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.service.example/fiche.php?numero=" + numero
				+ "&email=" + mail + "&chk=" + chk)).setClassName(ctx, AmoureuxAndroidActivity.class.getName());
		Robolectric.buildActivity(AmoureuxAndroidActivity.class, link).setup();
	}

	private Activity notifications(EcranHome home) {
		// The home's counter at index 10 is awaited, so the notifications list has rows to open.
		waitUntil("the notification counter", () -> AmoureuxAndroidActivity.nombre_notifications[10] > 0);
		click(home, R.id.notifs_button);
		return follow(EcranListeNotifications.class);
	}

	private Activity visits(EcranHome home) {
		click(home, R.id.btnHomeVisits);
		return follow(EcranListeVisites.class);
	}

	/** Taps the list's rows in turn until one opens `screen` for member `id` (and alert `type`); opens that screen loaded. */
	private <T extends Activity> T openRow(Activity list, Class<T> screen, String id, String type) {
		ListView l = (ListView) list.findViewById(R.id.list);
		waitUntil("the list", () -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Any start that does not match is skipped and the next row is tried; when type is
			// null, as for the visits list, the type is not compared.
			l.performItemClick(null, i, 0);
			Intent next = nextStarted(2000);
			if (next != null && screen.getName().equals(next.getComponent().getClassName())
					&& id.equals(next.getStringExtra("id")) && (type == null || type.equals(next.getStringExtra("type")))) {
				// The started intent is only recorded, so the screen is built from it here.
				T a = Robolectric.buildActivity(screen, next).setup().get();
				// A profile counts as loaded once its id field shows the requested member.
				if (a instanceof EcranFiche) waitUntil("the profile", () -> id.equals(text(a, R.id.fiche_id)));
				return a;
			}
		}
		// Fails, naming the screen and the member; the return is never reached but the compiler
		// needs it.
		fail("no row opens " + screen.getSimpleName() + " for " + id);
		return null;
	}

	/** The view of the slide's page n once its profile has loaded. */
	private View page(FragmentActivity s, int n) {
		View[] v = new View[1];
		// Polls the fragment manager, because a page's fragment and view exist only once the pager
		// builds them; a non-empty pseudo field means that page's profile has arrived.
		waitUntil("page " + n, () -> {
			for (Fragment f : s.getSupportFragmentManager().getFragments())
				if (f instanceof SlideFragmentFiche && ((SlideFragmentFiche) f).getPageNumber() == n && f.getView() != null)
					v[0] = f.getView();
			return v[0] != null && text(v[0], R.id.fiche_pseudo).length() > 0;
		});
		return v[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no dialog has been shown, so seeDialog keeps waiting.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Waits for the answer of a call made in the background. */
	private void seeToast(String answer) {
		waitUntil(answer, () -> answer.equals(lastToast()));
	}

	private void seeDialog(String answer) {
		// Waits like seeToast, but on the message of the newest dialog.
		waitUntil(answer, () -> answer.equals(dialogMessage()));
	}

	/** Whether the server's state of `member` holds the row under `key` (favorites, votes, access, chats...). */
	private static boolean holds(String member, String key, String... row) {
		// The row becomes a JSON array without its closing bracket, so it matches any stored row
		// that starts with those values: "1001","1004" matches ["1001","1004","5"].
		String r = new JSONArray(java.util.Arrays.asList(row)).toString();
		return stub("/_state?member=" + member).optJSONArray(key).toString().contains(r.substring(0, r.length() - 1));
	}
}
