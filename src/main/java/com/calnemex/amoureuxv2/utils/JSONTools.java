/*
 * Turns a list of JSON object strings into Profil objects, and converts dates between YYYYMMDD and
 * DD/MM/YYYY. Both list methods parse each string and copy the listed fields into a new Profil
 * through setChamp. Each also inserts a single ghost Profil just before the first object whose
 * criteria_opened is "O". JSONToProfilTest writes every field and drops any object that lacks
 * first_name. formatDate and inverseFormatDate slice characters at fixed positions and do no
 * validation.
 */
package com.calnemex.amoureuxv2.utils;

import android.util.Log;

import com.calnemex.amoureuxv2.Profil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * classe de parsing JSON -> liste d'instances de Profil
 * @param plusieurs arrayList de String JSON
 * @return ArrayList de Profil
 *
 */
public class JSONTools {
	
	/* ***********************************************************
	 * JSONToProfil
	 * - jsonList	: ArrayList de String JSON
	 * =========================================================== */	
	public static ArrayList<Profil> JSONToProfil(ArrayList<String> jsonList ) {	
    	/* **********************************************************
    	 * Recupere une liste contenant le nom des champs que l'on doit 
    	 * envelopper dans des instances de Profil
    	 * ******************************************************** */
    	String[] listChamps = {
    			"photo_square_300", 
    			"photo_square_200", 
    			"photo_square_80",
    			"first_name",
    			"alert_type",
    			"height",
    			"weight",
    			"zodiac_sign", 
    			"eyes", 
    			"state_code", 
    			"photo", 
    			"profil_id", 
    			"city", 
    			"age", 
    			"sex", 
    			"forsex",
    			"visit_date", 
    			"online", 
    			"coquin_vetements", // neghligé (undressed)
    			"coquin_oreiller", // oreiller (bed)
    			"coquin_monde", //BDSM (bdsm)
    			"is_authorized", // autorisation d'accès
    			"is_private_photo",
    			"hair", 
    			"smoking",
    			"alcohol",
    			"education",
    			"situation",
    			"zip_code",
    			"job",
    			"email",
    			"birth_date",
    			"desc_title",
    			"desc_text",
    			"relation",
    			"lang",
    			"state_name",
    			"country_name",
    			"like_status",
    			"has_graph",    			
    	};
    	// This list is returned as is, except that the null-or-empty branch replaces it with null,
    	// so callers get null rather than an empty list when there is no input.
    	ArrayList<Profil> p_list = new ArrayList<Profil>();
    	// Allows at most one ghost entry per call, however many objects have criteria_opened set
    	// to "O".
    	Boolean ghostAdded = false;

		/* ***********************************************************
		 * Parse jsonList
		 * ------------------------------------------------------- */	
    	if(jsonList == null || jsonList.size() == 0) {
    		Log.w("Error", "The String array given to JSONToProfil is null or empty.");
    		p_list = null;
    	} else {
	    	// One try covers the whole loop, so a string that fails to parse stops the loop, and
	    	// the profiles built from earlier strings are still returned.
	    	try {    	
    	    	for(int i=0; i<jsonList.size(); i++) {                           

    	    		JSONObject jObj = new JSONObject(jsonList.get(i));

					// A missing key gives the empty string, which never matches "O".
					String criteria_opened = jObj.optString("criteria_opened", "");

					// The ghost goes in just before the profile of the first matching object: for
					// inputs A, B (criteria_opened "O") and C, the list is A, ghost, B, C.
					if (criteria_opened.equals("O") && ghostAdded == false) {
						Profil ghost = new Profil();
						ghostAdded = true;
						ghost.isGhost = true;
						p_list.add(ghost);
					}

					Profil p = new Profil();
    		        for(int j=0; j<listChamps.length; j++) {
    		        	// The text "empty" marks an absent field, so a field whose real value is
    		        	// exactly that text is skipped too.
    		        	String tmp = jObj.optString(listChamps[j], "empty");
    		        	
    		        	if(!tmp.equals("empty")) {
    		        		p.setChamp(listChamps[j],tmp);
    		        	} 
    		        }	
    		        p_list.add(p);
    	    	}                                      							
    			 		

	    	} catch(Exception e) {
	    		e.printStackTrace();
				Log.w("JSONTools", "Error while parsing the json.");
	    	}    		
    	}
    	return p_list;
	}

	/**
	 * Works like JSONToProfil, except that like_status and has_graph are not read and objects
	 * without first_name are left out.
	 */
	public static ArrayList<Profil> JSONToProfilTest(ArrayList<String> jsonList) {
		/* **********************************************************
		 * Recupere une liste contenant le nom des champs que l'on doit
		 * envelopper dans des instances de Profil
		 * ******************************************************** */
		String[] listChamps = {
				"photo_square_300",
				"photo_square_200",
				"photo_square_80",
				"first_name",
				"alert_type",
				"height",
				"weight",
				"zodiac_sign",
				"eyes",
				"state_code",
				"photo",
				"profil_id",
				"city",
				"age",
				"sex",
				"forsex",
				"visit_date",
				"online",
				"coquin_vetements", // neghligé (undressed)
				"coquin_oreiller", // oreiller (bed)
				"coquin_monde", //BDSM (bdsm)
				"is_authorized", // autorisation d'accès
				"is_private_photo",
				"hair",
				"smoking",
				"alcohol",
				"education",
				"situation",
				"zip_code",
				"job",
				"email",
				"birth_date",
				"desc_title",
				"desc_text",
				"relation",
				"lang",
				"state_name",
				"country_name",
		};

		ArrayList<Profil> p_list = new ArrayList<>();
		Boolean ghostAdded = false;


		// Set when the current object has no first_name, and reset before each object.
		Boolean isEmpty = false;
		/* ***********************************************************
		 * Parse jsonList
		 * ------------------------------------------------------- */
		if(jsonList == null || jsonList.size() == 0) {
			Log.w("Error", "The String array given to JSONToProfil is null or empty.");
			p_list = null;
		} else {
			try {
				for(int i=0; i<jsonList.size(); i++) {

					JSONObject jObj = new JSONObject(jsonList.get(i));

					String criteria_opened = jObj.optString("criteria_opened", "");

					if (criteria_opened.equals("O") && ghostAdded == false) {
						Profil ghost = new Profil();
						ghostAdded = true;
						ghost.isGhost = true;
						p_list.add(ghost);
					}

					isEmpty = false;
					Profil p = new Profil();
					for(int j=0; j<listChamps.length; j++) {
						String tmp = jObj.optString(listChamps[j], "empty");

						// Every field except a missing first_name is written, so an absent field
						// such as city is stored as the text "empty" instead of being skipped.
						if(!tmp.equals("empty") || !listChamps[j].equals("first_name")) {
							p.setChamp(listChamps[j],tmp);
						} else if(tmp.equals("empty") && listChamps[j].equals("first_name")){
							isEmpty = true;
						}
					}
					// A ghost added for this object stays in the list even when the object itself
					// is dropped here.
					if (!isEmpty) {
						p_list.add(p);
					}
				}


			} catch(Exception e) {
				e.printStackTrace();
				Log.w("JSONTools", "Error while parsing the json.");
			}
		}
		return p_list;
	}

	/* ****************************************************************
	 * formatDate
	 * - date à formater de type YYYYMMDD
	 * - une date formatée : DD/MM/YYYY
	 * *************************************************************** */
   	public static String formatDate(String date) {
   		// Null or empty input gives "00/00/0000"; any other string needs at least 8 characters, or
   		// substring throws.
   		if(date == null || (date != null && date.isEmpty())) {
   			return "00/00/0000";
   		} else {   		
	    	// Characters 6-7, 4-5 and 0-3 become day, month and year, so "abcdefgh" becomes
	    	// "gh/ef/abcd".
	    	date = new StringBuilder(date.substring(6,8)).append("/")
	    			   .append(date.substring(4,6)).append("/")
	    			   .append(date.substring(0,4))
	    			   .toString();
	    	return date;
   		}
	}
    	
   	/* ****************************************************************
   	 * inverseFormatDate
   	 * An edit date has the DD/MM/YYYY format
   	 * We need to get a YYYYMMDD format date
   	 * *************************************************************** */
      	public static String inverseFormatDate(String date) {
      		// Null gives "0"; otherwise the string needs at least 10 characters, and the
      		// separators at positions 2 and 5 are dropped.
      		if (date == null) return "0";
      		// Reverses formatDate: "gh/ef/abcd" becomes "abcdefgh".
      		date = new StringBuilder(date.substring(6,10))
      			   .append(date.substring(3,5))
      			   .append(date.substring(0,2)).toString();
      		return date;
   	}
}
