/*
 * Lets a user ask for their password by e-mail. Pressing envoyer strips spaces from the entered
 * address, writes the cleaned text back into the field, checks its format, calls
 * WebServiceSendPassword only when it is valid, and shows the chosen message in a dialog; retour
 * closes the screen.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServiceSendPassword;

public class EcranMotDePasse extends AmxBaseActivity implements View.OnClickListener {

	EditText email;
	Button envoyer;
	TextView retour;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.motdepasse_layout);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// RECUPERATION DES RESSOURCES DE LA PAGE
		email = (EditText) findViewById(R.id.motdepasse_email);

		retour = (TextView) findViewById(R.id.motdepasse_retour);
		envoyer = (Button) findViewById(R.id.motdepasse_envoyer);
		envoyer.setOnClickListener(this);
		retour.setOnClickListener(this);

		try {
			setOpenxUrl(1);
			new AmxBaseActivity.WebServicePub().execute(); // On charge la pub
			layoutPub = (LinearLayout) findViewById(R.id.pub);
		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran MDP Pub google " + e.getMessage(), false);
		}
		
		registerBaseActivityReceiver();

	}

	public void onStart() {
		super.onStart();
		mGaTracker.sendView("Ecran PerduMDP_A");
	}

	@Override
	public void onClick(View v) {


		if (v==envoyer) {
			
			// Messages by index: 0 when the details were sent, 1 for a wrong address, 2 for any
			// other error.
			String[] answer = {getString(R.string.mdp_coord_send),
							   getString(R.string.inscr_email_incorrecte2),
							   getString(R.string.messageErreurCrash)};

			int index;
			// Removes every space, inner ones included, and shows the cleaned value to the user.
			String email_input = email.getText().toString().replace(" ", "");
			email.setText(email_input);


			if (Utils.isValiEmail(email_input)) {

				WebServiceSendPassword wssp = new WebServiceSendPassword();

				String ret = wssp.sendPassword(email_input);

				// Replies "GOOD" and "BAD" pick messages 0 and 1; any other reply picks 2.
				if (ret.equals("GOOD"))
					index = 0;

				else if (ret.equals("BAD"))
					index = 1;

				else
					index = 2;

			} else {
				// An address that fails the format check never reaches the server and gets the
				// same message as a "BAD" reply.
				index = 1;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(answer[index])
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								// The button only closes the dialog; the screen stays open.
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else if (v == retour) {
			this.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu on this screen.
		return false;
	}
}
