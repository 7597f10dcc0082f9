/*
 * Shows the user's inbox as a list that grows as it is scrolled. WebServiceWork fetches page 1
 * behind a progress dialog. NewWebServiceWork fetches each following page when the last row comes
 * into view. Both append what they get to messages_all, and loadMore then copies the next slice of
 * up to 20 entries into tmp, the list the adapter displays. PAGE, start, pagesLeft and loadingMore
 * are the paging state shared by these tasks and the scroll listener. Tapping a row opens the
 * conversation screen, and the adapter's delete callback asks for confirmation before removing a
 * row.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.webservices.WebServiceMessagerie;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EcranMessagerie extends AmxBaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MessageListAdapter.OnSupprClickedListener {

	int quantity = 20;
	int loadedPages = 0;
	/**
	 * Cleared by loadMore once a slice reaches the end of messages_all; while it is false,
	 * scrolling fetches nothing more.
	 */
	boolean pagesLeft = true;
	/**
	 * Index in messages_all where the next slice copied into tmp begins.
	 */
	int start = 0;
	int quantityActuelle = 0;
	/**
	 * Next page number to request. It is static, so every instance of this screen shares it;
	 * WebServiceWork resets it to 1 and each successful fetch advances it.
	 */
	public static int PAGE = 1;

	/**
	 * Size of messages_all, taken after each fetch; loadMore copies no further than this.
	 */
	int message_number;
	ArrayList<Mail> messages_all;
	Button retour;
	TextView notifs;
	ImageView imageNotif;
	ListView listViewMessages;
	/**
	 * Rows the adapter shows, so list positions from clicks and deletions index into this list,
	 * not into messages_all.
	 */
	ArrayList<Mail> tmp;
	MessageListAdapter adapter;
	ProgressDialog mProgressDialog;

	/**
	 * Starts true so scrolling cannot start a fetch before the first load finishes; loadMore
	 * clears it.
	 */
	boolean loadingMore = true;
	private boolean openMail = false;


	// *******************Creation***************//
	// création de l'activity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messagerie_inbox_layout);

		try {
			setOpenxUrl(3);
			new WebServicePub().execute();

			layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);

		} catch (Exception e) {
			Log.w("EcranHome - Pub google", "Exception : " + e.getMessage());
			mGaTracker.sendException("Ecran Messagerie Pub google "+e.getMessage(), false);
		}

		listViewMessages = (ListView) findViewById(R.id.listView1);
		retour = (Button) findViewById(R.id.banner_return_button);
		notifs = (TextView) findViewById(R.id.banner_notificationText1);
		imageNotif = (ImageView) findViewById(R.id.banner_notificationZone);
		// Index 10 of the shared notification counts is the one this banner shows.
		notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));

		retour.setOnClickListener(this);
		imageNotif.setOnClickListener(this);
		messages_all = new ArrayList<Mail>();
		tmp = new ArrayList<Mail>();
		adapter = new MessageListAdapter(EcranMessagerie.this, tmp);
		listViewMessages.setAdapter(adapter);
		listViewMessages.setOnScrollListener(this);
		listViewMessages.setOnItemClickListener(this);

		// First load; its result fills the list and clears loadingMore through loadMore.
		new WebServiceWork().execute();

		registerBaseActivityReceiver();
	}


	// destruction de l'activity
	public void onDestroy() {
		super.onDestroy();
	}

	public void onStart() {
		super.onStart();

		mGaTracker.sendView("Ecran Messagerie_A");

		onConnectionChanged();
		checkIfConnected();

	}

	public void onResume() {
		super.onResume();
		Log.d("TEST", "onResume "+openMail);
		openMail = false;
		adapter.notifyDataSetChanged();

	}

	/**
	 * Copies up to 20 entries from messages_all into tmp, starting at start, and skips any whose
	 * from_name is null, so a slice can add fewer than 20 rows. Example: with 45 entries and start
	 * 0, entries 0 to 19 are copied and start becomes 20. With 14 entries, the else branch copies
	 * 0 to 13 and clears pagesLeft.
	 */
	public void loadMore() {
		loadingMore = true;
		if (start + 20 <= message_number) {
			for (int i = start; i < start + 20; i++) {
				if (messages_all.get(i).from_name != null) {
					tmp.add(messages_all.get(i));
				}
			}
			start += 20;
		} else {
			for (int i = start; i < message_number; i++) {
				if (messages_all.get(i).from_name != null) {
					tmp.add(messages_all.get(i));
				}
			}
			// Reached whenever fewer than 20 entries remain past start, including none, so paging
			// stops here.
			pagesLeft = false;
		}
		setList();
		loadingMore = false;
	}

	public void setList() {
		adapter.notifyDataSetChanged();
	}

	// lors du clic sur un des boutons
	public void onClick(View v) {
		if (v == retour) {
			finish();
		}

		if(v == imageNotif) {
			// With no notifications, a dialog says so instead of opening the notification list.
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog alert = builder.create();
				//Display the dialog!
				alert.show();
			}
			else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(EcranMessagerie.this, EcranListeNotifications.class.getName());
				startActivity(intent);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("TEST", "onItemClick ");
		Intent i = new Intent(Intent.ACTION_VIEW);
		Mail m = tmp.get(position);
		i.putExtra("id", m.getId());
		i.putExtra("message",m.getMessage());
		i.setClassName(EcranMessagerie.this, EcranMessagerieReponse.class.getName());
		startActivity(i);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d("TEST", "Ecran Mess onScroll "+loadingMore+" / "+pagesLeft+" / "+tmp.size());
		if (!loadingMore && pagesLeft) {
			// True when the last row of tmp is on screen. loadingMore is set before the task
			// starts, so scroll events in the meantime do not start a second fetch.
			if (firstVisibleItem + visibleItemCount == tmp.size()) {
				Log.d("TEST", "Ecran Mess onScroll - more");
				loadingMore = true;
				new NewWebServiceWork().execute();
			}


		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * After the base class reload, fetches page 1 again; WebServiceWork resets PAGE and the paging
	 * state.
	 */
	protected void reloadPage() {
		super.reloadPage();
		new WebServiceWork().execute();
	}

	private class NewWebServiceWork extends AsyncTask<Void, Void, ArrayList<Mail>> {
		WebServiceMessagerie wsm;
		@Override
		protected void onPreExecute() {
			loadingMore = true;
		}

		@Override
		protected ArrayList<Mail> doInBackground(Void... arg0) {
			wsm = new WebServiceMessagerie();
			ArrayList<Mail> mMessages = wsm.getMessageList(PAGE);


			// Insert an empty entry every 6 items
			if (mMessages != null) {
				// Each index that is a nonzero multiple of 6 gets an empty Mail. Because the loop
				// reads the growing size, each insert shifts later items along. Example: 12
				// messages become 14 entries, with empty ones at indexes 6 and 12.
				for (int i = 0; i < mMessages.size(); i++) {

					if (i % 6 == 0 && i != 0) {
						Mail nativeAd = new Mail();
						mMessages.add(i, nativeAd);
					}
				}
			}

			return mMessages;
		}
		/**
		 * After Web Service return data we affect it in view
		 */
		@Override
		protected void onPostExecute(ArrayList<Mail> mMessages) {

			if (mMessages != null && wsm.error_code != AmoureuxApplication.ERROR_CONNECTION) {
				messages_all.addAll(mMessages);

			} else {
				// A failed fetch adds nothing and leaves the page and paging as they were, so the
				// next scroll asks for the same page again.
				if (wsm.error_code == AmoureuxApplication.ERROR_CONNECTION) {
					alertErreurConnexion();
				}
				loadingMore = false;
				return;
			}

			// Must be updated before loadMore, which bounds its copy by it.
			message_number = messages_all.size();
			mProgressDialog.dismiss();
			loadMore();
			setList();
			// Advanced only when the page came back, so the next scroll asks for the following page.
			PAGE++;
		}


	}
	private class WebServiceWork extends AsyncTask<Void, Void, ArrayList<Mail>> {
		WebServiceMessagerie wsm;
		@Override
		protected void onPreExecute() {
			Log.d("TEST", "WebServiceWork - onPreExecute");
			// Runs before doInBackground reads PAGE, so a fresh load always asks for page 1.
			PAGE = 1;
			mProgressDialog = ProgressDialog.show(EcranMessagerie.this, "Patientez...", "Chargement de vos messages.", true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected ArrayList<Mail> doInBackground(Void... arg0) {
			try {
				wsm = new WebServiceMessagerie();
				ArrayList<Mail> mMessages = wsm.getMessageList(PAGE);


				// Insert an empty entry every 6 items
				for (int i = 0; i < mMessages.size(); i++) {
					if (i % 6 == 0 && i != 0) {
						Mail nativeAd = new Mail();
						mMessages.add(i, nativeAd);
					}
				}

				return mMessages;
			}
			catch(Exception e) {
				Log.d("TEST", "WebServiceWork - Exception"+e.getMessage());
				return null;
			}
		}
		/**
		 * After Web Service return data we affect it in view
		 */
		@Override
		protected void onPostExecute(ArrayList<Mail> mMessages) {
			try {
				mProgressDialog.dismiss();
			}
			catch(Exception e) {

			}
			// Replaces everything fetched so far, so a reload does not append to the old pages.
			messages_all.clear();
			// A reload shows the list again from its first row.
			tmp.clear();
			start = 0;
			pagesLeft = true;
			if (mMessages != null) {
				messages_all.addAll(mMessages);

			}
			if (wsm.error_code == AmoureuxApplication.ERROR_CONNECTION) {
				alertErreurConnexion();
			}

			message_number = messages_all.size();
			// Runs even on an empty result: with zero entries it copies nothing, clears pagesLeft
			// and clears loadingMore.
			loadMore();
			setList();
			// PAGE was 1, so the next scroll asks for page 2.
			PAGE++;
		}
	}

	@Override
	public void onSupprClicked(final int position) {
		Log.d("TEST", "onSupprClicked "+tmp.get(position).response_id+" / "+tmp.get(position).toString());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.supprimer_message_alert).setCancelable(true)
				.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new DeleteMessageWork().execute(position);

					}
				});


		AlertDialog alert = builder.create();
		//Display the dialog!
		alert.show();
	}

	private class DeleteMessageWork extends AsyncTask<Integer, Void, JSONObject> {
		int position = -1;
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(EcranMessagerie.this, getString(R.string.patientez), getString(R.string.message_chargement), true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected JSONObject doInBackground(Integer... pos) {

			// The row's response_id identifies the message to delete; position is kept for
			// onPostExecute.
			String rid = tmp.get(pos[0]).response_id;
			position = pos[0];
			WebServiceMessagerie wsm = new WebServiceMessagerie();
			Log.d("TEST", "del message "+rid);
			return wsm.deleteMessage(rid);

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

			try {
				// Only a reply with code and without error_code is examined further. A code other
				// than 200 shows nothing, while a missing reply, a missing code or an error_code
				// shows the generic error toast.
				if(retour != null && !retour.has("error_code") && retour.has("code")) {
					String code = retour.getString("code");
					if(code.equals("200")) {
						toast(getString(R.string.message_delete_ok));
						// Only the displayed row is removed, and rows after it shift down by one;
						// messages_all still holds the entry.
						tmp.remove(position);
						adapter.notifyDataSetChanged();
					}

				}
				else {
					toast(getString(R.string.messageErreur));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}


	}

	public void toast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
