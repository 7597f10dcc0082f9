/*
 * Shows one conversation, identified by the id in the starting intent, and lets the user reply to
 * it. WebServiceWork loads the history on creation and on each reload, building both a text
 * transcript for message_text and the list behind ReponseListAdapter. SendMessageWork posts a
 * reply and, once the server accepts it, adds it to both views without refetching. A
 * NotificationTimer is created with the banner's count view on each resume and stopped on pause.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.webservices.WebServiceMessagerie;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EcranMessagerieReponse extends AmxBaseActivity implements View.OnClickListener {

	int quantity = 50;
	int loadedPages = 0;

	ListView listViewMessages;
	/**
	 * Conversation id from the intent; used to load the history and as the target of each reply.
	 */
	String id;
	String maPhoto = "";
	Button retour, send;
	TextView notifs, message_text;
	EditText response;
	ArrayList<Mail> alMessages;
	ProgressDialog mProgressDialog;
	ReponseListAdapter adapter;
	/**
	 * Created in onResume, so it exists by the time onPause stops it.
	 */
	NotificationTimer nt;

	// *******************Creation***************//
	// création de l'activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messagerie_reponse);

		try {
			setOpenxUrl(3);
			new WebServicePub().execute();

			layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);

		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Reponse Pub google "+e.getMessage(), false);
		}

		// Keeps the keyboard closed when the screen opens, even though the reply box is on it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		retour = (Button) findViewById(R.id.banner_return_button);
		retour.setOnClickListener(this);
		notifs = (TextView) findViewById(R.id.banner_notificationText2);
		notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
		notifs.setOnClickListener(this);
		Intent i = getIntent();

		message_text = (TextView) findViewById(R.id.message);
		response = (EditText) findViewById(R.id.reponse);
		send = (Button) findViewById(R.id.send);


		alMessages = new ArrayList<Mail>();
		adapter = new ReponseListAdapter(EcranMessagerieReponse.this, alMessages);
		listViewMessages = (ListView) findViewById(R.id.listMessages);
		listViewMessages.setAdapter(adapter);
		id = i.getStringExtra("id");
		maPhoto = i.getStringExtra("photo_url");

		send.setOnClickListener(this);

		registerBaseActivityReceiver();

		// If the history load cannot be started, the error is reported to analytics and
		// killAllActivities is called.
		try {
			new WebServiceWork().execute();
		} catch (Exception e) {
			Log.w("Ecran MessagerieReponse Exeption","e : "+e.getMessage());
			mGaTracker.sendException("Ecran MessagerieReponse "+e.getMessage(), false);
			killAllActivities();
		}
	}

	public void onPause() {
		super.onPause();
		nt.stopNotificationTimer();
	}

	// destruction de l'activity
	public void onDestroy() {
		super.onDestroy();
	}

	public void onStart() {
		super.onStart();

		mGaTracker.sendView("Ecran MessagerieEcrire_A");

		onConnectionChanged();
		checkIfConnected();

	}

	// lors du clic sur un des boutons
	public void onClick(View v) {
		if (v == send) {
			// Trimmed, so a reply of only spaces counts as empty and gets the prompt dialog
			// instead of a request.
			String new_message = response.getText().toString().trim();
			if (!new_message.equals("")) {
				new SendMessageWork().execute(new_message);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.message_entrer_reponse)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog alert = builder.create();
				//Display the dialog!
				alert.show();
			}

		}


		if(v == notifs) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(EcranMessagerieReponse.this, EcranListeNotifications.class.getName());
			startActivity(intent);
		}

		if (v == retour) {
			finish();
		}
	}

	public void onResume() {
		super.onResume();
		// Points the shared notification text field at this screen's banner, then starts a new
		// timer with it. A new timer is made on each resume because onPause stops the previous
		// one.
		AmoureuxAndroidActivity.notifs_text = notifs;
		nt = new NotificationTimer(this, notifs, 1500, 3000);
		nt.startNotificationTimer();
		notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
	}

	protected void reloadPage() {
		super.reloadPage();
		new WebServiceWork().execute();
	}


	private class SendMessageWork extends AsyncTask<String, Void, JSONObject> {
		String mail = "";
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranMessagerieReponse.this, getString(R.string.patientez), getString(R.string.message_chargement), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}



		@Override
		protected JSONObject doInBackground(String... mails) {
			Log.d("Activity", "EMR - WebServiceWork - do");
			// Kept so onPostExecute shows the text that was sent, not whatever the edit box holds
			// by then.
			mail = mails[0];
			WebServiceMessagerie wsm = new WebServiceMessagerie();
			return wsm.sendMessage(mails[0], id);

		}
		/**
		 * After Web Service return data we affect it in view
		 */
		@Override
		protected void onPostExecute(JSONObject retour) {


			try {
				mProgressDialog.dismiss();

			}
			catch(Exception e) {

			}

			Log.d("MAIL", "retour "+retour);

			// A reply counts as sent when the server returns code 200 without error_code, or when
			// it returns error_code 636. Both branches clear the box, append the text under the
			// user's label and put a new entry at the top of the list.
			if(retour != null && !retour.has("error_code") && retour.has("code")) {
				try {
					String code = retour.getString("code");
					if(code.equals("200")) {
						toast(getString(R.string.message_envoye));
						response.setText("");
						message_text.setText(message_text.getText()+"\n\n"+getString(R.string.moi)+" :\n"+mail);
						// Inserted at index 0 so the new reply is first in the list.
						Mail mailTmp = new Mail(AmoureuxApplication.ID, mail, 1);
						mailTmp.setFrom_name("Moi");
						alMessages.add(0, mailTmp);
						adapter.notifyDataSetChanged();
					}
					else {
						toast(getString(R.string.message_non_envoye));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			else if(retour != null && retour.has("error_code")) {
				try {
					if(retour.getString("error_code").equals("636")) {
						toast(getString(R.string.message_envoye));
						response.setText("");
						message_text.setText(message_text.getText()+"\n\n"+getString(R.string.moi)+" :\n"+mail);
						Mail mailTmp = new Mail(AmoureuxApplication.ID, mail, 1);
						mailTmp.setFrom_name("Moi");
						alMessages.add(0, mailTmp);
						adapter.notifyDataSetChanged();
					}
					else {
						toast(getString(R.string.message_non_envoye));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				toast(getString(R.string.message_non_envoye));
			}
		}
	}

	private class WebServiceWork extends AsyncTask<Void, Void, ArrayList<Mail>> {
		@Override
		protected void onPreExecute() {
			Log.d("Activity", "EMR - WebServiceWork - pre");
			mProgressDialog = ProgressDialog.show(EcranMessagerieReponse.this, getString(R.string.patientez), getString(R.string.message_chargement), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected ArrayList<Mail> doInBackground(Void... arg0) {
			Log.d("Activity", "EMR - WebServiceWork - do");
			WebServiceMessagerie wsm = new WebServiceMessagerie();
			ArrayList<Mail> mMessages = wsm.getMessageListHistory(id);
			Log.d("Activity", "EMR - WebServiceWork - do - "+mMessages);
			return mMessages;
		}
		/**
		 * After Web Service return data we affect it in view
		 */
		@Override
		protected void onPostExecute(ArrayList<Mail> mMessages) {
			Log.d("Activity", "EMR - WebServiceWork - post");
			try {
				mProgressDialog.dismiss();

			}
			catch(Exception e) {

			}
			// The transcript starts with a fixed heading, and each later message is appended after
			// a blank line under its sender's label.
			String messages = getString(R.string.message_histo_convers);
			String idQui = "";
			String prenomQui = "";
			// A null result leaves the list and transcript as they were.
			if (mMessages != null) {
				for(int i = 0; i<mMessages.size(); i++) {
					// The first entry's sender is taken as the other person. Later entries from
					// the same id, compared ignoring case, get that person's name, and all others
					// are labelled Moi. Example: senders A, A, B give a transcript with A's name
					// and then Moi, and a two-row list.
					if(i == 0) {
						idQui =  mMessages.get(i).getFrom();
						prenomQui = mMessages.get(i).getFrom_name();
					}
					else if(mMessages.get(i).getFrom().equalsIgnoreCase(idQui)) {
						messages += "\n"+"\n"+prenomQui+" :"+"\n"+mMessages.get(i).getMessage();
						mMessages.get(i).setFrom_name(prenomQui);
					}
					else {
						messages += "\n"+"\n"+"Moi :"+"\n"+mMessages.get(i).getMessage();
						mMessages.get(i).setFrom_name("Moi");
					}
				}
				// The list is replaced, not appended to, so a reload leaves no duplicates.
				alMessages.clear();
				alMessages.addAll(mMessages);
				// Entry 0 only supplied the other person's id and name; dropping it keeps the list
				// in line with the transcript, which also leaves it out.
				if(!alMessages.isEmpty()) {
					alMessages.remove(0);
				}
				adapter.notifyDataSetChanged();
				message_text.setText(messages);
			}



		}
	}

	public void toast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
