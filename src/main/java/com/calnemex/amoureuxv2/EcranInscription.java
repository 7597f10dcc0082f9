/*
 * First registration step: the user picks their own sex and the sex they are looking for, types a
 * postal code and fetches matching towns from the registration web service in the background. They
 * then pick a town from a spinner. The sex fields, the town list and the parallel list of
 * coordinates are shared between the click handler, the GetTowns task and the spinner selection
 * callback. Tapping ok to load towns has to come before finish, which refuses to continue while
 * the spinner is still empty. finish then passes city, coordinates and both sexes as string extras
 * to EcranInscription2.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureuxv2.webservices.WebServiceInscription;

import java.util.ArrayList;

import org.json.JSONObject;

public class EcranInscription extends BaseActivity implements TextWatcher, OnClickListener, OnScrollListener, OnItemSelectedListener {
	// Infos après réponses boutons
	int sex, forsex;
	// Ville & latitude - longitude
	String selected_city = "";
	/**
	 * Both stay null until a spinner selection falls inside townsFull, and are passed on as they
	 * are.
	 */
	String latitude, longitude;

	// Boutons homme & femme : gauche et droite
	Button homme1, femme1, homme2, femme2;
	// bouton valider & bouton continuer
	Button ok, finish;
	// champ de saisie du code postal
	EditText postal;
	// text & spinner
	TextView postal_text;
	/**
	 * Backs the spinner adapter; GetTowns replaces this reference with a new list rather than
	 * filling it in.
	 */
	ArrayList<String> towns = new ArrayList<String>();
	/**
	 * Parallel to towns: entry i holds the coordinates of town i, and the list stays empty if the
	 * service returned only names.
	 */
	ArrayList<JSONObject> townsFull = new ArrayList<JSONObject>();
	ArrayAdapter<String> spinner_adapter;
	Spinner spinner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inscription_layout);

		homme1 = (Button) findViewById(R.id.inscription_homme1);
		femme1 = (Button) findViewById(R.id.inscription_femme1);
		homme2 = (Button) findViewById(R.id.inscription_homme2);
		femme2 = (Button) findViewById(R.id.inscription_femme2);
		finish = (Button) findViewById(R.id.inscription_finish);
		ok = (Button) findViewById(R.id.inscription_ok);
		postal = (EditText) findViewById(R.id.edit_text_postal);
		postal.addTextChangedListener(this);
		postal_text = (TextView) findViewById(R.id.textView5);
		spinner = (Spinner) findViewById(R.id.spinner);

		homme1.setOnClickListener(this);
		femme1.setOnClickListener(this);
		homme2.setOnClickListener(this);
		femme2.setOnClickListener(this);
		finish.setOnClickListener(this);
		ok.setOnClickListener(this);

		// Defaults match the homme1 branch (a man, 1, looking for a woman, 2), so finishing
		// without tapping any sex button sends these values.
		sex = 1;
		forsex = 2;

		layoutPub = (LinearLayout) findViewById(R.id.pub);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Binds the spinner to the still-empty towns list, so getSelectedItem returns null until
		// towns are loaded.
		setSpinner();
		ok.setVisibility(View.VISIBLE);

	}

	public void onStart() {
		super.onStart();
		// Applies the current connectivity on every start, so ok and finish are enabled or
		// disabled before any change callback arrives.
		onConnectionChanged();
	
		mGaTracker.sendView("Ecran Inscription1_A");
		// Ad failures are only logged and reported, so the registration screen still works without
		// the ad.
		try {
			// Insertion pub openx
			setOpenxUrl(1);
			new WebServicePub().execute();
			layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Inscription Pub google " + e.getMessage(), false);
		}

	}

	// Active ou non les boutons selon la connexion
	public void onConnectionChanged() {
		super.onConnectionChanged();
		// setClickable(false) blocks taps, but the buttons stay visible.
		if (AmoureuxApplication.isConnected) {
			ok.setClickable(true);
			finish.setClickable(true);

		} else {

			ok.setClickable(false);
			finish.setClickable(false);
		}
	}

	public void setSpinner() {

		// A new adapter is built on each call because GetTowns swaps the towns reference, and an
		// old adapter would keep showing the previous list.
		spinner_adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinner_simple, towns);

		spinner.setAdapter(spinner_adapter);
		spinner.setOnItemSelectedListener(this);

	}

	@Override
	public void onClick(View v) {

		// The first row picks the user's own sex, and doing so also sets the sought sex to the
		// opposite, overwriting any earlier second-row choice. For example, tapping femme1 gives
		// sex 2, forsex 1 and highlights homme2. The chosen button gets the light inactive
		// background with red text, and the other button gets the active background with blue
		// text.
		if (v == homme1) {
			sex = 1; // Homme
			forsex = 2;// Femme
			// Changement de design si/sinon
			homme1.setBackgroundResource(R.drawable.btn_light_inactive);
			homme1.setTextColor(Color.RED);
			femme1.setBackgroundResource(R.drawable.btn_active);
			femme1.setTextColor(Color.BLUE);

			homme2.setBackgroundResource(R.drawable.btn_active);
			homme2.setTextColor(Color.BLUE);

			femme2.setBackgroundResource(R.drawable.btn_light_inactive);
			femme2.setTextColor(Color.RED);
		} else if (v == femme1) {
			sex = 2; // Femme
			forsex = 1;// Homme

			femme1.setBackgroundResource(R.drawable.btn_light_inactive);
			femme1.setTextColor(Color.RED);
			homme1.setBackgroundResource(R.drawable.btn_active);
			homme1.setTextColor(Color.BLUE);

			femme2.setBackgroundResource(R.drawable.btn_active);
			femme2.setTextColor(Color.BLUE);

			homme2.setBackgroundResource(R.drawable.btn_light_inactive);
			homme2.setTextColor(Color.RED);
		} else if (v == homme2) {
			// The second row changes only forsex, so tapping homme1 then homme2 gives sex 1 and
			// forsex 1.
			forsex = 1;// Homme

			homme2.setBackgroundResource(R.drawable.btn_light_inactive);
			homme2.setTextColor(Color.RED);
			femme2.setBackgroundResource(R.drawable.btn_active);
			femme2.setTextColor(Color.BLUE);
		} else if (v == femme2) {
			forsex = 2; // Femme
			homme2.setBackgroundResource(R.drawable.btn_active);
			homme2.setTextColor(Color.BLUE);
			femme2.setBackgroundResource(R.drawable.btn_light_inactive);
			femme2.setTextColor(Color.RED);
		} else if (v == ok) {
			// "75001" starts a lookup, while "7500" or "75 01" only shows the toast, with no
			// network call.
			String s = postal.getText().toString();
			boolean queChiffre = containsOnlyNumbers(s);
			if (queChiffre && s.length() == 5) {

				// The first element selects the lookup mode in doInBackground, and the second is
				// the postal code.
				String[] tab = { "postal", s };
				new GetTowns().execute(tab);
				

			} else {
				Toast.makeText(getApplicationContext(), R.string.inscr_saisir_cp,Toast.LENGTH_SHORT).show();
			}
		} else if (v == finish) {

			// This is null while the spinner is empty, that is, before a successful lookup.
			String city = (String) spinner.getSelectedItem();

			if (city == null || city.equals("")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.inscr_aucune_ville)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Lancement de la page EcranInscription2
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The coordinates may be null if the service returned none; sex and forsex travel
				// as the strings "1" or "2".
				intent.putExtra("city", city);
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				intent.putExtra("sex", Integer.toString(sex));
				intent.putExtra("forsex", Integer.toString(forsex));
				intent.setClassName(EcranInscription.this,
						EcranInscription2.class.getName());
				startActivity(intent);
			}

		}
	}

	boolean containsOnlyNumbers(String str) {
		// The whole string must be digits, and an empty string fails because + needs at least one
		// character.
		return (str.matches("[0-9]+"));
	}

	/**
	 * AsyncTask de récupération des villes
	 * avec en paramètre le type de recherche et le code postal
	 *
	 * */
	public class GetTowns extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			// Progress dialog

			mProgressDialog = ProgressDialog.show(EcranInscription.this,
					getString(R.string.patientez),
					getString(R.string.inscr_chargement_ville), true);

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}
		@Override
		protected ArrayList<String> doInBackground(String... strings) {

			// Stays null on failure. Any mode other than "postal" looks towns up from the app-wide
			// latitude and longitude instead.
			ArrayList<String> mTowns = null;
			WebServiceInscription wsi = new WebServiceInscription();
			//On choisis en fonction ce que l'on veut
			//strings[1] contient le code postal
			if (strings[0].equals("postal")) {
				// Index 0 holds the town names; index 1, when present, holds JSON objects with the
				// coordinates in the same order.
				ArrayList<ArrayList> mRetour = wsi.getTownsFromPostal(strings[1]);
				if(mRetour!=null){
					// Recupération des villes
					mTowns = mRetour.get(0);
					//Si les coordonnées sont présentes
					if (mRetour.size() > 1) {
						// Recupération des longitudes et latitudes
						townsFull = mRetour.get(1);
					}
				}

			} else
			{
				// Recupération des villes
				mTowns = wsi.getTownsArray(AmoureuxAndroidActivity.latitude,
						AmoureuxAndroidActivity.longitude);

			}

			return mTowns;

		}

		@Override
		protected void onPostExecute(ArrayList<String> mTowns) {

			// A null result also replaces towns, but the spinner keeps its previous adapter
			// because setSpinner is skipped.
			towns = mTowns;

			mProgressDialog.dismiss();

			if (towns == null) {
				// Si mauvais code postal
				Toast.makeText(getApplicationContext(),
						R.string.inscr_cp_incorrect, Toast.LENGTH_SHORT).show();
			} else {

				setSpinner();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * The text watcher callbacks are empty; the postal code is only read when ok is tapped.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	/**
	 * The scroll callbacks are empty.
	 */
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	public String getZipFromEditText() {
		String code = postal.getText().toString();
		// An empty code shows a dialog but is still returned unchanged, as an empty string.
		if (code.isEmpty()) {
			//On popup l'erreur
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.emptyPostalCode)
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return code;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// townsFull can be shorter than towns, even empty, when no coordinates came back. In that
		// case, for example with position 2 and size 0, the previous longitude and latitude are
		// kept.
		if (position < townsFull.size()) {
			longitude = townsFull.get(position).optString("longitude");
			latitude = townsFull.get(position).optString("latitude");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

}
