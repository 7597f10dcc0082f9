/*
 * Presents a screen of extra features, where each button opens the in-app EcranWeb screen with a
 * relative site path passed in the "lien" extra. onCreate sets the inherited title and icon,
 * inflates the layout, builds the top bar, binds eight buttons to the inherited click handler and
 * requests an ad. onClick first defers to the parent handler, then matches the clicked view
 * against the buttons by reference, so each button leads to exactly one path.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.EcranTopLoggedActivity;

public class EcranPlusFonctions extends EcranTopLoggedActivity 
{
	Button btnWebFiche;
	Button btnWebDesabo;

	Button btnSoutiens;
	Button btnFindFriends;

	Button btnContact;

	Button btnJaime;
	Button btnJaimeRecip;
	Button btnJhesite;	

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("Activity","EcranPlusFonctions - onCreate");
		// The inherited title and icon fields are assigned before initTopLayout runs.
		ecranTitre = R.string.autres_fonctions;
		ecranIcon	= R.drawable.icon_autres;
		
		setContentView(R.layout.ecran_autres_fon);

		initTopLayout();

		// Views are looked up only after setContentView, because findViewById finds nothing before
		// the layout is inflated.
		btnWebDesabo = (Button)findViewById(R.id.btnWebDesabo);
		btnWebFiche = (Button)findViewById(R.id.btnWebFiche);
		btnFindFriends = (Button)findViewById(R.id.btnFindFriends);
		btnSoutiens = (Button)findViewById(R.id.btnSoutiens);
		btnContact = (Button)findViewById(R.id.btnContact);

		btnJaime = (Button)findViewById(R.id.btnQueJaime);
		btnJaimeRecip = (Button)findViewById(R.id.btnQueJaimeRecip);
		btnJhesite = (Button)findViewById(R.id.btnQuiHesite);

		btnWebDesabo.setOnClickListener(this);
		btnWebFiche.setOnClickListener(this);
		btnSoutiens.setOnClickListener(this);
		btnContact.setOnClickListener(this);
		btnFindFriends.setOnClickListener(this);

		btnJaime.setOnClickListener(this);
		btnJaimeRecip.setOnClickListener(this);
		btnJhesite.setOnClickListener(this);

		// Ad failures are caught and reported, so the screen view below is still sent to the
		// tracker.
		try{
			setOpenxUrl(3);
			new 	BaseActivity.WebServicePub().execute();
			
			layoutPub = (LinearLayout)findViewById(R.id.pub);
		}catch(Exception e)
		{
			Log.w("EcranHome - Pub google","Exception : "+e.getMessage());
			mGaTracker.sendException("Ecran Fonctionnalites Pub google "+e.getMessage(), false);
		}
		
		 mGaTracker.sendView("Ecran AutresFonctions");
	}

	@Override
	public void onClick(View v)
	{
		// The parent handler runs first. The branches below only compare against this screen's
		// buttons, so any other view falls through with no further action here.
		super.onClick(v);
		if ( v == btnWebFiche)
		{
			// This is the only path built from state: AmoureuxApplication.ID is appended as the
			// numero parameter, so an ID of 42 ends the path with numero=42.
			String lien 	= 	"fr/co/_annonces/bas_fiche.php3?numero="+AmoureuxApplication.ID;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		} 

		else if ( v == btnWebDesabo)
		{
			String lien 	= 	"fr/co/_annonces/sup.php3?";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		
		else if ( v == btnFindFriends)
		{
			String lien 	= 	"get_involved/mes_amis.php?";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		

		else if ( v == btnContact)
		{
			String lien 	= 	"feedback/contact.php?";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		
		else if ( v == btnSoutiens)
		{
			String lien 	= 	"get_involved/index.html?";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		else if ( v == btnJaime)
		{
			// The three gestion_aime paths differ only in their query: etat=1, cc_type=mutuel and
			// etat=5.
			String lien 	= 	"fr/co/_annonces/gestion_aime.php?etat=1";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		else if ( v == btnJaimeRecip)
		{
			String lien 	= 	"fr/co/_annonces/gestion_aime.php?cc_type=mutuel";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
		else if ( v == btnJhesite)
		{
			String lien 	= 	"fr/co/_annonces/gestion_aime.php?etat=5";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranWeb.class.getName());
			intent.putExtra("lien", lien);
			startActivity(intent);
		}
	}

	/**
	 * onResume and onPause only delegate to the base class.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
