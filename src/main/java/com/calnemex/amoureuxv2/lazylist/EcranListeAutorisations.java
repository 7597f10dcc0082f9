/*
 * Shows a paged list of profiles returned by WSAutorisation in the inherited list screen, with the
 * criteria button and spinner hidden. onCreate starts GetAuth, which resets PAGE to 1, shows a
 * blocking progress dialog, fetches 15 profiles and replaces the list. onScroll then starts
 * GetNewAuth for later pages while the inherited flags isPagesLeft and isLoading allow it. Both
 * tasks advance PAGE only after a non-null result. listProfilAff holds the profil_id of each shown
 * profile: it keeps duplicates out of appended pages and is passed to the slide viewer on tap.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.EcranSlideFiches;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

public class EcranListeAutorisations extends EcranListePrfActivity {
	
	public static final int VISITES	= 0;
	
	private boolean bMatchingReload;
	
	public static long currentId = 0;
	
	
/******************************************************************************
*
* onCreate : initialisation activité 
*
******************************************************************************/	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranListeVisites - onCreate");
	
		// Created here rather than in the task, since GetAuth.onPostExecute appends to it and
		// onItemClick sends it as the tabFiches extra.
		listProfilAff	= new ArrayList<String>();
		btModifRecherche.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		ecranTitre	= R.string.AutorisationHome;	
		ecranIcon	= R.drawable.icon_authorize;
		// Called after ecranTitre and ecranIcon are set, so the header uses this screen's title
		// and icon.
		initTopLayout();

		// Any exception thrown while starting the task is logged and reported to the tracker
		// instead of ending onCreate.
		try {
			new GetAuth().execute();
			
		} catch (Exception e) {
			Log.w("Ecran Listes ", "Exception "+e.getMessage());
			mGaTracker.sendException("Ecran Listes "+e.getMessage(), false);
		}
	}
/****************************************************************************** 
*
* onResume
*
******************************************************************************/	
	@Override
	public void onResume() {
		super.onResume();
	}
/****************************************************************************** 
*
* onStart
*
******************************************************************************/	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("Activity", "EcranListeVisites - onStart");
		mGaTracker.sendView("Ecran FavorisFlashVisite_A");
	}
/****************************************************************************** 
*
* onPause
*
******************************************************************************/	
	@Override
	public void onPause() {
		super.onPause();
	}
/****************************************************************************** 
*
* onStop
*
******************************************************************************/	
	@Override
	public void onStop() {
		super.onStop();
	}
/****************************************************************************** 
*
* onDestroy
*
******************************************************************************/	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
/******************************************************************************
*
* Fonctions interfaces 
*
****************************************************************************/	
	  @Override
	  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	      
		  // Loads the next page once the last visible row comes within five rows of what has been
		  // requested so far. After the first load PAGE is 2, so the limit is (2-1)*15-5 = 10:
		  // with firstVisibleItem 4 and 6 rows visible, 4+6 = 10 starts GetNewAuth. The isLoading
		  // test stops a second task from starting while one is running, and totalItemCount>0
		  // skips calls made before any rows exist.
		  if (
				  (totalItemCount>0) && ((firstVisibleItem+visibleItemCount)>=(((PAGE-1)*15)-5))
			  	  && (isPagesLeft) && (!isLoading) ) {	      
			  new GetNewAuth().execute();
	      }		           
	    }
/*****************************************************************************
 * 
 * OnClick
 * 
 ****************************************************************************/
		@Override
		public void onClick(View v) {
			super.onClick(v);
		}
/*****************************************************************************
*
* Methode onItemClick 
*
***************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Log.d("LISTE", "onItemClick "+position+"/"+profils.get(position).getChamp("profil_id"));

		// A row opens only when the user is connected and the profile has a non-empty profil_id
		// and is not a ghost entry; other taps do nothing.
		if((AmoureuxApplication.isConnected)										//test pour ne clicker que sur un prf valide
				 && (!(profils.get(position).getChamp("profil_id").isEmpty())) 
				 && (!profils.get(position).isGhost)) {
			// From Honeycomb on, the sheet opens in the swipeable viewer with every loaded id, so
			// neighbouring profiles can be browsed. Older systems get the single-profile screen
			// with the same id, age and type "D".
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("tabFiches",listProfilAff);
				intent.putExtra("id", profils.get(position).getChamp("profil_id"));
				intent.putExtra("age", profils.get(position).getChamp("age"));
				intent.putExtra("type", "D");
	
				intent.setClassName(this, EcranSlideFiches.class.getName());		
				startActivity(intent);
			} else {
				Intent i = new Intent(this, EcranFiche.class);
				i.putExtra("id", profils.get(position).getChamp("profil_id"));
				i.putExtra("age", profils.get(position).getChamp("age"));
				i.putExtra("type", "D");
				startActivity(i);
			}
		}
	}
	
/******************************************************************************
*
* Recuperation de la liste des autorisations
*
******************************************************************************/
private class GetAuth extends AsyncTask<Void, Void, ArrayList<Profil>> {
	
	ArrayList<Profil>	mProfils;
	boolean						mPagesLeft;
	int							previous_size;

	//-----------------------------------------------------
	@Override
	protected void onPreExecute()
	{
		Log.d("Activity", "EcranListeAutorisation - GetVisites - onPreExecute");
		// PAGE goes back to 1 and isLoading is raised before the request, so onScroll cannot start
		// GetNewAuth during the initial load.
		PAGE	= 1;
		isLoading = true;
		bMatchingReload		= false;
		String message	= getString(R.string.autorisations_recherchees);
		mProgressDialog = ProgressDialog.show(EcranListeAutorisations.this, 
				getString(R.string.patientez), 
				getString(R.string.chargement_des)+" "+message+".", true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	//-----------------------------------------------------
	@Override
	protected ArrayList<Profil> doInBackground(Void... params) {
		WSAutorisation wsr	= new WSAutorisation();
		// Runs off the main thread and asks for page PAGE with 15 entries; the pages-left answer
		// is read from the same WSAutorisation object after the call.
		ArrayList<Profil> profil_array	= wsr.getList(PAGE,15);
		mPagesLeft	= wsr.arePagesLeft();
		return profil_array;
	}
	//-----------------------------------------------------
	@Override
    protected void onPostExecute(ArrayList<Profil> profilList) {
		Log.d("Asynctask", "EcranListe GetVisites post "+profilList);
		try {
			// The dialog is closed even when the result is null; any exception from dismiss is
			// ignored.
			mProgressDialog.dismiss();
		} catch (Exception e) {}
		
		if (profilList!=null) {
			// The visible list is replaced, not extended, so this task is the full reload path.
			profils.clear();
			for (int i=0; i<profilList.size(); i++) {
				Profil prf	= profilList.get(i);
				Log.d("TEST", "EcranListeRecherche - GetVisites * "
									+prf.getChamp("first_name"));
				profils.add(prf);
				listProfilAff.add(prf.getChamp("profil_id"));
			}
			
			lazy_adapter.notifyDataSetChanged();			//maj affichage
			
			// PAGE, isPagesLeft and isLoading change only on a non-null result.
			PAGE++;
			isPagesLeft	= mPagesLeft;
			isLoading	= false;
		}
	}
		//-----------------------------------------------------
	}
	
	
	
	//*************************************************************************
		//
		// class GetNewAuth : recup nouvelles autorisations + maj affichage
		//
	//**************************************************************************
		private class GetNewAuth extends AsyncTask<Void, Void, ArrayList<Profil>> {

			boolean	mPagesLeft;

			//-----------------------------------------------
			@Override
			protected void onPreExecute()
			{
				isLoading = true;
				//affichage  du loader
				loader.setVisibility(View.VISIBLE);
			}
			//-----------------------------------------------
			@Override
			protected ArrayList<Profil> doInBackground(Void... params) {
				try {
					// Waits one second on the background thread before requesting the page.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				WSAutorisation wsv	= new WSAutorisation();
				ArrayList<Profil> profil_array	= wsv.getList(PAGE, 15);
				mPagesLeft	= wsv.arePagesLeft();
				return profil_array;
			}
			//-----------------------------------------------
			@Override
		    protected void onPostExecute(ArrayList<Profil> profilList) {
				loader.setVisibility(View.GONE);
				// isLoading is cleared before the null check, so after a null result the next
				// scroll can retry the same PAGE, which was not advanced.
				isLoading = false;
				if (profilList!=null) {
					
					for (int i=0; i<profilList.size(); i++) {
						Profil prf	= profilList.get(i);
						String prfId	= prf.getChamp("profil_id");
						
						//si le profil est different...ajout a la liste affichee
						if(!listProfilAff.contains(prfId)){
							profils.add(prf);
							listProfilAff.add(prfId);
						}
					}

					lazy_adapter.notifyDataSetChanged();			//maj affichage
					
					PAGE++;
					isPagesLeft	= mPagesLeft;
					isLoading	= false;
				}
			}
			//-----------------------------------------------
		}
	
}
