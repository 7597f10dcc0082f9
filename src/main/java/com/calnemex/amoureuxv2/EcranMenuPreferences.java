/*
 * Preferences menu: sets the title and icon, builds the shared top layout, wires four buttons and
 * loads an ad banner. onClick first hands every click to the parent, then opens the screen
 * matching the button pressed. Notification settings open one of two activities depending on the
 * Android API level.
 */
package com.calnemex.amoureuxv2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calnemex.amoureux.base.EcranTopLoggedActivity;

public class EcranMenuPreferences extends EcranTopLoggedActivity {

	 public void onCreate(Bundle savedInstanceState)  {

		super.onCreate(savedInstanceState);
		
		Log.d("Activity","EcranMenuPreferences - onCreate");
		
		// Assigned before initTopLayout is called, alongside the layout.
		this.ecranTitre = R.string.preference_title;
		this.ecranIcon  = R.drawable.icon_settings;
		
		this.setContentView(R.layout.ecran_menu_pref);
				
		initTopLayout();

		btnModifCpt = (Button) this.findViewById(R.id.btnModifCpt);
		btnModifMatch = (Button) this.findViewById(R.id.btnModifMatch);
		btnModifParams = (Button) this.findViewById(R.id.btnModifParams);
		btnModifPass = (Button) this.findViewById(R.id.btnModifPass);

		btnModifCpt.setOnClickListener(this);
		btnModifMatch.setOnClickListener(this);
		btnModifParams.setOnClickListener(this);
		btnModifPass.setOnClickListener(this);

		// Ad setup failure is logged and reported without stopping the screen.
		try {
			setOpenxUrl(3);
			new WebServicePub().execute();
			this.layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("Ecran Menu Préférences - Pub google", "Exception : "
					+ e.getMessage());
			mGaTracker.sendException(
					"Ecran Menu Préférences Pub google " + e.getMessage(),
					false);
		}
		
		mGaTracker.sendView("Ecran MenuPreferences");

	}

	 public void onClick(View v) {
		 
		 // The parent handles the click first; the branches below react only to this screen's four
		 // buttons, compared by identity.
		 super.onClick(v);
		 
		if (v == btnModifMatch) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName(this,
					com.calnemex.amoureuxv2.EcranMatchingSeul.class.getName());
			this.startActivity(i);

		}

		else if (v == btnModifCpt) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName(this,
					com.calnemex.amoureuxv2.EcranMonCompte.class.getName());
			this.startActivity(i);

		}

		else if (v == btnModifPass) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName(this,
					com.calnemex.amoureuxv2.EcranChangerPassword.class.getName());
			this.startActivity(i);

		}

		else if (v == btnModifParams) {

			// API level 12 and above opens NotifsSettingActivity; level 11 and below opens
			// NotifsSettingPrefActivity.
			if (Build.VERSION.SDK_INT > 11) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(this,
						com.calnemex.amoureuxv2.NotifsSettingActivity.class.getName());
				this.startActivity(i);
			} else {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(this,
						com.calnemex.amoureuxv2.NotifsSettingPrefActivity.class.getName());
				this.startActivity(i);
			}

		}
	}

	 public void onResume() {
		super.onResume();	
		
	}

	 public void onPause() {
		super.onPause();
	}

	Button btnModifCpt, btnModifMatch, btnModifParams, btnModifPass;

}
