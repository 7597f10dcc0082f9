/*
 * Shows one member's photo full screen: either a single public photo or a browsable series of
 * private ones. The intent's "private" flag picks the mode for the profile in its "id" extra.
 * onCreate starts the ad request, wires the views and launches ConnectWork, which looks up the
 * photo URL or the private URL array off the main thread and hands the first URL to
 * BitmapDownloader for the photo view. Next and prev clicks run DownloadPhoto, which moves
 * countPhoto through the tabPhotosPrivees array that ConnectWork filled, so navigation depends on
 * ConnectWork having finished. onResume starts a notification timer and onPause stops it.
 */
package com.calnemex.amoureuxv2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.utils.BitmapDownloader;
import com.calnemex.amoureuxv2.webservices.WebServicePhoto;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class EcranPhoto extends AmxBaseActivity implements View.OnClickListener{

	TextView 	title;
	TextView 	text;
	TextView 	notification_text;
	Button 		return_button;
	Button		prev, next;
	ImageView	photo, icon;
	TextView	next_text;
	ImageView	prev_text;
	NotificationTimer nt;
	ProgressBar pb;
	private Intent intent;
	int screenWidth, screenHeight;

	Button notifs;

	/**
	 * Read from the intent's "private" extra, default false; ConnectWork uses it to choose between
	 * the private URL list and the single public photo.
	 */
	boolean voirPrivee;

	/**
	 * Index of the private photo on screen; ConnectWork sets it to 0 when the private array has
	 * entries, and each DownloadPhoto run moves it by one.
	 */
	Integer countPhoto;
	static Profil profil;
	TextView	titre;
	/**
	 * Private photo URLs from the web service, in display order; it stays null for public viewing.
	 */
	String[] tabPhotosPrivees;

	String ficheId;
	boolean asAcces;

	String links;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout);
		Log.d("Test","EcranPhoto");

		// Any exception from the ad setup is logged and sent to the tracker, so the rest of the
		// screen is still built.
		try{
			setOpenxUrl(3);
			new 	WebServicePub().execute();
			layoutPub	= 	(LinearLayout)findViewById(R.id.linearLayout4);
			
		}catch(Exception e)
		{
			Log.w("EcranHome - Pub google","Exception : "+e.getMessage());
			mGaTracker.sendException("Ecran Photo Pub google "+e.getMessage(), false);
		}

		pb = (ProgressBar)findViewById(R.id.progressBar2);
		photo = (ImageView)findViewById(R.id.photo);
		photo.setOnClickListener(this);
		pb.bringToFront();
		// The progress bar shows from the start and is hidden by ConnectWork.onPostExecute once
		// the URL lookup ends.
		pb.setVisibility(View.VISIBLE);

		next = (Button)findViewById(R.id.btn_next);
		next.setOnClickListener(this);

		prev = (Button)findViewById(R.id.btn_prev);
		prev.setOnClickListener(this);

		intent = getIntent();

		title = (TextView)findViewById(R.id.banner_text);
		title.setText(intent.getStringExtra("pseudo"));

		ficheId = intent.getStringExtra("id");
		voirPrivee = intent.getBooleanExtra("private", false);


		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize only exists from API level 13 (HONEYCOMB_MR2), so older levels read the
		// width with getWidth.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR2){
			screenWidth =display.getWidth();             //deprecated
		}else{
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}

		// loadBanner looks up notification_text, which onResume reads right after creation, so it
		// has to run here.
		loadBanner();
		new ConnectWork().execute();
		registerBaseActivityReceiver();
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mGaTracker.sendView("Ecran Photo_A");
	}

	private class ConnectWork extends AsyncTask<Void, Void, Void> {

		Bitmap bmp;


		@Override
		protected void onPreExecute()
		{
		}


		@Override
		protected Void doInBackground(Void... params) {


			WebServicePhoto	wsp = new WebServicePhoto();
			String url = null;
			// Only the first private URL is downloaded at this point. A null or empty result
			// leaves url null, so nothing is downloaded and countPhoto is not set.
			if(voirPrivee){
				tabPhotosPrivees = wsp.getPrivatePhotos(ficheId);

				if(tabPhotosPrivees != null && tabPhotosPrivees.length >0){
					url = tabPhotosPrivees[0];
					countPhoto = 0;
				}

			}
			else
			{
				// The public path asks the service for one URL and leaves tabPhotosPrivees null.
				url = wsp.getPhoto(ficheId, "200");
			}
			if(url!=null){
				Log.d("Ecranphoto", "dl photo "+url);
				BitmapDownloader task = new BitmapDownloader();
				task.download(url, photo);
			}
			else
			{
				Log.w("DebugPhoto","L'url de la photo n'existe pas."+url);
			}
			return null;
		}


		/**
		 * Runs on the main thread after the lookup. next appears only when there are at least two
		 * private URLs: a three-entry array shows next, while prev keeps the visibility the layout
		 * gives it.
		 */
		protected void onPostExecute(Void result)
		{			
			pb.setVisibility(View.GONE);
			if(tabPhotosPrivees != null && tabPhotosPrivees.length >1)    			
				next.setVisibility(View.VISIBLE);
		}
	}


	private class DownloadPhoto extends AsyncTask<Void, Void, Void> {

		Bitmap bmp;

		/**
		 * True steps forward; onClick sets it to false for prev before execute, so that task steps
		 * back.
		 */
		Boolean bNextPhoto = true;
		protected void onPreExecute()
		{
			pb.bringToFront();
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.d("Test","EcranPhoto2");
			if(bNextPhoto)
				countPhoto++;
			else
				countPhoto--;
			
			
			// The index is used only inside the array. With 3 URLs, countPhoto 2 passes because 3
			// >= 2+1, while 3 fails and nothing is downloaded. A null entry is skipped as well.
			if(countPhoto > -1 && tabPhotosPrivees !=null && tabPhotosPrivees.length >= countPhoto+1
					&& tabPhotosPrivees[countPhoto] != null)
			{
				String url = tabPhotosPrivees[countPhoto];

				if(url!=null){
					Log.d("Test", "dl photo");
					BitmapDownloader task = new BitmapDownloader();
					task.download(url, photo);
				}
				else
				{
					Log.w("DebugPhoto","L'url de la photo n'existe pas.");
				}
			}
			return null;
		}

		protected void onPostExecute(Void result)
		{			
			pb.setVisibility(View.GONE);
			// prev shows only past the first photo. next is hidden once the index reaches the last
			// entry (length-1) and shown before it.
			if(countPhoto > 0)
			{
				prev.setVisibility(View.VISIBLE);
			}
			else
			{
				prev.setVisibility(View.INVISIBLE);
			}
			if(countPhoto < tabPhotosPrivees.length-1)
			{
				next.setVisibility(View.VISIBLE);
			}
			else
			{
				next.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches and fully decodes an image synchronously, so it has to run off the main thread.
	 * Connect and read each time out after AmoureuxApplication.TIMEOUT_VAL milliseconds. It
	 * returns null when the connection fails, times out or the stream can't be decoded; failures
	 * are logged and sent to the tracker.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
			connection.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);

			connection.setDoInput(true);
			connection.connect();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			myBitmap = BitmapFactory.decodeStream(connection.getInputStream(),null,options);

			Log.d("Test","myBitmap : "+options.outHeight);

		} catch (SocketTimeoutException ste)
		{
			Log.w("Ecranphoto", "SocketTimeoutException "+ ste.getLocalizedMessage());
			mGaTracker.sendException("Ecranphoto SocketTimeoutException "+ ste.getMessage(), false);
		}
		catch (IOException e) {
			Log.w("Ecranphoto", "Exception "+ e.getLocalizedMessage());
			mGaTracker.sendException("Ecranphoto IOException "+ e.getMessage(), false);
		}
		return myBitmap;
	}


	public void onClick(View v)
	{
		if(v==next)
		{
			DownloadPhoto dpTask = new DownloadPhoto();
			dpTask.execute();


		}
		else if(v==prev)
		{
			DownloadPhoto dpTask = new DownloadPhoto();
			dpTask.bNextPhoto = false;
			dpTask.execute();
		}
		else if(v==notifs)
		{

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, EcranListeNotifications.class.getName());
			startActivity(intent);
		}
		else if ( v == return_button ||  v == photo)
		{
			finish();
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		AmoureuxAndroidActivity.notifs_text = notification_text;
		nt = new NotificationTimer(this, notification_text, 1500, 3000);
		nt.startNotificationTimer();
		// The counter is set again here as well as in loadBanner, so a count that changed while
		// the screen was paused shows on return.
		notification_text.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// nt is created in onResume, which always runs before onPause, so it is set by this point.
		nt.stopNotificationTimer();
	}

	private void loadBanner()
	{
		
		return_button = (Button)findViewById(R.id.banner_return_button);
		notification_text = (TextView)findViewById(R.id.banner_notificationText);
		return_button.setOnClickListener(this);
		notification_text.setOnClickListener(this);

		notifs	= (Button)findViewById(R.id.big_notifs_fiche);
		notifs.setOnClickListener(this);
		notifs.bringToFront();
		notification_text.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));
	}
}
