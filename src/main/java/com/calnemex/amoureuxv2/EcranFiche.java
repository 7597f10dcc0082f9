/*
 * Shows one member's profile screen. A background task loads the profile through a web service,
 * then fills the header, ten detail fields and three optional sections; afterwards it may fetch
 * private content and show an interstitial ad. The screen opens either from an internal intent
 * carrying "id" and an optional "type", or from an external link carrying "numero", "email" and
 * "chk", which first logs in automatically and then runs the same load. A single onClick
 * dispatcher routes every control to a background web-service call, a toast or dialog, or another
 * screen. The fields profil, profil_p, id, asAccess and hasVoted carry state between these tasks,
 * and most click paths assume profil has already loaded.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calnemex.amoureux.base.EcranTopLoggedActivity;
import com.calnemex.amoureux.ecrans.EcranDeConnexion;
import com.calnemex.amoureux.ecrans.EcranHome;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.utils.DownloadImagetask;
import com.calnemex.amoureuxv2.webservices.WebServiceAcceptation;
import com.calnemex.amoureuxv2.webservices.WebServiceAsk;
import com.calnemex.amoureuxv2.webservices.WebServiceChangeAutorisation;
import com.calnemex.amoureuxv2.webservices.WebServiceDemandeChat;
import com.calnemex.amoureuxv2.webservices.WebServiceFavoris;
import com.calnemex.amoureuxv2.webservices.WebServiceFiche;
import com.calnemex.amoureuxv2.webservices.WebServiceFlashs;
import com.calnemex.amoureuxv2.webservices.WebServiceInterstitiel;
import com.calnemex.amoureuxv2.webservices.WebServiceJaime;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;
import com.calnemex.amoureuxv2.webservices.WebServicePhoto;
import com.calnemex.amoureuxv2.webservices.WebServicePrivate;
import com.calnemex.amoureuxv2.webservices.WebServiceReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class EcranFiche extends EcranTopLoggedActivity{

	/**
	 * Request code passed to startActivityForResult when the graph popup is opened.
	 */
	private static final int REQUEST_GET_GRAPH = 1010;
	RelativeLayout accepte_chat;
	TextView[] info_profil;
	Button acces;
	TextView fiche_id,fiche_pseudo, fiche_ville,fiche_age,fiche_region, cache_oreiller,cache_monde,cache_vetements, annonce_prive, annonce_prive2, text_chat, cache_monde_txt,cache_vetements_txt,cache_oreiller_txt;
	ImageView mail, favoris, flash, signaler, photo, chat;
	Profil profil;
	Profil profil_p;
	RadioButton btnJaime,btnJaimepas,btnJhesite;
	RelativeLayout bloc_annonce_privee;
	String id;
	Button chat_oui,chat_non;
	private Intent intent;
	/**
	 * Parallel to tab_ressource: field name i is written into the view at index i. Both arrays
	 * hold 10 entries, matching the loop bound in setFiche and the array size in loadMid, so all
	 * four must change together. Index 9 ("situation") is later split on '@'.
	 */
	String[] string_tab_profil = {"height","weight","zodiac_sign","eyes","hair","smoking","alcohol","education","job","situation"};
	int[] tab_ressource = {R.id.textView21,R.id.textView20,R.id.textView19,R.id.textView18,R.id.textView17,R.id.textView16,R.id.textView15,R.id.textView14,R.id.textView13,R.id.textView12};
	/**
	 * Static, so it is shared by every instance of this screen; it is assigned only on the
	 * internal-intent path of onCreate, while the click and display code read "type" from the
	 * stored intent instead.
	 */
	static String type;
	/**
	 * Becomes true when the loaded profile has is_authorized equal to "oui"; it decides whether
	 * the access button asks for access or opens private photos, and whether the photo list
	 * includes private photos.
	 */
	private boolean asAccess = false;
	/**
	 * Forwarded unchanged to the graph popup as the "asAccessGraph" extra.
	 */
	private boolean asAccessGraph = false;
	private InterstitialAd interstitial;
	/**
	 * 0 until a like/hesitate/dislike vote gets a non-null reply, then 1; returned to the caller
	 * as the "hasVoted" result extra when the return button is pressed.
	 */
	private int hasVoted = 0;
	
	/**
	 * True only when opened with the numero/email/chk extras; in that case return and back go to
	 * the home screen or close everything, because there is no calling screen in this app to go
	 * back to.
	 */
	private boolean isFromDirectLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity","EcranFicheNew - onCreate");
		setContentView(R.layout.ecran_fiche);
		ecranTitre = R.string.fiche;
		ecranIcon = R.drawable.icon_profile;
		initTopLayout();
		loadTop();
		loadMid();
		// Stays visible until setFiche displays a valid profile; the failure branches never hide
		// it.
		loader.setVisibility(View.VISIBLE);

		intent = getIntent();
		// All three extras must be present for the automatic-login path; otherwise the intent is
		// treated as internal.
		if (intent.hasExtra("numero") && intent.hasExtra("email") && intent.hasExtra("chk")){
			mGaTracker.sendEvent("Appli From Outside", "Clic Matching Mail", "Ouverture d'une fiche", null);
			isFromDirectLink = true;
			id = intent.getStringExtra("numero");
			// id is set before login starts, so the PrefWork launched by AutologWork on success
			// loads this member.
			new AutologWork().execute(intent.getStringExtra("email"), intent.getStringExtra("chk"));
		} else {
			id = intent.getStringExtra("id");
			type = intent.getStringExtra("type");
			new PrefWork().execute();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.d("Activity","EcranFiche - onStart");
		mGaTracker.sendView("Ecran FicheMembre_A");
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent i){
		// Replaces the stored intent so setFiche and the chat yes/no handlers read the new "type";
		// the static type field and isFromDirectLink keep their earlier values.
		intent = i;
		id = intent.getStringExtra("id");
		new PrefWork().execute();
	}

	// /////////////////////////////////////
	// OnClick
	// /////////////////////////////////////

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields found in loadTop and loadMid;
		// big_notifs and banner_return_button are inherited fields.
		if (v == mail){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("id", id);
			intent.setClassName(this, EcranMessagerieReponse.class.getName());
			startActivity(intent);
		} else if (v == favoris){
			// Adds the member to favourites; the service code 0 means added, 114 means already
			// present, and any other value shows the error toast.
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					WebServiceFavoris wsf = new WebServiceFavoris();
					return wsf.addToFavoris(id);
				}

				@Override
				protected void onPostExecute(Integer ret) {
					if (ret == 0){
						Toast.makeText(EcranFiche.this, R.string.membre_ajoute, Toast.LENGTH_SHORT).show();
					} else if (ret == 114) {
						Toast.makeText(EcranFiche.this, R.string.membre_deja_ajoute, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EcranFiche.this, R.string.membre_ajoute_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else if (v == flash){
			// Sends a flash; 0 means sent, 113 means already sent, and anything else is an error.
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					WebServiceFlashs wsf = new WebServiceFlashs();
					return wsf.flasher(id);
				}

				@Override
				protected void onPostExecute(Integer ret) {
					if (ret == 0){
						Toast.makeText(EcranFiche.this, R.string.flash_envoye, Toast.LENGTH_SHORT).show();
					} else if (ret == 113) {
						Toast.makeText(EcranFiche.this, R.string.flash_deja_envoye, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EcranFiche.this, R.string.flash_envoye_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else if (v == signaler){
			// Reports the member; only 0 counts as success.
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					WebServiceReport wsr = new WebServiceReport();
					return wsr.sendReport(id);
				}

				@Override
				protected void onPostExecute(Integer ret) {
					if (ret == 0){
						Toast.makeText(EcranFiche.this, R.string.membre_signale, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(EcranFiche.this, R.string.membre_signale_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else if (v == photo){
			// From Honeycomb onward the photo list is fetched and shown as a slideshow; older
			// versions open EcranPhoto directly with "private" false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new GetListePhotosWork().execute();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("asAccess", asAccess);
				intent.putExtra("private", false);
				intent.putExtra("id", id);
				intent.putExtra("pseudo", profil.getChamp("first_name"));
				intent.setClassName(this, EcranPhoto.class.getName());
				startActivity(intent);
			}
		} else if (v == big_notifs){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranListeNotifications.class.getName());
			startActivity(intent);
		} else if (v == banner_return_button){
			// An internal caller receives RESULT_OK with the vote flag; a link-opened screen has
			// no caller, so it starts the home screen instead.
			if (!isFromDirectLink){
				this.setResult(RESULT_OK, new Intent().putExtra("hasVoted", hasVoted));
				finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranHome.class.getName());
				startActivity(intent);
			}
		} else if (v == acces){
			// Without access, an access request is sent; the reply "121" shows the waiting
			// message, and any other non-error reply shows the request-sent message.
			if (!asAccess){
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return new WebServiceAsk(id).ask();
					}

					@Override
					protected void onPostExecute(String codeRetour) {
						if (codeRetour.equalsIgnoreCase("121")){
							AlertDialog.Builder builder = new AlertDialog.Builder(EcranFiche.this);
							builder.setMessage(R.string.demande_acces_attente).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								// This id parameter hides the field; the button only closes the
								// dialog.
								public void onClick(final DialogInterface dialog, final int id) {
									return;
								}
							});
							final AlertDialog alert = builder.create();
							alert.show();
						} else if (codeRetour == ""){
							alertErreur();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(EcranFiche.this);
							builder.setMessage(R.string.demande_acces_envoyee).setCancelable(false).setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									return;
								}
							});
							final AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}.execute();
			} else {
				// With access, the flow is the same as the photo click, except that on older
				// versions "private" is true.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new GetListePhotosWork().execute();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("asAccess", asAccess);
					intent.putExtra("private", true);
					intent.putExtra("id", id);
					intent.putExtra("pseudo", profil.getChamp("first_name"));
					intent.setClassName(this, EcranPhoto.class.getName());
					startActivity(intent);					
				}

			}
		} else if (v == chat_oui){

			// Type "C" is an incoming chat request. The member's own profile is loaded through
			// AmoureuxApplication.ID to get their first name, the acceptance is sent with both
			// names, then an available presence goes out over XMPP and the chat opens.
			if (intent.hasExtra("type") && intent.getStringExtra("type").equals("C")){
				accepte_chat.setVisibility(RelativeLayout.GONE);
				new AsyncTask<Void, Void, Profil>() {
					@Override
					protected Profil doInBackground(Void... params) {
						String monId = AmoureuxApplication.ID;
						Profil prfTmp = new WebServiceFiche(monId).getProfil();
						if (prfTmp != null){
							// The acceptance is sent only when the member's own profile loaded; a
							// null result skips it and leads to the error alert.
							new WebServiceAcceptation(id,profil.getChamp("first_name"),prfTmp.getChamp("first_name")).demander();
						}
						return prfTmp;
					}

					@Override
					protected void onPostExecute(Profil prfTmp) {
						if (prfTmp != null){
							try {
								// A presence failure is only logged, so the chat screen still
								// opens.
								Presence presence = new Presence(Presence.Type.available);
								AmoureuxAndroidActivity.xmpp.sendPacket(presence);
							}catch (Exception e1) {Log.w("ecranFiche", e1.getMessage());}

							Intent i = new Intent(EcranFiche.this, EcranChat.class);
							i.putExtra("id", id);
							i.putExtra("first_name", profil.getChamp("first_name"));
							EcranFiche.this.startActivity(i);
						} else {
							alertErreur();
						}
					}
				}.execute();
			} else if (intent.hasExtra("type") && intent.getStringExtra("type").equals("D")){
				accepte_chat.setVisibility(RelativeLayout.GONE);
				AsyncTask.execute(new Runnable() {
					public void run() {
						new WebServiceChangeAutorisation(id,"1").ask();
					}
				});
			}

		} else if (v == chat_non) {

			// Refusing a chat request ("C") only hides the banner; refusing a private-area request
			// ("D") sends "9".
			if (intent.hasExtra("type") && intent.getStringExtra("type").equals("C")){
				accepte_chat.setVisibility(RelativeLayout.GONE);
			} else if (intent.hasExtra("type") && intent.getStringExtra("type").equals("D")){
				accepte_chat.setVisibility(RelativeLayout.GONE);
				AsyncTask.execute(new Runnable() {
					public void run() {
						new WebServiceChangeAutorisation(id,"9").ask();
					}
				});
			}

		} else if (v == chat){
			// Rebuilds the shared roster list from the XMPP roster, reducing each user string to
			// its leading digits so it can be compared with id. Any exception is only logged.
			try {
				Roster roster = AmoureuxAndroidActivity.xmpp.getRoster();
				if (roster != null){
					Collection<RosterEntry> entries = roster.getEntries();
					// The list is cleared before it is refilled, so an exception thrown during the
					// loop leaves it partially filled.
					AmoureuxAndroidActivity.roster.clear();
					for (RosterEntry entry : entries) {
						String rosterId = entry.getUser().toString();
						AmoureuxAndroidActivity.roster.add(getUserId(rosterId));
					}
				}
			} catch (Exception e){Log.w("ecranFiche", e.getMessage());}
			// Chat opens directly only if the member is in the roster and the "online" field is
			// exactly "Oui"; otherwise a chat request is sent and a toast confirms it.
			if (AmoureuxAndroidActivity.roster.contains(id) && profil.getChamp("online").equals("Oui")){
				Intent newActivity = new Intent(this, EcranChat.class);
				newActivity.putExtra("id", profil.getChamp("profil_id"));
				newActivity.putExtra("first_name", profil.getChamp("first_name"));
				startActivity(newActivity);
			} else {
				AsyncTask.execute(new Runnable() {
					public void run() {
						new WebServiceDemandeChat(id).demander();
					}
				});
				Toast.makeText(this, R.string.demande_chat_envoyee, Toast.LENGTH_SHORT).show();				
			}
		} else if (v == btnJaime){
			// The vote codes 1 (like), 5 (hesitate) and 9 (dislike) are the same values setFiche
			// checks in like_status.
			new WebServiceProfilValiderJaime().execute("1");
		} else if (v == btnJhesite){
			new WebServiceProfilValiderJaime().execute("5");
		} else if (v == btnJaimepas){
			new WebServiceProfilValiderJaime().execute("9");
		}
	}
	
	/**
	 * Opens PopupGraph for a result, passing whether has_graph equals "1", the access flag, id and
	 * the first name; it reads profil, so it needs a loaded profile.
	 */
	public void onGraphButtonClicked(View v){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		boolean hasGraph = profil.getChamp("has_graph").equals("1");
		intent.putExtra("hasGraph", hasGraph);
		intent.putExtra("asAccessGraph", asAccessGraph);
		intent.putExtra("id", id);
		intent.putExtra("pseudo", profil.getChamp("first_name"));
		intent.setClassName(this, PopupGraph.class.getName());
		startActivityForResult(intent, REQUEST_GET_GRAPH);
	}
	
	@Override
	public void onBackPressed(){
		// A link-opened screen closes every activity on back instead of returning through a stack
		// this app did not build.
		if (!isFromDirectLink){
			super.onBackPressed();
		} else {
			closeAllActivities();
		}
	}

	/**
	 * Must run after setContentView. The access button gets its listener later, in setFiche, so it
	 * does nothing until a profile is shown.
	 */
	private void loadTop() {
		fiche_pseudo = (TextView) findViewById(R.id.fiche_pseudo);
		fiche_ville = (TextView) findViewById(R.id.fiche_ville);
		fiche_age = (TextView) findViewById(R.id.fiche_age);
		fiche_region = (TextView) findViewById(R.id.fiche_region);
		fiche_id = (TextView) findViewById(R.id.fiche_id);
		accepte_chat = (RelativeLayout) findViewById(R.id.accepte);
		chat_oui = (Button) findViewById(R.id.yes);
		chat_non = (Button) findViewById(R.id.no);
		text_chat = (TextView) findViewById(R.id.text);
		chat = (ImageView) findViewById(R.id.fiche_chat);
		flash = (ImageView) findViewById(R.id.fiche_flashs);
		mail = (ImageView) findViewById(R.id.fiche_message);
		favoris = (ImageView) findViewById(R.id.fiche_favoris);
		signaler = (ImageView) findViewById(R.id.fiche_signaler);
		photo = (ImageView) findViewById(R.id.fiche_photo);
		btnJaime = (RadioButton) findViewById(R.id.btnJaime);
		btnJhesite = (RadioButton) findViewById(R.id.btnJhesite);
		btnJaimepas = (RadioButton) findViewById(R.id.btnJaimepas);

		chat.setOnClickListener(this);
		flash.setOnClickListener(this);
		signaler.setOnClickListener(this);
		mail.setOnClickListener(this);
		favoris.setOnClickListener(this);
		chat_oui.setOnClickListener(this);
		chat_non.setOnClickListener(this);
		photo.setOnClickListener(this);

		btnJaime.setOnClickListener(this);
		btnJhesite.setOnClickListener(this);
		btnJaimepas.setOnClickListener(this);
	}

	/**
	 * Only allocates info_profil; its ten entries are looked up and filled in setFiche.
	 */
	private void loadMid() {
		info_profil = new TextView[10];
		cache_vetements_txt = (TextView) findViewById(R.id.fiche_sexy_vetements);
		cache_oreiller_txt = (TextView) findViewById(R.id.fiche_sexy_oreiller);
		cache_monde_txt = (TextView) findViewById(R.id.fiche_sexy_monde);

		cache_vetements = (TextView) findViewById(R.id.fiche_cacheVetement);
		cache_oreiller = (TextView) findViewById(R.id.fiche_cacheOreiller);
		cache_monde = (TextView) findViewById(R.id.fiche_monde);
		acces = (Button)findViewById(R.id.acces);
		annonce_prive = (TextView) findViewById(R.id.fiche_priv_titre);
		annonce_prive2 = (TextView) findViewById(R.id.fiche_priv_texte);
		bloc_annonce_privee = (RelativeLayout)findViewById(R.id.fiche_priv);
	}

	private void setFiche() {
		// A null profil means the load failed: show the error and finish, or go to the home screen
		// when opened from a link.
		if (profil == null){
			if (!isFromDirectLink){
				alertErreur();
				finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranHome.class.getName());
				startActivity(intent);				
			}
		} else {
			// A profile with an empty or "empty" profil_id is treated as deactivated.
			if (profil.getChamp("profil_id").isEmpty() || profil.getChamp("profil_id") == "empty"){
				Toast.makeText(this, R.string.fiche_desactivee, Toast.LENGTH_SHORT).show();
				if (!isFromDirectLink){
					finish();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this, EcranHome.class.getName());
					startActivity(intent);
				}
			} else {

				// The region line is shown as "state, country".
				String stateName = profil.getChamp("state_name");
				String countryName = profil.getChamp("country_name");
				fiche_region.setText(stateName + ", " + countryName);
				fiche_id.setText(profil.getChamp("profil_id"));
				fiche_age.setText(profil.getChamp("age") + " "
						+ getText(R.string.ans));
				fiche_ville.setText(profil.getChamp("city"));
				fiche_pseudo.setText(profil.getChamp("first_name"));
				banner_text.setText(profil.getChamp("first_name"));

				// The chat banner is hidden by default and shown only for request types "C" or
				// "D", with the matching prompt.
				accepte_chat.setVisibility(RelativeLayout.GONE);
				if (intent.hasExtra("type") && intent.getStringExtra("type").equals("C")){
					accepte_chat.setVisibility(RelativeLayout.VISIBLE);
					text_chat.setText(R.string.veut_chatter);
				} else if (intent.hasExtra("type") && intent.getStringExtra("type").equals("D")){
					accepte_chat.setVisibility(RelativeLayout.VISIBLE);
					text_chat.setText(R.string.veut_voir_espace_prive);				
				}

				// profil
				for (int i = 0; i < 10; i++) {
					// Views are looked up on every load, so a reload through onNewIntent rewrites
					// the same ten TextViews.
					info_profil[i] = (TextView) findViewById(tab_ressource[i]);
					info_profil[i].setText(profil.getChamp(string_tab_profil[i]));
				}
				// The situation value is stored as "code@label". For example "a@b" splits into
				// ["a","b"] and shows "b"; a value without '@' stays as the raw text written
				// above.
				String []tmp = profil.getChamp(string_tab_profil[9]).split("@");
				if (tmp.length > 1)
					info_profil[9].setText(tmp[1]);

				// Chargement photo

				photo.setTag(profil.getChamp("photo"));
				// The default tag holds the photo field and the keyed tag marks this screen as the
				// origin; DownloadImagetask receives the ImageView carrying both tags.
				photo.setTag(R.string.tagProvenance, "fiche");
				new DownloadImagetask().execute(photo);

				// Si homme
				if (profil.getChamp("sex").equals("Homme")) {
					// Male profiles swap the three section headings for the "il" wording; other
					// values keep the layout's default text.
					cache_vetements_txt
					.setText(R.string.fiche_cacheVetement_il);
					cache_oreiller_txt
					.setText(R.string.fiche_cacheOreiller_il);
					cache_monde_txt.setText(R.string.fiche_toutLeMonde_il);
				}
				setCoquin();

				// Only ever set to true here, from the same "oui" check that lanceGetPrivate uses.
				if (profil.getChamp("is_authorized").equals("oui")) {
					asAccess = true;
				}

				// The access button is registered only after a valid profile is displayed.
				acces.setOnClickListener(this);

				final String like_status = profil.getChamp("like_status");

				Log.d("Fiche", "like_status " + like_status);

				// Pre-checks the radio button for the saved vote; any other value leaves all three
				// unchecked.
				if (like_status.equals("1")){
					btnJaime.setChecked(true);
				} else if (like_status.equals("5")){
					btnJhesite.setChecked(true);
				} else if (like_status.equals("9")){
					btnJaimepas.setChecked(true);
				}
				loader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills and shows the private ad block only when access is granted and the private profile
	 * loaded; the title and text are rendered as HTML.
	 */
	public void setPrivate() {
		if (asAccess && profil_p != null) {
			acces.setText(R.string.voir_photos_privees);
			annonce_prive.setText(Html.fromHtml(profil_p.getChamp("desc_title")));
			annonce_prive2.setText(Html.fromHtml(profil_p.getChamp("desc_text")));
			bloc_annonce_privee.setVisibility(RelativeLayout.VISIBLE);
		}
	}

	/**
	 * Each of the three fields either starts with "Non", which hides its heading and value, or
	 * holds '$'-separated entries of the form "code@label". The labels are joined one per line, so
	 * "1@A$2@B" gives "A\nB\n"; entries without '@' are skipped.
	 */
	public void setCoquin() {

		StringBuffer txt = new StringBuffer();
		String[] tmp;
		String[] tmp2;

		// VETEMENT
		if (!profil.getChamp("coquin_vetements").startsWith("Non")) {
			tmp = profil.getChamp("coquin_vetements").split("\\$");

			for (int i = 0; i < tmp.length; i++) {
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_vetements.setText(txt);
			// A fresh buffer stops the next section from inheriting this section's text.
			txt = new StringBuffer();
		} else {
			TextView vetements = (TextView) findViewById(R.id.fiche_sexy_vetements);
			vetements.setVisibility(TextView.GONE);
			cache_vetements.setVisibility(TextView.GONE);
		}
		// OREILLER
		if (!profil.getChamp("coquin_oreiller").startsWith("Non")) {
			tmp = profil.getChamp("coquin_oreiller").split("\\$");

			for (int i = 0; i < tmp.length; i++) {
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_oreiller.setText(txt);
			txt = new StringBuffer();
		} else {
			TextView oreiller = (TextView) findViewById(R.id.fiche_sexy_oreiller);
			oreiller.setVisibility(TextView.GONE);
			cache_oreiller.setVisibility(TextView.GONE);

		}
		// MONDE
		if (!profil.getChamp("coquin_monde").startsWith("Non")) {
			tmp = profil.getChamp("coquin_monde").split("\\$");

			for (int i = 0; i < tmp.length; i++) {
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_monde.setText(txt);
		} else {
			TextView monde = (TextView) findViewById(R.id.fiche_sexy_monde);
			monde.setVisibility(TextView.GONE);
			cache_monde.setVisibility(TextView.GONE);

		}
	}

	/**
	 * Counts profile views in an app-wide counter. When the count reaches RAND_CLICFICHE, an
	 * interstitial is loaded and shown as soon as it arrives, and the next threshold is drawn in
	 * [MIN, MIN+ECART-1]: MIN=3 and ECART=4 give 3 to 6. ECART must be positive, or nextInt
	 * throws.
	 */
	private void loadPopUp() {

		AmoureuxApplication.CPT_NBCLICFICHE++;
		if (AmoureuxApplication.CPT_NBCLICFICHE == AmoureuxApplication.RAND_CLICFICHE){
			interstitial = new InterstitialAd(EcranFiche.this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdLeftApplication() {
					Log.d("TEST","EcranIntersticiel onLeaveApplication");
				}

				@Override
				public void onAdLoaded() {
					// Showing from onAdLoaded means the ad appears whenever loading finishes,
					// possibly after the user has moved on.
					interstitial.show();
				}
			});
			interstitial.loadAd(adRequestBuilder.build());
			Random r = new Random();
			int nbPage = r.nextInt(AmoureuxApplication.P_POPUP_NBCLICFICHE_ECART) + AmoureuxApplication.P_POPUP_NBCLICFICHE_MIN;
			AmoureuxApplication.RAND_CLICFICHE = nbPage;
			AmoureuxApplication.CPT_NBCLICFICHE = 0;
		}
		// Runs on every profile load, whether or not an ad was requested.
		lanceGetPrivate();
	}

	private void lanceGetPrivate() {
		// Guards against a failed load before the private fetch is started.
		if (profil != null && profil.getChamp("is_authorized") != null && profil.getChamp("is_authorized").equals("oui")){
			new PrefWorkPrivate().execute();
		}
	}

	/**
	 * Keeps the leading digits of a roster user string: "12345@host/res" gives "12345", and a
	 * string starting with a non-digit gives "".
	 */
	private String getUserId(final String s) {
		StringBuffer id = new StringBuffer();
		int strlen = s.length();
		for (int i = 0; (i < strlen) && (Character.isDigit(s.charAt(i))); i++) {
			id.append(s.charAt(i));
		}
		return id.toString();
	}

	/**
	 * Loads profil on a worker thread, then displays it. On the first load in the process, it
	 * fetches the interstitial settings before calling loadPopUp; later loads call loadPopUp
	 * directly, so loadPopUp runs once per load either way.
	 */
	private class PrefWork extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Hides the chat banner while reloading, so a stale request prompt is not shown over
			// the new profile.
			accepte_chat.setVisibility(RelativeLayout.GONE);
			if (!EcranFiche.this.isFinishing()){
				mProgressDialog = ProgressDialog.show(EcranFiche.this,
						getString(R.string.patientez), getString(R.string.fiche_chargement),
						true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			WebServiceFiche wsf = new WebServiceFiche(id);
			profil = wsf.getProfil();
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			try {
				// Wrapped because no dialog is created when the activity is already finishing.
				mProgressDialog.dismiss();
			} catch (Exception e){
			}
			setFiche();
			if (!AmoureuxApplication.isInfoInterstiCalled){
				new GetInfoInterstitielWork().execute();
			} else {
				loadPopUp();
			}
		}

	}

	/**
	 * Fetches the private profile into profil_p, then lets setPrivate decide whether to show it.
	 */
	private class PrefWorkPrivate extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (!EcranFiche.this.isFinishing()){
				mProgressDialog = ProgressDialog.show(EcranFiche.this,
						getString(R.string.patientez), getString(R.string.fiche_chargement),
						true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Rechecks authorization on the worker thread; if it fails, profil_p keeps its
			// previous value.
			if (profil != null && profil.getChamp("is_authorized").equals("oui")){
				WebServicePrivate wsp = new WebServicePrivate(id);
				profil_p = wsp.getProfil();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e){

			}
			setPrivate();
		}

	}

	/**
	 * Sends the vote code given in params[0] for the displayed profile, disabling the three radio
	 * buttons until the reply arrives; any non-null reply sets hasVoted.
	 */
	private class WebServiceProfilValiderJaime extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {		
			Log.d("JAIME","WebServiceProfilValiderJaime pre");
			setClickButtons(false);
			mProgressDialog = ProgressDialog.show(EcranFiche.this,
					getString(R.string.patientez), getString(R.string.validation_en_cours), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling only dismisses the dialog; the task keeps running, and the buttons come
			// back in onPostExecute.
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			Log.d("JAIME","WebServiceProfilValiderJaime do");
			WebServiceJaime wsj = new WebServiceJaime();
			wsj.setURLJaime(params[0], profil.getChamp("profil_id"));
			String ret = wsj.getChoixJaime();
			if (ret!=null) hasVoted = 1;
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			Log.d("JAIME","WebServiceProfilValiderJaime post");
			setClickButtons(true);
			mProgressDialog.dismiss();
		}

	}
	
	public void setClickButtons(Boolean val){
		btnJaime.setClickable(val);
		btnJaimepas.setClickable(val);
		btnJhesite.setClickable(val);
	}
	
	/**
	 * Opens the slideshow with the given list, whose first entry is always the main photo.
	 */
	public void lancerSlidePhoto(ArrayList<String> tabPhotosPrivees){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("tabPhotos", tabPhotosPrivees);
		intent.putExtra("id", id);
		intent.putExtra("pseudo", profil.getChamp("first_name"));
		intent.setClassName(this, EcranPhotoSlide.class.getName());
		startActivity(intent);
	}
	
	/**
	 * Fetches the interstitial settings once; the flag is set after the call returns, whatever the
	 * service gave back, and then the popup logic runs.
	 */
	private class GetInfoInterstitielWork extends AsyncTask<Void, Void, Void> {
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	WebServiceInterstitiel wsk = new WebServiceInterstitiel();
	    	wsk.getInfos();
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void params) {
	    	AmoureuxApplication.isInfoInterstiCalled = true;
	    	loadPopUp();
	    }
	}
	
	/**
	 * Builds the slideshow list with the main photo at index 0, appending private photos only when
	 * access is granted; a null list from the service is treated as empty.
	 */
	private class GetListePhotosWork extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<String> tabPhotosPrivees;
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranFiche.this,
					"Patientez...", "Connexion en cours", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
		}
		
	    @Override
	    protected Void doInBackground(Void... params) {
	    	WebServicePhoto wsp = new WebServicePhoto();
	    	if (asAccess){
	    		tabPhotosPrivees = wsp.getListPrivatePhotos(id);
		    	if (tabPhotosPrivees == null){
		    		tabPhotosPrivees = new ArrayList<String>();
		    	}
		    	tabPhotosPrivees.add(0, profil.getChamp("photo"));
	    	} else {
		    	tabPhotosPrivees = new ArrayList<String>();
		    	tabPhotosPrivees.add(0, profil.getChamp("photo"));
	    	}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void param) {
	    	mProgressDialog.dismiss();
	    	lancerSlidePhoto(tabPhotosPrivees);
	    }
	}
	
	/**
	 * Logs in with the link's email and check value. A null reply or "erreur_log" sends the user
	 * to the login screen; any other reply is stored as the session key, the login is persisted,
	 * the profile is loaded and the chat service is started.
	 */
	private class AutologWork extends AsyncTask<String, Void, String> {
		
		String email;
		String chk;
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranFiche.this,
					"Patientez...", "Connexion en cours", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		
	    @Override
	    protected String doInBackground(String... params) {
	    	email = params[0];
	    	chk = params[1];
	    	WebServiceKeyNew wsk = new WebServiceKeyNew();
	    	return wsk.connexionWithEmail(email, chk);
	    }
	    
	    @Override
	    protected void onPostExecute(String key) {
	    	try {
	    		mProgressDialog.dismiss();	    		
	    	} catch (Exception e){
	    		// Si le pogressDialog est déjà détruit
	    	}
	    	if (key != null && !key.equals("erreur_log")){
	    		
	    		AmoureuxApplication.KEY = key;
	    		// The saved login and password come from AmoureuxApplication, not from the email
	    		// parameter.
	    		pref_editor.putString("login", AmoureuxApplication.ID);
	    		pref_editor.putString("password", AmoureuxApplication.PASS);
	    		pref_editor.putInt("stay_connected", 1);
	    		// commit writes the preferences synchronously before the profile load starts.
	    		pref_editor.commit();
	    		
	    		new PrefWork().execute();			

				try {
					Intent service_intent = new Intent(EcranFiche.this, ChatService.class);
					startService(service_intent);
				}catch (Exception e) {
					// A chat-service start failure is only reported to analytics; the profile
					// still loads.
					mGaTracker.sendException("AmoureuxAndroidActivity - Connexion au chat "+e.getMessage(), false);
				}
	    		
	    	} else {
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(EcranFiche.this, EcranDeConnexion.class.getName());
				startActivity(intent);
	    	}
	    }
	}

}
