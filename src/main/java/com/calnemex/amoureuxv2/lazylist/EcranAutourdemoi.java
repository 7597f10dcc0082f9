/*
 * Lists profiles near the user's GPS position, in pages of QUANTITY rows fetched through
 * WSAutourDeMoi. onCreate connects the list to an AdmLazyListAdapter that shares p_list, then
 * reads the last known fix. With a fix it starts GetAutourDeMoi straight away; without one it
 * shows a spinner and waits for onLocationChanged. GetAutourDeMoi reloads from page 1 and replaces
 * the rows, and GetNewAutourDeMoi, started from onScroll, appends the next page. Both tasks share
 * PAGE, pagesLeft, loading, ghostPos and listProfilAff, and location updates are stopped in
 * onPause, onStop and onDestroy.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.AmxBaseActivity;
import com.calnemex.amoureuxv2.EcranFiche;
import com.calnemex.amoureuxv2.EcranSlideFiches;
import com.calnemex.amoureuxv2.NotificationTimer;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.R;

import java.util.ArrayList;

public class EcranAutourdemoi extends AmxBaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener, LocationListener {

	/**
	 * Set from the cached fix in onCreate and from each update in onLocationChanged, so the pages
	 * after the first use the same GPS query as page one.
	 */
	Location location;
		
	WSAutourDeMoi wsadm;
	public static final int QUANTITY = 15;
	/**
	 * Number of the next page to request. It is static, so it outlives an instance; it is reset to
	 * 1 in onCreate and by each full reload, and it rises by one after each non-null result.
	 */
	public static int PAGE = 1;
	/**
	 * Copied from the last load's arePagesLeft; onScroll fetches nothing more while it is false.
	 */
	private boolean pagesLeft;
	/**
	 * True from a task's onPreExecute to its onPostExecute; onScroll and onLocationChanged start
	 * no new load while it is set.
	 */
	private boolean loading = false;
	/**
	 * Index, within the page that held it, of the one ghost profile kept; -1 means none has been
	 * kept since the last full reload.
	 */
	private int ghostPos = -1;
	/**
	 * Ids of the non-ghost rows in list order, sent as "tabFiches" to the slide screen.
	 */
	public ArrayList<String> listProfilAff;
	

	Button btModifRecherche, big_notifs, banner_return_button;
	TextView notifs, banner_text;
	ImageView banner_icon;
	ProgressBar loader;
	 public double longitude;
	 public double latitude;
	
	 NotificationTimer nt;
	  
	private ArrayList<Profil> p_list;
	ProgressDialog mProgressDialog, mProgressDialog2;

	ListView list;
	LazyNotificationAdapter lazy_notification_adapter;
	AdmLazyListAdapter lazy_adapter;
	Boolean firstLoad = true;
	  // vars globale utilisees pour determiner si la liste de profils doit etre rafraichie
	  double tmpLat, tmpLong;
 	 private String provider;
 	// True until an update has loaded the list; meanwhile onResume asks for updates again.
 	private boolean bFirstOnchange;
	 
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  Log.d("GPS", "onCreate ");
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.list_layout);   
	  
	   try{
		   setOpenxUrl(3);
			new WebServicePub().execute();
			layoutPub = (LinearLayout) findViewById(R.id.linearLayout1);
		   
	   }catch (Exception e){
		   Log.w("EcranAutourDeMoi - Pub google", "Exception : "+e.getMessage());
		mGaTracker.sendException("Ecran EcranAutourDeMoi Pub google " + e.getMessage(), false);

	   }
	  
	  // PAGE is static, so a previous instance may have left it above 1.
	  PAGE = 1;
	  p_list = new ArrayList<Profil>();
	  
	  listProfilAff = new ArrayList<String>();
      
	    // Locate the list in list_layout.xml
	    list = (ListView) findViewById(R.id.list);

	    notifs = (TextView) findViewById(R.id.banTop_notificationText);
	    banner_text = (TextView) findViewById(R.id.banner_text);
	    
	    big_notifs = (Button) findViewById(R.id.big_notifs);
	    big_notifs.setOnClickListener(this);
	    
	    banner_return_button = (Button) findViewById(R.id.banner_return_button);
	    banner_return_button.setOnClickListener(this);
	    
	    btModifRecherche = (Button) findViewById(R.id.btn_modif_match);
	    btModifRecherche.setOnClickListener(this);

	    notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10])); 
	    
	    loader = (ProgressBar) findViewById(R.id.topLoader);
	    
	    banner_icon = (ImageView) findViewById(R.id.banner_icon);
	    banner_text.setText("Autour de moi");
	    banner_icon.setImageResource(R.drawable.icon_aroundme);
	    
	    // Listener
	    list.setOnScrollListener(this);	
	    list.setOnItemClickListener(this);
	    
	    
	    // The adapter holds p_list itself, so the tasks change p_list in place and then call
	    // notifyDataSetChanged.
	    lazy_adapter = new AdmLazyListAdapter(this, p_list, this);	    
	    list.setAdapter(lazy_adapter);


		bFirstOnchange = true;
	    AmoureuxAndroidActivity.locationManager =
	    	        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    provider = LocationManager.GPS_PROVIDER;
	    
	    // Null when the GPS provider has no cached fix, which selects the wait-for-signal branch
	    // below.
	    location = AmoureuxAndroidActivity.locationManager.getLastKnownLocation(provider);
	    
	    registerBaseActivityReceiver();
	   	    
	  
      // With GPS off, the user only gets a toast: no load starts and no updates are requested.
      if (!AmoureuxAndroidActivity.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
      {
      	Toast.makeText(getApplicationContext(), getString(R.string.message_GPS_desactive), Toast.LENGTH_SHORT).show();
      }
      else
      {
      	if(location == null)
          {
    			mProgressDialog2 = ProgressDialog.show(this,
    					getString(R.string.patientez),"Recherche du signal GPS", true);
    			mProgressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			mProgressDialog2.setCancelable(true);
          }
      	else
      	{
		    AmoureuxAndroidActivity.latitude = location.getLatitude();
		    AmoureuxAndroidActivity.longitude = location.getLongitude();
		
            // Remembers the position this load used, so onLocationChanged reloads only for a
            // different fix; with no cached fix these stay 0.0, so the first real fix always
            // differs.
            tmpLat = AmoureuxAndroidActivity.latitude;
            tmpLong = AmoureuxAndroidActivity.longitude;
            
            
	       	try
			{
	       		new	GetAutourDeMoi().execute(true);
			}
			catch (Exception e)
			{
				Log.w("GPS // Ecran AutourDeMoi", "Exception " + e.getMessage());
				mGaTracker.sendException("Ecran AutourDeMoi " + e.getMessage(), false);
				killAllActivities();
			}
      	}
   
	    // Asks for GPS updates no more often than every 10000 ms and only after 1000 m of
	    // movement.
	    AmoureuxAndroidActivity.locationManager.requestLocationUpdates( provider, 10000, 1000,  this );
      }
	    
    }

	 
	 
	 
	 // on a start, on tracke du coup GUA
	 @Override
	 public void onStart() {
		 Log.d("GPS", "onStart");
	  super.onStart();

		mGaTracker.sendView("Ecran AutourDeMoi_A");
	    checkIfConnected();
	    onConnectionChanged();
	 }
	 
	 
	 @Override
	 protected void onResume() {
		 Log.d("GPS", "onResume");
	  super.onResume();
	  // If GPS was switched off while the signal spinner was showing, the spinner is closed and
	  // the toast explains why.
	  if (!AmoureuxAndroidActivity.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && mProgressDialog2 != null && mProgressDialog2.isShowing())
	      {
	  		mProgressDialog2.dismiss();
	      	Toast.makeText(getApplicationContext(), getString(R.string.message_GPS_desactive), Toast.LENGTH_SHORT).show();
	      }
	  
	  // Updates stopped by onPause are asked for again until the first update has loaded the list.
	  if (bFirstOnchange && AmoureuxAndroidActivity.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
		  AmoureuxAndroidActivity.locationManager.requestLocationUpdates( provider, 10000, 1000,  this );

	  AmoureuxAndroidActivity.notifs_text = notifs;
	  // A new timer is started on each resume and stopped in onPause, so only one runs while the
	  // screen is visible.
	  nt = new NotificationTimer(this, notifs, 1500,3000); 	
	  nt.startNotificationTimer();
	  
	  notifs.setText(Integer.toString(AmoureuxAndroidActivity.nombre_notifications[10]));

	 }
	 
	 @Override
	 protected void onPause() {
		 Log.d("GPS", "onPause");
	  super.onPause();
	  if(AmoureuxAndroidActivity.locationManager!=null){
		  AmoureuxAndroidActivity.locationManager.removeUpdates(this);
	  }
	  nt.stopNotificationTimer();
	 }
	 
	 
	 
	 @Override
	   public void onStop() {
	   	super.onStop();
	   	if(mProgressDialog!=null && mProgressDialog.isShowing()){
	   		mProgressDialog.cancel();
	   	}
	   	if(AmoureuxAndroidActivity.locationManager!=null)
			AmoureuxAndroidActivity.locationManager.removeUpdates(this);
	   	
	 }
	 
	 @Override
	   public void onDestroy() {
		 Log.d("GPS", "onDestroy");
	   	super.onDestroy();
	   	if(mProgressDialog!=null && mProgressDialog.isShowing()){
	   		mProgressDialog.cancel();
	   	}
		if(AmoureuxAndroidActivity.locationManager!=null)
			AmoureuxAndroidActivity.locationManager.removeUpdates(this);
		
	 }



	@Override
	public void onLocationChanged(Location location) {
		  // A fix has arrived, so the wait-for-GPS spinner is no longer needed.
		  if(mProgressDialog2!=null && mProgressDialog2.isShowing()){
		    mProgressDialog2.cancel();
		  }
		  AmoureuxAndroidActivity.latitude = location.getLatitude();
		  AmoureuxAndroidActivity.longitude = location.getLongitude();
		  this.location = location;
		  
			  // tmpLat and tmpLong are not updated here. With no cached fix, they are 0,0, so the
			  // first fix differs and triggers a reload. If a load is running, the fix is skipped
			  // and updates stay active for the next one.
			  if ((tmpLat != AmoureuxAndroidActivity.latitude || tmpLong != AmoureuxAndroidActivity.longitude) && !loading)
			  {
				  try
					{
						
		            	new	GetAutourDeMoi().execute(true);
		            	// Updates stop after the reload starts, and bFirstOnchange turning false
		            	// keeps onResume from asking for them again.
		            	AmoureuxAndroidActivity.locationManager.removeUpdates(this);
		            	bFirstOnchange = false;
					

					}
					catch (Exception e)
					{
						Log.w("GPS // Ecran AutourDeMoi", "Exception " + e.getMessage());
						mGaTracker.sendException("Ecran AutourDeMoi " + e.getMessage(), false);
						killAllActivities();
					}  
			  }  
		}



	@Override
	public void onProviderDisabled(String provider) {
		
	}



	@Override
	public void onProviderEnabled(String provider) {
		
	}



	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}




	
	@Override
	public void onClick(View v) {
		
		if (v == big_notifs) {
			// With no pending notifications a dialog says so; otherwise the notification list
			// opens.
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
				final AlertDialog alert = builder.create();
				alert.show();

			} else {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this,
						EcranListeNotifications.class.getName());
				startActivity(intent);
			}
		}


		if (v == banner_return_button) {
			finish();
		}
	}
	
	 
	 
  /******
   *  GetAutourDeMoi - Async Task
   ******/
  public class GetAutourDeMoi extends AsyncTask<Boolean, Void, ArrayList<Profil>>
  {
    ArrayList<Profil> mProfils;
    boolean mPagesLeft;

    @Override
    protected void onPreExecute() {
      Log.d("GPS","GetVisites - pre ");
      // Set on the UI thread before the background work starts, so a scroll event can't start a
      // second load in between.
      loading = true;
      // A full reload always asks for the first page.
      PAGE = 1;
      mProgressDialog = ProgressDialog.show(EcranAutourdemoi.this,
          getString(R.string.patientez),
          getString(R.string.chargement_autourdemoi), true);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgressDialog.setCancelable(true);
    }

    @Override
    protected ArrayList<Profil> doInBackground(Boolean... params)
    {
      ArrayList<Profil> profil_array = null;
      try
      {
    	wsadm = new WSAutourDeMoi();  
        // Both callers here pass true as the last argument.
        profil_array = wsadm.getData(PAGE, QUANTITY, 7, params[0]);
        mPagesLeft = wsadm.arePagesLeft();        
      }
      catch (Exception e)
      {
      	Log.w("GPS dib // Ecran Autour de moi ", "Exception "+e.getMessage());
      	mGaTracker.sendException("Ecran Autour de moi " + e.getMessage(), false);
      	// On failure profil_array stays null, which sends onPostExecute into its error branch.
      	killAllActivities();      	
      }
      return profil_array;
    }

    @Override
    protected void onPostExecute(ArrayList<Profil> p)
    {
      if (mProgressDialog!=null && mProgressDialog.isShowing())
        mProgressDialog.dismiss(); 
      firstLoad = false;      
      // Everything shown before is dropped, including ghostPos, so a new ghost can be kept from
      // this page.
      p_list.clear();
      listProfilAff.clear();
      ghostPos = -1;
      if(p != null)
      {     
    	  
      for (int i = 0; i < p.size(); i++) {
        Profil prf = p.get(i);
        
        // Ghosts after the first are dropped, and ghosts never enter listProfilAff. A page [A,
        // ghost, B, ghost] gives rows A, ghost, B, ids of A and B, and ghostPos 1.
        if(prf.isGhost == true && ghostPos == -1)
        { // Only One Occurence of ghost possible
        	ghostPos = i;
        	p_list.add(prf);
        }else if(prf.isGhost == false)
        {
        	p_list.add(prf); 
            listProfilAff.add(prf.getChamp("profil_id"));
        }
        
      }
      Log.d("ADM","GetVisites - ++ "+PAGE);
       // After the first page PAGE becomes 2, which onScroll uses to set the next trigger point.
       PAGE++;
      }      
      else
      {
      	// A null result reloads nothing more; only a connection error code brings up the timeout
      	// alert.
      	if (wsadm.error_code == AmoureuxApplication.ERROR_CONNECTION)
      		alertTimeout();
      }
      pagesLeft = mPagesLeft;
      loading = false;
      
  	// The shared list was changed in place, so the adapter must be told before the ListView
  	// redraws.
  	lazy_adapter.notifyDataSetChanged();
  	


    }
  }


	    
   /*****
   *GetNewAutourDeMoi - Async Task
   ******/
	    public class GetNewAutourDeMoi extends AsyncTask<Boolean, Void, ArrayList<Profil>>
	    {
	      ArrayList<Profil> mProfils;
	      boolean mPagesLeft;
	      int previous_size;
	      /**
	       * This task's own field, separate from the activity's wsadm, is the one its
	       * onPostExecute reads for the error code.
	       */
	      WSAutourDeMoi wsadm;
	      
	      
	      @Override
	      protected void onPreExecute() {
	    	previous_size = p_list.size();
	        loading = true;
	        // Appending shows the small top loader, not the blocking dialog used by a full reload.
	        loader.setVisibility(View.VISIBLE);
	      }

	      @Override
	      protected ArrayList<Profil> doInBackground(Boolean... params)
	      {
	        ArrayList<Profil> profil_array = null;
	        try
	        {
	        	wsadm = new WSAutourDeMoi();
	        	profil_array = wsadm.getData(PAGE, QUANTITY, 7, params[0]);
	        	mPagesLeft = wsadm.arePagesLeft();
	          
	        }
	        catch (Exception e)
	        {
	        	Log.w("GPS dib // Ecran Autour de moi ", "Exception "+e.getMessage());
	        	mGaTracker.sendException("Ecran Autour de moi " + e.getMessage(), false);
	        	killAllActivities();
	        }                	   
	          
	        return profil_array;
	      }

	      @Override
	      protected void onPostExecute(ArrayList<Profil> p)
	      {
	        loader.setVisibility(View.GONE);      
	        
	        if(p != null)
	        {
	          	  
	        for (int i = 0; i < p.size(); i++) {
	          Profil prf = p.get(i);
	          
	          // ghostPos is shared across pages, so once a ghost is kept, ghosts on later pages
	          // are dropped; ghostPos holds the index within its own page, not the position in
	          // p_list.
	          if(prf.isGhost == true && ghostPos == -1)
	          { // Only One Occurence of ghost possible
	          	ghostPos = i;
	          	p_list.add(prf);
	          }else if(prf.isGhost == false)
	          {
	          	p_list.add(prf);
	          	listProfilAff.add(prf.getChamp("profil_id"));
	          }
	        }
	        Log.d("ADM","GetNewVisites - ++ "+PAGE);

	        // PAGE only advances when a page arrived, so a failed page is requested again on the
	        // next scroll.
	        PAGE++;
	        
	        }      
	        else
	        {
	        	if (wsadm.error_code == AmoureuxApplication.ERROR_CONNECTION)
	        		alertTimeout();
	        }

	        pagesLeft = mPagesLeft;
	        loading = false;
	    	lazy_adapter.notifyDataSetChanged();	    		    	
	      }
	     
	    }



		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		


			// Clicks are ignored when offline, on ghost rows and on rows without a profile id.
			if (AmoureuxApplication.isConnected) {
				if (!p_list.get(position).getChamp("profil_id").isEmpty() && !p_list.get(position).isGhost)
				{
					// From Honeycomb on, the slide screen opens with every listed id; older
					// versions open the single profile screen.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("tabFiches", listProfilAff);
				    	intent.putExtra("id", p_list.get(position).getChamp("profil_id"));
						intent.putExtra("age", p_list.get(position).getChamp("age"));
						intent.setClassName(this, EcranSlideFiches.class.getName());
						startActivity(intent);

					}
					else
					{
						final Intent intent = new Intent(this, EcranFiche.class);
						intent.putExtra("id", p_list.get(position).getChamp("profil_id"));
						intent.putExtra("age", p_list.get(position).getChamp("age"));
						startActivity(intent);
					}
				}
			}

		}
 

		 @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
			 
		 	      // After the first page PAGE is 2, so the trigger point is 15*(2-1)-5 = 10: when
		 	      // the first visible index plus the visible count reaches 10, the next page
		 	      // loads, provided pagesLeft is true and no load is running.
		 	      Log.d("ADM","onScroll 1 - if("+totalItemCount+">0 && (("+firstVisibleItem+" + "+visibleItemCount+") >= (15*("+PAGE+"-1)-5)))");	
		    	// load the next page when the end of the loaded rows comes near
		    	if (totalItemCount > 0 && ((firstVisibleItem+visibleItemCount)) >= (QUANTITY*(PAGE-1))-5 && pagesLeft && !loading) { 		    		
		    		 
		    		try
		    		{
		    			// The flag is true once a fix is known (cached in onCreate or from an update).
		    			if(location != null)
		    				new GetNewAutourDeMoi().execute(true);
		    			else
		    				new GetNewAutourDeMoi().execute(false);
		    			
		    		}
		    		catch (Exception e)
		    		{
		    			Log.w("Ecran Listes ", "Exception "+e.getMessage());
		    			mGaTracker.sendException("Ecran Listes " + e.getMessage(), false);   
		    			killAllActivities();

		    		}   
		    		
		    	}
		    }

		 @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {

		    }
		

 
}
