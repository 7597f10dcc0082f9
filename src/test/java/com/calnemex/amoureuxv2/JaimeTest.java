/*
 * Tests of the like / dislike screen opened from the Home tile, and of the list of members who
 * like the logged member. openJaime logs in and waits until a member and the counter are shown,
 * and restant turns the counter text into the number of members left. Each vote is checked twice:
 * on the screen, where the member changes and the count drops, and in the stub's recorded votes.
 * The network flag on AmoureuxApplication is switched off and back on inside a test, so it must be
 * restored before further votes are sent.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeQuiAime;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J34 like / dislike (EcranJaimeJaimePas) and J14 the members who like me (EcranListeQuiAime). */
public class JaimeTest extends AppTestBase {

	private EcranJaimeJaimePas openJaime(String id) {
		EcranHome home = login(id, "pass" + id);
		click(home, R.id.btnHomeLike);
		EcranJaimeJaimePas jaime = follow(EcranJaimeJaimePas.class);
		// Waits for both the name with its " ans" suffix and a non-empty counter, so every test
		// starts on a fully loaded member.
		waitUntil("a member and the counter", () -> text(jaime, R.id.jaime_nom).endsWith(" ans")
				&& !text(jaime, R.id.jaime_compteur).isEmpty());
		return jaime;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int restant(EcranJaimeJaimePas a) {
		// Keeps only the first run of digits: "abc 12 x 3" gives 12; with no digit the text is
		// left unchanged and parseInt throws.
		return Integer.parseInt(text(a, R.id.jaime_compteur).replaceAll("^\\D*(\\d+).*$", "$1"));
	}

	@Test
	public void likeTileShowsMembersOneByOneAndSendsTheVote() throws Exception {
		EcranJaimeJaimePas jaime = openJaime("1019");
		String shown = text(jaime, R.id.jaime_nom);
		int n = restant(jaime);
		// Compares the whole formatted counter, remaining count first and "0" as the second
		// argument, not just the number.
		assertEquals(ctx.getString(R.string.compteur_jaime, String.valueOf(n), "0"), text(jaime, R.id.jaime_compteur));
		assertFalse(text(jaime, R.id.jaime_ville).isEmpty());
		ImageView photo = (ImageView) jaime.findViewById(R.id.jaime_photo);
		waitUntil("the photo", () -> photo.getDrawable() != null);

		click(jaime, R.id.btnJaime);
		// Both conditions are needed: a new name alone could come before the counter is updated.
		waitUntil("the next member", () -> !text(jaime, R.id.jaime_nom).equals(shown) && restant(jaime) == n - 1);
		assertTrue(text(jaime, R.id.jaime_nom).endsWith(" ans"));
		JSONArray votes = stub("/_state?member=1019").getJSONArray("votes");
		// Index 2 of the latest vote holds "1" for this like, and index 1 holds the id of the
		// member voted on.
		JSONArray last = votes.getJSONArray(votes.length() - 1);
		assertEquals("1", last.getString(2));
		String voted = stub("/_state?member=" + last.getString(1)).getJSONObject("member").getString("first_name");
		// The name shown before the vote starts with that member's first_name followed by ", ".
		assertTrue(shown.startsWith(voted + ", "));
	}

	@Test
	public void likeScreenOpensTheMembersWhoLikeMe() {
		EcranJaimeJaimePas jaime = openJaime("1001");
		click(jaime, R.id.btnQuiMAime);
		EcranListeQuiAime liste = follow(EcranListeQuiAime.class);
		ListView list = (ListView) liste.findViewById(R.id.list);
		waitUntil("the members who like me", () -> list.getAdapter().getCount() > 0);
		List<String> noms = new ArrayList<>();
		// getView with a null convertView builds a fresh row for every position, and the text
		// before the first comma is the first name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			noms.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.visites_nameAge)).getText()
					.toString().split(",")[0]);
		assertTrue(noms.toString(), noms.contains("Camille"));   // seeded: 1002 likes 1001
		assertFalse(noms.toString(), noms.contains("Marie"));    // 1012 only hesitates
	}

	@Test
	public void voteWithoutNetworkKeepsTheMemberAndTheListEnds() {
		EcranJaimeJaimePas jaime = openJaime("1020");
		String shown = text(jaime, R.id.jaime_nom);
		// With the flag off the vote fails with the connection toast and the same member stays
		// shown.
		AmoureuxApplication.isConnected = false;
		click(jaime, R.id.btnJaimepas);
		waitUntil("the connection error", () -> ctx.getString(R.string.messageErreurConnection).equals(lastToast()));
		assertEquals(shown, text(jaime, R.id.jaime_nom));
		// Restored before the loop below, which needs each vote to succeed.
		AmoureuxApplication.isConnected = true;

		View boutons = jaime.findViewById(R.id.jaime_boutons);
		// Dislikes until the button bar hides, which happens once no member is left.
		while (boutons.getVisibility() == View.VISIBLE) {
			String avant = text(jaime, R.id.jaime_nom);
			click(jaime, R.id.btnJaimepas);
			waitUntil("the next member", () -> !text(jaime, R.id.jaime_nom).equals(avant));
		}
		assertEquals(ctx.getString(R.string.jaime_fin), text(jaime, R.id.jaime_nom));
		waitUntil("the counter at 0", () -> restant(jaime) == 0);
		// At the end the photo is hidden or gone, not merely empty.
		assertNotEquals(View.VISIBLE, jaime.findViewById(R.id.jaime_photo).getVisibility());
	}
}
