/*
 * Builds the shared profile-list screen. onCreate inflates list_layout, wires the list, spinner
 * and criteria button to this activity's listeners, binds a single LazyListAdapter to profils and
 * starts an ad banner. The scroll, item-click and selection callbacks are empty, so subclasses
 * override them. Subclasses also fill profils, using the paging state held in PAGE, isPagesLeft,
 * isLoading and ghostPos.
 */
package com.calnemex.amoureux.base;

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

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.lazylist.LazyListAdapter;
import com.calnemex.amoureuxv2.utils.Consts;

import java.util.ArrayList;

/**
 * Base des listes de profils (layout list_layout) : liste, spinner, bouton critères, pub et
 * pagination. Les sous-classes fixent ecranTitre / ecranIcon, appellent initTopLayout() et
 * lancent le chargement.
 */
public class EcranListeActivity extends EcranTopLoggedActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	protected ListView list;
	protected ArrayList<Profil> profils;
	protected LazyListAdapter lazy_adapter;

	protected Spinner spinner;
	protected ArrayAdapter<CharSequence> spinner_adapter;
	/** Id de la ligne choisie dans le spinner */
	protected long spinnerCurId = 0;

	/** Bouton pour modifier le match */
	protected Button btModifRecherche;

	/** Prochaine page à demander (15 fiches par page) */
	protected int PAGE = 1;
	protected boolean isPagesLeft;
	protected boolean isLoading = false;
	/** Position de la fiche fantôme gardée, -1 si aucune */
	public int ghostPos = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Activity", "EcranListeActivity - onCreate");

		// The layout is set here, before any lookup, so every view field below refers to
		// list_layout.
		setContentView(R.layout.list_layout);

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);

		spinner = (Spinner) findViewById(R.id.list_spinner);
		spinner.setOnItemSelectedListener(this);

		btModifRecherche = (Button) findViewById(R.id.btn_modif_match);
		// The click reaches the inherited onClick, which subclasses override to handle this
		// button.
		btModifRecherche.setOnClickListener(this);

		// l'adapter garde la même liste : les sous-classes la remplissent
		profils = new ArrayList<Profil>();
		// The adapter is built on this exact list object; assigning a new list to profils would
		// leave the adapter showing the old one.
		lazy_adapter = new LazyListAdapter(this, profils, this);
		list.setAdapter(lazy_adapter);
		list.setOnScrollListener(this);

		try {
			// The zone is set before execute() so the task's onPostExecute reads it.
			setOpenxUrl(Consts.OPENX_ZONE_PAGE);
			new WebServicePub().execute();
			// Assigned after execute() but still before the banner is built: onPostExecute is
			// posted to the UI thread, which is still running onCreate.
			layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);
		} catch (Exception e) {
			Log.w("EcranListes - Pub google", "Exception : " + e.getMessage());
			// A failure in the ad setup is only logged and reported to analytics; the screen still
			// opens.
			mGaTracker.sendException("Ecran Listes Pub google " + e.getMessage(), false);
		}
	}

	/**
	 * Empty listener hooks; the list, scroll and spinner events do nothing unless a subclass
	 * overrides them.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
