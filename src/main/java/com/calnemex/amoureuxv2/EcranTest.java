/*
 * A test screen with one button that runs a login call off the main thread and reports the result
 * in a Toast. ConnectWork shows a spinner before the call, calls connexion with fixed credentials
 * in the background, and then maps the returned key to a message and closes the spinner.
 */
package com.calnemex.amoureuxv2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.calnemex.amoureux.base.EcranLoggedActivity;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;

public class EcranTest extends EcranLoggedActivity {

    Button btnTest1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NEW", "Test onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecran_test);

        btnTest1 = (Button)findViewById(R.id.ec_bouton);
        // This activity is passed as the listener, and onClick below handles the press.
        btnTest1.setOnClickListener(this);
    }

    @Override
	public void onClick(View v) {
		if (v == btnTest1) {
            new ConnectWork().execute();
		}
    }

    private class ConnectWork extends AsyncTask<Void, Void, String> {
        /**
         * Kept as a field so onPostExecute can read error_code after doInBackground returns null.
         */
        WebServiceKeyNew wsk;

        @Override
        protected void onPreExecute() {
            Log.d("CONN", "ConnectWork pre");
            mProgressDialog = ProgressDialog.show(EcranTest.this, "Patientez...", "Connexion en cours", true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d("CONN", "ConnectWork do");

            wsk = new WebServiceKeyNew();
            Log.d("CONN", "ConnectWork do 2");
            return wsk.connexion("00000000", "PASSWORD_PLACEHOLDER");
        }

        @Override
        protected void onPostExecute(String sKey) {
            Log.d("CONN", "ConnectWork post " + sKey);
            // The string "erreur_log" means the credentials were refused, null means the call
            // failed, and any other value is taken as a successful key.
            if (sKey != null && sKey.equals("erreur_log")) { // Si l'utilisateur n'a pu se connecter (mauvais email/pass)
                Toast.makeText(EcranTest.this, "Mauvais identifiants", Toast.LENGTH_SHORT).show();
            } else if (sKey == null) { // Si une erreur est survenue
                // ERROR_CONNECTION gets the connection message; any other error code gets the
                // generic crash message.
                if (wsk.error_code == AmoureuxApplication.ERROR_CONNECTION) {
                    Toast.makeText(EcranTest.this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(EcranTest.this, R.string.messageErreurCrash, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EcranTest.this, "Connexion ok", Toast.LENGTH_LONG).show();
            }
            // The dialog is closed on every path, after the Toast has been queued.
            mProgressDialog.dismiss();
        }
    }
}
