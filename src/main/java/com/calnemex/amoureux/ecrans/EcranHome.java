/*
 * Home screen of a logged-in user. It links a grid of image buttons to the list screens, shows
 * badge counts fetched in the background, and handles logout and push registration. onCreate binds
 * the views, sends the user to EcranDeConnexion when no user is set, copies a cached GPS fix into
 * the static coordinates of AmoureuxAndroidActivity, and registers with Google Cloud Messaging
 * when no valid stored id exists. Each onStart runs GetInfoStartWork, which may replace the screen
 * with EcranClose. Each connected onResume runs GetNotifsWork, whose result reaches
 * afficherNotifications, and asks for one GPS fix that onLocationChanged or onPause cancels.
 */
package com.calnemex.amoureux.ecrans;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calnemex.amoureux.base.BaseActivity;
import com.calnemex.amoureux.base.EcranLoggedActivity;
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.EcranClose;
import com.calnemex.amoureuxv2.EcranJaimeJaimePas;
import com.calnemex.amoureuxv2.EcranMenuPreferences;
import com.calnemex.amoureuxv2.EcranMessagerie;
import com.calnemex.amoureuxv2.EcranNoterApplication;
import com.calnemex.amoureuxv2.EcranPlusFonctions;
import com.calnemex.amoureuxv2.EcranphotoTest;
import com.calnemex.amoureuxv2.NotificationTimerTest;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.lazylist.EcranAutourdemoi;
import com.calnemex.amoureuxv2.lazylist.EcranListeAutorisations;
import com.calnemex.amoureuxv2.lazylist.EcranListeChat;
import com.calnemex.amoureuxv2.lazylist.EcranListeFavoris;
import com.calnemex.amoureuxv2.lazylist.EcranListeFlashs;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.lazylist.EcranListeRecherche;
import com.calnemex.amoureuxv2.lazylist.EcranListeVisites;
import com.calnemex.amoureuxv2.services.GcmIntentService2;
import com.calnemex.amoureuxv2.utils.Consts;
import com.calnemex.amoureuxv2.webservices.WebServiceKeyNew;
import com.calnemex.amoureuxv2.webservices.WebServiceNombreElement;
import com.calnemex.amoureuxv2.webservices.WebServiceNombreMembres;
import com.calnemex.amoureuxv2.webservices.WebServiceNotifsPush;
import com.calnemex.amoureuxv2.webservices.WebServiceStart;

import java.io.IOException;

/**
 * Ecran d'accueil
 *
 */
public class EcranHome extends EcranLoggedActivity implements  LocationListener{

	static int EcranHome_nbr_notification ;

	String regid;
	GoogleCloudMessaging gcm;
	Context context ;
	/**
	 * Count of online members, written by GetNotifsWork from its background thread and read by
	 * afficherNotifications; it stays null until a fetch succeeds.
	 */
	Integer nbrUsersOnline;
	/**
	 * versionCode of the installed package, read in onCreate; getRegistrationId and
	 * storeRegistrationId unbox it, so both must run after that read.
	 */
	Integer versioncode ;

	ImageView visites,favoris,flashs,preferences,recherche,chat,messagerie,photos,plusFcts,like,around,autorisation;
	ImageView imgDeconnexion ;
	Button notifs, deconnexion;
	TextView visites_notifs,messages_notifs,favoris_notifs,flashs_notifs,chats_notifs;

	/**
	 * Per-type counts from WebServiceNombreElement, set only by GetNotifsWork.onPostExecute; while
	 * it is null, afficherNotifications changes no badge.
	 */
	int element_count[] ;

	int nombre_visites,nombre_messages,nombre_favoris,nombre_flashs;
	/**
	 * Holds the shared AmoureuxAndroidActivity.nombre_notifications array; afficherNotifications
	 * reloads it from there on each call, so any value stored here beforehand is replaced before
	 * use.
	 */
	int notification_tab[] ;

	/**
	 * Always the GPS provider, set in onCreate and reused by onResume when it requests updates.
	 */
	private String provider;
	private NotificationTimerTest  ntBis ;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("NEW","Home onCreate");
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.ecranhomelayout);

		// receveurNotif is a field of the parent class; onResume hands it to
		// AmoureuxAndroidActivity as the shared notification target, and onClick treats it like
		// the notifications button.
		receveurNotif = (TextView) findViewById(R.id.textNotification);

		visites_notifs	= (TextView)  findViewById(R.id.txtHomeVisitsNotifs);
		messages_notifs	= (TextView)  findViewById(R.id.txtHomeMailsNotifs);
		favoris_notifs	= (TextView)  findViewById(R.id.txtHomeFavsNotifs);
		flashs_notifs	= (TextView)  findViewById(R.id.txtHomeFlashsNotifs);
		chats_notifs	= (TextView)  findViewById(R.id.txtHomeChatNotifs); 

		photos = (ImageView) findViewById(R.id.btnHomeAide);
		visites = (ImageView) findViewById(R.id.btnHomeVisits);
		favoris = (ImageView) findViewById(R.id.btnHomeFavs);
		flashs =  	(ImageView) findViewById(R.id.btnHomeFlash);
		preferences = (ImageView) findViewById(R.id.btnHomeSettings);
		recherche = (ImageView) findViewById(R.id.btnHomeSearch);
		chat =  	(ImageView) findViewById(R.id.btnHomeChat);
		messagerie =  (ImageView) findViewById(R.id.btnHomeMails);
		like =  	(ImageView) findViewById(R.id.btnHomeLike);
		autorisation =  	(ImageView) findViewById(R.id.btnHomeAuth);
		around =  (ImageView) findViewById(R.id.btnHomeAroundme);

		imgDeconnexion =  (ImageView) findViewById(R.id.btnHomeDeconnexion);

		notifs = (Button) findViewById(R.id.notifs_button);
		deconnexion = (Button) findViewById(R.id.deconexion);
		plusFcts = (ImageView) findViewById(R.id.btnHomePlus);

		// Every button sends its clicks to onClick, which tells them apart by comparing the view
		// reference with these fields, so a view not kept in a field here opens nothing.
		photos.setOnClickListener(this);
		receveurNotif.setOnClickListener(this);
		visites.setOnClickListener(this);
		favoris.setOnClickListener(this);
		flashs.setOnClickListener(this);
		preferences.setOnClickListener(this);
		recherche.setOnClickListener(this);
		chat.setOnClickListener(this);
		messagerie.setOnClickListener(this);
		plusFcts.setOnClickListener(this);
		notifs.setOnClickListener(this);
		deconnexion.setOnClickListener(this);
		imgDeconnexion.setOnClickListener(this);
		like.setOnClickListener(this);
		autorisation.setOnClickListener(this);
		around.setOnClickListener(this);

		// Without a logged user the login screen is opened on top; this activity is not finished,
		// so it stays in the back stack beneath it.
		if(AmoureuxApplication.USER==null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranDeConnexion.class.getName());
			startActivity(intent);
		}

		// Get the location manager
		AmoureuxAndroidActivity.locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// Use the GPS provider
		provider = LocationManager.GPS_PROVIDER;
		// getLastKnownLocation returns null when there is no cached GPS fix; the static
		// coordinates then keep their earlier values until a live fix arrives after onResume.
		Location location = AmoureuxAndroidActivity.locationManager.getLastKnownLocation(provider);
		// Initialize the location fields
		if(location!=null){ onLocationChanged(location); } 

		// Notifications push
		try {
			// The versionCode is saved with the push registration id, and a changed code makes
			// getRegistrationId treat that id as stale. The activity cannot go on without its own
			// package info, so the checked exception is rethrown as unchecked.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versioncode = pinfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}

		// A registration is requested only when none is stored or the app version changed, because
		// getRegistrationId returns "" in both cases, and only with a logged user, whose sex is sent
		// with it: without one, the Home opened after the login above registers.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			if (regid.isEmpty() && AmoureuxApplication.USER!=null) {
				new RegisterInBackgroundTask().execute();
			}
			else if (!regid.isEmpty())
			{
				Log.i("NotifsPush", "Registration found");
			}
		} else {
			Log.i("NotifsPush", "No valid Google Play Services APK found.");
		}

		// Invitation à noter l'application une fois la date de rappel passée (EcranDeConnexion la fixe,
		// EcranNoterApplication la repousse ou coupe rappelVote)
		if (sp.getBoolean("rappelVote", false) && sp.getLong("dateRappelVote", 0L) < System.currentTimeMillis())
			startActivity(new Intent(this, EcranNoterApplication.class));
	}

	@Override
	public void onStart()
	{
		super.onStart();

		mGaTracker.sendView("Ecran Home_A");

		// Runs on every start, including returns from other screens, so the server's closing
		// notice is checked each time the home becomes visible again.
		new GetInfoStartWork().execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		/*
		 * Le TextView de cette classe devient la cible des notifications
		 */
		AmoureuxAndroidActivity.notifs_text = receveurNotif;

		// connecting is inherited state; while it is true, nothing is fetched here, and
		// afterLogWork repeats the count fetch and ad zone setup.
		if(isConnected() && (!connecting))
		{
			new GetNotifsWork().execute();

			if(AmoureuxApplication.USER!=null)
				setOpenxUrl(Consts.OPENX_ZONE_HOME);

			try
			{
				new BaseActivity.WebServicePub().execute();

				/*
				 * Encart PUB
				 */
				layoutPub = (LinearLayout)findViewById(R.id.pubHome);

			}
			catch(Exception ex)
			{
				Log.w("EcranHome - Pub google","Exception : "+ex.getMessage());
				AmoureuxAndroidActivity.mGaTracker.sendException("Ecran Home Pub google "+ex.getMessage(), false);
			}

			if(AmoureuxAndroidActivity.locationManager!=null)
			{
				// Updates are requested only when GPS is enabled. 400 ms and 1 m are the minimum
				// time and distance between updates, but onLocationChanged removes the listener
				// after the first fix, so each resume yields at most one position.
				if (AmoureuxAndroidActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) 
					AmoureuxAndroidActivity.locationManager.requestLocationUpdates(provider, 400 , 1, this);
			}
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// No fix before leaving: the request stops here, onResume makes it again.
		if(AmoureuxAndroidActivity.locationManager!=null)
			AmoureuxAndroidActivity.locationManager.removeUpdates(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}



	/*************************************** LOCATION LISTENER **************************************/
	@Override
	public void onLocationChanged(Location location) {
		// Writes the fix into the app-wide static coordinates and unregisters at once, so each
		// request delivers a single position.
		AmoureuxAndroidActivity.latitude = (location.getLatitude());
		AmoureuxAndroidActivity.longitude = (location.getLongitude());
		AmoureuxAndroidActivity.locationManager.removeUpdates(this);
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/*********************************** FIN LOCATION LISTENER **************************************/




	@Override
	public void onClick(View v) {

		// Each click first checks connectivity and then the session key; only when both pass does
		// the view comparison below choose a destination screen.
		if(!isConnected())
		{
			afficheDialogConnexion();
		}
		else
		{
			// An empty or null key means the session is lost: whatever was clicked, the login
			// screen opens and the notification timer stops.
			if((AmoureuxApplication.KEY=="")||(AmoureuxApplication.KEY==null))
			{
				Toast.makeText(this, R.string.messageErreurCrash, Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranDeConnexion.class.getName());
				startActivity(intent);

				AmoureuxAndroidActivity.stopNotificationTimer();
			}
			else
			{

				/*********** Intent NOTIFICATION *************/
				if((v==notifs)||(v==receveurNotif))
				{
					/*
					 * Ouvre la liste des notifications s'il y en a
					 */
					if(AmoureuxAndroidActivity.nombre_notifications[10]<=0)
					{
						// Reached when slot 10 of the shared notification array is zero or
						// negative; the single button of this non-cancelable dialog only dismisses
						// it.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.aucuneNotification)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return;
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						// A positive slot 10 opens the notification list.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(this,EcranListeNotifications.class.getName());
						startActivity(intent);
					}

					// FIN Intent NOTIFICATION *************/
				}
				else if((v==imgDeconnexion)||(v==deconnexion))
				{

					// stay_connected is set to 0 and the stored push id is removed, so the next
					// onCreate with a logged user finds no id and registers again.
					pref_editor.putInt("stay_connected", 0);
					pref_editor.commit();
					deleteRegistrationId();

					try {
						// DeconnectUser's onPreExecute runs inside execute on this thread, so the
						// timer is stopped and the push notification cleared before finish(); the
						// server logout then runs after this activity is gone.
						new DeconnectUser().execute();
					}
					catch(Exception ex)
					{
						Log.w("Ecran Home Deconnexion","Exception "+ex.getMessage());
						mGaTracker.sendException("Ecran Home DeconnectUser "+ex.getMessage(), false);
						// If starting the logout task throws, every activity is closed instead of
						// only this one.
						closeAllActivities();
					}

					// finish() comes before the login screen opens, so the home does not stay
					// beneath it.
					finish();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranDeConnexion.class.getName());
					startActivity(intent);

				}
				else if(v==autorisation)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeAutorisations.class.getName());
					startActivity(intent);
				}
				else if(v==visites)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeVisites.class.getName());
					startActivity(intent);
				}

				else if(v==favoris)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeFavoris.class.getName());
					startActivity(intent);
				}

				else if(v==flashs)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeFlashs.class.getName());
					startActivity(intent);
				} 

				else if(v==recherche)
				{	 
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeRecherche.class.getName());
					startActivity(intent);
				}
				else if(v==chat)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranListeChat.class.getName());
					startActivity(intent);
				}
				else if(v==messagerie)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranMessagerie.class.getName());
					startActivity(intent);
				}
				else if(v==photos)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranphotoTest.class.getName());
					startActivity(intent);
				}
				else if(v==preferences)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranMenuPreferences.class.getName());
					startActivity(intent);
				}
				else if(v==like)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranJaimeJaimePas.class.getName());
					startActivity(intent);
				}

				else if(v==around)
				{			 
					// The nearby list needs GPS. When GPS is off, a cancelable dialog offers only
					// a shortcut to the location settings, and the list does not open.
					if (!AmoureuxAndroidActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.message_GPS_desactive)
						.setCancelable(true)
						.setNeutralButton(R.string.open_settings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The settings screen is started with FLAG_ACTIVITY_NEW_TASK, so
								// it opens in its own task from the dialog callback.
								Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(myIntent);
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					} 
					else
					{

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(this,EcranAutourdemoi.class.getName());
						startActivity(intent);
					}


				}

				else if(v==plusFcts)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(this,EcranPlusFonctions.class.getName());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Repeats the count fetch and ad zone choice that onResume skipped while connecting was true.
	 */
	@Override
	public void afterLogWork() 
	{
		super.afterLogWork();

		new GetNotifsWork().execute();

		if(AmoureuxApplication.USER!=null)
			setOpenxUrl(Consts.OPENX_ZONE_HOME);
	}

	@Override
	public void doIsConnected()
	{
		super.doIsConnected();
	}

	@Override
	public void doIsNotConnected()
	{
		super.doIsNotConnected();
	}

	@Override
	public void onBackPressed()
	{	
		// Two back presses within 4000 ms close all activities. Example: a first press at t=10000
		// shows the toast and stores 10000; a press at 12000 fails the test 10000 < 8000 and
		// closes, while a press at 15000 passes 10000 < 11000 and only shows the toast again.
		if (AmoureuxAndroidActivity.lastBackPressTime < System.currentTimeMillis() - 4000)
		{
			AmoureuxAndroidActivity.toast = Toast.makeText(this, getString(R.string.pour_quitter_application), 4000);
			AmoureuxAndroidActivity.toast.show();
			AmoureuxAndroidActivity.lastBackPressTime = System.currentTimeMillis();
		} 

		else
		{
			if (AmoureuxAndroidActivity.toast != null)
			{
				AmoureuxAndroidActivity.toast.cancel();
			}

			closeAllActivities();
		}
	}


	/**
	 * Sets each badge's colour and number. A positive new-item count for visits (slot 0) or
	 * flashes (slot 3) turns the badge red with that count; otherwise it is gray with
	 * element_count slot 1 or 3. Messages turn orange when element_count[4] is positive, else gray
	 * with element_count[5]. Favourites are always gray with element_count[2].
	 */
	public void afficherNotifications() {
		Log.d("EcranHome","afficherNotifications");

		// Reloaded from the shared array on every call, so any change to that array shows at the
		// next call without a new fetch.
		notification_tab = AmoureuxAndroidActivity.nombre_notifications;

		// Nothing is drawn until both arrays exist; a failed count fetch leaves element_count null
		// and the badges unchanged.
		if ((notification_tab != null)&&(element_count != null))
		{
			/* Gestion de l'affichage des notifs */
			if (notification_tab[0]>0)
			{		
				visites_notifs.setBackgroundColor(Color.RED);
				visites_notifs.setText(Integer.toString(notification_tab[0])); 
			}
			else
			{
				visites_notifs.setBackgroundColor(Color.GRAY);
				visites_notifs.setText(Integer.toString(element_count[1])); 
			}

			if (element_count[4]>0)
			{			
				messages_notifs.setBackgroundColor(getResources().getColor(R.color.Orange));
				messages_notifs.setText(Integer.toString(element_count[4])); 
			}
			else
			{
				messages_notifs.setBackgroundColor(Color.GRAY);
				messages_notifs.setText(Integer.toString(element_count[5])); 
			}

			if (notification_tab[3]>0)
			{			
				flashs_notifs.setBackgroundColor(Color.RED);
				flashs_notifs.setText(Integer.toString(notification_tab[3])); 
			}
			else
			{
				flashs_notifs.setBackgroundColor(Color.GRAY);
				flashs_notifs.setText(Integer.toString(element_count[3])); 
			}

			favoris_notifs.setBackgroundColor(Color.GRAY);
			favoris_notifs.setText(Integer.toString(element_count[2])); 
			// The online count replaces the chat badge text only when it is positive; otherwise
			// the badge keeps its earlier text.
			if (nbrUsersOnline!=null && nbrUsersOnline>0)
			{
				chats_notifs.setText(Integer.toString(nbrUsersOnline));
			}
		}
	}

	/**
	 * Fetches the per-type counts and the online count off the UI thread, then publishes them
	 * through onPostExecute. afficherNotifications takes the notification counts from the shared
	 * array itself.
	 */
	private class GetNotifsWork extends AsyncTask<Void, Void, Void>{

		int element_count[];
		int nombre_notifications[];

		@Override
		protected void onPreExecute() {}

		protected Void doInBackground(Void... params)
		{
			try {
				WebServiceNombreElement wsne = new WebServiceNombreElement();
				// An exception stops the try early. If it comes from the element counts,
				// element_count stays null and nbrUsersOnline keeps its old value; if it comes
				// from the member count, the element counts fetched just before are still kept.
				element_count = wsne.getCountArray();

				WebServiceNombreMembres wsnm = new WebServiceNombreMembres();
				nbrUsersOnline = wsnm.getNombre();
			}
			catch(Exception ex)
			{
				Log.w("GetNotifsWork Exeption Home", "e : "+ex.getMessage());
				mGaTracker.sendException("EcranHome GetNotifsWork "+ex.getMessage(), false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) 
		{
			// Copied on the UI thread, so the badge views are only touched there; a null from a
			// failed fetch also replaces earlier counts, which hides nothing but stops
			// afficherNotifications from redrawing.
			EcranHome.this.element_count = element_count;
			EcranHome.this.notification_tab = nombre_notifications;
			afficherNotifications(); 
		}
	}

	/**
	 * Ends the server session. onPreExecute stops the periodic notification timer and removes the
	 * push notification with GcmIntentService2.NOTIFICATION_ID, then the background step sends the
	 * key to the logout service.
	 */
	private class DeconnectUser extends AsyncTask<Void, Void, Void>{
		String codeRetour;

		@Override
		protected void onPreExecute() 
		{
			AmoureuxAndroidActivity.stopNotificationTimer();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(GcmIntentService2.NOTIFICATION_ID);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("TEST EcranHome", "Deconnexion - doInBackground");
			WebServiceKeyNew wsk = new WebServiceKeyNew();
			// The key is sent before it is cleared; once it is empty, this screen's onClick treats
			// the session as lost.
			wsk.deconnexion(AmoureuxApplication.KEY);

			AmoureuxApplication.KEY = "";

			// stay_connected is written and committed again here, this time from the background
			// thread.
			pref_editor.putInt("stay_connected", 0);
			pref_editor.commit();

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			Log.d("TEST EcranHome", "Deconnexion - onPostExecute");

		}
	}

	/**
	 * Asks the start service for a status map. When result is OK and url is not empty, the home is
	 * replaced by EcranClose, which receives titre, contenu and url as extras. A non-empty map
	 * that lacks result or url, or has another result, leaves the screen as it is.
	 */
	private class GetInfoStartWork extends AsyncTask<Void, Void, ArrayMap<String, String>>{
		WebServiceStart wsk;

		@Override
		protected ArrayMap<String, String> doInBackground(Void... params) {
			// wsk is kept in a field so onPostExecute can read its error_code after the call.
			wsk = new WebServiceStart();
			return wsk.getInfos();
		}

		@Override
		protected void onPostExecute(ArrayMap<String, String> infos) {
			Log.d("START", "post "+getClass().getName()+" - "+infos);

			if((infos!=null)&&(infos.size()>0))
			{
				if((infos.get("result")!=null)&&((infos.get("url")!=null)))
				{
					if(infos.get("result").equalsIgnoreCase("OK")&&(!infos.get("url").isEmpty()))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClassName(EcranHome.this, EcranClose.class.getName());
						intent.putExtra("titre", infos.get("titre"));
						intent.putExtra("contenu", infos.get("contenu"));
						intent.putExtra("url", infos.get("url"));
						startActivity(intent);

						EcranHome.this.finish();
					}
				}
			}
			else
			{
				// A null or empty map shows the connection message when the service reported
				// ERROR_CONNECTION, and the generic error message otherwise.
				if(wsk.error_code==AmoureuxApplication.ERROR_CONNECTION)
					Toast.makeText(EcranHome.this, R.string.messageErreurConnection, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(EcranHome.this, R.string.messageErreur, Toast.LENGTH_LONG).show();
			}
		}
	}

	/******************************* Notifications Push **********************************/
	private class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Used only for the log line; it holds either the success text or the IOException message.
		 */
		String msg = "";

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// gcm is normally set in onCreate before this task starts; the null check obtains
				// it when it was not.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				// register blocks on the network, so it runs here. The new id goes to the app
				// server with the user's sex. If register throws, regid keeps its earlier value,
				// which is empty when the task was started from onCreate.
				regid = gcm.register(Consts.GCM_SENDER_ID);
				msg = "Device registered";
				// Envoi de l'identifiant d'enregistrement au serveur
				WebServiceNotifsPush wsn = new WebServiceNotifsPush();
				wsn.sendRegistrationId(regid,AmoureuxApplication.USER.getSex());

			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			Log.i("NotifsPush", "RegisterInBackgroundTask msg " + msg);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Stores whatever regid holds, on the UI thread. After a failed register that is the
			// empty id, so the next getRegistrationId returns empty and a new registration is
			// tried.
			storeRegistrationId(regid);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns false in both failure branches, so no registration is tried; on an unsupported
		// device the home screen is also finished.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						Consts.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("NotifsPush", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(Consts.GCM_PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("NotifsPush", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the registration ID must be renewed.
		int registeredVersion = prefs.getInt(Consts.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != versioncode) {
			Log.i("NotifsPush", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// The registration ID is persisted in shared preferences.
		return getSharedPreferences(EcranHome.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	private void storeRegistrationId(String regId) {
		Log.i("NotifsPush", "storeRegistrationId");
		final SharedPreferences prefs = getGcmPreferences(context);
		Log.i("NotifsPush", "Saving regId on app version " + versioncode);
		SharedPreferences.Editor editor = prefs.edit();
		// The id and the version it was obtained with are written together, so getRegistrationId
		// can detect a stale id.
		editor.putString(Consts.GCM_PROPERTY_REG_ID, regId);
		editor.putInt(Consts.PROPERTY_APP_VERSION, versioncode);
		editor.commit();
	}

	/**
	 * Deletes the registration ID.
	 */
	private void deleteRegistrationId() {
		Log.i("NotifsPush", "deleteRegistrationId");
		final SharedPreferences prefs = getGcmPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the id is removed. The stored version stays, but getRegistrationId checks the id
		// first and returns empty without reading the version.
		editor.remove(Consts.GCM_PROPERTY_REG_ID);
		editor.commit();
	}

	/******************************* Fin Notifications Push **********************************/

}
