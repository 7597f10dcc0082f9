/*
 * onClick validates the form and packs it, with the extras from the first step, into a 13-slot
 * criteria array. InscriptionWork asks the server to check the e-mail and sends the sign-up only
 * when the server answers "OK". A reply starting with "OK:" carries the new credentials. They are
 * saved with stay_connected 1 before the startup activity is launched. Every other outcome shows a
 * toast and leaves the form open for another try.
 */
package com.calnemex.amoureuxv2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServiceInscription;

/**
 * Inscription, étape 2 : e-mail (vérifié par le serveur), prénom, date de naissance, situation,
 * relation et langue, puis création du compte. Le nouveau membre est ensuite connecté comme au
 * démarrage (AmoureuxAndroidActivity.ConnectWork) et arrive sur EcranHome.
 * Extras reçus d'EcranInscription : city, longitude, latitude, sex, forsex ("1" homme, "2" femme).
 */
public class EcranInscription2 extends BaseActivity {

	EditText email, prenom, naissance;
	Spinner situation, relation, langue;
	Button valider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inscription2_layout);

		email = (EditText) findViewById(R.id.inscription2_email);
		prenom = (EditText) findViewById(R.id.inscription2_prenom);
		naissance = (EditText) findViewById(R.id.inscription2_naissance);
		situation = spinner(R.id.inscription2_situation, R.array.situation);
		relation = spinner(R.id.inscription2_relation, R.array.relation);
		langue = spinner(R.id.inscription2_langue, R.array.lang);
		valider = (Button) findViewById(R.id.inscription2_valider);
		valider.setOnClickListener(this);
		// The ad container is looked up once here and filled each time onStart runs WebServicePub.
		layoutPub = (LinearLayout) findViewById(R.id.pub);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sent on every start, so returning to this screen counts as a new view.
		mGaTracker.sendView("Ecran Inscription2_A");
		setOpenxUrl(1);
		new WebServicePub().execute();
	}

	private Spinner spinner(int id, int items) {
		Spinner s = (Spinner) findViewById(id);
		// Items come from string arrays; only the selected position is sent, plus one.
		s.setAdapter(ArrayAdapter.createFromResource(this, items, R.layout.spinner_simple));
		return s;
	}

	@Override
	public void onClick(View v) {
		if (v != valider)
			return;
		// Every space is removed from the e-mail, including inner ones, while the first name and
		// date are only trimmed at the ends.
		String mail = email.getText().toString().replace(" ", "");
		String nom = prenom.getText().toString().trim();
		String date = naissance.getText().toString().trim();
		// Empty fields are checked before the date format, so an empty form only shows the
		// empty-field message.
		if (mail.isEmpty() || nom.isEmpty()) {
			Toast.makeText(this, R.string.messageChampVide, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isValidBirth(date)) {
			Toast.makeText(this, R.string.inscr_format_incorrect, Toast.LENGTH_SHORT).show();
		} else {
			// Index des critères : voir WebServiceInscription.setURL(String[]) ; 10 n'est pas envoyé
			Intent i = getIntent();
			String[] criteria = new String[13];
			// getStringExtra gives null for a missing extra, and null is passed on unchanged.
			criteria[0] = i.getStringExtra("sex");
			criteria[1] = i.getStringExtra("forsex");
			criteria[2] = i.getStringExtra("city");
			criteria[3] = "FR";
			// Positions are 0-based and the sent values 1-based: the first language gives "1".
			criteria[4] = Integer.toString(langue.getSelectedItemPosition() + 1);
			criteria[5] = mail;
			criteria[6] = nom;
			criteria[7] = date;
			criteria[8] = Integer.toString(relation.getSelectedItemPosition() + 1);
			criteria[9] = Integer.toString(situation.getSelectedItemPosition() + 1);
			criteria[11] = i.getStringExtra("latitude");
			criteria[12] = i.getStringExtra("longitude");
			new InscriptionWork().execute(criteria);
		}
	}

	private class InscriptionWork extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// mProgressDialog is the field inherited from BaseActivity; onPostExecute dismisses it
			// on every outcome.
			mProgressDialog = ProgressDialog.show(EcranInscription2.this, getString(R.string.patientez),
					getString(R.string.validation_en_cours), true);
		}

		@Override
		protected String doInBackground(String... criteria) {
			WebServiceInscription wsi = new WebServiceInscription();
			// The e-mail check comes first; inscription is only called when the status is exactly
			// "OK".
			String statut = wsi.checkMail(criteria[5]);
			Log.d("EcranInscription2", "checkMail " + statut);
			// Null means no answer and stays null, which shows the network message. Any other
			// status becomes "mail", which shows the refused-address message.
			if (statut == null || !statut.equals("OK"))
				return statut == null ? null : "mail";
			return wsi.inscription(criteria);
		}

		@Override
		protected void onPostExecute(String retour) {
			mProgressDialog.dismiss();
			Log.d("EcranInscription2", "inscription " + retour);
			if (retour != null && retour.startsWith("OK:")) {
				// "OK:<user_id>:<password>" : identifiants enregistrés, la connexion est celle du démarrage
				String[] compte = retour.split(":", 3);
				pref_editor.putString("login", compte[1]);
				pref_editor.putString("password", compte[2]);
				pref_editor.putInt("stay_connected", 1);
				// commit writes synchronously, so the credentials are stored before the next
				// activity starts.
				pref_editor.commit();
				startActivity(new Intent(EcranInscription2.this, AmoureuxAndroidActivity.class));
				// Finishing removes the form from the back stack.
				finish();
			} else if (retour == null) {
				Toast.makeText(EcranInscription2.this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
			} else if (retour.equals("mail")) {
				Toast.makeText(EcranInscription2.this, R.string.inscr_email_refusee, Toast.LENGTH_LONG).show();
			} else {
				// Any other server answer, including one not starting with "OK:", gets the generic
				// error.
				Toast.makeText(EcranInscription2.this, R.string.messageErreur, Toast.LENGTH_LONG).show();
			}
		}
	}
}
