/*
 * Fetches the start-screen info and returns result, titre, contenu and url in a map, or null when
 * the answer does not qualify.
 */
package com.calnemex.amoureuxv2.webservices;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.calnemex.amoureux.base.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStart extends BaseWebService {

	public WebServiceStart(){
		nomWebService = "WebServiceStart";
	}

    /**
     * @description Récupère les informations du start screen
     * @return donnees
     */
    public ArrayMap<String, String> getInfos() {
    	final String params = "&os=android";
    	ArrayMap<String, String> retour = null;
    	
		// Unlike the other services, this one goes through BaseWebService's five-argument
		// constructURL, with the fr_FR locale and the json format.
		constructURL("fr_FR", "json", "app", "get_start_info", params);
		JSONObject jsonResult = getJSON();
		Log.d("START0", "url : "+url);
		if(jsonResult != null) {
			try {
				// getString throws JSONException for a missing key, and the catch turns that into
				// a null return. Once the map exists, though, a missing titre returns a map
				// holding only result.
				if(jsonResult.getString("code") != null){
					// code must equal "200", ignoring case, so "200" builds the map while "404"
					// returns null.
					if(jsonResult.getString("code").equalsIgnoreCase("200")){
						if(jsonResult.getString("result") != null && jsonResult.getString("url") != null ) {
                            retour = new ArrayMap<String, String>();
							retour.put("result", jsonResult.getString("result"));
							retour.put("titre", jsonResult.getString("titre"));
							retour.put("contenu", jsonResult.getString("contenu"));
							retour.put("url", jsonResult.getString("url"));
						}
					}
				}					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retour;
    }
}
