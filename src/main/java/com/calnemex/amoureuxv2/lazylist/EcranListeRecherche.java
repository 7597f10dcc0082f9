/*
 * Shows search results as a paged list of profiles. onCreate sets up the top bar and starts
 * GetRecherche, which fetches page 1 (15 profiles) off the UI thread and replaces the list.
 * Scrolling near the end starts GetNewRecherche, which appends the next page. Both tasks share
 * PAGE (the next page to fetch), isLoading (blocks a second request while one runs) and
 * isPagesLeft with the parent activity. The modify-search button opens EcranMatchingSeul and flags
 * a full reload for when the user comes back.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calnemex.amoureuxv2.EcranMatchingSeul;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

public class EcranListeRecherche extends EcranListePrfActivity {

	/**
	 * Passed as the third argument to WSRecherche.getData for later pages; the first-page call in
	 * GetRecherche uses the two-argument form.
	 */
	public static final int RECHERCHES=4;
	/**
	 * True only between a tap on btModifRecherche and the start of the next GetRecherche; onStart
	 * reads it.
	 */
	private boolean bMatchingReload;
	public static long currentId = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Activity", "EcranListeRecherche - onCreate");
		
		// Must exist before GetRecherche finishes, because its onPostExecute clears and fills it.
		// It holds the profil_id of every non-ghost row shown and is used to skip duplicates when
		// appending.
		listProfilAff = new ArrayList<String>();
		btModifRecherche.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		ecranTitre = R.string.recherches;
		ecranIcon = R.drawable.icon_search;
		initTopLayout();
		
        try {
        	Log.d("Activity", "EcranListeRecherche - onCreate2");
			// The first load starts here; bMatchingReload is still false, so the onStart that
			// follows does not start a second one.
			new GetRecherche().execute();
		} catch (Exception e) {
			Log.w("Ecran Listes ", "Exception " + e.getMessage());
			mGaTracker.sendException("Ecran Listes " + e.getMessage(), false);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Activity", "EcranListeRecherche - onStart");
		mGaTracker.sendView("Ecran Recherche_A");

		// Reload the results after the search criteria were edited
		if (bMatchingReload == true){
			new GetRecherche().execute();
		}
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
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads when the last visible row comes within 5 of what should be loaded. Example: after
		// page 1, PAGE is 2, so the threshold is (2-1)*15-5 = 10 and loading starts once rows up
		// to the 10th are on screen; after page 2 it is 25. totalItemCount > 0 keeps an empty list
		// from triggering, and !isLoading keeps one scroll from stacking tasks.
		if (totalItemCount > 0 
				&& ((firstVisibleItem+visibleItemCount >= (PAGE-1) * 15 -5)) 
				&& isPagesLeft 
				&& !isLoading) {
			// Start loading
			new GetNewRecherche().execute();
		}
	}

	@Override
	public void onClick(View v){
		super.onClick(v);

		if (v == btModifRecherche){
			
			// Set before leaving so that onStart reloads on return. GetRecherche clears it again.
			bMatchingReload=true;
			
			// Create an intent to open the child activity
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranMatchingSeul.class.getName());	

			startActivity(intent);
		} 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
	}



	private class GetRecherche extends AsyncTask <Void, Void,ArrayList<Profil>> {

		ArrayList<Profil> mProfils;
		int previous_size;
		boolean mPagesLeft;

		@Override
		protected void onPreExecute() {
			Log.d("Activity", "EcranListeRecherche - GetVisites - onPreExecute");
			// A reload restarts from page 1, marks a load in progress so onScroll stays idle, and
			// clears the reload flag so the next onStart does not fetch again.
			PAGE = 1;
			isLoading = true;
			bMatchingReload = false;
			String message = getString(R.string.membres_recherches);
			mProgressDialog = ProgressDialog.show(EcranListeRecherche.this, getString(R.string.patientez), getString(R.string.chargement_des)+ " "+message+".", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected ArrayList<Profil> doInBackground(Void... params) {
			WSRecherche wsr = new WSRecherche();
			// Runs on the worker thread. PAGE is only changed in onPostExecute on the UI thread,
			// so it cannot change during this fetch.
			ArrayList<Profil> profil_array = wsr.getData(PAGE, 15);
			mPagesLeft = wsr.arePagesLeft();

			return profil_array;
		}

		@Override
		protected void onPostExecute(ArrayList<Profil> p){
			Log.d("Asynctask", "EcranListe GetVisites post " + p);
			// Any exception from dismissing the dialog is ignored, so the list is still updated.
			try{
				mProgressDialog.dismiss();
			}catch (Exception e){}

			// On a null result nothing changes and isLoading stays true, so onScroll starts no
			// further page until a later GetRecherche succeeds.
			if(p != null){

				profils.clear();
				listProfilAff.clear();
				
				// Only the first ghost entry is kept
				ghostPos = -1;
				// Example: a batch [ghost1, A, ghost2, B] gives profils [ghost1, A, B], ghostPos 0
				// and listProfilAff [A, B]. Ghost ids are never recorded.
				for (int i=0; i< p.size(); i++){
					
					Profil prf = p.get(i); 
					if (prf.isGhost==true && ghostPos == -1){
						ghostPos = i;
						profils.add(prf);
					}else if (prf.isGhost==false){
						profils.add(prf);
						listProfilAff.add(prf.getChamp("profil_id")); 
					}
				}

				Log.d("Activity", "EcranListeRecherche - GetVisites - onPost - profils "+ String.valueOf(profils));

				// profils was changed in place, so the adapter only needs to be told to redraw.
				lazy_adapter.notifyDataSetChanged();
				// The next scroll load fetches the following page. isPagesLeft takes the value the
				// service reported for this page.
				PAGE++;
				isPagesLeft = mPagesLeft;
				isLoading = false;
			}

		}


	}

	private class GetNewRecherche extends AsyncTask <Void, Void,ArrayList<Profil>> {

		boolean mPagesLeft;

		@Override
		protected void onPreExecute() {
			isLoading = true;
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Profil> doInBackground(Void... arg0) {

			// Short pause before loading the next page.
			try {
				// The delay holds only the worker thread, and isLoading stops onScroll from
				// starting another task during it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WSRecherche wsr = new WSRecherche();
			ArrayList<Profil> profil_array = wsr.getData(PAGE, 15,RECHERCHES);
			mPagesLeft = wsr.arePagesLeft();

			return profil_array;
		}

		@Override
		protected void onPostExecute(ArrayList<Profil> p){
			loader.setVisibility(View.GONE);

			// Unlike GetRecherche, this clears isLoading before the null check, so a failed page
			// can be retried by scrolling again.
			isLoading = false;
			if(p != null){
				// ghostPos becomes the index of the first ghost within this batch p, not within
				// profils.
				ghostPos = -1;
				for (int i=0; i< p.size(); i++){
					Profil prf = p.get(i); 
					if (prf.isGhost==true && ghostPos == -1){
						ghostPos = i;
						profils.add(prf);
					}else if (prf.isGhost==false){
						String prfId = prf.getChamp("profil_id");
						// Skips profiles whose id is already shown. For example, if page 2 repeats
						// an id from page 1, the row is not added twice. ArrayList.contains scans
						// the whole list.
						if (!listProfilAff.contains(prfId)){
							profils.add(prf);
							listProfilAff.add(prfId); 
						}
					}
				}
				lazy_adapter.notifyDataSetChanged();
				PAGE++;
				isPagesLeft = mPagesLeft;
				isLoading = false;
			} 
		}
	}
}
