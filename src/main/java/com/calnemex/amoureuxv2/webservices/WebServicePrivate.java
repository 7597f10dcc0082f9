/*
 * Loads one profile's private fields (first_name, desc_title, desc_text) for the id given to the
 * constructor, which builds the URL once. getProfil fetches the answer and passes the entry under
 * "0" to JSONTools.JSONToProfil as a one-item list. It then loads that profile's bitmap before
 * returning it.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServicePrivate extends WebService {

	private String id;
	
	public WebServicePrivate(String id) {
		super();
		this.id =id;
		actionDebug = "module=search&action=get_private_profil";
		String params = "&champs="+
                "first_name"+
                "%26" + "desc_title"+
                "%26" + "desc_text"+
                "&profil_id=" + this.id +
                "&";
		
        constructURL("search", "get_private_profil", params, false);
	}

	
	public Profil getProfil(){
		ArrayList<String> profilJson =  new ArrayList<String>();
		ArrayList<Profil> profils = new ArrayList<Profil>();
		JSONObject jObj = this.getJSON();
		Profil profil = null;
        if(jObj == null)
        	return null;
        try {
        	// A missing answer, an answer with error_code, or any exception all give null,
        	// whatever the error code. Only a successful parse returns a Profil.
        	if(!jObj.has("error_code")){
	        	profilJson.add(jObj.getString("0").toString());
	        	profils = JSONTools.JSONToProfil(profilJson);	        	
	        	// loadBitmap runs here, in the calling method, before the profile is returned.
	        	profils.get(0).loadBitmap();
	        	profil = profils.get(0);
	        }else{
	        	if(jObj.getString("error_code").equals("105")){
	        		profils.add(new Profil());
	        	}else{
	        		profils.add(new Profil());
	        	}
	        }
        } catch (JSONException e) {
            e.printStackTrace();
            AmoureuxApplication.mGaTracker.sendException("WebServiceFavoris JSONException " + e.getMessage(), false);
        } catch (Exception e) {
        	e.printStackTrace();
        	AmoureuxApplication.mGaTracker.sendException("WebServiceFavoris Exception " + e.getMessage(), false);
        }
        
        return profil;
	}
	
}
