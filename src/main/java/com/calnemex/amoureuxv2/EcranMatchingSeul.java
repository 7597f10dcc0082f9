/*
 * Loads the user's matching preferences from web services, shows them for editing, and posts the
 * edited values back to the server. onCreate binds the views and builds one shared country adapter
 * plus six per-slot state lists and adapters, then starts PrefWork. PrefWork fetches the matching
 * record, the country maps and the state maps of each slot's saved country off the UI thread, then
 * fills the fields and spinners while isLoading is true. Once loaded, picking a country runs
 * LoadStateWork to rebuild that slot's state list. saveMatching packs 21 strings that
 * SaveMatchingWork posts before closing the screen.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.webservices.WSGetCountries;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;
import com.calnemex.amoureuxv2.webservices.WebServiceMatchingNew;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class EcranMatchingSeul extends AmxBaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {

	// initialisation ecran
	Button retour, save_matching;
	TextView forsex;
	ProgressDialog mProgressDialog;

	EditText age_min, age_max;

	Spinner lang_spinner;

	/**
	 * Static, so it outlives this instance; assigned on PrefWork's background thread and read on
	 * the UI thread in its onPostExecute. The setMatching* and setSpinnerLangue methods
	 * dereference it without a null check.
	 */
	public static com.calnemex.amoureuxv2.objects.Matching matching = null;

	ArrayAdapter<CharSequence> lang_spinner_adapter;

	/**
	 * Backing list of the single adapter that all six country spinners share: index 0 is the
	 * "Choisir..." placeholder, followed by the values of countries_kcode.
	 */
	ArrayList<String> countries_name_list;
	ArrayAdapter<String> countries_spinner_adapter;
	ArrayList<String> lang_list;
	/**
	 * countries_kcode maps code to name for display; countries_kname maps name to code, used to
	 * turn a selected name back into a code when saving or loading states.
	 */
	HashMap<String, String> countries_kcode;
	HashMap<String, String> countries_kname;
	/**
	 * One map per slot, indexed by slot number: setSpinnerState adds each entry with add(i, ...)
	 * and LoadStateWork later replaces it with set.
	 */
	ArrayList<HashMap<String, String>> states_kcode;
	ArrayList<HashMap<String, String>> states_kname;
	ArrayList<ArrayList<String>> states_name_lists;
	ArrayList<ArrayAdapter> states_spinner_adapters;

	ArrayList<Spinner> country_spinners;
	Spinner[] state_spinners;
	/**
	 * False until a country spinner's first onItemSelected, which only flips it; later callbacks
	 * load that slot's states.
	 */
	Boolean[] countrySpinnerDispo;
	// états des six emplacements, chargés par PrefWork hors du thread UI et lus par setSpinnerState
	HashMap<String,HashMap<String,String>>[] states_loaded = new HashMap[6];
	
	/**
	 * True from PrefWork.onPreExecute to the end of its onPostExecute, so selection callbacks
	 * fired while spinners are filled do not start LoadStateWork.
	 */
	Boolean isLoading = false;

	// notif
	ImageView imageNotif;
	TextView notifs;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecran_matching_seul);

		// Ad setup is optional: any exception is logged and reported, and the screen continues
		// without it.
		try {
			setOpenxUrl(3);
			new WebServicePub().execute();
			this.layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);
		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException(
					"Ecran MatchingSeul Pub google " + e.getMessage(), false);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// infos déjà chargées dans amoureuxAndroidactivity
		this.imageNotif = (ImageView) findViewById(R.id.banner_notificationZone);
		this.imageNotif.setOnClickListener(this);

		this.age_min = (EditText) findViewById(R.id.editText3);
		this.age_max = (EditText) findViewById(R.id.editText4);
		this.forsex = (TextView) findViewById(R.id.preference_lookfor);
		
		this.lang_spinner = (Spinner) findViewById(R.id.langue_matching_spinner);
		this.lang_spinner.setOnItemSelectedListener(this);

		lang_spinner_adapter = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.lang,
				R.layout.spinner_taille_texte);
		this.lang_spinner.setAdapter(lang_spinner_adapter);

		countries_name_list = new ArrayList<String>();
		countries_spinner_adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.spinner_taille_texte,
				countries_name_list);

		this.states_name_lists = new ArrayList<ArrayList<String>>();
		this.states_spinner_adapters = new ArrayList<ArrayAdapter>();
		this.states_kcode = new ArrayList<HashMap<String, String>>();
		this.states_kname = new ArrayList<HashMap<String, String>>();

		this.country_spinners = new ArrayList<Spinner>();
		this.country_spinners.add(0,(Spinner) findViewById(R.id.country_spinner_1));
		this.country_spinners.add(1,(Spinner) findViewById(R.id.country_spinner_2));
		this.country_spinners.add(2,(Spinner) findViewById(R.id.country_spinner_3));
		this.country_spinners.add(3,(Spinner) findViewById(R.id.country_spinner_4));
		this.country_spinners.add(4,(Spinner) findViewById(R.id.country_spinner_5));
		this.country_spinners.add(5,(Spinner) findViewById(R.id.country_spinner_6));

		this.countrySpinnerDispo = new Boolean[6];

		this.state_spinners = new Spinner[6];

		this.state_spinners[0] = (Spinner) findViewById(R.id.state_spinner_1);
		this.state_spinners[1] = (Spinner) findViewById(R.id.state_spinner_2);
		this.state_spinners[2] = (Spinner) findViewById(R.id.state_spinner_3);
		this.state_spinners[3] = (Spinner) findViewById(R.id.state_spinner_4);
		this.state_spinners[4] = (Spinner) findViewById(R.id.state_spinner_5);
		this.state_spinners[5] = (Spinner) findViewById(R.id.state_spinner_6);

		// Every country spinner gets the same adapter, but each slot gets its own name list and
		// state adapter; the list must be added before the adapter that wraps
		// states_name_lists.get(i) is created.
		for (int i = 0; i < 6; i++) {

			this.country_spinners.get(i).setOnItemSelectedListener(this);

			this.country_spinners.get(i).setAdapter(countries_spinner_adapter);

			this.countrySpinnerDispo[i] = false;

			this.states_name_lists.add(i, new ArrayList<String>());

			this.states_spinner_adapters.add(new ArrayAdapter(
					getApplicationContext(), R.layout.spinner_taille_texte,
					this.states_name_lists.get(i)));

			this.state_spinners[i].setAdapter(states_spinner_adapters.get(i));
		}

		this.notifs = (TextView) findViewById(R.id.banner_notificationText4);

		// affichage de nombre_notifications trouvé
		notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));

		this.retour = (Button) findViewById(R.id.banner_return_button);
		this.save_matching = (Button) findViewById(R.id.save_matching);

		this.retour.setOnClickListener(this);
		this.save_matching.setOnClickListener(this);

		// pour BasteActivity
		registerBaseActivityReceiver();
		
		// constructeur chargement des infos profil matching et countries
		try {
			// Started only after every view and adapter exists, because its onPostExecute writes
			// into them; if starting it throws, all activities are closed.
			PrefWork preferencesWork = new PrefWork();
			preferencesWork.execute();
		} catch (Exception e) {
			Log.w("Ecran Matching", "Exception " + e.getMessage());
			mGaTracker.sendException(
					"Ecran Matching " + e.getMessage(), false);
			killAllActivities();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		onConnectionChanged();
		
		mGaTracker.sendView("Ecran Matching_A");

	}

	@Override
	public void onConnectionChanged() {
		super.onConnectionChanged();
		// The save button is clickable only while AmoureuxApplication reports a connection;
		// onStart runs this check each time the screen is shown.
		if (AmoureuxApplication.isConnected == true) {
			save_matching.setClickable(true);
		}

		else {
			save_matching.setClickable(false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int pos,
			long id) {

		Log.d("TEST",spinner+" - "+view+" - "+pos+" - "+id);
		
		if(!this.isLoading) {
						
			// Only country spinners are in country_spinners, so the language and state spinners
			// get -1 here and are ignored.
			int indexSpinner = this.country_spinners.indexOf(spinner);

			if (indexSpinner != -1) {

				if (this.countrySpinnerDispo[indexSpinner]) {

					// The position is passed along so LoadStateWork can skip the request when the
					// placeholder at position 0 is chosen.
					new LoadStateWork().execute(indexSpinner, pos);
				}

				// la première sélection (initialisation du spinner) est ignorée
				else if (!this.countrySpinnerDispo[indexSpinner]) {

					this.countrySpinnerDispo[indexSpinner] = true;
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
	}

	@Override
	public void onClick(View v) {

		if (v == imageNotif) {

			// Zero or a negative count shows a dialog; a positive count opens the notification
			// list.
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification)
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

			} else if (AmoureuxAndroidActivity.nombre_notifications[10] > 0) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(this,
						com.calnemex.amoureuxv2.lazylist.EcranListeNotifications.class
								.getName());
				startActivity(i);

			}

		}

		else if (v == retour) {
			finish();
		}

		// validation des données et enregistrement des préférences de matching
		else if (v == save_matching) {

			// The screen closes once saved (SaveMatchingWork), whatever the server replied.
			this.saveMatching();
	
		}

	}

	// ajout des noms de pays dans le spinner
	public void setSpinnerCountries() {

		// Called once per load; a second call would append the placeholder and every name again.
		// Names follow the HashMap's iteration order, not alphabetical order.
		this.countries_name_list.add("Choisir...");

		Collection<String> c = this.countries_kcode.values();

		for (String s : c) {

			this.countries_name_list.add(s);
		}

		this.countries_spinner_adapter.notifyDataSetChanged();

	}

	/**
	 * Slot i reads the record's 1-based country code, e.g. slot 0 uses getCountryCode(1), and
	 * selects its name's position in the shared list.
	 */
	public void setMatchingCountry(int i) {

		// récupération du code correspondant au pays dans la table
		// matching

		String codePays = matching.getCountryCode(i+1);

		// récupération du nom corresppondant au code pays

		String namePays = this.countries_kcode.get(codePays);

		// récupération de la position du nom dans la liste

		int posPays = this.countries_name_list.indexOf(namePays);

		// modification position dans spinner
		country_spinners.get(i).setSelection(posPays);
	}

	/**
	 * Requires setSpinnerState(i) to have run first, since it reads states_kcode.get(i) and the
	 * slot's filled name list.
	 */
	public void setMatchingState(int i) {

		// récupération du code correspondant aux pays dans la table matching
		// (table preferences)

		String codeState = matching.getStateCode(i+1);

		Log.d("TEST","states_kcode "+ states_kcode);

		// récupération du nom corresppondant au code pays

		String nameState = this.states_kcode.get(i).get(codeState);

		// récupération de la position du nom dans la liste

		int posState = this.states_name_lists.get(i).indexOf(nameState);

		// modification position dans spinner

		state_spinners[i].setSelection(posState);
	}

	// ajout des noms de villes dans le spinner
	public void setSpinnerState(int i) {

		// states_loaded is filled by PrefWork. Every branch below adds exactly one entry to
		// states_kcode and states_kname, which keeps index i aligned with slot i when slots are
		// processed in order 0 to 5.
		HashMap<String,HashMap<String,String>> hm = states_loaded[i];

		if (hm != null) {

			HashMap<String, String> states_kcode_tmp = hm.get("kcode");
			HashMap<String, String> states_kname_tmp = hm.get("kname");

			if (states_kcode_tmp != null && states_kname_tmp != null) {

				states_kcode.add(i, states_kcode_tmp);
				states_kname.add(i, states_kname_tmp);

				this.states_name_lists.get(i).add("Choisir...");

				Collection<String> c = this.states_kcode.get(i).values();

				for (String s : c) {

					this.states_name_lists.get(i).add(s);
				}

				states_spinner_adapters.get(i).notifyDataSetChanged();
			}

			else {
				// An empty map keeps the slot index valid, so later lookups for this slot find no
				// state instead of failing.
				states_kcode.add(i,new HashMap<String,String>());
				states_kname.add(i,new HashMap<String,String>());
			}

		} else {

			states_kcode.add(i,new HashMap<String,String>());
			states_kname.add(i,new HashMap<String,String>());
		}

		Log.d("TEST","PrefWork - fin setSpinnerState "+this.isLoading);
	}

	public void setSpinnerLangue() {

		

		String langueMatching = matching.getLang();

		// These positions must follow the order of R.array.lang. saveMatching sends position + 1,
		// so "FR" goes back as "1" and "BR" as "6"; any other code leaves the spinner at its
		// current position.
		if (langueMatching.equalsIgnoreCase("FR")) {
			lang_spinner.setSelection(0);
		} else if (langueMatching.equalsIgnoreCase("ES")) {
			lang_spinner.setSelection(1);
		} else if (langueMatching.equalsIgnoreCase("DE")) {
			lang_spinner.setSelection(2);
		} else if (langueMatching.equalsIgnoreCase("UK")) {
			lang_spinner.setSelection(3);
		} else if (langueMatching.equalsIgnoreCase("PT")) {
			lang_spinner.setSelection(4);
		} else if (langueMatching.equalsIgnoreCase("BR")) {
			lang_spinner.setSelection(5);
		}

	}

	// enregistrement Préférences de matching vers serveur Amoureux
	private void saveMatching() {

		// Layout: [0] language, [1] minimum age, [2] maximum age, [3..14] country code and state
		// name for each slot, [15..20] state codes. For slot 2, the country code goes to index 7,
		// the state name to 8 and the state code to 17.
		String[] critere = new String[21];

		String country_name_selected;
		String state_name_selected;

		String[] country_code_recup = new String[6];
		String[] state_code_recup = new String[6];
		String[] state_name_recup = new String[6];

		// récupération de AgePrefstart
		String age_min_recup = age_min.getText().toString();
		String age_max_recup = age_max.getText().toString();
		String langue = String
				.valueOf(lang_spinner.getSelectedItemPosition() + 1);

		for (int i = 0; i < 6; i++) {

			// Each slot defaults to empty strings, so a slot whose selected name is not a key of
			// countries_kname or of its state map sends "".
			country_code_recup[i] = "";
			state_name_recup[i] = "";
			state_code_recup[i] = "";

			// récupeartion nom du pays sélectionner
			country_name_selected = (String) this.country_spinners.get(i).getSelectedItem();

			if(country_name_selected != null && this.countries_kname.containsKey(country_name_selected)) {
				// récupération du code pays sélectionner
				country_code_recup[i] = this.countries_kname.get(this.country_spinners.get(i).getSelectedItem());
			}
			
			// récupeartion nom de la ville sélectionner
			state_name_selected = (String) this.state_spinners[i].getSelectedItem();

			// récupération du code état sélectionner

			if(state_name_selected != null && this.states_kname.get(i).containsKey(state_name_selected)) {
				state_name_recup[i] = state_name_selected;
				state_code_recup[i] = this.states_kname.get(i).get(state_name_selected);
			}

			Log.d("TEST",i + " code_name_selected - " + country_name_selected + " state_name_selected "+ state_name_selected);
			Log.d("TEST",i + " - country_code_recup[i] - " + country_code_recup[i]+ " state_name_recup[i] "+ state_name_recup[i]+ " state_code_recup[i] "+ state_code_recup[i]);

		}

		critere[0] = langue;
		critere[1] = age_min_recup;
		critere[2] = age_max_recup;

		int j = 3;

		// country_codeX et state_nameX et state_codeX
		for (int i = 0; i < 6; i++) {


			// j advances by two per slot, 3 + 2*i, while state codes go to the fixed block
			// starting at 15.
			critere[j] = country_code_recup[i];
			j++;

			critere[j] = state_name_recup[i];
			j++;

			critere[i+15] = state_code_recup[i];

		}
		
		Log.d("TEST","critere - "+critere);

		new SaveMatchingWork().execute(critere);

	}

	// envoi des préférences de matching hors du thread UI, puis fermeture de l'écran
	private class SaveMatchingWork extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... critere) {

			WebServiceMatching wsm = new WebServiceMatching();
			return wsm.setMatchingPreferences(critere);
		}

		@Override
		protected void onPostExecute(String return_valueNewMatching) {

			// aucune réponse de la part de la fonction, pas de connexion
			if (return_valueNewMatching == null) {

				alertErreur();

			}

			// le nouveau matching a été enregistré
			else if (return_valueNewMatching.startsWith("OK")) {

				Toast.makeText(EcranMatchingSeul.this, R.string.pref_enregistrees, Toast.LENGTH_SHORT).show();

			}

			// problème lors de la tentative d'enregistrement des préférences
			else {

				Toast.makeText(EcranMatchingSeul.this, "Vos préférences n'ont pas changées", Toast.LENGTH_SHORT).show();
			}

			finish();
		}
	}

	// récupération des données du matching et ajout dans les views (asynchrone)
	private class PrefWork extends AsyncTask<Void, Void, Void> {

		private HashMap<String,String> countries_or_states;
		/**
		 * Only type[0] is set, to "country"; it selects the country list request in
		 * getCountriesBoth.
		 */
		String[] type = new String[2];
		HashMap<String,HashMap<String,String>> hmAll = null;

		@Override
		protected void onPreExecute() {

			EcranMatchingSeul.this.isLoading = true;
			Log.d("TEST","PrefWork - onPre "+EcranMatchingSeul.this.isLoading);

			type[0] = "country";

			// Indeterminate, non-cancelable wait dialog shown for the whole load.
			mProgressDialog = ProgressDialog.show(EcranMatchingSeul.this,
					getString(R.string.patientez),
					getString(R.string.pref_chargement_pref), true);

			mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

		}

		@Override
		protected Void doInBackground(Void... params) {


			

			WebServiceMatchingNew wsm = new WebServiceMatchingNew();
			
			matching = wsm.getMatching();

			// récupération informations de matching

			if (matching != null) {

				// A failure while fetching countries or states is logged and reported, leaving
				// hmAll or some states_loaded entries null; onPostExecute and setSpinnerState then
				// skip or fall back to empty maps.
				try {
					
					WSGetCountries wsgc = new WSGetCountries();

					hmAll = wsgc.getCountriesBoth(type);

					// les états de chaque emplacement, pour setSpinnerState
					for (int i = 0; i < 6; i++) {
						// Each slot's states are fetched for the country saved in the matching
						// record (1-based), so the state spinner can show the saved state.
						String[] typeState = { "state", matching.getCountryCode(i+1) };
						states_loaded[i] = wsgc.getCountriesBoth(typeState);
					}

				} catch (Exception e) {
					Log.w("Ecran MatchingSeul ", "Exception " + e.getMessage());
					mGaTracker.sendException("Ecran MatchingSeul "+ e.getMessage(), false);
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// The dialog is dismissed only if the activity is not finishing.
			if (EcranMatchingSeul.this.isFinishing() == false)
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

			if (matching != null) {

				// affichage des informations de matching

				if (matching.getSex().equals("H"))
				{
					forsex.setText("Homme");
				}
				else
				{
					forsex.setText("Femme");
				}

				age_min.setText(matching.getAgeMin());

				age_max.setText(matching.getAgeMax());

				setSpinnerLangue();

				if (hmAll != null) {

					countries_kcode = hmAll.get("kcode");
					countries_kname = hmAll.get("kname");

					if (countries_kcode != null && countries_kname != null) {

						setSpinnerCountries();

						// Per slot, the order matters: select the country, build the state list,
						// then select the saved state, which needs that list.
						for (int i = 0; i < 6; i++) {
							setMatchingCountry(i);
							setSpinnerState(i);
							setMatchingState(i);
						}

					}
				}

			}
			
			// Cleared only after all selections are set; later country changes then reach
			// LoadStateWork.
			EcranMatchingSeul.this.isLoading = false;
			Log.d("TEST","PrefWork - onPost2 "+EcranMatchingSeul.this.isLoading);

		}

	}

	/**
	 * Reloads one slot's states after its country changes: params are the slot index and the
	 * chosen position. The result replaces the slot's maps and list, and the state spinner is
	 * reset to the placeholder.
	 */
	private class LoadStateWork extends AsyncTask<Integer, Void, HashMap<String,HashMap<String,String>>> {

		Integer indexSpinner;
		Integer posSpinner;
		String countryCode;

		@Override
		protected void onPreExecute() {	
			
		}

		@Override
		protected HashMap<String,HashMap<String,String>> doInBackground(Integer... params) {
			
			
			
			HashMap<String,HashMap<String, String>> hm = null;

			if (params != null) {

				indexSpinner = params[0];
				posSpinner = params[1];

				// Position 0 is the placeholder, so no request is made; hm stays null and the slot
				// ends with only "Choisir...".
				if (posSpinner != 0) {

					// Reads the spinner's current name and turns it into a code through
					// countries_kname.
					this.countryCode = countries_kname.get(EcranMatchingSeul.this.country_spinners.get(indexSpinner).getSelectedItem());

					String[] type = { "state", countryCode };

										
					WSGetCountries wsgc = new WSGetCountries();
					
					hm = wsgc.getCountriesBoth(type);
				}
				
				Log.d("TEST","LoadStateWork - hm "+ hm);

			}

			return hm;
		}

		@Override
		protected void onPostExecute(HashMap<String,HashMap<String, String>> hm) {

			
			// Empty defaults let a null response clear the slot's states.
			HashMap<String, String> states_kcode_tmp = new HashMap<String, String>();
			HashMap<String, String> states_kname_tmp = new HashMap<String, String>();
			
			if (hm != null) {
				
					states_kcode_tmp = hm.get("kcode");
					states_kname_tmp= hm.get("kname");
			}
				
			// set needs an existing entry at this index, which PrefWork's setSpinnerState adds for
			// every slot.
			states_kcode.set(indexSpinner, states_kcode_tmp);
			states_kname.set(indexSpinner, states_kname_tmp);
				
			Log.d("TEST","LoadStateWork - states_kcode "+ states_kcode);
			
			EcranMatchingSeul.this.states_name_lists.get(indexSpinner).clear();
			EcranMatchingSeul.this.states_name_lists.get(indexSpinner).add("Choisir...");

			Collection<String> c = EcranMatchingSeul.this.states_kcode.get(indexSpinner).values();

			for (String s : c) {

				EcranMatchingSeul.this.states_name_lists.get(indexSpinner).add(s);
			}

			EcranMatchingSeul.this.states_spinner_adapters.get(indexSpinner).notifyDataSetChanged();
			// Resets to the placeholder so a state from the previous country stays unselected.
			EcranMatchingSeul.this.state_spinners[indexSpinner].setSelection(0);

		}

	}

}
