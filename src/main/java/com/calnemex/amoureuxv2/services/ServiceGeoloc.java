/*
 * Tracks the device position into the static latitude and longitude of AmoureuxAndroidActivity.
 * onCreate reads which providers are enabled and builds the listener. getLocation then loads saved
 * coordinates while longitude is still 0 and, on a background task, requests updates from GPS, or
 * from the network when GPS is off. Each update overwrites both coordinates, and onDestroy removes
 * the listener. The LocationManager is shared through the activity's static field and is created
 * here only when that field is null.
 */
package com.calnemex.amoureuxv2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;

public class ServiceGeoloc extends Service
{
	public ServiceGeoloc()
	{
		
	}
	
	
	SharedPreferences.Editor pref_editor;
	SharedPreferences sp;
	
	/**
	 * Read once in onCreate, so a provider enabled later is not seen by getLocation.
	 */
	public boolean isGPS = false;
	public boolean isNetwork = false;
	
	public GeoLocListener geoListener = null;
	
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		sp	= getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		pref_editor = sp.edit();


		
		try 
		{
			// Reuses the activity's manager when one exists, so both work on the same instance.
			if(AmoureuxAndroidActivity.locationManager == null)
			{
				AmoureuxAndroidActivity.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			
			isGPS = AmoureuxAndroidActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); // getting GPS status
			isNetwork = AmoureuxAndroidActivity.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); // getting network status
			
			
			
			
			// Created inside the try: if a provider check above throws, the listener stays null.
			geoListener = new GeoLocListener();

			

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	
	
	}

	
	
	private class GeoLocListener implements LocationListener
	{
		
		@Override
		public void onLocationChanged(Location location) 
		{
           
			 // Both values are written on the main thread, because the updates are requested on
			 // the main looper.
			 AmoureuxAndroidActivity.latitude = location.getLatitude();
			 AmoureuxAndroidActivity.longitude = location.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
			
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			
		}
		
		
		
	}
	
	
	/**
	 * Call only after onCreate, since the request uses geoListener and the provider flags set
	 * there.
	 */
	public void getLocation()
	{
		new GetLocation().execute();
	}

	
	private class GetLocation extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected void onPreExecute()
		{
			//Lire la sauvegarde
			if(AmoureuxAndroidActivity.longitude==0)
			{
				// Saved values are read with getLong from the PREFERENCE file and are 0 when the
				// keys are missing. This runs only while longitude is exactly 0.
				AmoureuxAndroidActivity.longitude =  sp.getLong("longitude", 0) ;
				AmoureuxAndroidActivity.latitude = sp.getLong("latitude",0); 
			}
		}
		
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			 
			// GPS is preferred. Network is used only when GPS is off. With neither enabled, no
			// updates are requested. This thread has no looper: the updates come on the main one.
			if (isGPS) 
         	{
               
				// Minimum 100 ms and 1 metre between updates.
				AmoureuxAndroidActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, geoListener, Looper.getMainLooper());
         		
         	} 
         	else if (isNetwork)
         	{

         		AmoureuxAndroidActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100, 1, geoListener, Looper.getMainLooper());
         		
         	} 
			
			return params;
		}
		
		
		
	}
	
	/**
	 * Returns location only when currentBestLocation is null. In every other case it returns null,
	 * whatever location holds.
	 */
	protected Location getBestLocation(Location location, Location currentBestLocation) 
	{
		  Location bestLocation = null;

		  if (currentBestLocation == null) 
		     bestLocation = location;

		  return bestLocation;
	}
	  
	  
	
	

	public void stopListener() {

		AmoureuxAndroidActivity.locationManager.removeUpdates(geoListener);
		
	}
	
	@Override
	public void onDestroy()
	{
		// The updates asked by getLocation end with the service.
		stopListener();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// The service is started, not bound, so onBind returns null.
		return null;
	}





	
}
