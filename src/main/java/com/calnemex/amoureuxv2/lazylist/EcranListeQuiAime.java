package com.calnemex.amoureuxv2.lazylist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calnemex.amoureux.base.EcranListeActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

/**
 * "Qui m'aime" list. The first page is loaded once in onCreate, and later pages are appended while
 * scrolling.
 */
public class EcranListeQuiAime extends EcranListeActivity {

	/**
	 * Un identifiant constant pour l'activité, ne sert plus à rien ...
	 */
	public static final int VISITES = 0;

	public static long currentId=0; // Id du spinner actuel

	/**
	 * Cette variable n'est jamais initialisée à true, ça sert à rien ...
	 */
	private boolean bMatchingReload;

	private ArrayList<String> listProfilAff;

	/**
	 * Commande onCreate standard d'une activité
	 * 
	 */
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d("Activity","EcranListeQuiAime - onCreate");
		
		
		listProfilAff = new ArrayList<String>();
		
		// ******************************************************
		// Partie Texte du bandeau
		btModifRecherche.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);

		ecranTitre = R.string.qui_maime_bien;
		ecranIcon = R.drawable.icon_like_dislike;
		
		initTopLayout();
		try {

			// Loaded here rather than in onStart, so returning to the screen keeps the list
			// already shown.
			new GetListe().execute();

		} catch (Exception e) {
			Log.w("Ecran Listes ", "Exception " + e.getMessage());
			mGaTracker.sendException("Ecran Listes " + e.getMessage(), false);
		}

	}
	
	public void onResume() {
		
		super.onResume();

	}

	public void onStart() {

		super.onStart();
		Log.d("Activity","EcranListeVisites - onStart");
		mGaTracker.sendView("Ecran QuiMAime_A");

		}
		
	/**
	 * Etat en Pause de l'écran
	 */
	public void onPause() {
	
		  super.onPause();
		 
	}
	
	/**
	 * Etat en Stop de l'écran
	 */
	public void onStop() {

		super.onStop();

	}
	
	public void onDestroy() {
		super.onDestroy();
		
	}


	/**
	 * Lorsqu'on scroll la liste
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Compare le total d'items et les items affichés
		if ((totalItemCount > 0)
				&& (firstVisibleItem + visibleItemCount) >= ((PAGE - 1)
						* 15 - 5) && isPagesLeft) {

			
			// Exécute la classe permettant d'ajouter à la liste
			if( !isLoading )
			{
				new GetNewListe().execute();
			}
			
		}
	}

	/**
	 * Action sur les clicks des boutons de la vue
	 */
	public void onClick(View v) {

		super.onClick(v);

	}

	/**
	 * Commande exécutée lors d'un click sur une entrée de la liste. Elle lance
	 * l'écran de fiche du profil
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Offline clicks do nothing. This screen does not check isGhost.
		if (AmoureuxApplication.isConnected){
			Intent newActivity = new Intent(EcranListeQuiAime.this,
					EcranFiche.class);
			newActivity.putExtra("id", profils.get(position).getChamp("profil_id"));
			newActivity.putExtra("age", profils.get(position).getChamp("age"));
			startActivity(newActivity);
		}
		
	}
	
	/**
	 * AsyncTask pour lancement de la connexion au webservice
	 * return : un tableau de fiches
	 * 
	 */
	private class GetListe extends AsyncTask<Void, Void, ArrayList<Profil>> {
		ArrayList<Profil> mProfils;

		int previous_size;

		boolean mPagesLeft;

		protected void onPreExecute() {
			Log.d("Activity","EcranListeAutorisation - GetVisites - onPreExecute");
			
			// Remet la page a 1
			PAGE = 1;
			isLoading = true;
			
			bMatchingReload = false;
			
			// Déclaration DialogProgress pour informer l'utilisateur du
			// téléchargement des données. Pas de cancel button
			String message = getString(R.string.membres_qui_maiment);

			mProgressDialog = ProgressDialog.show(EcranListeQuiAime.this,
					getString(R.string.patientez), getString(R.string.chargement_des)
							+ " " + message + ".", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}

		protected ArrayList<Profil> doInBackground(Void... unused) {

			WSQuiMAime wsr = new WSQuiMAime();
				
			ArrayList<Profil> profil_array = wsr.getList(PAGE, 15);
			mPagesLeft = wsr.arePagesLeft();
			
			return profil_array;
		}

		protected void onPostExecute(ArrayList<Profil> p) {
			Log.d("Asynctask","EcranListe GetVisites post " + p);

			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			if (p != null) {

				// listProfilAff is not cleared here, since this first load runs only once per
				// screen.
				profils.clear();
				for (int i = 0; i < p.size(); i++) {
					Profil prf = p.get(i);
					
					Log.d("TEST","EcranListeRecherche - GetVisites * "
							+ prf.getChamp("first_name"));

					profils.add(prf);
					listProfilAff.add(prf.getChamp("profil_id")); 
				}

				lazy_adapter.notifyDataSetChanged();
				
				// Points the next GetNewListe call at page 2.
				PAGE++;
				
				isPagesLeft = mPagesLeft;
				
				// Fin du chargement
				isLoading = false;

			}

		}
	}

	
	private class GetNewListe extends
	AsyncTask<Void, Void, ArrayList<Profil>> {
boolean mPagesLeft;

protected void onPreExecute() {
	isLoading = true;
	loader.setVisibility(View.VISIBLE);
}

protected ArrayList<Profil> doInBackground(Void... unused) {
	
	// Petit délai avant l'appel du webservice
	try {
		// One-second pause before the request, while the loader stays visible.
		Thread.sleep(1000);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	
	WSQuiMAime wsv = new WSQuiMAime();
	
	ArrayList<Profil> profil_array = wsv.getList(PAGE, 15);
	mPagesLeft = wsv.arePagesLeft();
	
			
	return profil_array;
}
protected void onPostExecute(ArrayList<Profil> p) {

	loader.setVisibility(View.GONE);
	
	// Fin du chargement
	isLoading = false;
	
	if (p != null) {

		
		for (int i = 0; i < p.size(); i++) {
			Profil prf = p.get(i);
			
			String prfId = prf.getChamp("profil_id");
			// Si le profil est pas déjà affiché dans la liste, on l'ajoute
			if(!listProfilAff.contains(prfId))
			{
				profils.add(prf);
				listProfilAff.add(prfId); 
			}
		}

		lazy_adapter.notifyDataSetChanged();
		
		// Advanced even if every profile of the page was a duplicate.
		PAGE++;
		
		isPagesLeft = mPagesLeft;
		
		// Fin du chargement
		isLoading = false;

	}

}
}
	
}
