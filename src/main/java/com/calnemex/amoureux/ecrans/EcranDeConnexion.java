/*
 * Login screen: it prefills the saved login and password, checks connectivity on start, and sends
 * the typed credentials to the web service in a background task. On success it stores the returned
 * key and the credentials in static AmoureuxApplication fields and in the "PREFERENCE" store,
 * starts ChatService and opens EcranHome. ConnectWork reads editTextID and editTextMDP, so onClick
 * must set them before it runs. Network state comes from the shared activeNetwork, which
 * onConnectionChanged refreshes. The connect button is made clickable or not from that state.
 */
package com.calnemex.amoureux.ecrans;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.ChatService;
import com.calnemex.amoureuxv2.EcranInscription;
import com.calnemex.amoureuxv2.EcranMotDePasse;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.utils.Consts;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;

public class EcranDeConnexion extends BaseActivity{
	private String editTextID;                     /** Déclaration de variables. déclaration de la variable editText le String contenant le login*/
    private String editTextMDP;            /** Déclaration de variables. déclaration de la variable editText le String contenant le mot de passe*/

    
    EditText id;
    EditText pwd;
    Button connexion;
    String user_id;
    String user_pwd;
    TextView perdu_mdp;
    TextView inscription;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("Activity","EcranDeConnexion - onCreate");   
    	Log.d("CONN","onCreate");   
        super.onCreate(savedInstanceState);
            // The keyboard is kept hidden at launch so the prefilled fields stay visible until the
            // user taps one.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().setSoftInputMode(
    	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            setContentView(R.layout.ecrandeconnexion);
            connexion=(Button) findViewById(R.id.btnSuppr);
            connexion.setOnClickListener(this);
            id=(EditText) findViewById(R.id.editText1);
            id.setOnClickListener(this);
            pwd=(EditText) findViewById(R.id.editText2);
            // Focusing the password field wipes it, so a saved password is never edited in place
            // and must be retyped.
            pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus == true){
						pwd.setText("");
					}
					
				}
            });
            perdu_mdp=(TextView) findViewById(R.id.perdu_mdp);
            perdu_mdp.setOnClickListener(this);
            inscription=(TextView) findViewById(R.id.txtPrix);
            inscription.setOnClickListener(this);
            layoutPub = (LinearLayout) findViewById(R.id.pub);
            
            // Both values are null until a first successful login has written them in
            // onPostExecute, so a fresh install shows empty fields.
            sp = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    		String id_s = sp.getString("login", null);
    		String mdp_s = sp.getString("password", null);
    		if(id_s != null){
    			id.setText(id_s);
    		}
    		if(mdp_s != null){
    			pwd.setText(mdp_s);
    		}   
    	
    }
    
    @Override
    public void onStart() {
    	Log.d("Activity","EcranDeConnexion - onStart");  
    	Log.d("CONN","onStart");   
        super.onStart();
    	mGaTracker.sendView("Ecran Connexion_A");
    	// Login is allowed either when a network is up or when alert_connexion_settings is false,
    	// which skips the network check entirely.
    	if ((activeNetwork!=null && activeNetwork.isConnectedOrConnecting() == true) || AmoureuxApplication.alert_connexion_settings == false) {
        	connexion.setClickable(true);
        	pref_editor.putBoolean("rappelVote", true);
        	Long dateRappel = sp.getLong("dateRappelVote",0L);
        	if (dateRappel == 0) {
        		Log.d("TEST","EcranConnexion - onStart - setdateRappelVote");
        		// The vote reminder date is only set when none is stored. A first start at time T
        		// stores T plus 86,400,000 ms, and later starts leave it unchanged.
        		pref_editor.putLong("dateRappelVote", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        		pref_editor.putBoolean("rappelVote", true);
        		pref_editor.commit();
        	}  
        	setOpenxUrl(Consts.OPENX_ZONE_START);
        	// A failure to launch the ad request is logged and reported to analytics but does not
        	// block the login screen.
        	try {
        		new WebServicePub().execute();
        	} catch(Exception e) {
        		Log.w("Connexion - Pub google","Exception : "+e.getMessage());
        		mGaTracker.sendException("Ecran Connexion Pub google " + e.getMessage(),false);
        	}
        } else {
        	// With no network the warning dialog is shown and the button is disabled until
        	// onConnectionChanged sees a connection again.
        	afficheDialogConnexion();
        	connexion.setClickable(false);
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
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    public void onClick(View v) {

        user_id=id.getText().toString();
        user_pwd=pwd.getText().toString();

        // bouton d'inscription
        if (v==inscription) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(this, EcranInscription.class.getName());
            startActivity(intent);
        }
        
    	// lien mot de passe perdu
        else if (v==perdu_mdp) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(this, EcranMotDePasse.class.getName());
            startActivity(intent);
        }
    	
        else if(v==connexion) {
        	Log.d("CONN","click connexion");   
        	// A fresh editor is taken here because onPostExecute writes the credentials through
        	// pref_editor once the request succeeds.
        	pref_editor = sp.edit();
            /** Récuperation saisie*/
        	editTextID = id.getText().toString();
            editTextMDP = pwd.getText().toString();
            // An empty login or password never reaches the web service; only the toast is shown.
            if (editTextMDP.equals("") || editTextID.equals("")) {
                  // Si un des champs est vide affiche le message "un des deux champs est vide"
                  Toast.makeText(this, "Un des deux champs est vide", Toast.LENGTH_SHORT).show();
            } else {
            	// The background task reads editTextID and editTextMDP, which were just assigned
            	// above.
            	new ConnectWork().execute();
            }
        }
        
        // if user clicks on "prenom pseudo" then empty the edittext to enter new prenom
        else if (v==id) {
            // Tapping the login field clears it, in the same way that focusing the password field
            // does.
            id.setText("");
        }
    }
    
    /**	A chaque appui sur le bouton, cette fonction est appelée */
	public void onBackPressed() {
		// Back must be pressed twice within 4000 ms to quit. With a last press at 10000 and a new
		// one at 15000, 10000 < 11000 holds, so the toast shows again. A new press at 12000 fails
		// the test and closes all activities.
		if (AmoureuxAndroidActivity.lastBackPressTime < System.currentTimeMillis() - 4000L) {
            /** La double validation est faite dans un delais définie dans l'application*/
			AmoureuxAndroidActivity.toast = Toast.makeText(EcranDeConnexion.this, "Appuyer une deuxième fois sur le bouton Retour pour quitter l'application.", 4000);
			AmoureuxAndroidActivity.toast.show();
			AmoureuxAndroidActivity.lastBackPressTime = System.currentTimeMillis();
		} else {
            // Si la seconde fois est faite avant le delais, on arrête l'activité
			if(AmoureuxAndroidActivity.toast!=null){ AmoureuxAndroidActivity.toast.cancel(); }
			closeAllActivities();
			/**Activité terminée */
		}
	}

	public void onConnectionChanged() {
		Log.d("CONN","onConnectionChanged");   
		super.onConnectionChanged();
		// activeNetwork is reread from the shared connectivity manager so that onStart and this
		// method test the same current value.
		activeNetwork = AmoureuxAndroidActivity.connectMngr.getActiveNetworkInfo();
		Log.d("CONN","onConnectionChanged activeNetwork "+activeNetwork);
		if (activeNetwork!=null && activeNetwork.isConnectedOrConnecting() == true) {
        	connexion.setClickable(true);
        } else {
            // The dialog is only opened when none exists or the existing one is hidden, so
            // repeated network changes do not stack dialogs.
            if(alert==null || (alert !=null && alert.isShowing()==false)){
                afficheDialogConnexion();
            }
            connexion.setClickable(false);
        }
	}
	
	private class ConnectWork extends AsyncTask<Void, Void, String> {
		WebServiceKeyNew wsk;
	    @Override
	    protected void onPreExecute() {
	    	Log.d("CONN","ConnectWork pre"); 
	    	// The dialog is indeterminate and stays up until onPostExecute dismisses it on every
	    	// outcome.
	    	mProgressDialog = ProgressDialog.show(EcranDeConnexion.this, "Patientez...",
        			"Connexion en cours", true);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    }

	    @Override
	    protected String doInBackground(Void... nothing) {
	    	Log.d("CONN","ConnectWork do"); 
	    	wsk = new WebServiceKeyNew();
	    	Log.d("CONN","ConnectWork do 2");
	    	// The result is "erreur_log" for rejected credentials, null for a failure, or
	    	// otherwise the session key.
	    	return wsk.connexion(editTextID,editTextMDP);
	    }

	    @Override
	    protected void onPostExecute(String sKey) {
	    	Log.d("CONN","ConnectWork post " + (sKey == null ? "null" : "reponse recue")); 
	    	// sKey is checked for null before equals, so a failed request falls through to the
	    	// error_code branch instead of throwing.
	    	if(sKey!=null && sKey.equals("erreur_log")) {
	    		// Si il y a erreur, affiche également toast sur un message d'erreur
 				Toast.makeText(EcranDeConnexion.this, "Mauvais identifiants", Toast.LENGTH_SHORT).show();
 			} else if (sKey == null) {
 				//si la key est null,on a une connection error
 				if (wsk.error_code==AmoureuxApplication.ERROR_CONNECTION){
 					Toast.makeText(EcranDeConnexion.this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
 				} else {
 					Toast.makeText(EcranDeConnexion.this, R.string.messageErreurCrash, Toast.LENGTH_LONG).show();
 				}
		    } else {
		    	/** Connexion réussie au chat */
				try {
					// A failure to start the chat service is only logged, so the login still
					// completes and EcranHome still opens.
					Intent service_intent = new Intent(EcranDeConnexion.this, ChatService.class);
					startService(service_intent);
				} catch(Exception e) {
					Log.w("EcranDeConnexion - Connexion au chat","e : "+e.getMessage());
					mGaTracker.sendException("EcranDeConnexion - Connexion au chat " + e.getMessage(),false);
				}
				// These static fields hold the session for the rest of the app; the key comes from
				// the server and the login and password are the values that were sent.
				AmoureuxApplication.KEY = sKey;
				AmoureuxApplication.ID = editTextID;
				AmoureuxApplication.PASS = editTextMDP;
				/** Mise dans les préférences du login et du mot de passe*/
				pref_editor.putString("login", editTextID);
				pref_editor.putString("password", editTextMDP);
				// stay_connected is set to 1 together with the saved credentials, and commit
				// writes all three at once.
				pref_editor.putInt("stay_connected", 1);
				pref_editor.commit();
				/** Lancement de l'activité EcranHome*/
				Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setClassName(EcranDeConnexion.this, EcranHome.class.getName());
    			startActivity(intent);
			}
		    // Dismissal runs after every branch, including the error toasts, so the spinner never
		    // stays on screen.
		    mProgressDialog.dismiss();
		}
	}
}
