/*
 * Downloads an image over HTTP off the main thread and decodes it into a Bitmap. The caller must
 * set url before execute. The first execute argument is kept in bmp, and onPostExecute replaces it
 * with the decoded image when the download succeeds. Any failure is logged, reported through the
 * application's tracker and gives a null result.
 */
package com.calnemex.amoureuxv2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LoadBitmapTask extends AsyncTask<Bitmap, Integer, Bitmap> {
	/**
	 * doInBackground reads this, so it has to be set before execute.
	 */
	public URL url;
	Bitmap bmp;
	
   protected void onPreExecute() {
       
   }
	
   protected Bitmap doInBackground(Bitmap... param) {
	   try {
		   bmp = param[0];
		   
		   HttpURLConnection httpCon =  (HttpURLConnection) url.openConnection();
	       
	       httpCon.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
	       httpCon.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
	       
	       // Any status other than 200 is turned into an exception, so it takes the same logging
	       // and reporting path as network errors.
	       if(httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
	       {
	           throw new Exception("Failed to connect");
	       }
	       InputStream is = httpCon.getInputStream();
	       return BitmapFactory.decodeStream(is);
	       
	    }
	    catch(SocketTimeoutException e)
	    {
	    	Log.w("LoadBitmapTask", "SocketTimeoutException " + e.getLocalizedMessage());
	        AmoureuxApplication.mGaTracker.sendException("LoadBitmapTask " + e.getMessage(), false);
	    }
	    catch (IOException e) {
	    	Log.w("LoadBitmapTask", "Exception " + e.getLocalizedMessage());
	        AmoureuxApplication.mGaTracker.sendException("LoadBitmapTask " + e.getMessage(), false);
	    }
	    catch (Exception e) {
	    	Log.w("LoadBitmapTask", "Exception " + e.getLocalizedMessage());
	        AmoureuxApplication.mGaTracker.sendException("LoadBitmapTask " + e.getMessage(), false);
	    }
	    
		return null;
   }

   protected void onPostExecute(Bitmap img) {
	   // A failed download leaves bmp holding the bitmap that was passed to execute.
	   if(img != null) {
			bmp = img;
	   }
	   
   }


}
