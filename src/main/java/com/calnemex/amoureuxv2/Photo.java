/*
 * Holds one profile picture's address, position slot and optional bitmap data. getUrl lazily
 * builds a server address from the app user's ID, the emplacement slot and a key computed by
 * Utils.sha1, and caches it in url.
 */
package com.calnemex.amoureuxv2;

import android.graphics.Bitmap;
import android.util.Log;

import com.calnemex.amoureuxv2.utils.Utils;

import java.security.NoSuchAlgorithmException;

public class Photo {
	
	public String url;
	public String emplacement;
	public String bmp64;
	public Bitmap bmp;
	
	public String getUrl()
	{
		// If sha1 throws, url stays null or empty and the next call tries again.
		if(url ==null || url.equals(""))
		{
			try {
				url = "http://img.sample-host.example/scripts/photo.php?profil_id=" + AmoureuxApplication.ID + "&photo_type=" + emplacement + "&demandeur=" + AmoureuxApplication.ID + "&cle=" + Utils.sha1(String.valueOf(AmoureuxApplication.ID) + "SALT_PLACEHOLDER" + AmoureuxApplication.ID);
			} catch (NoSuchAlgorithmException e) {
				Log.w("Photo", "Photo buildUrl  - NoSuchAlgorithmException" + e.getMessage() );
				AmoureuxApplication.mGaTracker.sendException("Photo buildUrl NoSuchAlgorithmException " + e.getMessage(), false);
			}
		}

		return url;
	}
}
