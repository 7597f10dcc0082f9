/*
 * Shows one member profile as a page in a swiped set of profiles. The profile comes from the
 * static map EcranSlideFiches.LST_PRF when it is already there; otherwise DoGetProfil fetches it
 * in the background and adds it to that map. onCreate reads the page number, id and access-request
 * flag that create packed into the arguments. onCreateView then binds the widgets through loadTop
 * and loadMid, and setFiche fills them and attaches the click listeners. onClick runs web-service
 * calls on background tasks and answers with toasts or dialogs based on their return codes, or it
 * starts other screens. When the profile's is_authorized field is "oui", a private profile is
 * loaded the same cache-or-fetch way and shown by setPrivate.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.utils.DownloadImagetask;
import com.calnemex.amoureuxv2.webservices.WebServiceAsk;
import com.calnemex.amoureuxv2.webservices.WebServiceChangeAutorisation;
import com.calnemex.amoureuxv2.webservices.WebServiceDemandeChat;
import com.calnemex.amoureuxv2.webservices.WebServiceFavoris;
import com.calnemex.amoureuxv2.webservices.WebServiceFiche;
import com.calnemex.amoureuxv2.webservices.WebServiceFlashs;
import com.calnemex.amoureuxv2.webservices.WebServiceJaime;
import com.calnemex.amoureuxv2.webservices.WebServicePhoto;
import com.calnemex.amoureuxv2.webservices.WebServicePrivate;
import com.calnemex.amoureuxv2.webservices.WebServiceReport;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * Fiche
 * 
 */
@SuppressLint("NewApi")
public class SlideFragmentFiche extends Fragment implements View.OnClickListener
{
	/**
	 * Bundle keys that create writes and onCreate reads back; both sides must use the same
	 * constant for the values to survive re-creation of the fragment.
	 */
	public static final String ARG_PAGE = "page";
	public static final String ARG_ID = "idFiche";
	public static final String ARG_ACCES = "demAcces";
	/**
	 * Request code for the graph popup started from onClick; onActivityResult reacts only to this
	 * code together with RESULT_OK.
	 */
	private static final int REQUEST_GET_GRAPH = 1010;
	/**
	 * Set to 1 by the like task when the service returns a non-null answer; no code in this class
	 * resets it.
	 */
	public int hasVoted;

	private int mPageNumber;
	private String mIdFiche = "";
	/**
	 * Public profile, read field by field through getChamp; it stays null until a cache hit or
	 * DoGetProfil completes.
	 */
	protected Profil mProfil;
	/**
	 * Private profile, loaded only when the public profile's is_authorized field equals "oui".
	 */
	protected Profil mProfilPrivate;

	ImageView chat;
	ImageView flash;
	ImageView signaler;
	ImageView photo;
	ImageView mail;
	ImageView favoris;

	RadioButton btnJaime;
	RadioButton btnJaimepas;
	RadioButton btnJhesite;
	Button acces;
	Button acces_oui;
	Button acces_non;

	public ProgressDialog mProgressDialog;

	TextView fiche_pseudo;
	TextView fiche_ville;
	TextView fiche_region;
	TextView fiche_age;
	TextView fiche_id;

	// fiche milieu
	String[] string_tab_profil = {
		"height", "weight", "zodiac_sign", "eyes", "hair", "smoking", "alcohol", "education", "job", 
		"situation" };

	/**
	 * Allocated in loadMid and filled in setFiche, where entry i is the view tab_ressource[i]
	 * showing field string_tab_profil[i].
	 */
	TextView info_profil[];

	/**
	 * Position i pairs with position i of string_tab_profil, so textView21 shows height and
	 * textView12 shows situation; both arrays must keep the 10 entries that the loop in setFiche
	 * hard-codes.
	 */
	int[] tab_ressource = { 
			R.id.textView21, R.id.textView20, R.id.textView19, R.id.textView18, R.id.textView17, 
			R.id.textView16, R.id.textView15,
			R.id.textView14, R.id.textView13, R.id.textView12 };

	TextView cache_vetements_txt;
	TextView cache_vetements;
	TextView cache_oreiller_txt;
	TextView cache_oreiller;
	TextView cache_monde_txt;
	TextView cache_monde;

	TextView annonce_prive;
	TextView annonce_prive2;
	RelativeLayout bloc_annonce_privee;

	ViewGroup mViewGroup;

	/**
	 * The hosting activity must implement this interface, and onAttach fails at once if it does
	 * not.
	 */
	public interface OnFicheEmptyListener
	{
		public void onFicheEmpty(SlideFragmentFiche fiche);
	}

	public OnFicheEmptyListener mEmptyListener;

	/**
	 * Copied from ARG_ACCES in onCreate; when true, setFiche shows the block with the accept and
	 * refuse buttons for an access request.
	 */
	public boolean demande_acces = false;

	LinearLayout accepte_chat;
	LinearLayout accepte_acces;

	/**
	 * Set true in setFiche when is_authorized equals "oui". It turns the acces button from sending
	 * a request into opening the private photos, and GetListePhotosWork uses it to decide whether
	 * to fetch the private list.
	 */
	private boolean asAccess;
	private boolean asAccessGraph;

	/**
	 * Create
	 * @param pageNumber
	 * @param idFiche
	 * @param demandeAcces
	 * @return SlideFragmentFiche
	 */
	@SuppressLint("NewApi")
	public static SlideFragmentFiche create(int pageNumber, String idFiche, Boolean demandeAcces)
	{
		Log.d("SLIDE","SlideFragmentFiche create");

		SlideFragmentFiche fragment = new SlideFragmentFiche();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_ID, idFiche);
		// demandeAcces is unboxed here, so passing a null Boolean throws NullPointerException.
		args.putBoolean(ARG_ACCES, demandeAcces);
		fragment.setArguments(args);
		return fragment;

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("SLIDE","SlideFragmentFiche onCreate");
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mIdFiche = getArguments().getString(ARG_ID);
		demande_acces = getArguments().getBoolean(ARG_ACCES);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("SLIDE","SlideFragmentFiche onCreateView "+mPageNumber);
		Log.d("SLIDE","SlideFragmentFiche onCreateView "+mIdFiche);

		// AFFECTATION LAYOUT XML
		mViewGroup = (ViewGroup) inflater.inflate(R.layout.slide_fiche, container, false);

		// The id is shown straight away, before the profile is available.
		TextView idTxt = (TextView) mViewGroup.findViewById(R.id.fiche_id);
		idTxt.setText(mIdFiche);

		// Both binders must run before setFiche, because setFiche writes into the views they look
		// up.
		loadTop();
		loadMid();

		Log.d("SLIDE","EcranSlideFiches.LST_PRF "+EcranSlideFiches.LST_PRF);

		// A cache hit needs both the key and a non-null value, since a null stored under the id is
		// treated as a miss and fetched again.
		if (EcranSlideFiches.LST_PRF != null
				&& EcranSlideFiches.LST_PRF.containsKey(mIdFiche)
				&& EcranSlideFiches.LST_PRF.get(mIdFiche) != null)
		{
			mProfil = EcranSlideFiches.LST_PRF.get(mIdFiche);
			setFiche();
		}
		else
		{
			new DoGetProfil().execute();
		}

		return mViewGroup;
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Failing here, at attach time, surfaces a wrong host right away rather than later at
			// first use.
			mEmptyListener = (OnFicheEmptyListener)activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFicheEmptyListener");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a result for this page's own id with access granted marks has_graph as "1". mProfil
		// is the same object held in LST_PRF, so the cached entry changes as well.
		if (requestCode == REQUEST_GET_GRAPH && resultCode == Activity.RESULT_OK)
		{
			String idFiche = data.getStringExtra("idFiche");
			Boolean asAccGraph = data.getBooleanExtra("asAccessGraph", false);

			if (mIdFiche.equals(idFiche) && asAccGraph == true)
			{
				mProfil.setChamp("has_graph", "1");
			}
		}
	}

	public void onStart()
	{
		super.onStart();
		// The shared counter goes up on every start of any page, so restarting the same page
		// counts again.
		EcranSlideFiches.CPT_FICHES++;

	}

	public void onClick(View v)
	{
		Log.d("BILL",v.toString());
		// Matches the clicked view by identity against the widgets bound in loadTop; the graph
		// view is matched by id because no field holds it.
		if (v == mail)
		{
			Intent sendMail = new Intent(Intent.ACTION_VIEW);
			sendMail.putExtra("id", mIdFiche);
			sendMail.setClassName(getActivity(), EcranMessagerieReponse.class.getName());
			startActivity(sendMail);
		}
		else if (v == favoris)
		{
			// Return codes from adding to favorites: 0 means added, 114 means already in
			// favorites, and any other value shows the error toast.
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected Integer doInBackground(Void... voids)
				{
					final WebServiceFavoris wsf = new WebServiceFavoris();
					return wsf.addToFavoris(mIdFiche);
				}

				@Override
				protected void onPostExecute(Integer ret)
				{
					if (ret == 0)
					{
						Toast.makeText(v.getContext(), R.string.membre_ajoute, Toast.LENGTH_SHORT).show();
					}
					else if (ret == 114)
					{
						Toast.makeText(v.getContext(), R.string.membre_deja_ajoute, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(v.getContext(), R.string.membre_ajoute_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();

		}
		else if (v == flash)
		{
			// Flash return codes: 0 means sent, 113 means already sent, and any other value is an
			// error.
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected Integer doInBackground(Void... voids)
				{
					final WebServiceFlashs wsf = new WebServiceFlashs();
					return wsf.flasher(mIdFiche);
				}

				@Override
				protected void onPostExecute(Integer ret)
				{
					if (ret == 0)
					{
						Toast.makeText(v.getContext(), R.string.flash_envoye, Toast.LENGTH_SHORT).show();
					}
					else if (ret == 113)
					{
						Toast.makeText(v.getContext(), R.string.flash_deja_envoye, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(v.getContext(), R.string.flash_envoye_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
		else if (v == signaler)
		{
			// Only a return of 0 counts as a successful report.
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected Integer doInBackground(Void... voids)
				{
					final WebServiceReport wsr = new WebServiceReport();
					return wsr.sendReport(mIdFiche);
				}

				@Override
				protected void onPostExecute(Integer ret)
				{
					if (ret == 0)
					{
						Toast.makeText(v.getContext(), R.string.membre_signale, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(v.getContext(), R.string.membre_signale_erreur, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
		else if (v == photo)
		{
			// Opens the photo screen with private set to false and passes the current access flag
			// along.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.putExtra("asAccess", asAccess);
			i.putExtra("private", false);
			i.putExtra("id", mIdFiche);
			i.putExtra("pseudo", mProfil.getChamp("first_name"));
			i.setClassName(getActivity(), EcranPhoto.class.getName());
			startActivity(i);
		}
		else if (v == acces)
		{
			if (!asAccess)
			{
				// Without access, sends an access request and shows a dialog. "121" (compared
				// ignoring case) means a request is already pending, an empty answer shows the
				// crash message, and any other answer is shown as request sent.
				new AsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... voids)
					{
						WebServiceAsk wsa = new WebServiceAsk(mIdFiche);
						return wsa.ask();
					}

					@Override
					protected void onPostExecute(String codeRetour)
					{
						if (codeRetour.equalsIgnoreCase("121"))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							builder.setMessage(R.string.demande_acces_attente).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						else if (codeRetour.isEmpty())
						{
							Toast.makeText(v.getContext(), R.string.messageErreurCrash, Toast.LENGTH_LONG).show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
							builder.setMessage(R.string.demande_acces_envoyee).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				}.execute();
			}
			else
			{
				// From Honeycomb on, the photo list is fetched first and shown as a slideshow;
				// older versions open the single photo screen with private set to true.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)										// ASYNC TASK
				{
					new GetListePhotosWork().execute();
				}
				else
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.putExtra("asAccess", asAccess);
					i.putExtra("private", true);
					i.putExtra("id", mIdFiche);
					i.putExtra("pseudo", mProfil.getChamp("first_name"));
					i.setClassName(getActivity(), EcranPhoto.class.getName());
					startActivity(i);
				}
			}
		}
		else if (v == chat)
		{
			try
			{
				// Rebuilds the shared roster list from the XMPP connection, keeping only the
				// leading digits of each entry's user so they can be compared with mIdFiche. Any
				// exception is only logged, and the check below then uses whatever the list holds.
				Roster roster = AmoureuxAndroidActivity.xmpp.getRoster();
				if (roster != null)
				{
					Collection<RosterEntry> entries = roster.getEntries();
					AmoureuxAndroidActivity.roster.clear();
					for (RosterEntry entry : entries)
					{
						String user = getUserId(entry.getUser().toString());
						AmoureuxAndroidActivity.roster.add(user);
					}
				}
			}
			catch (Exception e)
			{
				Log.w("ecranFiche", e.getMessage());
			}
			// A chat opens only when the member is in the roster and the online field equals
			// "Oui". Otherwise a chat request runs on the AsyncTask executor and the toast appears
			// at once, without waiting for the result.
			if (AmoureuxAndroidActivity.roster.contains(mIdFiche)
					&& mProfil.getChamp("online").equals("Oui"))
			{
				Intent newActivity = new Intent(getActivity(), EcranChat.class);
				newActivity.putExtra("id", mProfil.getChamp("profil_id"));
				newActivity.putExtra("first_name", mProfil.getChamp("first_name"));
				startActivity(newActivity);
			}
			else
			{
				final WebServiceDemandeChat demande = new WebServiceDemandeChat(mIdFiche);
				AsyncTask.execute(new Runnable()
				{
					public void run()
					{
						demande.demander();
					}
				});
				Toast.makeText(getActivity(), R.string.demande_chat_envoyee, Toast.LENGTH_SHORT).show();
			}
		}
		else if (v == btnJaime)
		{
			// The codes "1", "5" and "9" are the same values setFiche reads from like_status to
			// check the matching button.
			new WebServiceProfilValiderJaime().execute("1");
		}
		else if (v == btnJhesite)
		{
			new WebServiceProfilValiderJaime().execute("5");
		}
		else if (v == btnJaimepas)
		{
			new WebServiceProfilValiderJaime().execute("9");
		}
		else if (v == acces_oui)
		{
			// The block is hidden before the call whatever the answer, and "1" accepts while "9"
			// refuses.
			accepte_acces.setVisibility(View.GONE);
			final WebServiceChangeAutorisation ask = new WebServiceChangeAutorisation(mIdFiche, "1");
			AsyncTask.execute(new Runnable()
			{
				public void run()
				{
					ask.ask();
				}
			});
		}
		else if (v == acces_non)
		{
			accepte_acces.setVisibility(View.GONE);
			final WebServiceChangeAutorisation ask = new WebServiceChangeAutorisation(mIdFiche, "9");
			AsyncTask.execute(new Runnable()
			{
				public void run()
				{
					ask.ask();
				}
			});
		}
		else if (v.getId() == R.id.fiche_graph)
		{
			// Only the value "1" means a graph exists; the popup is started for a result so that
			// onActivityResult can record a newly available graph.
			boolean hasGraph = mProfil.getChamp("has_graph").equals("1");
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.putExtra("hasGraph", hasGraph );
			i.putExtra("asAccessGraph", asAccessGraph);
			i.putExtra("id", mIdFiche);
			i.putExtra("pseudo", mProfil.getChamp("first_name"));
			i.setClassName(getActivity(), PopupGraph.class.getName());
			startActivityForResult(i, REQUEST_GET_GRAPH);

		}
	}

	public int getPageNumber()
	{
		Log.d("SLIDE","SlideFragmentFiche getPageNumber");
		return mPageNumber;
	}

	/**
	 * TRADUCTION DES DONNÉES PROFIL POUR REMPLIR OBJETS FICHE
	 */
	private void setFiche()
	{
		// A null profile only gets a toast; no listeners are attached, so the page does not react
		// to clicks.
		if (mProfil == null)
		{
			Toast.makeText(getActivity(), R.string.fiche_desactivee, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// A profil_id that is empty or equals "empty" marks a deactivated profile; the page
			// then stays unfilled and no listeners are set.
			if (!mProfil.getChamp("profil_id").isEmpty()
					&& !mProfil.getChamp("profil_id").equals("empty"))
			{

				fiche_pseudo.setText(mProfil.getChamp("first_name"));
				fiche_age.setText(mProfil.getChamp("age"));
				fiche_ville.setText(mProfil.getChamp("city"));
				String stateName = mProfil.getChamp("state_name");
				String countryName = mProfil.getChamp("country_name");
				fiche_region.setText(stateName+", "+countryName);

				// The photo field is stored in the view's tag before the view is handed to
				// DownloadImagetask.
				photo.setTag(mProfil.getChamp("photo"));
				new DownloadImagetask().execute(photo);
				for (int i = 0; i < 10; i++)
				{
					info_profil[i] = (TextView) mViewGroup.findViewById(tab_ressource[i]);
					info_profil[i].setText(mProfil.getChamp(string_tab_profil[i]));
				}
				// For the situation field, the text after the first '@' replaces the raw value;
				// for example "k@Single" becomes "Single". A value with no '@' is left as it is.
				String[] tmp = mProfil.getChamp(string_tab_profil[9]).split("@");
				if (tmp.length > 1)
					info_profil[9].setText(tmp[1]);

				// Only "Homme" swaps in the masculine labels; any other value keeps the layout's
				// default text.
				if (mProfil.getChamp("sex").equals("Homme"))
				{
					cache_vetements_txt.setText(R.string.fiche_cacheVetement_il);
					cache_oreiller_txt.setText(R.string.fiche_cacheOreiller_il);
					cache_monde_txt.setText(R.string.fiche_toutLeMonde_il);
				}
				setCoquin();
				// Both blocks are hidden first, then only the access block is shown again when
				// demande_acces is set; the chat block stays hidden.
				accepte_chat.setVisibility(View.GONE);
				accepte_acces.setVisibility(View.GONE);
				if (demande_acces)
				{
					accepte_acces.setVisibility(View.VISIBLE);
				}
				// Access comes from this field alone, and the private profile is loaded with the
				// same cache-or-fetch pattern as the public one.
				if (mProfil.getChamp("is_authorized").equals("oui"))
				{
					asAccess = true;
					if (EcranSlideFiches.LST_PRF_PRI != null
							&& EcranSlideFiches.LST_PRF_PRI.containsKey(mIdFiche)
							&& EcranSlideFiches.LST_PRF_PRI.get(mIdFiche) != null)
					{
						mProfilPrivate = EcranSlideFiches.LST_PRF_PRI.get(mIdFiche);
						setPrivate();
					}
					else
					{
						new DoGetProfilPrivate().execute();
					}
				}

				// Listeners are attached only in this valid-profile branch, so the handlers in
				// onClick can read mProfil without a null check.
				acces.setOnClickListener(this);

				// Any status other than "1", "5" or "9" leaves all three buttons unchecked.
				String like_status = mProfil.getChamp("like_status");

				if (like_status.equals("1"))
				{
					btnJaime.setChecked(true);
				}
				else if (like_status.equals("5"))
				{
					btnJhesite.setChecked(true);
				}
				else if (like_status.equals("9"))
				{
					btnJaimepas.setChecked(true);
				}

				Log.d("BILL","Fiche " + mProfil.getChamp("has_graph"));

				// HANDLER POUR BOUTONS CLIC
				chat.setOnClickListener(this);
				flash.setOnClickListener(this);
				signaler.setOnClickListener(this);
				mail.setOnClickListener(this);
				favoris.setOnClickListener(this);
				acces_oui.setOnClickListener(this);
				acces_non.setOnClickListener(this);
				photo.setOnClickListener(this);
				btnJaime.setOnClickListener(this);
				btnJhesite.setOnClickListener(this);
				btnJaimepas.setOnClickListener(this);
				mViewGroup.findViewById(R.id.fiche_graph).setOnClickListener(this);
			}
			else
			{
				try
				{
					// When the fragment is detached, getActivity returns null and makeText throws;
					// the exception is ignored.
					Toast.makeText(getActivity(), R.string.fiche_desactivee, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{

				}
			}

		}

	}

	public void setPrivate()
	{
		// Does nothing unless access is granted and the private profile arrived. It is called from
		// setFiche on a cache hit or from DoGetProfilPrivate after a fetch, and the title and text
		// are rendered as HTML.
		if (this.asAccess && mProfilPrivate != null)
		{
			acces.setText(R.string.voir_photos_privees);
			annonce_prive.setText(Html.fromHtml(mProfilPrivate.getChamp("desc_title")));
			annonce_prive2.setText(Html.fromHtml(mProfilPrivate.getChamp("desc_text")));

			bloc_annonce_privee.setVisibility(View.VISIBLE);
		}
	}

	public void setCoquin()
	{
		// Each of the three fields is handled the same way. A value starting with "Non" hides its
		// label and text; otherwise the value is split on '$' into items, and the part after each
		// item's first '@' is added as a line. For example "a@Robe$b@Jupe" shows "Robe\nJupe\n",
		// and items without '@' are skipped.
		StringBuffer txt = new StringBuffer();
		String[] tmp;
		String[] tmp2;
		if (!mProfil.getChamp("coquin_vetements").startsWith("Non"))
		{
			tmp = mProfil.getChamp("coquin_vetements").split("\\$");
			for (int i = 0; i < tmp.length; i++)
			{
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_vetements.setText(txt);
			// The buffer is reset so that the next group does not repeat these lines.
			txt = new StringBuffer();
		}
		else
		{
			mViewGroup.findViewById(R.id.fiche_sexy_vetements).setVisibility(View.GONE);
			cache_vetements.setVisibility(View.GONE);
		}

		if (!mProfil.getChamp("coquin_oreiller").startsWith("Non"))
		{
			tmp = mProfil.getChamp("coquin_oreiller").split("\\$");
			for (int i = 0; i < tmp.length; i++)
			{
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_oreiller.setText(txt);
			txt = new StringBuffer();
		}
		else
		{
			mViewGroup.findViewById(R.id.fiche_sexy_oreiller).setVisibility(View.GONE);
			cache_oreiller.setVisibility(View.GONE);
		}

		if (!mProfil.getChamp("coquin_monde").startsWith("Non"))
		{
			tmp = mProfil.getChamp("coquin_monde").split("\\$");
			for (int i = 0; i < tmp.length; i++)
			{
				tmp2 = tmp[i].split("\\@");
				if (tmp2.length > 1)
					txt.append(tmp2[1] + "\n");
			}
			cache_monde.setText(txt);
		}
		else
		{
			mViewGroup.findViewById(R.id.fiche_sexy_monde).setVisibility(View.GONE);
			cache_monde.setVisibility(View.GONE);
		}

	}

	public void lancerSlidePhoto(ArrayList<String> tabPhotosPrivees)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The list built by GetListePhotosWork starts with the public profile photo.
		i.putExtra("tabPhotos", tabPhotosPrivees);
		i.putExtra("id", mIdFiche);
		i.putExtra("pseudo", mProfil.getChamp("first_name"));
		i.setClassName(getActivity(), EcranPhotoSlide.class.getName());
		startActivity(i);
	}

	/**
	 * The like task turns these off while its request runs, so a second vote cannot start in the
	 * meantime.
	 */
	public void setClickButtons(Boolean val)
	{
		btnJaime.setClickable(val);
		btnJaimepas.setClickable(val);
		btnJhesite.setClickable(val);
	}

	private void loadTop()
	{
		
		// Only looks up views; nothing is filled until setFiche runs.
		fiche_pseudo = (TextView) mViewGroup.findViewById(R.id.fiche_pseudo);
		fiche_ville = (TextView) mViewGroup.findViewById(R.id.fiche_ville);
		fiche_age = (TextView) mViewGroup.findViewById(R.id.fiche_age);
		fiche_region = (TextView) mViewGroup.findViewById(R.id.fiche_region);
		fiche_id = (TextView) mViewGroup.findViewById(R.id.fiche_id);

		photo = (ImageView) mViewGroup.findViewById(R.id.fiche_photo);

		accepte_chat = (LinearLayout) mViewGroup.findViewById(R.id.bloc_chat);
		accepte_acces = (LinearLayout) mViewGroup.findViewById(R.id.bloc_acces);
		acces_oui = (Button) mViewGroup.findViewById(R.id.yes_acces);
		acces_non = (Button) mViewGroup.findViewById(R.id.no_acces);
		chat = (ImageView) mViewGroup.findViewById(R.id.fiche_chat);
		flash = (ImageView) mViewGroup.findViewById(R.id.fiche_flashs);
		mail = (ImageView) mViewGroup.findViewById(R.id.fiche_message);
		favoris = (ImageView) mViewGroup.findViewById(R.id.fiche_favoris);
		signaler = (ImageView) mViewGroup.findViewById(R.id.fiche_signaler);

		// btn jaimé
		btnJaime = (RadioButton) mViewGroup.findViewById(R.id.btnJaime);
		btnJhesite = (RadioButton) mViewGroup.findViewById(R.id.btnJhesite);
		btnJaimepas = (RadioButton) mViewGroup.findViewById(R.id.btnJaimepas);
	}

	private void loadMid()
	{
		// Allocated per view creation; the entries are filled later in setFiche.
		info_profil = new TextView[10];
		cache_vetements_txt = (TextView) mViewGroup.findViewById(R.id.fiche_sexy_vetements);
		cache_oreiller_txt = (TextView) mViewGroup.findViewById(R.id.fiche_sexy_oreiller);
		cache_monde_txt = (TextView) mViewGroup.findViewById(R.id.fiche_sexy_monde);

		cache_vetements = (TextView) mViewGroup.findViewById(R.id.fiche_cacheVetement);
		cache_oreiller = (TextView) mViewGroup.findViewById(R.id.fiche_cacheOreiller);
		cache_monde = (TextView) mViewGroup.findViewById(R.id.fiche_monde);

		acces = (Button) mViewGroup.findViewById(R.id.acces);

		annonce_prive = (TextView) mViewGroup.findViewById(R.id.fiche_priv_titre);
		annonce_prive2 = (TextView) mViewGroup.findViewById(R.id.fiche_priv_texte);

		bloc_annonce_privee = (RelativeLayout) mViewGroup.findViewById(R.id.fiche_priv);
	}

	/**
	 * Extrait les chiffres en tête de l'identifiant utilisateur.
	 * @param s
	 * @return
	 */
	private String getUserId(String s)
	{
		// Keeps the run of digits at the start and stops at the first non-digit. For example
		// "12345@host/res" gives "12345", and a string that starts with a letter gives "".
		StringBuffer id = new StringBuffer();
		int strlen = s.length();

		for (int i = 0; (i < strlen) && Character.isDigit(s.charAt(i)); i++)
		{
			id.append(s.charAt(i));
		}
		return id.toString();
	}

	public void erreurFiche()
	{
		try
		{
			// Same guard as in setFiche: a detached fragment makes the toast throw, and here the
			// message is logged.
			Toast.makeText(getActivity(), R.string.fiche_desactivee, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			Log.w("SLIDE", "Erreur fiche " + e.getMessage());
		}

	}

	private class DoGetProfil extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// The network call runs off the UI thread and assigns mProfil directly; caching and
			// filling the views wait for onPostExecute on the UI thread.
			final WebServiceFiche wsf = new WebServiceFiche(mIdFiche);
			mProfil = wsf.getProfil();
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			// A null profile skips the cache and shows the deactivated-profile toast.
			if (mProfil != null)
			{
				EcranSlideFiches.LST_PRF.put(mIdFiche, mProfil);
				setFiche();
			}
			else
			{
				erreurFiche();
			}
		}
	}

	private class DoGetProfilPrivate extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// Authorization is checked again before fetching. A null result is still stored, and
			// the cache check in setFiche treats a null value as a miss, so it is fetched again
			// next time.
			if (mProfil != null && mProfil.getChamp("is_authorized").equals("oui"))
			{
				final WebServicePrivate wsp = new WebServicePrivate(mIdFiche);
				mProfilPrivate = wsp.getProfil();
				Log.d("SLIDES", "mProfilPrivate "+mProfilPrivate);
				EcranSlideFiches.LST_PRF_PRI.put(mIdFiche, mProfilPrivate);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			// Runs even when nothing was fetched; setPrivate then leaves the private block hidden.
			setPrivate();
		}
	}

	/**
	 * GetListPhotos
	 *
	 */
	private class GetListePhotosWork extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Built in doInBackground and read in onPostExecute; the framework orders those two calls.
		 */
		private ArrayList<String> tabPhotosPrivees;

		@Override
		protected void onPreExecute()
		{
			// The dialog goes into the field shared with the like task, so whichever task started
			// last is the one dismissed through it.
			mProgressDialog = ProgressDialog.show(getActivity(), "Patientez...", "Connexion en cours", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			final WebServicePhoto wsp = new WebServicePhoto();
			if (asAccess)
			{
				tabPhotosPrivees = wsp.getListPrivatePhotos(mIdFiche);
				// The profile photo is always put first, so a null or empty private list still
				// gives a slideshow of that one photo.
				if (tabPhotosPrivees == null)
				{
					tabPhotosPrivees = new ArrayList<String>();
				}
				// Ajout de la photo de fiche au début de la liste
				tabPhotosPrivees.add(0, mProfil.getChamp("photo"));
			}
			else
			{
				// Without access the slideshow holds only the public profile photo.
				tabPhotosPrivees = new ArrayList<String>();
				tabPhotosPrivees.add(0, mProfil.getChamp("photo"));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			// The slideshow is launched first and the spinner is dismissed afterwards.
			lancerSlidePhoto(tabPhotosPrivees);
			mProgressDialog.dismiss();
		}
	}

	/**
	 * CLASS INTERNE POUR VALIDER JAIME
	 *
	 */
	private class WebServiceProfilValiderJaime extends AsyncTask<String, Void, Void>
	{
		protected void onPreExecute()
		{
			Log.d("JAIME", "WebServiceProfilValiderJaime pre");
			// The buttons are re-enabled in onPostExecute whatever the service answers.
			setClickButtons(false);

			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.patientez), getString(R.string.validation_en_cours), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
		}

		protected Void doInBackground(String... params)
		{
			Log.d("JAIME", "WebServiceProfilValiderJaime do");
			final WebServiceJaime wsj = new WebServiceJaime();
			// params[0] is the vote code passed from onClick ("1", "5" or "9").
			wsj.setURLJaime(params[0], mProfil.getChamp("profil_id"));
			final String ret = wsj.getChoixJaime();
			// Any non-null answer counts as a vote, whatever it contains.
			if(ret != null)
				hasVoted = 1;
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			Log.d("JAIME", "WebServiceProfilValiderJaime post");
			setClickButtons(true);
			mProgressDialog.dismiss();
		}
	} // FIN CLASS INTERNE
}
