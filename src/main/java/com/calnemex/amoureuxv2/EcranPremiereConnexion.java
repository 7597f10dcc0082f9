/*
 * Offers two choices, each launched by class name: EcranDeConnexion for an existing account or
 * EcranInscription to sign up. Both buttons accept clicks only while
 * AmoureuxApplication.isConnected is true. This is rechecked in onStart and whenever
 * onConnectionChanged is called.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calnemex.amoureux.ecrans.EcranDeConnexion;

public class EcranPremiereConnexion extends AmxBaseActivity implements View.OnClickListener
{
	Button inscription;
	Button dejaCompte;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecranpremiereconnexion);
		
	     dejaCompte = (Button)findViewById(R.id.btnSuppr);
	     dejaCompte.setOnClickListener( this);
	     
	     inscription = (Button)findViewById(R.id.btnBuy);
	     inscription.setOnClickListener( this);
	     
	     try{
			 
			 setOpenxUrl(1);
			 new 	WebServicePub().execute();
		 	 layoutPub	= 	(LinearLayout)findViewById(R.id.pub);
		 	 
		 }catch(Exception e)
		 {
			 Log.w("EcranHome - Pub google","Exception : "+e.getMessage());
			 
			 mGaTracker.sendException("Ecran PremiereCo Pub google "+e.getMessage(), false);
		 }
	     
	     registerBaseActivityReceiver();
	}

	public void onStart()
	{
		super.onStart();
		// setOnClickListener in onCreate makes each button clickable, so this recheck on every
		// start is what disables them when there is no connection.
		onConnectionChanged();
		mGaTracker.sendView("Ecran PremiereConnexion_A");
	}
	
	@Override
	public void onConnectionChanged()
	{
		super.onConnectionChanged();
		if(AmoureuxApplication.isConnected)
		{
			inscription.setClickable(true);
			dejaCompte.setClickable(true);
		}
		else
		{
			inscription.setClickable(false);
			dejaCompte.setClickable(false);
		}
	}
	
	public void onClick(View v)
	{
		if (v == dejaCompte)
		{
			// Nothing resets this active background, so it stays after returning.
			dejaCompte.setBackgroundDrawable( getResources().getDrawable(R.drawable.btn_red_active));
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClassName(this, EcranDeConnexion.class.getName());
	        startActivity(intent);
		} 
		else if(v== inscription)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranInscription.class.getName());
			startActivity(intent);
		}
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
	}
}
