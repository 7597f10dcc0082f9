/*
 * Exercises the member's messaging through the real screens against the test server: the inbox
 * with its paging, read icons and deletion, a conversation and its replies, a reload after the
 * network returns, and the live chat. Server state is reset before and after each test, and
 * messages are seeded or checked through api() calls made with another member's key. A network
 * failure is simulated by swapping the default proxy selector, which route() installs and
 * resetServer() puts back to DIRECT. On the live chat side, the test runs its own Smack
 * connection, logged in as the other member, alongside the app's ChatService.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeChat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** J24 inbox, J25 conversation, J26 live chat (the member's side through the API and its own chat client). */
public class MessagesTest extends AppTestBase {

	/** Each test starts from the seed and leaves it behind (they log members in and send messages), the network as it was. */
	@Before
	@After
	public void resetServer() throws Exception {
		// Restores direct routing first, so a test that ended while routed elsewhere leaves no
		// proxy behind for the reset or the next test.
		ProxySelector.setDefault(DIRECT);
		stub("/_reset");
	}

	/** Routes the app's HTTP requests as the choice says: HttpURLConnection asks the proxy selector, on the requesting thread. */
	private static void route(Function<URI, Proxy> choice) {
		// Every URI gets the single proxy that the choice returns; connectFailed ignores the
		// failure, and the request's own exception still reaches the app.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(choice.apply(uri));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress to, IOException e) {
			}
		});
	}

	/** A finger's tap at (x, y) of the view. */
	private static void tap(View v, float x, float y) {
		// Down and up share the down time t, and the up comes 50 ms later, so the list sees one
		// short tap rather than a long press; idling the main looper for a second then runs what
		// the click posted.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private ListView openInbox(String id) {
		// Logs the member in with the seed's password pattern, "pass" plus the id, and opens the
		// inbox from the home tile.
		click(login(id, "pass" + id), R.id.btnHomeMails);
		return follow(EcranMessagerie.class).findViewById(R.id.listView1);
	}

	private View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, independent of what the list has
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private int readIcon(ListView list, int position) {
		// Returns the resource id that the read-state icon was created from, for comparison with
		// R.drawable constants.
		return shadowOf(((ImageView) row(list, position).findViewById(R.id.read_state)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void inboxShowsReadStateLoadsMoreOnScrollAndDeletesAfterConfirmation() throws Exception {
		// Members 1002 to 1022 each send one message to 1029, 21 senders in all; the body is
		// percent-encoded twice (%2520), and the screen later shows plain spaces.
		for (int i = 1002; i <= 1022; i++)
			api(memberKey("" + i), "site", "send_response", "profil_id=1029&message=Bonjour%2520de%2520" + i);
		// Member 1029 opens the history with 1022, so that sender's row is expected to carry the
		// read icon further down.
		api(memberKey("1029"), "site", "get_response_history", "profil_id=1022");
		ListView list = openInbox("1029");
		waitUntil("the first page", () -> list.getAdapter().getCount() > 0);
		assertEquals(17, list.getAdapter().getCount());  // 20 rows, 3 ad slots inserted, 17 shown until the next page
		assertEquals("Bonjour de 1021", ((Mail) list.getAdapter().getItem(0)).getMessage());
		assertEquals(R.drawable.msg_quote_unread, readIcon(list, 0));
		tap(list, 1, list.getChildAt(0).getTop() + 1);  // the row's edge, beside the photo and the text
		// The screen's class and its id extra are joined in one string, so a mismatch shows both.
		Intent open = nextStarted(5000);
		assertEquals(EcranMessagerieReponse.class.getName() + " 1021", open.getComponent().getClassName() + " " + open.getStringExtra("id"));

		// the network fails for the next page: nothing is lost, the next scroll asks for it again
		route(uri -> new Proxy(Proxy.Type.HTTP, new InetSocketAddress("api.service.example", 9)));  // nothing answers there
		// Selecting the last shown row, index 16, is the scroll that asks for the next page.
		list.setSelection(16);
		// Ends either on the connection-error toast or on a changed count; the assertion below
		// fails the test in the second case, since a failed page must add nothing.
		waitUntil("the failed page", () -> list.getAdapter().getCount() != 17
				|| ctx.getString(R.string.messageErreurConnection).equals(lastToast()));
		assertEquals(17, list.getAdapter().getCount());
		ProxySelector.setDefault(DIRECT);
		// The selection is repeated on each poll because a page is asked for again only on a new
		// scroll; 21 rows means the second page arrived.
		waitUntil("the next page", () -> {
			list.setSelection(16);
			return list.getAdapter().getCount() == 21;
		});
		// Distinct sender ids over all 21 rows prove that the failed attempt neither dropped nor
		// duplicated a row.
		Set<String> senders = new HashSet<String>();
		for (int i = 0; i < 21; i++) senders.add(((Mail) list.getAdapter().getItem(i)).getId());
		assertEquals(21, senders.size());
		assertEquals("1022", ((Mail) list.getAdapter().getItem(20)).getId());
		assertEquals(R.drawable.msg_quote_read, readIcon(list, 20));

		// The first delete is cancelled, to check that the negative button removes nothing; the
		// second is confirmed.
		row(list, 0).findViewById(R.id.btnSuppr).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Supprimer ce message ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(21, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.btnSuppr).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the deletion", () -> "Message supprimé".equals(lastToast()));
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("1020", ((Mail) list.getAdapter().getItem(0)).getId());
		// The server's full list for 1029 must no longer hold the deleted sender 1021.
		assertFalse(api(memberKey("1029"), "site", "get_response_list", "quantity=ALL").toString().contains("1021"));
	}

	@Test
	public void conversationShowsHistorySendsReplyAndRefusesAnEmptyOne() throws Exception {
		ListView inbox = openInbox("1002");
		// Member 1002's inbox holds two rows in the seed; the click zone of row 0 opens its
		// conversation.
		waitUntil("the inbox", () -> inbox.getAdapter().getCount() == 2);
		row(inbox, 0).findViewById(R.id.zoneClic).performClick();
		EcranMessagerieReponse conv = follow(EcranMessagerieReponse.class);
		ListView history = conv.findViewById(R.id.listMessages);
		TextView text = conv.findViewById(R.id.message);
		waitUntil("the history", () -> history.getAdapter().getCount() == 1);
		assertEquals("Thomas", ((Mail) history.getAdapter().getItem(0)).getFrom_name());
		assertEquals("Historique de la conversation :\n\nThomas :\nBonjour Camille, un café un de ces jours ?",
				text.getText().toString());

		type(conv, R.id.reponse, "Avec plaisir, jeudi à 18h ?");
		click(conv, R.id.send);
		waitUntil("the reply", () -> "Message envoyé".equals(lastToast()));
		// The new reply sits at index 0 of the history list while the text view appends it at the
		// end, so the list runs newest first and the text oldest first.
		Mail mine = (Mail) history.getAdapter().getItem(0);
		assertEquals("Moi: Avec plaisir, jeudi à 18h ?", mine.getFrom_name() + ": " + mine.getMessage());
		assertTrue(text.getText().toString().endsWith("\n\nMoi :\nAvec plaisir, jeudi à 18h ?"));
		// On the other member's side, the reply is entry 1 of the history, after the seeded
		// message, and it is row 0 of their inbox.
		JSONObject theirs = api(memberKey("1022"), "site", "get_response_history", "profil_id=1002");
		assertEquals("Avec plaisir, jeudi à 18h ?", theirs.getJSONObject("1").getString("message"));
		JSONObject theirInbox = api(memberKey("1022"), "site", "get_response_list", "quantity=20&page=1").getJSONObject("0");
		assertEquals("1002: Avec plaisir, jeudi à 18h ?", theirInbox.getString("profil_id") + ": " + theirInbox.getString("message"));

		// Spaces alone count as empty: the app shows a dialog and sends nothing, which the
		// unchanged history length below confirms.
		type(conv, R.id.reponse, "   ");
		click(conv, R.id.send);
		assertEquals("Veuillez écrire un message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(4, api(memberKey("1022"), "site", "get_response_history", "profil_id=1002").length());  // header, 2 messages, code
	}

	/** A reload (the network comes back) shows the inbox afresh: each row once, new rows in. */
	@Test
	public void reloadAfterReconnectionShowsEachRowOnce() throws Exception {
		click(login("1001", "pass1001"), R.id.btnHomeMails);
		EcranMessagerie inbox = follow(EcranMessagerie.class);
		ListView list = inbox.findViewById(R.id.listView1);
		// Member 1001's seeded inbox has four rows; member 1012 then sends one more while the
		// screen is open.
		waitUntil("the inbox", () -> list.getAdapter().getCount() == 4);
		api(memberKey("1012"), "site", "send_response", "profil_id=1001&message=Re");
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// Dropping the active network, broadcasting the change and idling the looper delivers the
		// disconnect to the registered receivers before the network is restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(cm).setActiveNetworkInfo(up);
		inbox.onConnectionChanged();  // what the inbox's network receiver calls (Home, still resumed here, would answer first)
		// Five rows with 1012 first: the four old rows once each, plus the new message on top.
		waitUntil("the reload", () -> list.getAdapter().getCount() != 4);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("1012", ((Mail) list.getAdapter().getItem(0)).getId());
	}

	private static Message chat(String to, String body) {
		// Builds a message of type chat, which is the type the collector's filter matches.
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		return m;
	}

	/** A chat thread row: name, text. */
	private static String line(ListView thread, int position) {
		// Rows are ArrayLists read by index, 1 for the sender's name and 2 for the text, so a
		// change to that layout breaks this helper.
		ArrayList<?> r = (ArrayList<?>) thread.getAdapter().getItem(position);
		return r.get(1) + ": " + r.get(2);
	}

	/** Opens the chat with the member online of that name (members in hmListChat open the chat). */
	private EcranChat openChat(EcranHome home, String name) {
		click(home, R.id.btnHomeChat);
		ListView online = follow(EcranListeChat.class).findViewById(R.id.list);
		// The adapter may still be null right after the screen opens, hence both checks.
		waitUntil("the members online", () -> online.getAdapter() != null && online.getAdapter().getCount() > 0);
		int pos = 0;
		// Each label begins with the member's name and a comma, so matching the name plus a comma
		// skips a longer name that starts with the same letters.
		while (!((TextView) online.getAdapter().getView(pos, null, online).findViewById(R.id.visites_nameAge))
				.getText().toString().startsWith(name + ",")) pos++;
		// The found position is passed as both position and id, which fires the list's item
		// listener that opens the chat.
		online.performItemClick(null, pos, pos);
		return follow(EcranChat.class);
	}

	/** J26: the member's side is Smack on its own connection, as ChatService connects. */
	@Test
	public void chatMessagesGoBothWaysAndAnEmptyOneIsRefused() throws Exception {
		AmoureuxAndroidActivity.hmListChat.clear();  // the chat threads live in memory only, as in a fresh app process
		EcranHome home = login("1001", "pass1001");
		// The app's ChatService is destroyed in the finally block along with the test's own
		// connection, so neither outlives the test.
		ServiceController<ChatService> service = runChatService();
		XMPPConnection member = new XMPPConnection(new ConnectionConfiguration("chat.service.example", 5222, "node.service.example"));
		try {
			member.connect();
			member.login("1012", "pass1012");
			// The collector is created before anything is sent, so no reply from the app can
			// arrive unseen.
			PacketCollector received = member.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
			member.sendPacket(chat("1001@node.service.example", "Coucou Julien !"));
			// The message has reached the app once hmListChat holds a thread keyed by the sender's
			// id.
			waitUntil("the member's message in the app", () -> AmoureuxAndroidActivity.hmListChat.containsKey("1012"));

			EcranChat screen = openChat(home, "Marie");
			ListView thread = screen.findViewById(R.id.thread);
			assertEquals("Marie: Coucou Julien !", line(thread, 0));

			type(screen, R.id.message, "Salut Marie, ça va ?");
			click(screen, R.id.send);
			// nextResult waits up to ten seconds and returns null if nothing came, which then
			// fails the body check.
			Message got = (Message) received.nextResult(10000);
			assertEquals("Salut Marie, ça va ?", got.getBody());
			// startsWith, because the sender's address carries a resource after the bare JID.
			assertTrue(got.getFrom().startsWith("1001@node.service.example"));
			assertEquals("Vous: Salut Marie, ça va ?", line(thread, 1));

			member.sendPacket(chat("1001@node.service.example", "Très bien !"));
			waitUntil("the reply on screen", () -> thread.getCount() == 3);  // the list view's own count: after REFRESH
			assertEquals("Marie: Très bien !", line(thread, 2));

			type(screen, R.id.message, "  ");
			click(screen, R.id.send);
			assertEquals("Veuillez écrire un message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A null within one second shows that the blank message never left the app.
			assertNull(received.nextResult(1000));
			assertEquals(3, thread.getAdapter().getCount());
		} finally {
			member.disconnect();
			service.destroy();
		}
	}

	/** J26 before the chat service has connected: the member's profile is fetched off the UI thread, a message gets the "not sent" toast. */
	@Test
	public void chatOpenedBeforeTheChatConnectsFetchesInTheBackgroundAndRefusesToSend() throws Exception {
		AmoureuxAndroidActivity.xmpp = null;  // the chat service that the login starts has not made its connection yet
		AmoureuxAndroidActivity.hmListChat.clear();
		AmoureuxAndroidActivity.hmListChat.put("1012", new ArrayList<ArrayList>());  // a chat with Marie opened before, nothing said
		EcranHome home = login("1001", "pass1001");
		// Starts recording the app's calls on the UI thread; the list must still be empty once the
		// profile has arrived.
		List<String> ui = uiThreadCalls();
		EcranChat screen = openChat(home, "Marie");
		waitUntil("the profile fetched", () -> AmoureuxAndroidActivity.chat_profils.containsKey("1012"));
		assertEquals(List.of(), ui);

		type(screen, R.id.message, "Bonjour Marie");
		click(screen, R.id.send);
		// With no chat connection, the app toasts "not sent" and adds nothing to the thread.
		assertEquals(ctx.getString(R.string.chat_non_envoye), lastToast());
		assertEquals(0, ((ListView) screen.findViewById(R.id.thread)).getAdapter().getCount());
	}
}
