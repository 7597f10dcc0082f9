package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.webservices.WebServiceChatMessage;
import com.calnemex.amoureuxv2.webservices.WebServiceFiche;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * La page chat (échanges binaires entre 2 utilisateurs)
 * 
 */
public class EcranChat extends AmxBaseActivity implements OnClickListener {
	// domaine XMPP des destinataires
	private static final String SERVICE_NAME = "jn1.chat.example";
	// informations sur les utilisateurs
	private String sUserId;
	private String sProfilId;
	private String sProfilPseudo;
	// liens graphique
	private EditText message;
	Button big_notifs;
	ImageView banner_icon;
	TextView tvNotifs, banner_text, tvDestinataire;
	Button send;
	Button banner_return_button;
	private IntentFilter intentFilter;
	private MessageReceiver messageReceiver;
	// discussion
	private ArrayList<ArrayList> alDiscussionCourante;
	private Handler m_handler;
	private List<String> m_discussionThread;
	private ChatAdapter m_discussionThreadAdapter;

	private Intent intent;
	NotificationTimer nt;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_test);
		try {
			// Insertion pub openx
			setOpenxUrl(3);
			new WebServicePub().execute();
			layoutPub = (LinearLayout) findViewById(R.id.pubChat);
		} catch (Exception e) {
			Log.w("EcranChat - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Chat Pub google " + e.getMessage(),
					false);
		}
		m_handler = new Handler();
		sUserId = AmoureuxApplication.ID;

		tvNotifs = (TextView) findViewById(R.id.banner_notificationText);
		banner_text = (TextView) findViewById(R.id.banner_text);
		tvDestinataire = (TextView) findViewById(R.id.txt_destinataire);

		big_notifs = (Button) findViewById(R.id.big_notifs);
		big_notifs.setOnClickListener(this);

		banner_return_button = (Button) findViewById(R.id.banner_return_button);
		banner_return_button.setOnClickListener(this);
		banner_icon = (ImageView) findViewById(R.id.banner_icon);

		/**
		 * Analyse de l'intent, recherche Id, nom
		 */

		intent = getIntent();
		// sProfilId is both the hmListChat key and the local part of the recipient address.
		sProfilId = intent.getStringExtra("id");
		sProfilPseudo = intent.getStringExtra("first_name");
		tvDestinataire.setText(sProfilPseudo);

		// On met en mémoire l'id du chat s'il y a une notification de nouveau
		// message
		AmoureuxAndroidActivity.cId = sProfilId;

		messageReceiver = new MessageReceiver();
		intentFilter = new IntentFilter("com.calnemex.amoureuxv2.REFRESH");

		/**
		 * Lien entre le message tapé et le profil destinaire
		 */
		message = (EditText) findViewById(R.id.message);

		/**
		 * Lien entre thread de discussion et réponse binaire
		 */
		ListView list = (ListView) findViewById(R.id.thread);
		// The adapter below is built on this same list object, so messages that saveMessage adds
		// through hmListChat show up after notifyDataSetChanged without rebuilding the adapter.
		if (AmoureuxAndroidActivity.hmListChat.get(sProfilId) == null) {
			AmoureuxAndroidActivity.hmListChat.put(sProfilId,
					new ArrayList<ArrayList>());
		}
		alDiscussionCourante = AmoureuxAndroidActivity.hmListChat.get(sProfilId);
		m_discussionThread = new ArrayList<String>();
		m_discussionThreadAdapter = new ChatAdapter(this, alDiscussionCourante);

		list.setAdapter(m_discussionThreadAdapter);
		m_discussionThreadAdapter.notifyDataSetChanged();

		/**
		 * Lien entre bonton envoyer et fonctionnalité
		 */
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);
		registerBaseActivityReceiver();
	}

	public void onStart() {

		// Slot 10 of nombre_notifications is the banner count. onClick tests the same slot.
		tvNotifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));

		mGaTracker.sendView("Ecran Chat_A");
		super.onStart();
		// Runs on every start, not only on creation.
		loadChat();
	}

	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so refreshes arrive only while the screen
		// is in the foreground and registrations stay paired.
		registerReceiver(messageReceiver, intentFilter);
	}

	public void onClick(View v) {
		if (v == big_notifs) {
			// With zero or fewer notifications, an informational dialog replaces opening the list.
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Lancement de la page listes notifications
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(EcranChat.this,
						EcranListeNotifications.class.getName());
				startActivity(intent);
			}
		} else if (v == banner_return_button) {
			// retour à l'écran précédent
			finish();
		} else if (v == send) {
			sendMessage();
		}

	}

	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
	}

	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Envoie un message au profil actuellement visualisé
	 */
	private void sendMessage() {
		Log.d("Chat ", "sendMessage ");
		// récup adresse complete dest
		String to = sProfilId + "@" + SERVICE_NAME;
		// récup message à envoyer
		String text = (message.getText().toString().trim());

		// The text is trimmed first, so whitespace-only input counts as empty. An empty message
		// shows the dialog. A non-empty message while disconnected, or before the chat service
		// has created the connection, shows the toast.
		if (!text.equals("") && AmoureuxAndroidActivity.xmpp != null
				&& AmoureuxAndroidActivity.xmpp.isConnected()) {
			// Création de l'objet Chat
			Message msg = new Message(to, Message.Type.chat);
			msg.setBody(text);
			Presence presence;

			// A presence of type available is sent before every message, not only once per
			// connection.
			presence = new Presence(Presence.Type.available);
			try {
				// force la présence
				AmoureuxAndroidActivity.xmpp.sendPacket(presence);
				// message
				AmoureuxAndroidActivity.xmpp.sendPacket(msg);
				// Ajoute le message dans le tchat

				saveMessage(sUserId, "Vous", text);

				// The field is cleared only after both packets were sent and the message was
				// saved. On failure the typed text stays in the field.
				message.setText("");

				// signale l'envoi du message au webservice
				WebServiceChatMessage wscm = new WebServiceChatMessage(
						sProfilId);
				// This runs inside the same try. An exception here still shows the "not sent"
				// toast, even though the packet has gone out and the message is already in the
				// thread.
				wscm.envoyer();
			} catch (Exception e) {
				Log.w("Ecran ChatOnline ", "Exception " + e.getMessage());

				Crashlytics.logException(e);
				mGaTracker
						.sendException("Ecran ChatOnline sendMessage "
								+ e.getMessage(), false);
				Toast.makeText(this.getApplicationContext(),
						R.string.chat_non_envoye, Toast.LENGTH_LONG).show();

			}

		} else if (text.equals("")) {
			// Si le chat est vide
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.message_entrer_reponse))
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this.getApplicationContext(),
					R.string.chat_non_envoye, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sauvegarde le message dans le thread de discussion
	 */
	private void saveMessage(String idSender, String nameSender, String texte) {
		// Each entry is a three-item list: index 0 sender id, 1 display name, 2 text.
		ArrayList<String> aMessageComplet = new ArrayList<String>();

		aMessageComplet.add(0, idSender);
		aMessageComplet.add(1, nameSender);
		aMessageComplet.add(2, texte);

		if (AmoureuxAndroidActivity.hmListChat.get(sProfilId) == null) {
			AmoureuxAndroidActivity.hmListChat.put(sProfilId,
					new ArrayList<ArrayList>());
		}
		AmoureuxAndroidActivity.hmListChat.get(sProfilId).add(aMessageComplet);
		alDiscussionCourante = AmoureuxAndroidActivity.hmListChat.get(sProfilId);
		m_discussionThreadAdapter.notifyDataSetChanged();

	}

	/**
	 * Rafraîchit l'affichage du chat à la réception d'un message
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Ne rafraîchit que si le message concerne le chat affiché
			if (intent.getAction().equals("com.calnemex.amoureuxv2.REFRESH")
					&& intent.getStringExtra("chatId").equals(
							AmoureuxAndroidActivity.cId)) {

				m_discussionThreadAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Affichage de l'historique du chat
	 * 
	 */

	public void loadChat() {
		// History is fetched only when this contact's list is missing or empty. If the profile
		// comes back null or any exception is thrown, the screen is closed.
		Log.w("Ecran ChatOnline ", "loadChat ");
		// Lorsque l'historique de chat est vide
		// => récupération du profil du correspondant
		if (AmoureuxAndroidActivity.hmListChat.get(sProfilId) == null
				|| AmoureuxAndroidActivity.hmListChat.get(sProfilId).isEmpty()) {

			// This is incremented every time the history is found empty, before the fetch and
			// whether or not it succeeds.
			AmoureuxAndroidActivity.chat_count++;

			// The profile is fetched in the background; the list is refreshed, or the screen
			// closed, back on the UI thread.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					Profil profil = null;
					try {
						Log.w("Ecran ChatOnline ", "loadChat try");
						WebServiceFiche wsf = new WebServiceFiche(sProfilId);
						profil = wsf.getProfil();
						if (profil != null) {
							// The profile is stored under its own "id" field, not under sProfilId.
							AmoureuxAndroidActivity.chat_profils.put(profil.getChamp("id"),
									profil);
							return true;
						} else {
							return false;
						}

					} catch (NullPointerException e) {
						Log.w("Ecran ChatOnline ", "NullPointerException "
								+ e.getMessage());
						Crashlytics.log(Log.ERROR, "Chat",
								"EcranChat - loadChat - NullPointerException - profil : "
										+ profil);
						Crashlytics.logException(e);
						mGaTracker.sendException("Ecran ChatOnline loadChat "
								+ e.getMessage(), false);
						return false;

					} catch (Exception e) {
						Log.w("Ecran ChatOnline ", "Exception " + e.getMessage());
						Crashlytics.logException(e);
						mGaTracker.sendException("Ecran ChatOnline loadChat "
								+ e.getMessage(), false);
						return false;

					}
				}

				@Override
				protected void onPostExecute(Boolean ok) {
					if (ok) {
						m_discussionThreadAdapter.notifyDataSetChanged();
					} else {
						finishActivity();
					}
				}
			}.execute();
		}
	}

	public void onConnectionChanged() {
		super.onConnectionChanged();
		// The chat service is restarted only when the network is up, xmpp exists and is not
		// connected. A null xmpp does nothing.
		if (AmoureuxApplication.isConnected && AmoureuxAndroidActivity.xmpp != null
				&& !AmoureuxAndroidActivity.xmpp.isConnected()) {

			// si ouverture connexion, on tente un restart du service de chat
			Intent service_intent = new Intent(this, ChatService.class);
			this.startService(service_intent);
		}
	}
}
