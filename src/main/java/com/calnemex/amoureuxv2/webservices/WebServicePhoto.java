/*
 * Reads a profile's photo data and turns it into image URLs. setURL(id) asks for the private-photo
 * list, setURLAll asks for the list_photo code string, and setURL(id, size) asks for one square
 * photo. Each getter sets its URL and then calls getJSON, and in every answer the profile is the
 * JSON text under key "0". getListPhotos returns nothing: it fills the public fields list_photo,
 * photo_public, aPhotoPublic, list_photo_privee and error, which callers read afterwards on the
 * same instance.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.utils.Utils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServicePhoto extends WebService{

	/**
	 * Raw list_photo codes, one char per photo, set by getListPhotos.
	 */
	public char[] list_photo = null;
	public ArrayList<String> list_photo_privee = null;
	public String photo_public = null; // URL de la photo publique
	/**
	 * Set to true when getListPhotos finds 'a' as the first code.
	 */
	public Boolean aPhotoPublic = false;
	/**
	 * Set when getListPhotos fails to parse, and cleared at the start of each call.
	 */
	public Boolean error = false;
	
	@Override
	public void setURL(String id){
        actionDebug = "module=search&action=get_private_profil";
        String params = "&champs="+
                 "all_private_photo&profil_id=" + id + "&";

        constructURL("search", "get_private_profil", params, false);
    }
	
	public void setURLAll(String id){
		actionDebug = "module=search&action=get_profil";
		String params = "&champs="+
				"list_photo"+
				"&profil_id=" + id +
				"&";
        constructURL("search", "get_profil", params, false);
        Log.d("Photo", "WebservicePhoto setUrlAll "+url);
	}
	
	//Recupere l'url de la photo
	public void setURL(String id, String size){
        actionDebug = "module=search&action=get_profil";
		String params = "&champs="+
						"photo_square_"+ size + 
						"&profil_id=" + id +
						"&";
		
        constructURL("search", "get_profil", params, false);
	}
	
	//Recupere l'url de la photo
	public String getPhoto(String id, String size){
    	// Returns null when there is no answer, no entry "0", an entry that cannot be parsed, or
    	// no photo_square_<size> field. The size builds the key, so "80" reads photo_square_80. A
    	// field holding the text "null" also gives null.
    	setURL(id, size);				
		JSONObject jObj = this.getJSON();
        if(jObj == null)
        	return null;
        else {
	        String profilJson = jObj.optString("0", "null");
	        if(profilJson.equals("null")){
	        	return null;
	        }
	        JSONObject jsonPhoto;
	        try {
				 jsonPhoto = new JSONObject(profilJson);
			} catch (JSONException e) {
				AmoureuxApplication.mGaTracker.sendException("WebServicePhoto JSONException " + e.getMessage(), false);
				return null;
			}
	        String photo_url = jsonPhoto.optString("photo_square_"+size, "null");
	        if(photo_url.equals("null"))
	        	return null;
	        else return photo_url;
        }
	}

	// Indique si le profil a une photo publique
	public boolean hasPublicPhoto(String id){
		Boolean retour = false;				
		setURLAll(id);
    	JSONObject jObj = this.getJSON();
        if(jObj != null){			   
	        String strProfil = jObj.optString("0", "");
			if(strProfil != "")
				try {
					JSONObject jsonProfil = new JSONObject(strProfil);
					String strListeUrl = jsonProfil.optString("list_photo", "");
					// True if 'a' appears anywhere in the code string, not only as its first char.
					retour = strListeUrl.contains("a");
				} catch (JSONException e) {
					e.printStackTrace();
				}					
        }
        return retour;
	}

    //Recupere la liste des photos
    public void getListPhotos(String id){
    	// Reset first, so error reflects only this call.
    	error = false;
		setURLAll(id);				
		JSONObject jObj = this.getJSON();
		if(jObj != null){			
			JSONObject jsonProfil;
	        String strProfil = jObj.optString("0", "");			
	        try {
	        	if(strProfil != ""){
	        		jsonProfil = new JSONObject(strProfil);	        		
	        		// A missing list_photo gives null, and its toCharArray throws
	        		// NullPointerException. The catch below then sets error.
	        		String strListeUrl = jsonProfil.optString("list_photo", null);
	        		char[] tabEmpl = strListeUrl.toCharArray();
	        		list_photo = tabEmpl;
	        		
	        		// An empty string means no public photo and, after the loop, an empty private
	        		// list.
	        		if(list_photo.length == 0){
	        			Log.d("Photo", "cas 1");
	        			photo_public = "";
	        			aPhotoPublic = false;
	        		}
	        		else if(list_photo[0] != 'a'){
	        			Log.d("Photo", "cas 2");
	        			photo_public ='a'+strListeUrl;
	        			photo_public = "";
	        			aPhotoPublic = false;
	        		}	
		        		Log.d("Photo", "photo_public : "+photo_public);
		        		// Rebuilt on every call, so URLs from an earlier profile don't remain.
		        		list_photo_privee = new ArrayList<String>();
			        	for(int i=0; i< tabEmpl.length; i++){
			    			// Only a leading 'a' becomes the public photo; every other code,
			    			// including a later 'a', goes to list_photo_privee. For example, "abc"
			    			// gives a public URL with photo_type=a and private URLs for b and c,
			    			// while "bc" gives two private URLs.
			    			if(i == 0 && list_photo[i] == 'a'){
			    				try {
									// cle is the Utils.sha1 hash of the requester ID, a constant
									// and the ID again, so it depends only on
									// AmoureuxApplication.ID, not on the profile or the photo.
									photo_public =  "http://img.photos.example/scripts/photo.php?" +
														"profil_id="+ id +
														"&photo_type="+list_photo[i]+
														"&demandeur="+ AmoureuxApplication.ID +
														"&cle="+Utils.sha1(AmoureuxApplication.ID +"PHOTO_KEY_SALT_PLACEHOLDER"+ AmoureuxApplication.ID);
								} catch (NoSuchAlgorithmException e) {
									Log.w("Photo", "WebServicePhoto - getPrivatePhotos - NoSuchAlgorithmException" + e.getMessage());
									AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos NoSuchAlgorithmException " + e.getMessage(), false);
								}
			    				// Set even when hashing failed; in that case photo_public keeps
			    				// its earlier value.
			    				aPhotoPublic = true;
			    			}else{
			    				try {
			    					list_photo_privee.add("http://img.photos.example/scripts/photo.php?" +
		    							"profil_id="+id+
		    							"&photo_type="+list_photo[i]+
		    							"&demandeur="+AmoureuxApplication.ID+
		    							"&cle="+Utils.sha1(AmoureuxApplication.ID +"PHOTO_KEY_SALT_PLACEHOLDER"+ AmoureuxApplication.ID));

								} catch (NoSuchAlgorithmException e) {
									// The URL for this code is left out, so the private list can
									// be shorter than the code string.
									Log.w("Photo", "WebServicePhoto - getPrivatePhotos - NoSuchAlgorithmException" + e.getMessage());
									AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos NoSuchAlgorithmException " + e.getMessage(), false);
								}
			    			}
			    		}
		        }
	        } catch (JSONException e) {
				error = true;
				AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos JSONException " + e.getMessage(), false);
			}catch (NullPointerException e){
				error = true;
				AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos NullPointerException " + e.getMessage(), false);
			}			
		}
    }
	
	//Recupere les urls des photos privees
	public String[] getPrivatePhotos(String id){
		// Stays null when there is no answer, no entry "0" or no all_private_photo field.
		String[] tabUrl = null;
		setURL(id);
		JSONObject jObj = this.getJSON();
        if(jObj != null){			
			JSONObject jsonProfil;
	        String strProfil = jObj.optString("0", "");			
	        if(strProfil != "")
				try {
					jsonProfil = new JSONObject(strProfil);	        		
			        // Splits on a literal '$', escaped because split takes a regex, so "u1$u2"
			        // gives two URLs.
			        tabUrl = jsonProfil.getString("all_private_photo").split("\\$");
				} catch (JSONException e) {
					AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos " + e.getMessage(), false);
				}
        }
        return tabUrl;
	}

	public ArrayList<String> getListPrivatePhotos(String id){
		// Unlike getPrivatePhotos, this returns an empty list instead of null on every failure.
		ArrayList<String> listURl = new ArrayList<String>();
		setURL(id);
		String[] tabUrl = null;
		JSONObject jObj = this.getJSON();
		if(jObj != null){
			JSONObject jsonProfil;
			String strProfil = jObj.optString("0", "");
			if(strProfil != "")
				try {
					jsonProfil = new JSONObject(strProfil);
					tabUrl = jsonProfil.getString("all_private_photo").split("\\$");
					for(String url : tabUrl)
						listURl.add(url);
				} catch (JSONException e) {
					AmoureuxApplication.mGaTracker.sendException("WebServicePhoto getPrivatePhotos " + e.getMessage(), false);
				}
		}
		return listURl;
	}

}
