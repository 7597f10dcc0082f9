/*
 * Base list screen that opens a profile's detail screen when a list entry is tapped, using the
 * inherited profils list. It builds listProfilAff, a list of profile ids, in onCreate and sends it
 * to the slide screen so that screen receives the set of profiles. The lifecycle and click methods
 * only defer to the parent class.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.calnemex.amoureux.base.EcranListeActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.EcranSlideFiches;

import java.util.ArrayList;

public class EcranListePrfActivity extends EcranListeActivity {
	
	/**
	 * Profile ids sent under the "tabFiches" extra; it is null until onCreate has run.
	 */
	protected ArrayList<String> listProfilAff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		listProfilAff = new ArrayList<String>();
	
	}
	
	@Override
	public void onResume() {

		super.onResume();

	}
	@Override
	public void onStart() {
	    
		super.onStart();
	  
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	
	}

	@Override
	public void onStop() {
		
		super.onStop();
	    
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View v) {
		
		super.onClick(v);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		Log.d("LISTE", "onItemClick "+position + "/" + profils.get(position).getChamp("profil_id"));
		
		if (AmoureuxApplication.isConnected){
			// Entries with an empty id or marked isGhost are ignored, so taps on them open
			// nothing.
			if (profils.get(position).getChamp("profil_id").isEmpty() || profils.get(position).isGhost ){
				// profil vide ou fantôme : aucune action
			}
			else {
				// On Honeycomb and later, EcranSlideFiches gets the whole id list; older devices
				// get EcranFiche with only the tapped profile.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.putExtra("tabFiches",listProfilAff);
					intent.putExtra("id", profils.get(position).getChamp("profil_id"));
					intent.putExtra("age", profils.get(position).getChamp("age"));
					intent.setClassName(this, EcranSlideFiches.class.getName());
					startActivity(intent);
					}
					else {
						Intent newActivity = new Intent(EcranListePrfActivity.this,
								EcranFiche.class);
						newActivity.putExtra("id", profils.get(position).getChamp("profil_id"));
						newActivity.putExtra("age", profils.get(position).getChamp("age"));
						startActivity(newActivity);
					}
			}
		}
		
	}

}
