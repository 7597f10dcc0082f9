/*
 * Shows the paged list of online profiles from WebServiceChat, with a button that opens the
 * criteria screen. GetEnLigne does a full reload from page 1 behind a progress dialog, and
 * GetNewEnLigne appends later pages when onScroll nears the end of the list. Both tasks keep at
 * most one ghost entry in profils, recorded through the inherited ghostPos, and leave ghosts out
 * of listProfilAff. bMatchingReload is raised before the criteria screen starts and read in
 * onStart, so returning from that screen reloads the list. If the first load returns null, an
 * alert offers to close the screen or change the criteria.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranChat;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.EcranMatchingSeul;
import com.calnemex.amoureuxv2.EcranSlideFiches;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.webservices.WebServiceChat;

import java.util.ArrayList;

public class EcranListeChat extends EcranListePrfActivity {
	
	private boolean				bMatchingReload;
	
	public static long currentId = 0;
	
	
/******************************************************************************
*
* onCreate : initialisation activité 
*
******************************************************************************/	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranListeChat - onCreate");
	
		listProfilAff	= new ArrayList<String>();
		// The later setVisibility(VISIBLE) overrides this, so the criteria button ends up shown
		// while the spinner stays hidden.
		btModifRecherche.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		ecranTitre=R.string.enLigne;	
		ecranIcon=R.drawable.icon_chat;
		btModifRecherche.setVisibility(View.VISIBLE);
		initTopLayout();
		
		// Exceptions from starting the task are logged and reported rather than passed out of
		// onCreate.
		try {
			new GetEnLigne().execute();
			
		} catch (Exception e) {
			Log.w("Ecran Listes ", "Exception "+e.getMessage());
			mGaTracker.sendException("Ecran Listes "+e.getMessage(), false);
		}
	}
/****************************************************************************** 
	 * 
	 * onResume
	 * 
	 *****************************************************************************/
	@Override
	public void onResume() {
		super.onResume();
	}

/****************************************************************************** 
	 * 
	 * onStart
	 * 
	 *****************************************************************************/
	@Override
	public void onStart() {
		super.onStart();
		Log.d("Activity", "EcranListeChat - onStart");
		mGaTracker.sendView("Ecran ChatOnLine_A");
		
		// Set when the criteria screen is opened, so the list reloads from page 1 once the user
		// comes back. GetEnLigne also clears the flag before it loads.
		if (bMatchingReload) {
			new GetEnLigne().execute();
			bMatchingReload = false;
		}
	}

/****************************************************************************** 
	 * 
	 * onPause
	 * 
	 *****************************************************************************/
	@Override
	public void onPause() {
		super.onPause();
	}

/****************************************************************************** 
	 * 
	 * onStop
	 * 
	 *****************************************************************************/
	@Override
	public void onStop() {
		super.onStop();
	}

/****************************************************************************** 
	 * 
	 * onDestroy
	 * 
	 *****************************************************************************/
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
	      
		  // Same trigger as the authorisations list: with PAGE at 2 after the first load, the next
		  // page is fetched once firstVisibleItem+visibleItemCount reaches (2-1)*15-5 = 10,
		  // provided pages remain and no load is running.
		  if (
				  (totalItemCount>0) && ((firstVisibleItem+visibleItemCount)>=(((PAGE-1)*15)-5))
			  	  && (isPagesLeft) && (!isLoading) ) {	      
			  new GetNewEnLigne().execute();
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
			// super.onClick handles the shared buttons first. This branch adds the criteria button
			// and marks the list for reload before leaving.
			if (v == btModifRecherche) {
				bMatchingReload	= true;

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranMatchingSeul.class.getName());
				startActivity(intent);
			}
		}
/*****************************************************************************
 * 
 * Methode onItemClick 
 * 
 **************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if((AmoureuxApplication.isConnected)										//test pour ne clicker que sur un prf valide
				 && (!(profils.get(position).getChamp("profil_id").isEmpty())) 
				 && (!profils.get(position).isGhost)) {
			// Profiles found in the hmListChat map open the conversation directly, with their id
			// and first name. Others open their sheet the same way as in the authorisations list,
			// but without a type extra.
			if (AmoureuxAndroidActivity.hmListChat.containsKey(profils.get(position).getChamp("profil_id"))) {
				Intent i = new Intent(this, EcranChat.class);
				i.putExtra("id", profils.get(position).getChamp("profil_id"));
				i.putExtra("first_name", profils.get(position).getChamp("first_name"));
				startActivity(i);
				
			}else if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("tabFiches",listProfilAff);
				intent.putExtra("id", profils.get(position).getChamp("profil_id"));
				intent.putExtra("age", profils.get(position).getChamp("age"));
				
				intent.setClassName(this, EcranSlideFiches.class.getName());		
				startActivity(intent);
			} else {
				Intent i = new Intent(this, EcranFiche.class);
				i.putExtra("id", profils.get(position).getChamp("profil_id"));
				i.putExtra("age", profils.get(position).getChamp("age"));
				startActivity(i);
			}
		}
	}

/*****************************************************************************
*
* Lancement de l'ecran de modification des criteres
*
***************************************************************************/
	private void launchMatchingSeul() {
		// Same steps as the criteria-button branch of onClick; used by the alert shown when the
		// first load returns null.
		bMatchingReload	= true;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, EcranMatchingSeul.class.getName());
		startActivity(intent);
	}  
/******************************************************************************
*
* Recuperation de la liste des profils en ligne
*
******************************************************************************/
private class GetEnLigne extends AsyncTask<Void, Void, ArrayList<Profil>> {
	
	ArrayList<Profil>	mProfils;
	boolean						mPagesLeft;
	int							previous_size;

	//-----------------------------------------------------
	@Override
	protected void onPreExecute()
	{
		// Resetting PAGE to 1 and raising isLoading keeps onScroll from starting GetNewEnLigne
		// while this load runs.
		PAGE = 1;
		isLoading = true;
		bMatchingReload	= false;
		String message	= getString(R.string.chat);
		
		mProgressDialog = ProgressDialog.show(EcranListeChat.this, 
				getString(R.string.patientez), 
				getString(R.string.chargement_des)+" "+message+".", true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
	}
	//-----------------------------------------------------
	@Override
	protected ArrayList<Profil> doInBackground(Void... params) {
		ArrayList<Profil>	profil_array	= new ArrayList<Profil>();
		WebServiceChat wsc = new WebServiceChat();
		// No page size is passed here; pagesLeft is read from the same WebServiceChat instance
		// after the request.
		profil_array	= wsc.getProfilList(PAGE);
		mPagesLeft	= wsc.pagesLeft();
		return profil_array;
	}
	//-----------------------------------------------------
	@Override
    protected void onPostExecute(ArrayList<Profil> profilList) {
		Log.d("Asynctask", "EcranListe GetVisites post "+profilList);
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {}
		
		if (profilList!=null) {
			profils.clear();
			// Both lists and ghostPos are reset so the reload starts from an empty state.
			listProfilAff.clear();
			ghostPos	= -1;
			for (int i=0; i<profilList.size(); i++) {
				Profil prf	= profilList.get(i);
				// Only the first ghost is kept, and it never enters listProfilAff, so the viewer's
				// id list holds real profiles only. For a result of A, ghost, B, ghost this gives
				// profils A, ghost, B, listProfilAff A, B and ghostPos 1.
				if((prf.isGhost)&&(ghostPos==-1)){					//est ce un ghost ? une seule fois autorisé
					ghostPos	= i;
					profils.add(prf);

				} else if (!prf.isGhost) {
					profils.add(prf);
					listProfilAff.add(prf.getChamp("profil_id"));
				}
			}
			
			lazy_adapter.notifyDataSetChanged();			//maj affichage
			
			PAGE++;
			isPagesLeft	= mPagesLeft;
			isLoading	= false;

		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(EcranListeChat.this);
			adb.setTitle(R.string.aucun_membres_criteres);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			// OK closes this screen. The negative button opens the criteria screen with
			// bMatchingReload set, so onStart reloads the list on return.
			adb.setPositiveButton("OK",
							 new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {finish();}});
			adb.setNegativeButton(R.string.modifier_criteres,
							 new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {launchMatchingSeul();}});
			// The dialog is shown only if the activity is not finishing, since showing it on a
			// closing window can fail.
			if((EcranListeChat.this!=null)&&(!EcranListeChat.this.isFinishing()))
				adb.show();
		}
	}
		//-----------------------------------------------------
	}
	
	
	
	//*************************************************************************
	//
	// class GetNewEnLigne : recup page suivante + maj affichage
	//
//**************************************************************************
	private class GetNewEnLigne extends AsyncTask<Void, Void, ArrayList<Profil>> {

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
			ArrayList<Profil> profil_array	= new ArrayList<Profil>();
			
			try {
				// A one-second pause on the background thread comes before each next-page request.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			WebServiceChat wsc = new WebServiceChat();
			profil_array	= wsc.getProfilList(PAGE);
			mPagesLeft	= wsc.pagesLeft();
			return profil_array;
		}
		//-----------------------------------------------
		@Override
	    protected void onPostExecute(ArrayList<Profil> profilList) {
			loader.setVisibility(View.GONE);
			// isLoading drops even when the result is null, so a later scroll retries the same
			// PAGE.
			isLoading = false;
			if (profilList!=null) {
				
				for (int i=0; i<profilList.size(); i++) {
					Profil prf	= profilList.get(i);
					String prfId	= prf.getChamp("profil_id");
					
					//si c'est le profil ghost , ajout a la liste
					if((prf.isGhost)&&(ghostPos==-1)){
						ghostPos	= i;
						if(!listProfilAff.contains(prfId)){
							profils.add(prf);
						}
						
					//si le profil est different...ajout a la liste affichee
					} else if (!prf.isGhost && !listProfilAff.contains(prfId)) {
						profils.add(prf);
						listProfilAff.add(prfId);
					}
				}

				lazy_adapter.notifyDataSetChanged();			//maj affichage
				
				// PAGE advances only after a non-null page.
				PAGE++;
				isPagesLeft	= mPagesLeft;
				isLoading	= false;
			}
		}
		//-----------------------------------------------
	}
	
}
