/*
 * Lets a logged-in user set a new password. The two fields must match, and ModifyPasswordWork then
 * sends the value through WSModifyPassword off the main thread. On status 200 it stores the value
 * in the "PREFERENCE" file and in AmoureuxApplication.PASS. The base class's connectivity
 * callbacks enable or disable the save button.
 */
package com.calnemex.amoureuxv2;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.EcranTopLoggedActivity;
import com.calnemex.amoureuxv2.webservices.WSModifyPassword;

public class EcranChangerPassword  extends EcranTopLoggedActivity {
	
	EditText password;
	EditText cpassword;
	Button save_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("Activity","EcranChangerPassword - onCreate");
		ecranTitre = R.string.mdp;
	    ecranIcon = R.drawable.icon_settings;		
		setContentView(R.layout.ecran_changer_pass);
	    initTopLayout();
	    
		password = (EditText)findViewById(R.id.password);
		cpassword = (EditText)findViewById(R.id.cpassword);
		
		save_password = (Button)findViewById(R.id.save_password);
		// Clicks are routed to this activity's onClick.
		save_password.setOnClickListener(this);
		
		
		//Pub
		try{
			 // Ad loading failures are logged and reported but do not stop the screen from
			 // opening.
			 setOpenxUrl(3);
			 new BaseActivity.WebServicePub().execute(); 
			 layoutPub = (LinearLayout)findViewById(R.id.pub);
	    }catch(Exception e) {
	    	Log.w("Ecran ChangerPassword - Pub google","Exception : "+e.getMessage());
	    	mGaTracker.sendException("Ecran ChangerPassword Pub google "+e.getMessage(), false);
	    }
		//Statistiques google analytics
		mGaTracker.sendView("Ecran ChangerPassword");
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);//toujours en premier pour la vue par défaut
		if(v == save_password) {
			String p1 = password.getText().toString();
			String p2 = cpassword.getText().toString();
			// The comparison is exact, so two empty fields match and an empty password is sent.
			if(p1.equals(p2)){
				new ModifyPasswordWork().execute(p1);
			}else{
				Toast.makeText(getApplicationContext(), R.string.pref_mdp_identique, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// envoi du nouveau mot de passe hors du thread UI
	private class ModifyPasswordWork extends AsyncTask<String, Void, Integer> {
		String p1;
		
		@Override
		protected Integer doInBackground(String... params) {
			p1 = params[0];
			WSModifyPassword wsm = new WSModifyPassword();
			// getData returns a status code, and 200 means the change was accepted.
			return wsm.getData(p1);
		}
		
		@Override
		protected void onPostExecute(Integer reponse) {
			// Any other status shows the generic error and leaves the stored password unchanged.
			if(reponse!=200){
				Toast.makeText(getApplicationContext(), R.string.messageErreur, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), R.string.pref_mdp_change, Toast.LENGTH_SHORT).show();
				SharedPreferences sp = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
				SharedPreferences.Editor pref_editor = sp.edit();
				// This is the same key ChatService reads for the chat login.
				pref_editor.putString("password",p1);
				pref_editor.commit();
				AmoureuxApplication.PASS = p1;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void doIsConnected() {
		super.doIsConnected();
		// Saving is only possible while a connection is reported.
		save_password.setClickable(true);
	
	}
	@Override
	public void doIsNotConnected() {
		super.doIsNotConnected();
		save_password.setClickable(false);
	}
}
