/*
 * Reads and updates matching criteria. getMatching sets its own URL, fetches the JSON and wraps it
 * in a Matching. setMatching and setMatchingPreferences send modify_matching from a positional
 * criteria array and return "OK:", the error code string, or null when no answer came back. The
 * two setters differ only in array layout: 15 entries, or 21 with state codes.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Matching;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de se connecter au webservice de Matching, d'un compte existant
 *
 */
public class WebServiceMatching extends WebService {
	
	public WebServiceMatching() {
	}
	
	public void setURL() {
		actionDebug="module=matching&action=get_matching_info" ;
		// Each %26 separates one requested field inside the single champs value, for six slots of
		// country and state names and codes.
		String tempUrl = "&champs=sex%26forsex%26age_min%26age_max%26lang%26country1%26country2%26country3%26country4%26country5%26country6%26country_code1%26country_code2%26country_code3%26country_code4%26country_code5%26country_code6%26state_name1%26state_name2%26state_name3%26state_name4%26state_name5%26state_name6%26state_code1%26state_code2%26state_code3%26state_code4%26state_code5%26state_code6&";
		
		constructURL("matching", "get_matching_info", tempUrl, false);
	}

	public void setURLNewsInscriptionMatching(String[] criteres) {
		actionDebug="module=matching&action=modify_matching" ;
		String tempUrl;
		 // All criteria travel as one criteria value, with = and & written as %3D and %26. Index 0
		 // is lang, 1 age_min and 2 age_max; pairs of country code and state name for slots 1 to 6
		 // follow at indices 3 to 14. For example, "fr" and "25" start the value as
		 // lang%3Dfr%26age_min%3D25. Only state names go through encodeCritere.
		 tempUrl = "&criteria=" + "lang%3D"+criteres[0]
				+ "%26age_min%3D"+criteres[1]
				+ "%26age_max%3D"+criteres[2]
				+ "%26country_code1%3D"+criteres[3]
				+ "%26state_name1%3D"+encodeCritere(criteres[4])
				+ "%26country_code2%3D"+criteres[5]
				+ "%26state_name2%3D"+encodeCritere(criteres[6])
				+ "%26country_code3%3D"+criteres[7]
				+ "%26state_name3%3D"+encodeCritere(criteres[8])
				+ "%26country_code4%3D"+criteres[9]
				+ "%26state_name4%3D"+encodeCritere(criteres[10])
				+ "%26country_code5%3D"+criteres[11]
				+ "%26state_name5%3D"+encodeCritere(criteres[12])
				+ "%26country_code6%3D"+criteres[13]
				+ "%26state_name6%3D"+encodeCritere(criteres[14]) 
				+ "&";
		constructURL("matching", "modify_matching", tempUrl , false);
				 
	}
	public void setURLNewsInscriptionMatchingPreferences(String[] criteres) {
		actionDebug="module=matching&action=modify_matching" ;
		String tempUrl;
		 // Needs 21 non-null entries, since each is trimmed: indices 0 to 14 as above, plus state
		 // codes for slots 1 to 6 at indices 15 to 20.
		 tempUrl = "&criteria=" + "lang%3D"+criteres[0].trim()
				+ "%26age_min%3D"+criteres[1].trim()
				+ "%26age_max%3D"+criteres[2].trim()
				+ "%26country_code1%3D"+criteres[3].trim()
				+ "%26state_name1%3D"+encodeCritere(criteres[4].trim())
				+ "%26state_code1%3D"+criteres[15].trim()
				+ "%26country_code2%3D"+criteres[5].trim()
				+ "%26state_code2%3D"+criteres[16].trim()
				+ "%26state_name2%3D"+encodeCritere(criteres[6].trim())
				+ "%26country_code3%3D"+criteres[7].trim()
				+ "%26state_code3%3D"+criteres[17].trim()
				+ "%26state_name3%3D"+encodeCritere(criteres[8].trim())
				+ "%26country_code4%3D"+criteres[9].trim()
				+ "%26state_code4%3D"+criteres[18].trim()
				+ "%26state_name4%3D"+encodeCritere(criteres[10].trim())
				+ "%26country_code5%3D"+criteres[11].trim()
				+ "%26state_code5%3D"+criteres[19].trim()
				+ "%26state_name5%3D"+encodeCritere(criteres[12].trim())
				+ "%26country_code6%3D"+criteres[13].trim()
				+ "%26state_code6%3D"+criteres[20].trim()
				+ "%26state_name6%3D"+encodeCritere(criteres[14].trim()) 
				+ "&";
		constructURL("matching", "modify_matching", tempUrl , false);
				 
	}
	public Matching getMatching()	{
		
		Matching matching = null ;
		
		// URL WebService
		setURL();	

		JSONObject jObj = getJSON();

		if(jObj != null) 
		{
			// error_code is parsed into the inherited field, yet a Matching is still built from
			// the same object, so the result is non-null even on a server error.
			if (jObj.has("error_code")) { // 							Matching non connecté (login ou mdp incorrect)
				try {
					error_code  = Integer.parseInt(jObj.getString("error_code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			matching = new Matching(jObj);
		}
		return matching;
	}


	public String setMatching(String[] criteres) {
		String return_value = new String();
		setURLNewsInscriptionMatching(criteres);

		JSONObject jObj = getJSON();
		if (jObj == null) {
			return_value = null; // Problème de connexion flagrant...
		} else {
			try {

				// A response without error_code counts as success. If reading error_code throws,
				// the initial empty string is returned.
				if (!jObj.has("error_code")) 		return_value = "OK:";
				else								return_value = jObj.getString("error_code"); // Erreur

			} catch (JSONException e) {
				AmoureuxApplication.mGaTracker.sendException("WebServiceMatching JSONException " +e.getMessage(), false);
			}
		}
		return return_value;
	}
	
	public String setMatchingPreferences(String[] criteres) {
		String return_value = new String();
		setURLNewsInscriptionMatchingPreferences(criteres);

		JSONObject jObj = getJSON();
		Log.d("TEST", "setMatchingPreferences " +jObj);
		if (jObj == null) {
			return_value = null; // Problème de connexion flagrant...
		} else {
			try {

				if (!jObj.has("error_code")) 		return_value = "OK:";
				else								return_value = jObj.getString("error_code"); // Erreur

			} catch (JSONException e) {
				AmoureuxApplication.mGaTracker.sendException("WebServiceMatching JSONException " +e.getMessage(), false);
			}
		}
		return return_value;
	}
}
