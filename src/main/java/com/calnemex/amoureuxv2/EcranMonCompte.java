/*
 * Shows and edits the logged-in user's account: name, birth date, postal code and town, situation,
 * spoken languages and relation types. On create, PrefWork loads the matching settings and the
 * profile card off the UI thread, then its onPostExecute either closes the screen or fills the
 * fields through setChamps and setSpinners. Entering a five-digit postal code and pressing ok runs
 * GetTowns, which replaces the town names and the parallel townsFull JSON records; picking a town
 * copies its coordinates into latitude and longitude. saveAccount validates the form, builds a
 * request URL with WSSaveAccount and hands it to SaveWork, which updates the cached user only on
 * an "OK" reply.
 */
package com.calnemex.amoureuxv2;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseFragmentActivity;
import com.calnemex.amoureux.base.EcranTopLoggedFragmentActivity;
import com.calnemex.amoureuxv2.objects.DatePickerFragment;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WSSaveAccount;
import com.calnemex.amoureuxv2.webservices.WebServiceFiche;
import com.calnemex.amoureuxv2.webservices.WebServiceInscription;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;
import com.calnemex.amoureuxv2.webservices.WebServicePrivate;

import cz.destil.settleup.gui.MultiSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class EcranMonCompte extends EcranTopLoggedFragmentActivity implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener{

	WebServiceFiche wsf;

	/**
	 * Filled by PrefWork in the background; setChamps, setSpinners and both date picker handlers
	 * dereference it, so they rely on loading having finished.
	 */
	Profil profil;
	Profil private_profil;
	Matching matching;

	/**
	 * True only when the loaded profile exists and its profil_id is neither empty nor the text
	 * "empty".
	 */
	boolean profilOk;

	EditText name_box;
	TextView idann_box;
	TextView email_box;
	EditText birth_box;
	EditText cp_box;
	Spinner situation_spinner;
	private ArrayAdapter<CharSequence> situation_adapter;

	MultiSpinner speak_spinner;
	MultiSpinner relation_spinner;
	/**
	 * Labels from resources; the item at index i stands for the code digit i+1 in the profile's
	 * "lang" string.
	 */
	List<String> lang_items;
	List<String> relation_items;
	Spinner ville_spinner;
	ArrayAdapter<String> ville_spinner_adapter;
	/**
	 * Backing list of ville_spinner_adapter; it is cleared and refilled in place followed by
	 * notifyDataSetChanged, so the adapter keeps seeing the same list object.
	 */
	ArrayList<String> geolocTowns;
	private EditText langue_matching_spinner;

	Button save_account;
	Button ok;

	/**
	 * Stay empty until a town with a JSON record is selected; they are sent as they are when
	 * saving.
	 */
	private String longitude = "";
	private String latitude = "";

	ImageView photoPublic;
	/**
	 * JSON town records matched by position to geolocTowns; only a postal lookup replaces it, so
	 * after setChamps the spinner can show the profile city while this list is still empty.
	 */
	ArrayList<JSONObject> townsFull = new ArrayList<JSONObject>();
	
	/**
	 * Kept so a second picker is not opened while one is already visible.
	 */
	private DatePickerFragment newFragment;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranMonCompte - onCreate");

		ecranTitre = R.string.preference_monCompte;
		ecranIcon = R.drawable.icon_settings;
		this.setContentView(R.layout.ecran_moncompte);

		initTopLayout();
		initRessources();

		// Loading is asynchronous; the fields are filled later in PrefWork.onPostExecute.
		new PrefWork().execute();

		try {
			setOpenxUrl(3);
			new BaseFragmentActivity.WebServicePub().execute(); // On charge la pub
			layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("Ecran Menu Préférences - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Préférences Pub google " + e.getMessage(), false);
		}

		mGaTracker.sendView("Ecran MonCompte");
		// The first tap on a focusable EditText usually only gives it focus, so onFocusChange also
		// opens the picker; both handlers skip when a picker is already showing.
		birth_box.setOnClickListener(this);
		birth_box.setOnFocusChangeListener(this);

	}

	public void onClick(View v) {
		super.onClick(v);

		if(v==ok) {

			String s = cp_box.getText().toString();

			boolean queChiffre = Utils.containsOnlyNumbers(s);
			// Only exactly five digits start a lookup: "75001" does, "7500" or "75a01" shows the
			// toast; "postal" selects the postal branch of GetTowns.
			if (queChiffre && s.length() == 5) {
				String[] tab = { "postal", s };
				new GetTowns().execute(tab);
			} else {
				Toast.makeText(getApplicationContext(), R.string.inscr_saisir_cp, Toast.LENGTH_SHORT).show();
			}



		}

		else if(v==save_account) saveAccount();

		else if(v == birth_box){
			
			if(newFragment==null||!newFragment.isVisible()){
			// The formatted date is split on "/" and its three parts are passed in order to
			// DatePickerFragment; fewer than three parts would not index.
			String date = JSONTools.formatDate(profil.getChamp("birth_date"));
			String[] dateTab = date.split("/");			
			newFragment = new DatePickerFragment(dateTab[0], dateTab[1], dateTab[2]);
			newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		}

	}


	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == ville_spinner) {
			// Positions beyond townsFull occur when the spinner shows the profile city with no
			// JSON record; coordinates are then left unchanged.
			if (position < townsFull.size()) {
				longitude = townsFull.get(position).optString("longitude");
				latitude = townsFull.get(position).optString("latitude");
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}


	/**
	 * Binds the views and adapters; it runs before PrefWork starts, so setChamps finds every view
	 * ready.
	 */
	private void initRessources() {

		email_box = (TextView) findViewById(R.id.email_box);
		idann_box = (TextView) findViewById(R.id.idann_box);
		name_box = (EditText) findViewById(R.id.name_box);
		birth_box = (EditText) findViewById(R.id.birth_box);


		cp_box = (EditText) findViewById(R.id.cp_box);

		geolocTowns = new ArrayList<String>();
		ville_spinner = (Spinner) findViewById(R.id.ville_spinner);
		ville_spinner_adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_taille_texte,
				geolocTowns);
		ville_spinner.setAdapter(ville_spinner_adapter);
		ville_spinner.setOnItemSelectedListener(this);

		speak_spinner = (MultiSpinner) findViewById(R.id.lang_spinner);
		relation_spinner = (MultiSpinner) findViewById(R.id.relation_spinner);
		lang_items = Arrays.asList(this.getResources().getStringArray(R.array.lang));
		relation_items = Arrays.asList(this.getResources().getStringArray(R.array.relation));

		save_account = (Button) findViewById(R.id.save_account);
		save_account.setOnClickListener(this);

		ok = (Button) findViewById(R.id.btn_cp_ok);
		ok.setOnClickListener(this);

		situation_spinner = (Spinner) findViewById(R.id.situation_spinner);
		situation_spinner.setOnItemSelectedListener(this);
		// Situation labels from resources; position i stands for code i+1, matching the +1 in
		// saveAccount.
		situation_adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.situation,
					R.layout.spinner_taille_texte);
		situation_spinner.setAdapter(situation_adapter);

	}

	private void setChamps() {

		email_box.setText(profil.getChamp("email"));
		idann_box.setText(profil.getChamp("profil_id"));
		name_box.setText(profil.getChamp("first_name"));

		String date = JSONTools.formatDate(profil.getChamp("birth_date"));
		birth_box.setText(date);

		// Any exception while setting the spinners is swallowed so the city and postal code below
		// are still filled.
		try {
			setSpinners();
		} catch (Exception e) {

		}
		// Adds the profile city as the only entry so the spinner shows the current town before any
		// postal lookup.
		geolocTowns.add(profil.getChamp("city"));
		ville_spinner_adapter.notifyDataSetChanged();

		cp_box.setText(profil.getChamp("zip_code"));


	}

	public void setSpinners() {
		Character c;

		String speak = profil.getChamp("lang").toString();
		boolean[] speak_bool = new boolean[6];
		int n;
		// Each digit character d marks item d-1 and other characters are skipped; for example
		// "1,3" checks the first and third languages.
		for (int i = 0; i < speak.length(); i++) {
			c = speak.charAt(i);
			if (Character.isDigit(c)) {
				n = Integer.parseInt(c.toString()) - 1;
				speak_bool[n] = true;
			}
		}
		speak_spinner.setItems(lang_items, speak_bool, getString(R.string.toutes_selectionnees),
				new MultiSpinnerListenerPref());

		String relation = profil.getChamp("relation").toString();
		boolean[] relation_bool = new boolean[7];
		int n2;
		// Same decoding as for languages, over seven relation types.
		for (int i = 0; i < relation.length(); i++) {
			c = relation.charAt(i);
			if (Character.isDigit(c)) {
				n2 = Integer.parseInt(c.toString()) - 1;
				relation_bool[n2] = true;
			}
		}
		relation_spinner.setItems(relation_items, relation_bool, getString(R.string.toutes_selectionnees),
				new MultiSpinnerListenerPref());

		// Html.fromHtml decodes entities first; since setSelection runs for every marked digit
		// below, the highest marked position wins, e.g. "2" selects index 1.
		String situation = Html.fromHtml(profil.getChamp("situation")).toString();
		boolean[] situation_bool = new boolean[11];

		int n3;
		for (int i = 0; i < situation.length(); i++) {
			c = situation.charAt(i);
			if (Character.isDigit(c)) {
				n3 = Integer.parseInt(c.toString()) - 1;
				situation_bool[n3] = true;
			}
		}

		for (int i = 0; i < situation_bool.length; i++) {
			if (situation_bool[i]) {
				situation_spinner.setSelection(i);
			}
		}

		// matching

		String langueMatching = Html.fromHtml(matching.getLang()).toString();
		boolean[] langueMatching_bool = new boolean[6];


		// Maps the matching language code to index 0 to 5 in the order FR, ES, DE, UK, PT, BR,
		// ignoring case; any other code marks nothing and no selection is made.
		if (langueMatching.equalsIgnoreCase("FR"))
			langueMatching_bool[0] = true;
		if (langueMatching.equalsIgnoreCase("ES"))
			langueMatching_bool[1] = true;
		if (langueMatching.equalsIgnoreCase("DE"))
			langueMatching_bool[2] = true;
		if (langueMatching.equalsIgnoreCase("UK"))
			langueMatching_bool[3] = true;
		if (langueMatching.equalsIgnoreCase("PT"))
			langueMatching_bool[4] = true;
		if (langueMatching.equalsIgnoreCase("BR"))
			langueMatching_bool[5] = true;


		for (int i = 0; i < langueMatching_bool.length; i++) {
			if (langueMatching_bool[i]) {
				langue_matching_spinner.setSelection(i);
			}
		}

	}

	private class PrefWork extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranMonCompte.this, getString(R.string.patientez),
					getString(R.string.pref_chargement_pref), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected Void doInBackground(Void... voids) {

			WebServiceMatching wsm = new WebServiceMatching();
			// Network calls run here; the results are written to activity fields and read in
			// onPostExecute on the UI thread.
			matching = wsm.getMatching();
			wsf = new WebServiceFiche(AmoureuxApplication.ID);
			profil = wsf.getProfil(); // on récupère la fiche

			// Cas où il n'y a pas encore de profil
			if (profil == null || profil.getChamp("profil_id").equals("empty") || profil.getChamp("profil_id").isEmpty()) {
				profilOk = false;
			} else {
				profilOk = true;
				WebServicePrivate wspr = new WebServicePrivate(AmoureuxApplication.ID);
				private_profil = wspr.getProfil();
			}

			return null;
		}

		protected void onPostExecute(Void param) {
			// A missing matching is checked first; in every branch the progress dialog is
			// dismissed afterwards.
			if (matching == null) {
				Toast.makeText(getApplicationContext(), R.string.messageMatchingNonTrouve, Toast.LENGTH_LONG).show();
				finish();
			} else if (profil == null || profil.getChamp("profil_id").equals("empty") || profil.getChamp("profil_id").isEmpty()) {
				Toast.makeText(EcranMonCompte.this, R.string.pref_profil_desact, 4000).show();
				finish();
			} else {
				setChamps();
			}

			mProgressDialog.dismiss();
		}

	}

	private void saveAccount() {

		String name = name_box.getText().toString();
		String birth = birth_box.getText().toString();
		String cp = cp_box.getText().toString();
		// Spinner positions start at 0 while codes start at 1, so the second situation is sent as
		// 2.
		int situation = situation_spinner.getSelectedItemPosition() + 1;
		String town = ville_spinner.getSelectedItem().toString();
		int ville = ville_spinner.getSelectedItemPosition();
		String state_code="",country_code="";

		// State and country codes come only from a selected town that has a JSON record; otherwise
		// both are sent as empty strings.
		if (ville < townsFull.size() && townsFull.size() > 0) {
			state_code = townsFull.get(ville).optString("state_code");
			country_code = townsFull.get(ville).optString("country_code");
		}

		boolean[] speak = speak_spinner.getSelected();
		boolean[] relation = relation_spinner.getSelected();

		// At least one language and one relation must be checked; each loop stops at the first
		// true entry.
		boolean speak_empty = true;
		boolean relation_empty = true;
		for (int i = 0; i < speak.length; i++) {
			if (speak[i] == true) {
				speak_empty = false;
				break;
			}
		}
		for (int i = 0; i < relation.length; i++) {
			if (relation[i] == true) {
				relation_empty = false;
				break;
			}
		}

		// The matching language, age range and distance are sent as empty strings.
		String langueMatching = "";
		String ageMatchingDebut = "";
		String ageMatchingFin = "";
		String distance = "";

		// Checks run in order: required fields, birth format, languages, relations; the first
		// failure shows its toast and nothing is sent.
		if (!name.isEmpty() && !birth.isEmpty() && !cp.isEmpty()) {

			// VERIFICATION DE LA DATE
			if (!Utils.isValidBirth(birth)) {
				Toast.makeText(EcranMonCompte.this, R.string.inscr_format_incorrect, Toast.LENGTH_SHORT).show();
			} else if (speak_empty) {
				Toast.makeText(this, R.string.pref_no_langue, Toast.LENGTH_SHORT).show();
			} else if (relation_empty) {
				Toast.makeText(this, R.string.pref_no_relation, Toast.LENGTH_SHORT).show();
			} else {
				WSSaveAccount wssa = new WSSaveAccount();

				String url = wssa.constructURL(name, birth,situation, town, latitude, longitude, state_code, speak,
						relation, country_code, cp, langueMatching, ageMatchingDebut, ageMatchingFin,
						distance);

				Log.d("MONCOMPTE", "url save " + url);
				// Argument order must match SaveWork: url, postal code, birth date, state code.
				new SaveWork().execute(url, cp, birth, state_code);
			}

		} else {
			Toast.makeText(this, R.string.messageChampVide, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Sends the account off the UI thread. Args: url, postal code, birth date, state code.
	 */
	private class SaveWork extends AsyncTask<String, Void, String> {
		/**
		 * Copies kept for onPostExecute, so the cached user changes only after the server accepts
		 * the save.
		 */
		String cp, birth, state_code;

		protected String doInBackground(String... args) {
			cp = args[1];
			birth = args[2];
			state_code = args[3];
			return new WSSaveAccount().setModifierAnnonce(args[0]);
		}

		protected void onPostExecute(String retour) {
			// The reply is compared to "OK" ignoring case; null or any other text reports failure
			// and leaves the cached user untouched.
			if (retour != null && retour.equalsIgnoreCase("OK")) {
				Toast.makeText(EcranMonCompte.this, R.string.pref_modif_annonce_OK, Toast.LENGTH_SHORT).show();
				AmoureuxApplication.USER.setZipCode(cp);
				
				// Parses the same dd/MM/yyyy form that onDateSet writes; on a ParseException the
				// age is not reloaded but postal and state codes are still stored.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				try {
					Date dateN = formatter.parse(birth);
					AmoureuxApplication.USER.reloadAge(dateN);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				AmoureuxApplication.USER.setStateCode(state_code);
			} else {
				Toast.makeText(EcranMonCompte.this, R.string.pref_modif_annonce_KO, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Does nothing on change; selections are read only when saving, through getSelected.
	 */
	public class MultiSpinnerListenerPref implements MultiSpinner.MultiSpinnerListener {

		public void onItemsSelected(boolean[] selected) {
		}

	}

	/**
	 * infos[0] equal to "postal" looks up towns for the code in infos[1]; any other value uses the
	 * coordinates held by AmoureuxAndroidActivity.
	 */
	public class GetTowns extends AsyncTask<String, Void, ArrayList<String>> {


		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranMonCompte.this, getString(R.string.patientez),
					getString(R.string.inscr_chargement_ville), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		protected ArrayList<String> doInBackground(String... infos) {

			ArrayList<String> mTowns = null;
			WebServiceInscription wsi = new WebServiceInscription();

			if (infos[0].equals("postal")) {
				// Element 0 holds the display names; an optional element 1 holds the JSON records
				// and replaces townsFull from the background thread.
				ArrayList<ArrayList> mRetour = wsi.getTownsFromPostal(infos[1]);

				if (mRetour != null) {
					mTowns = mRetour.get(0);
					if (mRetour.size() > 1)
						townsFull = mRetour.get(1);
				}

			} else {
				mTowns = wsi.getTownsArray(AmoureuxAndroidActivity.latitude, AmoureuxAndroidActivity.longitude);
			}

			return mTowns;

		}

		protected void onPostExecute(ArrayList<String> mTowns) {
			mProgressDialog.dismiss();
			// A null result means the lookup failed, and the current town list is kept.
			if (mTowns == null) {
				Toast.makeText(getApplicationContext(), R.string.inscr_cp_incorrect, Toast.LENGTH_SHORT).show();
			} else {
				geolocTowns.clear();
				geolocTowns.addAll(mTowns);
				ville_spinner_adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// monthOfYear starts at 0, so it is increased and day and month are zero-padded: year
		// 1990, monthOfYear 2, day 5 gives "05/03/1990".
		String month = Integer.toString(monthOfYear + 1);
		if (monthOfYear + 1 < 10) {
			month = "0" + month;
		}

		String day = Integer.toString(dayOfMonth);
		if (dayOfMonth < 10) {
			day = "0" + day;
		}

		birth_box.setText(day + "/" + month + "/" + year);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		// Same guard and date source as the click branch in onClick.
		if(v == birth_box && hasFocus){
			
			if(newFragment==null || !newFragment.isVisible()){
				String date = JSONTools.formatDate(profil.getChamp("birth_date"));
				String[] dateTab = date.split("/");
				newFragment = new DatePickerFragment(dateTab[0], dateTab[1], dateTab[2]);
				newFragment.show(getSupportFragmentManager(), "datePicker");
			}
		}
		
	}
}
