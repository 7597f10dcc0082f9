/*
 * Downloads the image whose URL is an ImageView's String tag and shows it on that view when
 * decoding succeeds. Unlike the other download tasks, it checks the HTTP status first: any code
 * other than 200 raises a plain Exception, which the last handler only logs. Other network
 * failures are logged and sent to the analytics tracker. Each caught failure ends in null, which
 * onPostExecute ignores.
 */
package com.calnemex.amoureuxv2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadPhototask extends AsyncTask<ImageView, Integer, Bitmap> 
{
	ImageView iv ;


	@Override
	protected void onPreExecute() 
	{

	}

	@Override
	protected Bitmap doInBackground(ImageView ... imageViews) 
	{

		iv = imageViews[0];

	    try
	    {  
	        // A tag that is not a String throws ClassCastException inside the try, so the last
	        // handler catches it.
	        URL url = new URL((String)iv.getTag());  
	        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
	        httpCon.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
			httpCon.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
			
	        // getResponseCode sends the request. A status such as 404 or 500 is turned into an
	        // exception before any body is read.
	        if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
	        {
				throw new Exception("Failed to connect");
	        }
	        
	        InputStream is = httpCon.getInputStream();
	        try
	        {
	        	return BitmapFactory.decodeStream(is);

	        }
	        catch(OutOfMemoryError e)
	        {
	        	// The memory error is reported, and execution falls through to return null.
	        	Log.w("DownloadPhototask", "OutOfMemoryError " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("DownloadPhototask OutOfMemoryError "+e.getMessage(), false);
	        }
	        
	    } 
	    catch(MalformedURLException e)
	    {
	    	
        	Log.w("DownloadPhototask", "MalformedURLException " + e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker.sendException("DownloadPhototask MalformedURLException "+e.getMessage(), false);
        
	    }  
	    catch(SocketTimeoutException e)
	    {
	    	
        	Log.w("DownloadPhototask", "SocketTimeoutException " + e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker.sendException("DownloadPhototask SocketTimeoutException "+e.getMessage(), false);
	    } 
	    catch (IOException e) 
	    {
        	Log.w("DownloadPhototask", "Exception " + e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker.sendException("DownloadPhototask IOException "+e.getMessage(), false);
	    } 
	    catch(Exception e) 
	    {
			// Catches the non-200 status raised above as well as any other exception.
			Log.e("Image", "Failed to load image", e);
    	}
	    	
	    return null;
		
	}

	@Override
	protected void onPostExecute(Bitmap img) 
	{
		// A null bitmap keeps the view's current image.
		if(iv != null && img != null)
			iv.setImageBitmap(img);
	}

}
