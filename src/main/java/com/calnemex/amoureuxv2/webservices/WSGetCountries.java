/*
 * Fetches either the country list or the states of one country from the search web service and
 * turns the reply into lookup maps. type[0] picks the request: "country" asks for countries, and
 * anything else asks for the states of the country code in type[1]. Each method builds the URL,
 * hands it to setURL, then reads the reply with getJSON. The reply is an object keyed "0", "1" and
 * so on, whose values are JSON strings holding text plus a country_code or state_code; its last
 * key is not read.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * classe d'accès au chargement de pays/region
 *
 */
public class WSGetCountries extends WebService {

	/* ***********************************************************
	 * getCountries
	 * 
	 * =========================================================== */	
	public HashMap<String, String> getCountries(String[] type) {
       
	    // LinkedHashMap keeps entries in the server's order; a repeated text keeps its first
	    // position but takes the later code.
	    HashMap<String, String> hm = new LinkedHashMap<String, String>();
	    
		/* ***********************************************************
		 * Parse jsonList
		 * ------------------------------------------------------- */
	    setURL(constructURL(type));         
	    JSONObject jObject = getJSON();
	    
	    if (jObject == null) {
	    	hm = null;
	    } 
	    else { 
	    	// With keys "0" to "4" plus one extra key, length is 6 and only "0" to "4" are read;
	    	// an empty object gives -1, and the loop does not run.
	    	int nbrElem = jObject.length() - 1; // le dernier element n'est pas un verbatim
	    	
	    	for (int i = 0; i < nbrElem; i++) {
	    		// An entry that fails to parse is reported and skipped, and the remaining entries
	    		// are still read.
	    		try {
    		        JSONObject Line = new JSONObject(jObject.getString(Integer.toString(i)));
    		        if (type[0].equals("country")) { // is this request about country or state?
    		        	hm.put(Line.getString("text"), Line.getString("country_code"));
    		        } else {
    		        	hm.put(Line.getString("text"), Line.getString("state_code"));
    		        }

				} catch(JSONException e) {
					AmoureuxApplication.mGaTracker.sendException("WSGetCountries JSONException " + e.getMessage(), false);
				}
	    	}
	    }	    
		return hm;
	}

	/**
	 * Builds two maps from the same reply: "kcode" maps code to name and "kname" maps name to
	 * code. Returns null when there is no reply or no entry could be read.
	 */
	public HashMap<String, HashMap<String, String>> getCountriesBoth(String[] type) {
		HashMap<String, HashMap<String, String>> retour = null;
		HashMap<String, String> hm_kcode = new LinkedHashMap<String, String>();
		HashMap<String, String> hm_kname = new LinkedHashMap<String, String>();


		/* ***********************************************************
		 * Parse jsonList
		 * ------------------------------------------------------- */
		setURL(constructURL(type));
		JSONObject jObject = getJSON();

		if (jObject != null) {
			int nbrElem = jObject.length() - 1; // le dernier element n'est pas un verbatim

			for (int i = 0; i < nbrElem; i++) {
				try {
					JSONObject Line = new JSONObject(jObject.getString(Integer.toString(i)));
					if (type[0].equals("country")) { // is this request about country or state?
						hm_kcode.put(Line.getString("country_code"), Line.getString("text"));
						hm_kname.put(Line.getString("text"), Line.getString("country_code"));
					} else {
						hm_kcode.put(Line.getString("state_code"), Line.getString("text"));
						hm_kname.put(Line.getString("text"), Line.getString("state_code"));
					}

					// Rebuilt after each entry that parses, so it stays null until one does; the
					// two inner maps are shared across iterations.
					retour = new HashMap<String, HashMap<String, String>>();
					retour.put("kcode", hm_kcode);
					retour.put("kname", hm_kname);
				} catch(JSONException e) {
					AmoureuxApplication.mGaTracker.sendException("WSGetCountries JSONException " + e.getMessage(), false);
				}
			}
		}
		return retour;
	}

	/* ***********************************************************
	 * constructURL
	 * 
	 * =========================================================== */
	public String constructURL(String[] type) {
		String addURL = "";
		// Only the states request uses type[1], which is appended as the country code with no
		// further encoding.
		if (type[0].equals("country")) {
			addURL = "http://api.rencontres.example/api/" 
					+ "?client_id=5&param=&locale=fr_FR&output=json&module=search&action=help&champs=country_code"+ "&";
		} else {
			addURL = "http://api.rencontres.example/api/" 
					+ "?client_id=5&param=&locale=fr_FR&output=json&module=search&action=get_state_from_country_code&criteria=country_code%3d" +  type[1] + "&";
		}
        actionDebug = "module=search&action=get_state_from_country_code/help";
		return addURL;
	}

}
