/*
 * Shows the profiles that visited the user as a paged list, using the same scheme as the search
 * screen. GetVisites loads page 1 of 15 from WSVisites.getList and replaces the rows.
 * GetNewVisites appends later pages when onScroll nears the end and skips ids already in
 * listProfilAff. PAGE, isLoading and isPagesLeft are shared with the parent activity and
 * coordinate the two tasks. There is no ghost handling: every profile returned is shown as a
 * member row.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

public class EcranListeVisites extends EcranListePrfActivity {

	public static final int VISITES=0;
	private boolean bMatchingReload;
	public static long currentId = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Activity", "EcranListeVisites - onCreate");
		
		// Created before GetVisites runs, so its onPostExecute can append every id of the first
		// page.
		listProfilAff = new ArrayList<String>();
		// The modify-search button is hidden on this screen, and onClick only forwards to the
		// parent.
		btModifRecherche.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		ecranTitre = R.string.VisitesHome;
		ecranIcon = R.drawable.icon_visits;
		initTopLayout();

        try {
			new GetVisites().execute();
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
		Log.d("Activity", "EcranListeVisites - onStart");
		mGaTracker.sendView("Ecran FavorisFlashVisite_A");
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
		// The threshold works as in the search screen. After the first load PAGE is 2, so
		// (2-1)*15-5 = 10 and the next page is requested once rows up to the 10th are visible.
		if (totalItemCount > 0 
				&& ((firstVisibleItem+visibleItemCount >= (PAGE-1) * 15 -5)) 
				&& isPagesLeft 
				&& !isLoading) {
			// Start loading
			new GetNewVisites().execute();
		}
	}

	@Override
	public void onClick(View v){
		super.onClick(v);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
	}



	private class GetVisites extends AsyncTask <Void, Void,ArrayList<Profil>> {

		ArrayList<Profil> mProfils;
		int previous_size;
		boolean mPagesLeft;

		@Override
		protected void onPreExecute() {
			Log.d("Activity", "EcranListeRecherche - GetVisites - onPreExecute");
			// Restarts paging at page 1 and blocks onScroll until this load finishes.
			PAGE = 1;
			isLoading = true;
			bMatchingReload = false;
			String message = getString(R.string.visites);
			mProgressDialog = ProgressDialog.show(EcranListeVisites.this, getString(R.string.patientez), getString(R.string.chargement_des)+ " "+message+".", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected ArrayList<Profil> doInBackground(Void... params) {
			WSVisites wsr = new WSVisites();
			ArrayList<Profil> profil_array = wsr.getList(PAGE, 15);
			mPagesLeft = wsr.arePagesLeft();

			return profil_array;
		}

		@Override
		protected void onPostExecute(ArrayList<Profil> p){
			Log.d("Asynctask", "EcranListe GetVisites post " + p);
			try{
				// Any exception from dismissing the dialog is ignored, so the rows are still
				// filled.
				mProgressDialog.dismiss();
			}catch (Exception e){}

			if(p != null){

				// listProfilAff is not cleared here. GetVisites only runs from onCreate, where the
				// list has just been created empty.
				profils.clear();
				
				// Every profile in the first page is added, with no duplicate or ghost check.
				for (int i=0; i< p.size(); i++){
					Profil prf = p.get(i); 
					Log.d("TEST", "EcranListeRecherche - GetVisites * " + prf.getChamp("first_name"));
					profils.add(prf); 
					listProfilAff.add(prf.getChamp("profil_id"));

				}

				lazy_adapter.notifyDataSetChanged();
				PAGE++;
				isPagesLeft = mPagesLeft;
				isLoading = false;
			}

		}


	}

	private class GetNewVisites extends AsyncTask <Void, Void,ArrayList<Profil>> {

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
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			WSVisites wsv = new WSVisites();
			// Uses the same two-argument call as the first load. The PAGE value advanced by the
			// previous onPostExecute selects the next page.
			ArrayList<Profil> profil_array = wsv.getList(PAGE, 15);
			mPagesLeft = wsv.arePagesLeft();

			return profil_array;
		}

		@Override
		protected void onPostExecute(ArrayList<Profil> p){
			loader.setVisibility(View.GONE);

			// Cleared before the null check, so a failed page lets a later scroll retry.
			isLoading = false;
			if(p != null){
				for (int i=0; i< p.size(); i++){
					Profil prf = p.get(i); 
					String prfId = prf.getChamp("profil_id");
					// An id already shown is skipped, so overlapping pages do not add a row twice.
					if (!listProfilAff.contains(prfId)){
						profils.add(prf);
						listProfilAff.add(prfId); 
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
