/*
 * Fetches one page of online profiles of the other sex, within the Matching's age range, countries
 * and states. getProfilList first loads the Matching through WebServiceMatching. setURL then
 * builds the criteria and the search lookfor URL, and getJSON runs it. The reply's numbered
 * entries are passed to JSONTools.JSONToProfil, and a short page clears pagesLeft so callers stop
 * paging.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Matching;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Liste des profils devant être affichés dans l'écran du chat **/
public class WebServiceChat extends WebService {

	/**
	 * Page size asked of the server. A reply with any other count of entries marks the last page.
	 */
	private static int QUANTITY = 20;
	ArrayList<String> countries;
	String criteria;
	Matching m;
	/**
	 * Hides WebService.pagesLeft. getProfilList updates only this field, which pagesLeft()
	 * returns, while the inherited arePagesLeft() reads the other one.
	 */
	boolean pagesLeft = true;
	
	/**
	 * Builds criteria already URL-encoded, with %3D for = and %26 for &. Each code is numbered by
	 * its array position, so gaps are kept: {"FR", "", "BE"} gives
	 * "criteria=country_code1%3DFR%26country_code3%3DBE%26". The trailing %26 lets setURL append
	 * more terms, and criteria is "" when m is null.
	 */
	public void buildCriteria() {
		StringBuffer sbf = new StringBuffer();

		if(m != null) {
			countries = m.getCountries();
			sbf.append("criteria=");

			String[] countriesCode = m.getCountriesCode();
			String[] statesCode = m.getStatesCode();

			for (int i = 0; i < countriesCode.length; i++) {
				// Test si le pays est precise
				if (!countriesCode[i].equals("")) {
					// Criteria
					sbf.append("country_code" + (i + 1));
					sbf.append("%3D");
					sbf.append(countriesCode[i]);
					sbf.append("%26");
				}
			}

			for (int i = 0; i < statesCode.length; i++) {
				// Test si la region est precise
				if (!statesCode[i].equals("")) {
					// Criteria
					sbf.append("state_code" + (i + 1));
					sbf.append("%3D");
					sbf.append(statesCode[i]);
					sbf.append("%26");
				}
			}
		}else {
			Log.w("DebugRecherche", "Cannot buils criteria, matching null");
		}
		
		criteria = sbf.toString();
	}
	
	public void setPage(int page) {
	}
	
	/**
	 * Does nothing when m is null, leaving url as it was. "H" gives sex 1 and forSex 2; anything
	 * else gives sex 2 and forSex 1. The sex, age and online terms go inside the same criteria
	 * value, which ends before &order_by.
	 */
	public void setURL(int page) {

		buildCriteria();
		
		if(m != null) {
			int sex;
			if (m.getSex().equals("H")) {
				sex = 1; // un homme
			} else {
				sex = 2; // une femme
			}
	
			int forSex = 2; // par défaut pour l'instant je cherche les filles
	
			// Si je suis une fille ça sera les mecs que je recherche
			// => On échange sex et forSex
			if (sex != 1) {
				forSex = 1;
			}
	
			// search/lookfor
			actionDebug = "module=search&action=lookfor - " + "WebServiceChat";
			String params = "&quantity="
					+ QUANTITY
					+ "&page="
					+ page
					+ "&champs=online%26first_name%26photo_square_80%26city%26visit_date%26age%26state_name%26country_code&"
					+ criteria 
					+ "sex%3D" + sex + "%26" 
					+ "forsex%3D" + forSex+ "%26" 
					+ "age1%3D" + m.getAgeMin() 
					+ "%26"	+ "age2%3D" + m.getAgeMax() + "%26"
					+ "online%3D1" 
					+ "&order_by=vip-1,point-1&";

			constructURL("search", "lookfor", params, false);
		}
	}
	
	/**
	 * Returns null when there is no reply or the reply has error_code. All keys but one are read
	 * as entries "0" upward, and an entry equal to the one just before it is skipped, while
	 * non-adjacent duplicates stay. A count other than QUANTITY, such as 13 instead of 20, sets
	 * pagesLeft to false for good.
	 */
	public ArrayList<Profil> getProfilList(int page) {
		Log.d("TEST", "WSC getProfilList ");
		WebServiceMatching wsm = new WebServiceMatching();
		m = wsm.getMatching();

		setURL(page);
		
		ArrayList<String> json_array = new ArrayList<String>();
		String line = null, prec = new String("");

		int nbrElem, i;

		JSONObject jObject = getJSON();

		if(jObject != null && !jObject.has("error_code")) {

			nbrElem = (jObject.length() - 1);
			for (i = 0; i < nbrElem; i++) {

				try {
					line = jObject.getString(Integer.toString(i));
				} catch (JSONException e) {
					// JSONException
					e.printStackTrace();
					AmoureuxApplication.mGaTracker
							.sendException(
									"WebServiceChat JSONException "
											+ e.getMessage(), false);
				}

				if (!prec.equals(line)) {
					json_array.add(line);
				}
				prec = line;

			}

			//Test si la page suivante comporte des profils
			if(nbrElem != QUANTITY) {
				pagesLeft = false;
			}
			
			//Transformation en tableau de profils
			ArrayList<Profil> profil_array = JSONTools.JSONToProfil(json_array);
			
			//End
			return profil_array;
			
		}
		
		//End
		return null;
	}

	public boolean pagesLeft() {
		return pagesLeft;
	}
}
