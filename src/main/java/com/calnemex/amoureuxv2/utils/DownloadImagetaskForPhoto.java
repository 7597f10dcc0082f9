/*
 * Fetches an image the same way as DownloadImagetask: the URL is the ImageView's String tag, a
 * provenance tag is used for reports, the application timeout applies, and the decoded bitmap is
 * set on the UI thread. Its tag check is narrower: only null or the literal "" itself are skipped.
 * It also logs the URL and does not send a 404 to Crashlytics. Every handled failure returns null,
 * so the view is left unchanged.
 */
package com.calnemex.amoureuxv2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadImagetaskForPhoto extends AsyncTask<ImageView, Integer, Bitmap> 
{
	/**
	 * Written in doInBackground and read in onPostExecute.
	 */
	ImageView iv ;


	@Override
	protected void onPreExecute() 
	{

	}

	@Override
	protected Bitmap doInBackground(ImageView ... imageViews) 
	{

		iv = imageViews[0];
		// A non-String tag throws ClassCastException here, outside the try.
		String tag_rec=(String)iv.getTag();
		String tag_provenance=(String)iv.getTag(R.string.tagProvenance);

		// Any other string, including one made only of spaces, is passed to new URL.
		if(tag_rec  != null && tag_rec !="" )
		{
			tag_rec.trim();
			Log.d("Photo", "DownloadImagetask doInBackground ");
		    try
		    {  
		        URL url = new URL(tag_rec);  
		        Log.d("Photo", "DownloadImagetask URL " + url);
		        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
		        httpCon.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
				httpCon.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL); 
		        // A 404 makes getInputStream throw FileNotFoundException, which is only logged
		        // below.
		        InputStream is = httpCon.getInputStream();
		        try
		        {
		        	// The stream is closed and the connection dropped in finally, even after this
		        	// return.
		        	return BitmapFactory.decodeStream(is);
	
		        }
		        catch(OutOfMemoryError e)
		        {
		        	Log.w("DownloadImagetask", "OutOfMemoryError " + e.getLocalizedMessage());
					// The memory error is reported, and the method falls through to return null.
					AmoureuxApplication.mGaTracker.sendException("DownloadImagetask OutOfMemoryError "+e.getMessage(), false);
		        }
		        finally
		        {
		        	is.close();
		        	httpCon.disconnect();
		        }
		        
		    } 
		    catch(MalformedURLException e)
		    {
		    	// Provenance and URL are attached before logging, so the report identifies the
		    	// source of the bad URL.
		    	Crashlytics.setString("provenance",tag_provenance);
		    	Crashlytics.setString("url",tag_rec );
    			Crashlytics.logException(e);
		    	
		    	
		    	Log.w("DownloadImagetask", "MalformedURLException " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("DownloadImagetask MalformedURLException "+ tag_provenance + " - " +e.getMessage(), false);
		    }  
		    catch(SocketTimeoutException e)
		    {
				Log.w("DownloadImagetask", "SocketTimeoutException " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("DownloadImagetask SocketTimeoutException "+e.getMessage(), false);
	        }
		    catch(FileNotFoundException e)
		    {
		    	// Only logged here, while DownloadImagetask also reports this case to Crashlytics.
		    	Log.w("DownloadImagetask", "FileNotFoundException " + e.getLocalizedMessage());
		    } 
		    catch (IOException e) 
		    {
		    	// Must follow the more specific IOException subclasses caught above.
		    	Crashlytics.logException(e);
		    	
				Log.w("DownloadImagetask", "Exception " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("DownloadImagetask IOException "+e.getMessage(), false);
		    }
		    catch(Exception e) 
		    {
				Log.e("Image", "Failed to load image", e);
	    	}
		}
		else
		{
			try
			{
				// An exception while logging is ignored; the task still returns null.
				Crashlytics.log("DownloadImagetask tag vide" + iv.getId());
			}
			catch(Exception e)
			{
				
			}
		}
	    return null;
		
	}

	@Override
	protected void onPostExecute(Bitmap img) 
	{
		// A null bitmap leaves the view as it is.
		if(iv != null && img != null)
			iv.setImageBitmap(img);
	}

}
