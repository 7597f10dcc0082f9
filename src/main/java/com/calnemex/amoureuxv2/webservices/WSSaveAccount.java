/*
 * Builds the URL that saves a user's profile through the modify_annonce action, and sends it. The
 * two constructURL overloads differ only in whether the email is included. Each packs every field
 * into one criteria parameter, writing its inner "=" and "&" as %3d and %26. The caller passes the
 * returned URL to setModifierAnnonce, which sends it through setURL and getJSON and maps the reply
 * to a status string.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.utils.JSONTools;

import org.json.JSONException;
import org.json.JSONObject;

public class WSSaveAccount extends WebService {

	/* ***********************************************************
	 * constructURL()
	 *
	 * =========================================================== */
	public String constructURL(String constructed_email,
							   String constructed_first_name,
							   String constructed_birth_date,
							   int constructed_situation,
							   String constructed_city,
							   String constructed_city_lat,
							   String constructed_city_lng,
							   String constructed_state_code,
							   boolean[] constructed_language,
			 				   boolean[] constructed_motivation,
			 				   String constructed_country_code,
							   String constructed_zip_code,
							   String accept_country1,
							   String accept_country2,
							   String accept_country3,
							   String accept_country4 /* dernier paramètre */) {

		String addURL = "", mRelation = "", mSpeak = "";

		/* *************************************************************
		 * relation & langue sont des listes bitmap, par ex. : [1][0][1]
		 * on transforme cette liste bitmap en liste d'entier
		 * ---* ----------------------------------------------------- */
		for (int i = 0; i < constructed_language.length; i++) {
			// Each checked position becomes a 1-based index followed by "$", so [true, false,
			// true] gives "1$3$".
			if (constructed_language[i]) {
				mSpeak += Integer.toString(i+1) + "$";
			}
		}
		// Drops the trailing "$", so "1$3$" becomes "1$3"; with nothing checked the string stays
		// empty, because Math.max keeps the end index at 0.
		mSpeak = mSpeak.substring(0, Math.max(0, mSpeak.length()-1));
		
		for (int i = 0; i < constructed_motivation.length; i++) {
			if (constructed_motivation[i]) {
				mRelation += Integer.toString(i+1) + "$";
			}
		}
		mRelation = mRelation.substring(0, Math.max(0, mRelation.length()-1));

		// Free-text fields go through encodeCritere, while the country and state codes below are
		// appended as given.
		addURL = "criteria=email%3d" + encodeCritere(constructed_email) +
				 "%26first_name%3d" + 	encodeCritere(constructed_first_name) + 
				 "%26city%3d" + 		encodeCritere(constructed_city) + 
				 "%26zip_code%3d" + 	encodeCritere(constructed_zip_code) +
				 "%26";

		// An empty country or state code is left out entirely rather than sent blank.
		if(!"".equals(constructed_country_code)) {
			addURL += "country_code%3d" + 	constructed_country_code + "%26";
		}
		if(!"".equals(constructed_state_code)) {
			addURL += "state_code%3d" + constructed_state_code + "%26";
		}

		// date de naissance au format YYYYMMDD
		addURL += "birth_date%3d" + 	JSONTools.inverseFormatDate(constructed_birth_date) + "%26" + 
				  "situation%3d" + 		Integer.toString(constructed_situation) + "%26" +
				  "relation%3d" + 		mRelation + "%26" +
				  "lang%3d" + 			mSpeak + "&";

		// Runs after all fields are joined, so it covers every field at once; the fixed prefix
		// carrying the key is added afterwards and is not passed through it.
		addURL = replaceAccents(addURL);
		addURL = "https://api.rencontres.example/api/?client_id=5&param=&locale=fr_FR&output=json&module=user&action=modify_annonce&key=" + AmoureuxApplication.KEY +
				 "&" + addURL;
		actionDebug = "module=user&action=modify_annonce";
		return addURL;
	}

	/**
	 * Variante sans le paramètre email
	 * */
	public String constructURL(String constructed_first_name,
							   String constructed_birth_date,
							   int constructed_situation,
							   String constructed_city,
							   String constructed_city_lat,
							   String constructed_city_lng,
							   String constructed_state_code,
							   boolean[] constructed_language,
							   boolean[] constructed_motivation,
							   String constructed_country_code,
							   String constructed_zip_code,
							   String accept_country1,
							   String accept_country2,
							   String accept_country3,
							   String accept_country4 /* dernier paramètre */) {

		String addURL = "", mRelation = "", mSpeak = "";

		/* *************************************************************
		 * relation & langue sont des listes bitmap, par ex. : [1][0][1]
		 * on transforme cette liste bitmap en liste d'entier
		 * ---* ----------------------------------------------------- */
		for (int i = 0; i < constructed_language.length; i++) {
			if (constructed_language[i]) {
				mSpeak += Integer.toString(i+1) + "$";
			}
		}
		mSpeak = mSpeak.substring(0, Math.max(0, mSpeak.length()-1));

		for (int i = 0; i < constructed_motivation.length; i++) {
			if (constructed_motivation[i]) {
				mRelation += Integer.toString(i+1) + "$";
			}
		}
		mRelation = mRelation.substring(0, Math.max(0, mRelation.length()-1));

		addURL = "criteria=first_name%3d" + 	encodeCritere(constructed_first_name) +
				"%26city%3d" + 		encodeCritere(constructed_city) +
				"%26zip_code%3d" + 	encodeCritere(constructed_zip_code) +
				"%26";

		if(!"".equals(constructed_country_code)) {
			addURL += "country_code%3d" + 	constructed_country_code + "%26";
		}
		if(!"".equals(constructed_state_code)) {
			addURL += "state_code%3d" + constructed_state_code + "%26";
		}

		// date de naissance au format YYYYMMDD
		addURL += "birth_date%3d" + 	JSONTools.inverseFormatDate(constructed_birth_date) + "%26" +
				"situation%3d" + 		Integer.toString(constructed_situation) + "%26" +
				"relation%3d" + 		mRelation + "%26" +
				"lang%3d" + 			mSpeak + "&";

		addURL = replaceAccents(addURL);
		addURL = "https://api.rencontres.example/api/?client_id=5&param=&locale=fr_FR&output=json&module=user&action=modify_annonce&key=" + AmoureuxApplication.KEY +
				"&" + addURL;
		actionDebug = "module=user&action=modify_annonce";
		return addURL;
	}

	/* ****************************************************************
	 * setModifierAnnonce()
	 *
	 * ************************************************************** */
	public String setModifierAnnonce(String constructed_url) {
		// Stays the empty string when reading error_code fails, so callers may see null, "OK", the
		// empty string or the server's error code.
		String return_value = new String(); // valeur de retour
		
		/* **************************************************************
		 * Getting the return value of WS
		 * ------------------------------------------------------------ */		
		setURL(constructed_url);
		JSONObject jObj = getJSON();
		if(jObj == null) {
			return_value = null;
		} else {
			try {
				// Any reply without error_code counts as success, whatever else it holds.
				if(!jObj.has("error_code")) {
					return_value = "OK";
				} else {
					return_value = jObj.getString("error_code");
				}
			} catch(JSONException e) {
				AmoureuxApplication.mGaTracker.sendException("WSSaveAccount JSONException " + e.getMessage(), false);
			}
		}
		return return_value;
	}

}
