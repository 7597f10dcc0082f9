/*
 * onCreate sets the banner title and icon before inflating and calling initTopLayout. It then
 * starts the ad banner and two tasks: GetListe loads a batch of members into profils and shows the
 * first, and GetCompteur fills the counter. Each vote button runs Voter on the member currently
 * shown. After an answer, Voter advances courant, refetches the list once the batch is used up,
 * and refreshes the counter. afficher alone draws the current member, and it hides the photo and
 * vote buttons once courant passes the end.
 */
package com.calnemex.amoureuxv2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.EcranTopLoggedActivity;
import com.calnemex.amoureuxv2.lazylist.EcranListeQuiAime;
import com.calnemex.amoureuxv2.utils.BitmapManager;
import com.calnemex.amoureuxv2.webservices.WebServiceJaime;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * J'aime / J'aime pas : les membres de site/get_like_list un par un (photo, prénom, âge, ville),
 * chaque vote envoyé par site/set_shortlist (1 j'aime, 5 j'hésite, 9 je n'aime pas), le compteur
 * de site/get_like_time, et le bouton vers les membres qui m'aiment (EcranListeQuiAime).
 */
public class EcranJaimeJaimePas extends EcranTopLoggedActivity {

	ImageView photo;
	TextView nom;
	TextView ville;
	TextView compteur;
	LinearLayout boutons;
	Button btnJaime;
	Button btnJhesite;
	Button btnJaimepas;
	Button btnQuiMAime;

	/** Membres à voter et position du membre affiché */
	ArrayList<Profil> profils = new ArrayList<Profil>();
	/**
	 * Index into profils; a value equal to the size means the batch is used up and the end message
	 * is shown.
	 */
	int courant = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranJaimeJaimePas - onCreate");
		// Both must be set before initTopLayout, which reads them.
		ecranTitre = R.string.jaime_jaime_pas;
		ecranIcon = R.drawable.icon_like_dislike;
		setContentView(R.layout.ecran_jaime_jaime_pas);
		initTopLayout();

		photo = (ImageView) findViewById(R.id.jaime_photo);
		nom = (TextView) findViewById(R.id.jaime_nom);
		ville = (TextView) findViewById(R.id.jaime_ville);
		compteur = (TextView) findViewById(R.id.jaime_compteur);
		boutons = (LinearLayout) findViewById(R.id.jaime_boutons);
		btnJaime = (Button) findViewById(R.id.btnJaime);
		btnJhesite = (Button) findViewById(R.id.btnJhesite);
		btnJaimepas = (Button) findViewById(R.id.btnJaimepas);
		btnQuiMAime = (Button) findViewById(R.id.btnQuiMAime);
		btnJaime.setOnClickListener(this);
		btnJhesite.setOnClickListener(this);
		btnJaimepas.setOnClickListener(this);
		btnQuiMAime.setOnClickListener(this);

		try {
			setOpenxUrl(3);
			// onPostExecute runs only after onCreate returns, so layoutPub, assigned on the next
			// line, is set by then.
			new BaseActivity.WebServicePub().execute();
			layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("Ecran JaimeJaimePas - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran JaimeJaimePas Pub google " + e.getMessage(), false);
		}
		mGaTracker.sendView("Ecran JaimeJaimePas");

		// The two tasks run independently, so the counter may appear before or after the first
		// member.
		new GetListe().execute();
		new GetCompteur().execute();
	}

	@Override
	public void onClick(View v) {
		// The parent handler runs first; then this screen's own buttons are matched.
		super.onClick(v);
		if (v == btnQuiMAime) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranListeQuiAime.class.getName());
			startActivity(intent);
		} else if (v == btnJaime) {
			new Voter().execute("1");
		} else if (v == btnJhesite) {
			new Voter().execute("5");
		} else if (v == btnJaimepas) {
			new Voter().execute("9");
		}
	}

	/** Affiche le membre courant ; après le dernier, le message de fin sans boutons de vote */
	void afficher() {
		// An empty list gives courant 0 >= size 0, so an empty answer goes straight to the end
		// message.
		if (courant >= profils.size()) {
			nom.setText(R.string.jaime_fin);
			ville.setText("");
			photo.setVisibility(View.INVISIBLE);
			boutons.setVisibility(View.INVISIBLE);
			return;
		}
		Profil p = profils.get(courant);
		// Example: age 30 gives "<first_name>, 30 ans".
		nom.setText(p.getChamp("first_name") + ", " + p.getChamp("age") + " ans");
		ville.setText(p.getChamp("city"));
		// The image loads in the background at 300x300. Visibility is restored here because an
		// earlier end of list may have hidden the views.
		BitmapManager.INSTANCE.loadBitmap(p.getChamp("photo_square_300"), photo, 300, 300);
		photo.setVisibility(View.VISIBLE);
		boutons.setVisibility(View.VISIBLE);
	}

	/** Les membres déjà votés ne reviennent pas dans get_like_list : on redemande toujours la page 1 */
	private class GetListe extends AsyncTask<Void, Void, ArrayList<Profil>> {
		WebServiceJaime wsj = new WebServiceJaime();

		protected void onPreExecute() {
			// loader comes from initTopLayout, which onCreate calls before starting this task.
			loader.setVisibility(View.VISIBLE);
		}

		protected ArrayList<Profil> doInBackground(Void... unused) {
			wsj.setPage(1);
			wsj.setQuantite("15");
			wsj.setURLProfils();
			return wsj.getListeJaime();
		}

		protected void onPostExecute(ArrayList<Profil> p) {
			loader.setVisibility(View.GONE);
			if (p == null && wsj.error_code == AmoureuxApplication.ERROR_CONNECTION)
				Toast.makeText(EcranJaimeJaimePas.this, R.string.messageErreurConnection, Toast.LENGTH_SHORT).show();
			// A failed fetch leaves an empty list rather than null, so afficher and later size
			// checks never see null.
			profils = (p != null) ? p : new ArrayList<Profil>();
			// Starts again at the first member of the new batch.
			courant = 0;
			afficher();
		}
	}

	/** get_like_time : champs restant et time, lus ici (WebServiceJaime n'a pas de parseur) */
	private class GetCompteur extends AsyncTask<Void, Void, JSONObject> {

		protected JSONObject doInBackground(Void... unused) {
			WebServiceJaime wsj = new WebServiceJaime();
			wsj.setURLCompteur();
			return wsj.getCompteur();
		}

		protected void onPostExecute(JSONObject j) {
			// An answer without "restant" leaves the previous counter text in place.
			if (j != null && j.has("restant"))
				compteur.setText(getString(R.string.compteur_jaime, j.optString("restant"), j.optString("time")));
		}
	}

	/** Un vote sans réponse garde le membre affiché ; une réponse (acceptée ou refusée) passe au suivant */
	private class Voter extends AsyncTask<String, Void, String> {
		/**
		 * Read when the task is created, that is at click time, so the vote and the log refer to
		 * the member that was shown even if courant changes later.
		 */
		Profil p = profils.get(courant);

		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranJaimeJaimePas.this,
					getString(R.string.patientez), getString(R.string.validation_en_cours), true);
		}

		protected String doInBackground(String... params) {
			WebServiceJaime wsj = new WebServiceJaime();
			wsj.setURLJaime(params[0], p.getChamp("profil_id"));
			return wsj.getChoixJaime();
		}

		protected void onPostExecute(String ret) {
			Log.d("JAIME", "EcranJaimeJaimePas vote " + p.getChamp("profil_id") + " : " + ret);
			// Dismissed before any branch, so the dialog also closes when there is no answer.
			mProgressDialog.dismiss();
			if (ret == null) {
				Toast.makeText(EcranJaimeJaimePas.this, R.string.messageErreurConnection, Toast.LENGTH_SHORT).show();
				// No answer: courant is unchanged, the same member stays for another try, and the
				// counter is not refreshed.
				return;
			}
			// Any answer other than "200" is shown as refused, yet the member is still skipped.
			if (!ret.equals("200"))
				Toast.makeText(EcranJaimeJaimePas.this, R.string.vote_refuse, Toast.LENGTH_SHORT).show();
			courant++;
			// Example with 15 members: a vote at courant 14 moves it to 15, the end, so a new page
			// 1 is requested instead of calling afficher.
			if (courant < profils.size())
				afficher();
			else
				new GetListe().execute();
			// The counter is refreshed after every answered vote, accepted or refused.
			new GetCompteur().execute();
		}
	}
}
