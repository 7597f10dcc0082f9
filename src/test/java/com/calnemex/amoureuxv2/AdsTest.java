/*
 * Drives the app through login, Home, inbox, visits and the profile slider, checking that each
 * screen places its ad banner in its own layout, then counts interstitials. The first is expected
 * after RAND_CLICFICHE profiles and the next after the number the server's interstitial info
 * gives. CPT_NBCLICFICHE counts the profiles seen and goes back to 0 when one is shown.
 * Interstitials are counted from log lines.
 */
package com.calnemex.amoureuxv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeVisites;
import com.calnemex.amoureuxv2.utils.Consts;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** J37: each screen's banner zone is filled; an interstitial after the number of profiles the server gives. */
public class AdsTest extends AppTestBase {

	@Test
	public void bannersFillEachZoneAndAnInterstitialFollowsTheProfilesSeen() {
		// as in a newly started app: no profile seen yet, the interstitial info not yet asked
		AmoureuxApplication.CPT_NBCLICFICHE = 0;
		// Threshold of the first interstitial: five profiles.
		AmoureuxApplication.RAND_CLICFICHE = 5;
		// Left false so the app asks the server for the next threshold.
		AmoureuxApplication.isInfoInterstiCalled = false;

		EcranDeConnexion login = openLogin();
		banner(login, R.id.pub, Consts.OPENX_ZONE_START);
		type(login, R.id.editText1, "1002");
		type(login, R.id.editText2, "pass1002");
		click(login, R.id.btnSuppr);
		EcranHome home = follow(EcranHome.class);
		banner(home, R.id.pubHome, Consts.OPENX_ZONE_HOME);
		click(home, R.id.btnHomeMails);
		EcranMessagerie inbox = follow(EcranMessagerie.class);
		banner(inbox, R.id.linearLayout1, Consts.OPENX_ZONE_PAGE);
		// Home is still alive behind the inbox, so its button can be pressed again to open the
		// visits.
		click(home, R.id.btnHomeVisits);
		EcranListeVisites visits = follow(EcranListeVisites.class);
		banner(visits, R.id.linearLayout1, Consts.OPENX_ZONE_PAGE);
		ListView rows = (ListView) visits.findViewById(R.id.list);
		waitUntil("the visitors", () -> rows.getAdapter().getCount() > 1);
		// Opens the first visitor in the profile slider.
		rows.performItemClick(null, 0, 0);
		EcranSlideFiches slide = follow(EcranSlideFiches.class);
		banner(slide, R.id.pub, Consts.OPENX_ZONE_PAGE);

		// the first interstitial after 5 profiles swiped to
		ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
		for (int i = 1; i <= 5; i++) {
			assertEquals(0, interstitials());
			// Expected count after this swipe: 1 to 4, then 0 on the fifth, when the interstitial
			// resets it.
			final int seen = i % 5;
			// Alternates between pages 1 and 0, so each call differs from the page before and
			// counts one profile.
			pager.setCurrentItem(i % 2);
			waitUntil("profile " + i + " counted", () -> AmoureuxApplication.CPT_NBCLICFICHE == seen);
		}
		waitUntil("the interstitial", () -> interstitials() == 1);
		// then after the 3 profiles that app/get_interstitiel_info gives, here opened from the inbox
		ListView mails = (ListView) inbox.findViewById(R.id.listView1);
		waitUntil("the inbox", () -> mails.getAdapter().getCount() > 0);
		for (int i = 1; i <= 3; i++) {
			assertEquals(1, interstitials());
			final int seen = i % 3;
			// A fresh row view is made for the first message and its photo clicked, which opens
			// that sender's profile.
			mails.getAdapter().getView(0, null, mails).findViewById(R.id.photo).performClick();
			// Takes the started profile screen off the queue, so the next click's screen is the
			// one followed.
			follow(EcranFiche.class);
			waitUntil("profile " + i + " counted", () -> AmoureuxApplication.CPT_NBCLICFICHE == seen);
		}
		waitUntil("the second interstitial", () -> interstitials() == 2);
	}

	/** The banner placeholder of the zone, inside the screen's banner layout. */
	private void banner(Activity a, int layout, int zone) {
		// Banners are added after the screen opens, so the wait is for the view tagged pub with
		// the zone number appended.
		waitUntil(a.getClass().getSimpleName() + " banner", () -> a.getWindow().getDecorView().findViewWithTag("pub" + zone) != null);
		View pub = a.getWindow().getDecorView().findViewWithTag("pub" + zone);
		assertEquals(a.findViewById(layout), pub.getParent());
	}

	private static long interstitials() {
		// Only log lines starting with interstitial shown count; other lines of the same tag are
		// ignored.
		return ShadowLog.getLogsForTag("Ads-standin").stream().filter(l -> l.msg.startsWith("interstitial shown")).count();
	}
}
