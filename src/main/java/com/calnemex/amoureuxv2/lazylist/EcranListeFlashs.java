/*
 * Shows a list of flash profiles that grows page by page from the WSFlashs service, 15 profiles
 * per request, filtered by the entry chosen in a spinner. onCreate prepares the screen and starts
 * GetFlashs, which loads page 1 under a progress dialog and replaces the rows. When scrolling
 * nears the end of the loaded rows, onScroll starts GetNewFlashs to append the next page. Both
 * tasks share the parent activity's PAGE, isLoading, isPagesLeft, profils and listProfilAff. A
 * task applies its result only if the spinner entry it saved still matches spinnerCurId.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

public class EcranListeFlashs extends EcranListePrfActivity{
	
	private boolean bMatchingReload=false;

	/**
	 * Sent as the list type in every WSFlashs.getData call.
	 */
	public final static int FLASHS = 2;
	public static long currentId = 0; 

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d("Activity", "EcranListeFlash - onCreate");

        listProfilAff = new ArrayList<String>();
        
        
        btModifRecherche.setVisibility(View.GONE);
        
        // The id of the chosen entry is passed to the service as its selector.
        spinner_adapter = ArrayAdapter.createFromResource(this.getApplicationContext(),
                R.array.flash_spinner, R.layout.spinner_simple );
        spinner.setVisibility(View.VISIBLE);
        spinner.setAdapter(spinner_adapter);
        
        
        ecranTitre = R.string.FlashsHome;
        ecranIcon = R.drawable.icon_flashs;
        
        initTopLayout();
        
        // If starting the first load throws, the exception is logged and sent to the tracker with
        // the fatal flag false instead of ending onCreate.
        try {
            new GetFlashs().execute();
        }catch (Exception e){
        	Log.w("Ecran Listes ", "Exception "+e.getMessage());
    		mGaTracker.sendException("Ecran Listes "+e.getMessage(), false);
        }
	}
	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Activity", "EcranListeFlash - onStart");

        // Reports the same screen name as the favourites screen.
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
    public void onDestroy(){
        super.onDestroy();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // PAGE holds the next page to request, so with one page shown (PAGE=2) loading starts when
        // lastInScreen reaches 10, and with two pages shown when it reaches 25. A running load
        // (isLoading) or no pages left (isPagesLeft false) blocks the request.
        int lastInScreen = firstVisibleItem + visibleItemCount;

        // load the next page when nearing the end of what has been loaded
        if((totalItemCount > 0) && (lastInScreen >= ((PAGE-1)*15 - 5)) && isPagesLeft && !isLoading){
        	new GetNewFlashs().execute();
        }
	}

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent,view,position,id);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Log.d("TEST", "onItemSelected - "+parent+" - "+view);
        // A new entry resets PAGE to 1, empties the shown rows and reloads page 1 through
        // GetFlashs; choosing the same entry again only restyles the view.
        if (id != spinnerCurId){
            PAGE = 1;
            spinnerCurId = id;
            isPagesLeft=true;
            profils.clear();
            lazy_adapter.notifyDataSetChanged();
            new GetFlashs().execute();
        }


        // With a non-null view, the selected text is drawn in white with 4 pixels of bottom
        // padding.
        if (view!=null){
            ((TextView)view).setTextColor(Color.WHITE);
            ((TextView)view).setPadding(0, 0, 0, 4);
        }

    }

    private class GetNewFlashs extends AsyncTask<Void, Void, ArrayList<Profil>>{
		
		boolean mPagesLeft;
		// The spinner entry this page was asked for. After a change of entry, the result is dropped.
		long mSpinnerId = spinnerCurId;
		
		@Override
	    protected void onPreExecute() {
			// Marked at once so that scroll events during the fetch start no other page load.
			isLoading = true;
			loader.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Profil> doInBackground(Void... arg0) {
			
			try {
				// Each page request is delayed by one second; if the sleep is interrupted, the
				// request still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			WSFlashs wsf = new WSFlashs();
			// Uses spinnerCurId and PAGE as they are when the task runs.
			wsf.setSelector((int)spinnerCurId);
	        ArrayList<Profil> profil_array = wsf.getData(PAGE,15,FLASHS);
	        mPagesLeft = wsf.arePagesLeft();
	        return profil_array;
		}

		@Override
		protected void onPostExecute(ArrayList<Profil> p) {
			// Hidden before the check, so a dropped result also removes the loader.
			loader.setVisibility(View.GONE);
			// The reload started by the spinner change owns isLoading and PAGE.
			if (mSpinnerId != spinnerCurId){
				return;
			}
			isLoading = false;
			// With a null result, PAGE is not advanced and the same page is requested on the next
			// qualifying scroll.
			if (p == null){ 
				return;
			}
			
			for (int i=0; i<p.size(); i++) {
				
				
				Profil prf = p.get(i);
	        	

				String prfId = prf.getChamp("profil_id");
			
				// A profile whose profil_id is already listed is skipped; e.g. a page with ids C
				// and D, where C is shown, appends only D.
				if(!listProfilAff.contains(prfId)){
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
    
    private class GetFlashs extends AsyncTask<Void, Void, ArrayList<Profil>>{
		
		boolean mPagesLeft;
		ArrayList<Profil> mProfils;
		int previous_size;
		// The spinner entry this load was asked for. After a change of entry, the result is dropped.
		long mSpinnerId = spinnerCurId;
		
		@Override
	    protected void onPreExecute() {
			// Always loads page 1; a successful result advances PAGE to 2.
			PAGE = 1;
			isLoading=true;
			bMatchingReload=false;
			String message = getString(R.string.flashs);
	    	mProgressDialog = ProgressDialog.show(EcranListeFlashs.this, getString(R.string.patientez), 
	    			getString(R.string.chargement_des)+" "+message+".", true);
	    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	// Cancelling the dialog does not stop the task; its result is still applied, unless the
	    	// spinner entry has changed since.
	    	mProgressDialog.setCancelable(true);


		}

		@Override
		protected ArrayList<Profil> doInBackground(Void... params) {
				WSFlashs wsf = new WSFlashs();
				wsf.setSelector((int)spinnerCurId);
		        ArrayList<Profil> profil_array = wsf.getData(PAGE,15,FLASHS);
		        mPagesLeft = wsf.arePagesLeft();
		        return profil_array;

		}
		
		@Override
		protected void onPostExecute(ArrayList<Profil> p) {
			Log.d("Asynctask","EcranListe GetVisites post "+p);
			// The newer load owns the dialog, isLoading and PAGE.
			if (mSpinnerId != spinnerCurId){
				return;
			}
			// Errors from dismissing the dialog are swallowed so the result can still be applied.
			try {
        		mProgressDialog.dismiss();
        	} catch (Exception e){
			}
			// A null result leaves isLoading true and PAGE at 1, which blocks scroll loads until a
			// later reload succeeds.
			if (p == null){
				return;
			}
			
			// Replaces the shown rows, and listProfilAff is rebuilt from the same page so that
			// later pages are checked against it.
			profils.clear();
			listProfilAff.clear();

			
			
			for (int i=0; i<p.size(); i++) {
				Profil prf = p.get(i);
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
