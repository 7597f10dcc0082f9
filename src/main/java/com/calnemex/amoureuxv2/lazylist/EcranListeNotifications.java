package com.calnemex.amoureuxv2.lazylist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.EcranTopLoggedActivity;
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.EcranChat;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.EcranMessagerieReponse;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

/**
 * Notification list screen. Every load fetches page 1 and replaces the list. The spinner and the
 * edit button are wired up but hidden.
 */
public class EcranListeNotifications extends EcranTopLoggedActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	ListView list;
	public LazyNotificationAdapter lazy_adapter;

	/**
	 * Static, so it is shared by every instance. Each task resets it to 1 before loading, and
	 * nothing in this class increases it.
	 */
	public static int PAGE = 1;
	public static final int QUANTITY = 15; // quantité de fiches à afficher par
											// page
	public static long spinnerCurId = 0; // l'id du spinner
	protected boolean isPagesLeft;
	protected ArrayList<Profil> profils;

	protected Spinner spinner = null;
	/**
	 * Adapter pour le spinner
	 */
	protected ArrayAdapter<CharSequence> spinner_adapter;

	/**
	 * Bouton pour modifier le match
	 */
	protected Button btModifRecherche;

	/**
	 * N° de fiche id correspondant à une fiche fantôme
	 */
	public int ghostPos = -1;

	/**
	 * Blocks a second load from onStart or onScroll while one is running. onPreExecute sets it and
	 * onPostExecute clears it.
	 */
	protected boolean isLoading = false;

	/**
	 * Création de l'écran
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Activity", "EcranListeNotifications - onCreate");

		// Creation de la vue
		setContentView(R.layout.list_layout);

		// Appeler la liste
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);

		// ************************
		// partie Spinner
		spinner = (Spinner) findViewById(R.id.list_spinner);
		spinner.setOnItemSelectedListener(this);

		// Bouton pour modifier le match
		btModifRecherche = (Button) findViewById(R.id.btn_modif_match);
		btModifRecherche.setOnClickListener(this);

		// Fin partie spinner
		// *****************************

		// Profils
		profils = new ArrayList<Profil>();

		// lazyadapter
		lazy_adapter = new LazyNotificationAdapter(this, profils, this);
		list.setAdapter(lazy_adapter);

		// Activation de la pub OpenX et google
		try {

			// If the ad setup throws, the error is logged and reported, and the rest of the screen
			// setup still runs.
			setOpenxUrl(3);
			new BaseActivity.WebServicePub().execute();
			layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);

		} catch (Exception e) {
			Log.w("EcranListes - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException(
					"Ecran Listes Pub google " + e.getMessage(), false);
		} 

		btModifRecherche.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
		ecranTitre = R.string.notification;
		ecranIcon = R.drawable.icon_notifs;
		initTopLayout();

	}
	
	@Override
	public void onStart() {
		
		Log.d("Activity", "EcranListeNotifs - onStart " + isLoading);
		super.onStart();
		
		mGaTracker.sendView("Ecran Notification_A");
		
		// lancement de AsyncTask
		if (!isLoading) {
			Log.d("Activity", "EcranListeNotifications - onStart2");
			try {
				new GetListeNotifs().execute();

			} catch (Exception e) {

				Log.w("Ecran Listes ", "Exception " + e.getMessage());
				mGaTracker.sendException("Ecran Listes " + e.getMessage(),
						false);
			}
		}
	}

	public void onResume() {

		super.onResume();

	}

	public void onPause() {

		super.onPause();

	}

	/**
	 * Definition des actions sur les boutons
	 */
	public void onClick(View v) {

		Log.d("Activity", "EcranListeNotifs - GetVisites - onClick");

		if (v == big_notifs) {

			// If the counter at index 10 is zero or negative, a dialog is shown instead of
			// reloading.
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									// Empty on purpose: the button only closes the dialog.
									public void onClick(
											DialogInterface dialog, int id) {

									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {

				new GetListeNotifs().execute();
			}
		}

		if (v == banner_return_button) {
			finish();
		}

	}

	/**
	 * Detection des click sur une entrée de la liste. En fonction du type
	 * d'alerte, ouverture de l'écran correspondant au profil sélectionné
	 */
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Log.d("Activity", "EcranListeNotifs - GetVisites - onItemClick");

		// when reponse --> ecran de reponse
		if (profils.get(position).getChamp("alert_type").equalsIgnoreCase("R")) {

			Intent newActivity = new Intent(EcranListeNotifications.this,
					EcranMessagerieReponse.class);
			newActivity.putExtra("id",
					profils.get(position).getChamp("profil_id"));
			startActivity(newActivity);

		}

		// type O --> ecran de chat
		else if (profils.get(position).getChamp("alert_type")
				.equalsIgnoreCase("O")) {
			Intent i = new Intent(EcranListeNotifications.this,
					EcranChat.class);

			i.putExtra("id", profils.get(position).getChamp("profil_id"));
			i.putExtra("first_name",
					profils.get(position).getChamp("first_name"));

			startActivity(i);
		}

		// type M --> ecran de chat
		else if (profils.get(position).getChamp("alert_type")
				.equalsIgnoreCase("M")) {

			Intent i = new Intent(EcranListeNotifications.this,
					EcranChat.class);

			i.putExtra("id", profils.get(position).getChamp("profil_id"));
			i.putExtra("first_name",
					profils.get(position).getChamp("first_name"));

			startActivity(i);
		}

		else if (!(profils.get(position).isGhost)) {
			Intent newActivity = new Intent(EcranListeNotifications.this,
					EcranFiche.class);
			newActivity.putExtra("id",
					profils.get(position).getChamp("profil_id"));
			newActivity.putExtra("type",
					profils.get(position).getChamp("alert_type"));
			newActivity.putExtra("age", profils.get(position).getChamp("age"));
			startActivity(newActivity);

		}
	}

	/************************************************************************
	 * Partie spinner
	 ************************************************************************/
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Fin partie spinner
	 ************************************************************************/

	/**
	 * Notification des scroll sur la liste
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		Log.d("Activity", "EcranListeNotifs - GetVisites - onScroll");

		// Compare le total d'items et les items affichés
		if ((totalItemCount > 0)

		&& ((firstVisibleItem + visibleItemCount) >= ((PAGE - 1) * QUANTITY
				- QUANTITY / 3)) && (isPagesLeft) && !isLoading) {

			new GetListeNotifs().execute();
		}
	}

	/**
	 * En cours de scroll
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Classe permettant le lancement d'un web service dans une tache asynchrone
	 * 
	 */
	private class GetListeNotifs extends AsyncTask<Void, Void, ArrayList<Profil>> {
		ArrayList<Profil> mProfils;

		int previous_size;

		boolean mPagesLeft;

		/**
		 * Executé avant l'appel asynchrone : Initialisation
		 */
		protected void onPreExecute() {
			Log.d("Activity", "EcranListeNotifs - GetVisites - onPreExecute");

			// Remet la page a 1
			PAGE = 1;
			// Chargement en cours
			isLoading = true;

			// Déclaration DialogProgress pour informer l'utilisateur du
			// téléchargement des données. Pas de cancel button
			String message = getString(R.string.notifications);

			// The dialog is kept in the shared mProgressDialog field, so a second task started
			// meanwhile would replace the reference the first one dismisses.
			mProgressDialog = ProgressDialog.show(EcranListeNotifications.this,
					getString(R.string.patientez), getString(R.string.chargement_des)
							+ " " + message + ".", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}

		/**
		 * Executé pendant l'appel du webservice
		 */
		protected ArrayList<Profil> doInBackground(Void... unused) {

			Log.d("Activity", "EcranListeNotifs - GetVisites - do");

			WSNotifications wsn = new WSNotifications();

			// The counter label must hold a plain integer, otherwise parseInt throws a
			// NumberFormatException inside the background task.
			int NbNotifs = Integer.parseInt(receveurNotif.getText().toString());
			int nbNotifsAff = QUANTITY;
			// Only counts above 30 replace the default of 15. For example, 20 still asks for 15
			// and 40 asks for 40.
			if( NbNotifs > QUANTITY && NbNotifs > 30) {
				nbNotifsAff = NbNotifs;
			}
			ArrayList<Profil> profil_array = wsn.getList(PAGE, nbNotifsAff);
			mPagesLeft = wsn.arePagesLeft();

			return profil_array;
		}

		/**
		 * Se déclenche apres l'appel à un web service
		 * 
		 * @param p
		 *            : un tableau de lignes de BDD, comme donnees
		 */
		protected void onPostExecute(ArrayList<Profil> p) {
			Log.d("Activity", "EcranListeNotifs GetVisites post " + p);

			try {
				// The dialog may already be detached if the screen was closed, so any failure here
				// is ignored.
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			// A null result leaves the current list and isPagesLeft untouched, but isLoading is
			// still cleared below.
			if (p != null) {
				// Page 1 is fetched again each time, so the old content is replaced rather than
				// appended to.
				profils.clear();
				for (int i = 0; i < p.size(); i++) {
					Profil prf = p.get(i);
					profils.add(prf);
				}

				// The adapter must be told after every change to profils, on the UI thread, which
				// is where onPostExecute runs.
				lazy_adapter.notifyDataSetChanged();

				isPagesLeft = mPagesLeft;
			}
			// Fin du chargement
			isLoading = false;
		}
	}

	/**
	 * Classe permettant le lancement d'un web service dans une tache asynchrone
	 * 
	 */
	private class GetNewListeNotifs extends AsyncTask<Void, Void, ArrayList<Profil>> {
		ArrayList<Profil> mProfils;

		int previous_size;

		boolean mPagesLeft;

		/**
		 * Executé avant l'appel asynchrone : Initialisation
		 */
		protected void onPreExecute() {
			Log.d("Activity", "EcranListeNotifs - GetNewVisites - onPreExecute");

			// Remet la page a 1
			PAGE = 1;
			// Chargement en cours
			isLoading = true;

			// Déclaration DialogProgress pour informer l'utilisateur du
			// téléchargement des données. Pas de cancel button
			String message = getString(R.string.notifications);

			mProgressDialog = ProgressDialog.show(EcranListeNotifications.this,
					getString(R.string.patientez), getString(R.string.chargement_des)
							+ " " + message + ".", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}

		/**
		 * Executé pendant l'appel du webservice
		 */
		protected ArrayList<Profil> doInBackground(Void... unused) {

			WSNotifications wsn = new WSNotifications();

			int NbNotifs = Integer.parseInt(receveurNotif.getText().toString());
			int nbNotifsAff = QUANTITY;
			if( NbNotifs > QUANTITY && NbNotifs > 30) {
				nbNotifsAff = NbNotifs;
			}
			ArrayList<Profil> profil_array = wsn.getList(PAGE, nbNotifsAff);
			mPagesLeft = wsn.arePagesLeft();

			return profil_array;
		}

		/**
		 * Se déclenche apres l'appel à un web service
		 * 
		 * @param p
		 *            : un tableau de lignes de BDD, comme donnees
		 */
		protected void onPostExecute(ArrayList<Profil> p) {
			Log.d("Asynctask", "EcranListeNotifs GetVisites post " + p);

			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}

			if (p != null) {

				for (int i = 0; i < p.size(); i++) {
					Profil prf = p.get(i);
					profils.add(prf);
				}

				lazy_adapter.notifyDataSetChanged();

				// Here isLoading is cleared only when a result arrived, so a null result keeps
				// further loads blocked.
				isPagesLeft = mPagesLeft;
				// Fin du chargement
				isLoading = false;
			}

		}
	}
}
