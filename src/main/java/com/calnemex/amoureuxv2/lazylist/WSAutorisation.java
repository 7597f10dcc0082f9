/*
 * Fetches one page of profiles from the site module's get_autorisation_list_added action and turns
 * the JSON reply into Profil objects. getList calls setURL before getJSON because the request is
 * built there, then drops back-to-back repeats and updates pagesLeft.
 */
package com.calnemex.amoureuxv2.lazylist;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.webservices.WebService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSAutorisation extends WebService {

	public void setURL(int page, int quantity) {
		String champs = "&champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&validity=5&";
		String params = champs + "quantity=" + quantity + "&" + "page=" + page
				+ "&";

		constructURL("site", "get_autorisation_list_added", params, false);
	}

	public ArrayList<Profil> getList(int page, int quantity) {
		String prec = new String("");
		String line = null;

		setURL(page, quantity);

		ArrayList<String> list_profil = new ArrayList<String>();

		JSONObject jObject = getJSON();

		if ( jObject == null )
			return null;
		
		// One key of the object is not counted, and the rest are read as entries "0" to nbrElem-1;
		// an object of 21 keys gives 20 entries.
		int nbrElem = jObject.length()-1;

		if ( nbrElem == 0 )
			return null;
		
		for ( int i=0; i<nbrElem; i++){

			try {
				line = jObject.getString(Integer.toString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!prec.equals(line)) {
				list_profil.add(line);
			}

			prec = line;
		}
		
		
		pagesLeft = true;
		if (nbrElem != quantity)
			pagesLeft = false;

		return JSONTools.JSONToProfil(list_profil);
	}

}
