/*
 * Popup that shows a profile's graph image when the user has access to it, and the purchase block
 * otherwise. onCreate reads the profile id and flags from the launching intent. It then either
 * starts getAchatWork to ask the web service for the purchase status or, when the profile has no
 * graph, shows the no-graph text and ends the wait screen. A successful status leads to
 * afficherGraph(true), which starts GetGraphWork to fetch the image URL and hand it to
 * DownloadImagetask. finish always sends the profile id and the access flag back to the caller.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.calnemex.amoureux.base.BaseStartActivity;
import com.calnemex.amoureuxv2.utils.DownloadImagetask;
import com.calnemex.amoureuxv2.webservices.WebServiceGraph;

public class PopupGraph extends BaseStartActivity {

	private String TAG = "FICHEBILL";
	private IabHelper mHelper;
	private String idFiche;
	private boolean asAccessGraph;
	private String pseudo = "";
	
	protected static final String SKU_ACCES = "graph_presence";
	private static final int RC_REQUEST = 10001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecran_popup_graph);
		// The wait screen stays up until the no-graph branch below or the end of a background task
		// turns it off.
		setWaitScreen(true);

		Intent intent = getIntent();
		// Defaults to false when the caller sends no flag; afficherGraph turns it to true and
		// finish sends it back.
		asAccessGraph = intent.getBooleanExtra("asAccessGraph", false);

		idFiche = intent.getStringExtra("id");
		pseudo = intent.getStringExtra("pseudo");
		boolean hasGraph = intent.getBooleanExtra("hasGraph", false);

		// Evenement Analytics
		Tracker mGaTracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
		GAServiceManager.getInstance().setDispatchPeriod( 1 );
		mGaTracker.sendView("Ecran PopupGraph");
		
		// ASynchro pour recup l'achat profil.
		if (hasGraph == true) {
       		// The status request runs off the UI thread; its onPostExecute updates the views and
       		// hides the wait screen.
       		new getAchatWork().execute();
        } else {
        	Log.d(TAG,"pas de donnees");
        	findViewById(R.id.pugraph_txt_nograph).setVisibility(View.VISIBLE);
        	findViewById(R.id.btnBuy).setVisibility(View.GONE);
        	setWaitScreen(false);
        }
		
		
			
	}	  

	/**
	 * Every way out, the close button included, goes through here and returns RESULT_OK with
	 * idFiche and asAccessGraph, so the caller learns of access granted while this popup was open.
	 */
	@Override
	public void finish() {
		// on renvoie l'indic que l'on a acces graph + id pour recuperation du
		// graph
		setResult(RESULT_OK,
				(new Intent()).putExtra("idFiche", idFiche).putExtra(
						"asAccessGraph", asAccessGraph));
		super.finish();
	}

	public void onFermerButtonClicked(View arg0) {

		finish();

	}

	/**
	 * Opens the graph help popup by explicit class name on top of this one, which stays in place
	 * underneath.
	 */
	public void onHelpButtonClicked(View arg0) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, PopupAideGraph.class.getName());
		startActivity(intent);
	}

	//
	// Gestion des codes sur le GRAPH
	//

	private void afficherGraph(Boolean aff) {
		Log.d(TAG, "afficher Graph");

		// The graph image and the purchase block are shown alternately: aff true shows the graph
		// and hides the purchase block, and false does the reverse.
		findViewById(R.id.imgGraph).setVisibility(aff ? View.VISIBLE : View.GONE);
		findViewById(R.id.graphblocbuy).setVisibility(aff ? View.GONE : View.VISIBLE);

		// acces au graph : on memorise l'indicateur et on charge le graph
		if (aff) {
			// The flag is set before the load starts, so access is reported back to the caller
			// even if the URL fetch then fails.
			asAccessGraph = true;
			new GetGraphWork().execute();
		}
	}

	private void afficherAchat(Boolean aff) {
		Log.d(TAG, "afficher Achat");
		findViewById(R.id.graphblocbuy)
				.setVisibility(aff ? View.VISIBLE : View.GONE);
		// When hidden, the buy button uses INVISIBLE rather than GONE, so it keeps its place in
		// the layout.
		findViewById(R.id.btnBuy)
				.setVisibility(aff ? View.VISIBLE : View.INVISIBLE);
	}

	

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	// Affiche ou masque l'ecran d'attente.
	public void setWaitScreen(boolean etat) {
		Log.d(TAG, "WAIT : " + etat);
		findViewById(R.id.screenwait).setVisibility(
				etat ? View.VISIBLE : View.INVISIBLE);
	}

	void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
	}
	
	// Récupere le flag achat du profil et met propose ou pas l'achat du graph.
	private class getAchatWork extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {

			// Runs on a background thread and reads idFiche, which onCreate set before execute was
			// called.
			WebServiceGraph wsg = new WebServiceGraph(AmoureuxApplication.ID);
			return wsg.getAchatProfil(idFiche);

		}

		@Override
		protected void onPostExecute(String ret) {

			Log.d(TAG, "getAchatWork " + ret);
			// A null result counts as a failed call and only a generic error toast is shown; the
			// wait screen is still cleared at the end.
			if (ret == null) {
				Toast.makeText(PopupGraph.this,R.string.messageErreur, Toast.LENGTH_LONG).show();
			} else {
				// test les codes sur la demande d'achat
				if (ret.contains("error_code")) {
					if (ret.contains("679"))
						findViewById(R.id.epg_txt_noacces).setVisibility(
								View.VISIBLE);
					else if (ret.contains("127")) // erreur de parametre
						Toast.makeText(PopupGraph.this,
								R.string.messageErreurKey, Toast.LENGTH_LONG)
								.show();
					else
						Toast.makeText(PopupGraph.this, R.string.messageErreur,Toast.LENGTH_LONG).show();

				} else {
					// Any other non-null response counts as access: the graph view is shown and
					// GetGraphWork starts.
					afficherGraph(true); // affichage graph
				}

			}

			// Affichage ecran normal
			setWaitScreen(false);
		}
	}

	
	// code gestion du GRAPH
	private class GetGraphWork extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread right when execute is called, before the URL request starts.
			setWaitScreen(true);
		}

		@Override
		protected String doInBackground(Void... params) {

			WebServiceGraph wsg = new WebServiceGraph(AmoureuxApplication.ID);
			String surl = wsg.getGraphUrl(idFiche);
			return surl;
		}

		@Override
		protected void onPostExecute(String url) {

			// Only a non-null URL without error_code is loaded; otherwise the image view stays
			// empty and only the wait screen is hidden.
			if (url != null && !url.contains("error_code")) {

				Log.d(TAG, "afficher " + url);

				// The URL goes in the view's plain tag and "graph" goes under the tagProvenance
				// key, because DownloadImagetask is given only the view.
				findViewById(R.id.imgGraph).setTag(url);
				findViewById(R.id.imgGraph).setTag(R.string.tagProvenance,
						"graph");
				DownloadImagetask down = new DownloadImagetask();
				down.execute((ImageView) findViewById(R.id.imgGraph));

			}

			// Affichage ecran normal
			setWaitScreen(false);
		}
	}


}
