/*
 * Loads a bitmap from the URL stored as an ImageView's tag and, back on the UI thread, sets it on
 * that view. doInBackground reads the URL and a second tag stored under R.string.tagProvenance. It
 * then opens an HTTP connection with the application timeout for connect and read, and decodes the
 * stream. Failures are logged and reported to Crashlytics or the analytics tracker. A failure or
 * an empty tag gives null, and onPostExecute then leaves the view unchanged. Only the first view
 * passed to execute is used.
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

public class DownloadImagetask extends AsyncTask<ImageView, Integer, Bitmap> 
{
	/**
	 * Set in doInBackground and read in onPostExecute, so one task instance serves one view.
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
		// The tag must be a String: any other type throws ClassCastException here, outside the
		// try.
		String tag_rec=(String)iv.getTag();
		
		String tag_provenance=(String)iv.getTag(R.string.tagProvenance);

		Log.d("Photo", "tag : " + tag_rec );
		// A null or empty tag skips the download; the else branch logs the view id instead.
		if(tag_rec  != null && tag_rec .trim()!="" && !tag_rec .isEmpty())
		{
		
		    try
		    {  
		        URL url = new URL(tag_rec);  
		        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
		        httpCon.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
				httpCon.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL); 
		        
		        // For a 404 response getInputStream throws FileNotFoundException, which is handled
		        // below.
		        InputStream is = httpCon.getInputStream();
		        try
		        {
		        	// The finally block closes the stream and disconnects even after this return.
		        	// decodeStream returns null for data it cannot decode.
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
		    	// Provenance and URL are attached before the report, so it shows which source
		    	// supplied the bad URL.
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
		    	Crashlytics.setString("provenance",tag_provenance);
		    	Crashlytics.setString("url",tag_rec );
    			Crashlytics.logException(e);
		    	
		    	
		    	Log.w("DownloadImagetask", "FileNotFoundException " + e.getLocalizedMessage());
		    } 
		    catch (IOException e) 
		    {
		    	// SocketTimeoutException and FileNotFoundException are IOExceptions, so their
		    	// handlers must stay above this one.
		    	Crashlytics.logException(e);
		    	
				Log.w("DownloadImagetask", "Exception " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("DownloadImagetask IOException "+e.getMessage(), false);
		    }
		    catch(Exception e) 
		    {
				// Any other exception, such as a URL whose connection is not an HttpURLConnection,
				// is only logged.
				Log.e("Image", "Failed to load image", e);
	    	}
		}
		else
		{
			try
			{
				// An exception while logging is ignored, so the task still returns null.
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
		// A null bitmap keeps whatever image the view already shows.
		if(iv != null && img != null)
			iv.setImageBitmap(img);
	}

}
