/*
 * Shows a swipeable series of profile sheets whose ids come in the launching Intent, opening on
 * the sheet whose id was passed. Each sheet is a SlideFragmentFiche built on demand by the pager
 * adapter, which passes it its position, its id and the access-request flag. Every page change
 * counts toward an interstitial ad. The ad settings are fetched once in the background first, and
 * when the shared counter in AmoureuxApplication reaches a randomly drawn threshold the ad is
 * loaded and shown. On destroy the static profile maps are cleared and the view count is sent as
 * an analytics event.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calnemex.amoureux.base.EcranTopLoggedFragmentActivity;
import com.calnemex.amoureuxv2.webservices.WebServiceInterstitiel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/** Slide contact */
public class EcranSlideFiches extends EcranTopLoggedFragmentActivity implements SlideFragmentFiche.OnFicheEmptyListener {
    /**
     * Set to tabFiches.size() in onCreate and returned by getCount, so the pager shows exactly one
     * page per id; being static, it is shared by every instance of this screen.
     */
    private static int NUM_FICHES = 1;    // number of "pages"
    /**
     * Reset to zero on each onCreate and sent as the event value in onDestroy; nothing in this
     * class increments it.
     */
    public static int CPT_FICHES = 0;	// nombre de fiches vue

    private static boolean firstRunSlide = false; // indique si c'est la 1ere fois de l'ouverture de la fenetre

    private ViewPager mPager;            // the pager widget, which handles animation and allows swiping horizontally
    private PagerAdapter mPagerAdapter; // the pager adapter, which provides the pages to the view pager widget

    /**
     * Static caches shared with the fragments; both are emptied in onDestroy, so they hold data
     * only while a slide screen is alive.
     */
    public static HashMap<String, Profil> LST_PRF = new HashMap<String, Profil>();
    public static HashMap<String, Profil> LST_PRF_PRI = new HashMap<String, Profil>();

    private ArrayList<String> tabFiches;
    private String currentId;
    private int currentIndex;
    private Intent intent;
    /**
     * True only when the Intent's "type" extra is "D"; getItem hands it to every fragment it
     * creates.
     */
    public boolean demande_acces = false;

    private InterstitialAd interstitial;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Activity", "EcranSlideFiches - onCreate");

        ecranTitre = R.string.fiche;
        ecranIcon = R.drawable.icon_profile;
        setContentView(R.layout.ecran_slide_fiche);

        initTopLayout();

        // Pub
        try{
            // Ad setup failures are caught and reported to the tracker, so the screen still opens
            // without the banner.
            this.setOpenxUrl(3);
            new WebServicePub().execute();
            layoutPub=(LinearLayout) findViewById(R.id.pub);
        }catch (Exception e) {
            Log.w("EcranHome - Pub google", "Exception : "+e.getMessage());
            mGaTracker.sendException("Ecran Fonctionnalites Pub google "+e.getMessage(), false);
        }

        intent = getIntent();
        tabFiches = intent.getStringArrayListExtra("tabFiches");
        currentId  = intent.getStringExtra("id");
        // The Intent must carry "tabFiches" because the list is used here at once; lastIndexOf
        // gives -1 when the id is not in the list.
        currentIndex = tabFiches.lastIndexOf(currentId);

        NUM_FICHES = tabFiches.size();
        CPT_FICHES = 0;

        if (intent.hasExtra("type")) {
            String typeSelect = intent.getStringExtra("type");
            if (typeSelect.equals("C")){

            }
        }

        // This must run before the adapter is created, otherwise the first fragments would be
        // built with the flag still false.
        if (intent.hasExtra("type")) {
            if (intent.getStringExtra("type").equals("D")) {
                demande_acces = true;
            }
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // The listener is attached only after this jump, so the page opened first is not counted
        // toward the interstitial.
        mPager.setCurrentItem(currentIndex);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("SLIDE", "onPageSelected " + mPager.getCurrentItem() + "==" + (mPagerAdapter.getCount() -  1));
                mGaTracker.sendView("Ecran FicheMembre_A");

                // Interstitiel : recupere les infos au premier appel
                if (!AmoureuxApplication.isInfoInterstiCalled) {
	        		// The flag is set only in onPostExecute, so this selection is counted by
	        		// loadIntersticiel once the fetch finishes.
	        		new GetInfoInterstitielWork().execute();
	        	} else {
	        		loadIntersticiel();
	        	}
            }
        });
    }

    /**
     * Pager adapter that provides one SlideFragmentFiche per fiche.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("SLIDE", "getItem");
            String idFiche = "";
            // A position past the end of the list yields a fragment with an empty id instead of an
            // IndexOutOfBoundsException.
            if (tabFiches != null && tabFiches.size() > position) {
                idFiche = tabFiches.get(position);
            }

            return SlideFragmentFiche.create(position, idFiche, demande_acces);
        }

        @Override
        public int getCount() {
            return NUM_FICHES;
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        mGaTracker.sendView("Ecran Fiche_A");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LST_PRF.clear();
        LST_PRF_PRI.clear();
        mGaTracker.sendEvent("Appli Compteur", "Slide Fiche", "Nombre de fiches vues pour une ouverture de slides", (long) CPT_FICHES);
    }

    /**
     * Recupere les infos de l'intersticiel (si les conditions ok on l'affiche)
     */
    private class GetInfoInterstitielWork extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            WebServiceInterstitiel wsk = new WebServiceInterstitiel();
            wsk.getInfos();

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the main thread after the fetch, so later page changes go straight to
            // loadIntersticiel.
            AmoureuxApplication.isInfoInterstiCalled = true;

            loadIntersticiel();
        }

    }

    /**
     * Affiche l'intersticiel quand le compteur de clics atteint la valeur tiree au hasard
     */
    private void loadIntersticiel() {
        // Pub intersticielle
        AmoureuxApplication.CPT_NBCLICFICHE++;
        // The check is exact equality. With a threshold of 5 the counter goes 1, 2, 3, 4, 5, and
        // the fifth page change loads the ad.
        if (AmoureuxApplication.CPT_NBCLICFICHE == AmoureuxApplication.RAND_CLICFICHE) {
            // Create the interstitial
            interstitial = new InterstitialAd(EcranSlideFiches.this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


            // Create ad request
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            // Begin loading your interstitial
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed(){
                }

                @Override
                public void onAdLeftApplication(){
                    Log.d("TEST", "EcranIntersticiel onLeaveApplication");

                }
                // The ad is shown the moment it loads, even if the user has swiped again in the
                // meantime.
                @Override
                public void onAdLoaded() {
                    // Show the interstitial as soon as it is loaded.
                    interstitial.show();
                }
            });
            interstitial.loadAd(adRequestBuilder.build());

            Random r = new Random();
            // nextInt(ECART) gives 0 to ECART-1, so the next threshold lies between MIN and
            // MIN+ECART-1; for example MIN 3 and ECART 4 give 3 to 6. An ECART of zero or less
            // makes nextInt throw.
            int nbPage = r.nextInt(AmoureuxApplication.P_POPUP_NBCLICFICHE_ECART)
                    + AmoureuxApplication.P_POPUP_NBCLICFICHE_MIN;
            AmoureuxApplication.RAND_CLICFICHE = nbPage;
            // The counter restarts only here, so the next ad comes after the newly drawn number of
            // page changes.
            AmoureuxApplication.CPT_NBCLICFICHE = 0;
        }
    }

    @Override
    public void onFicheEmpty(SlideFragmentFiche fiche) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the fragment is removed; NUM_FICHES and tabFiches stay the same, so the pager count
        // does not change.
        fragmentTransaction.remove(fiche);
        fragmentTransaction.commit();
    }
}
