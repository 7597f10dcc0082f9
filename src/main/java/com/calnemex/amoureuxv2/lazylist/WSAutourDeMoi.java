/*
 * Searches for profiles of the opposite sex, either around the device position or, without GPS,
 * within the user's state, and converts the JSON reply into Profil objects. Both paths first load
 * the matching settings through WebServiceMatching to derive sex and forsex. They then build a
 * lookfor URL, hand it to setURL, read getJSON and drop back-to-back repeats. The GPS path calls
 * setLocation just before building its URL, so it uses the activity's coordinates at that moment.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSAutourDeMoi extends WebServiceListLong {

	/**
	 * Filled by setLocation from the activity's static coordinates; the min and max values bound a
	 * square of distance degrees on each side.
	 */
	private double longitude, longitude_max, longitude_min;
	private double latitude, latitude_max, latitude_min;
	private double distance = 0.5;

	@Override
	public String constructURL(int page, int quantity, String pCriteres,
			int sex, int forSex) {
		Log.d("GPS", "constructURL ");
		String champs = "champs=distance%26online%26first_name%26age%26photo_square_80%26city%26visit_date&";
		// Criteria values are URL-encoded, with %3D for = and %26 for &, so the whole set travels
		// as the single criteria parameter.
		String criteres = "criteria=latitude%3D" + latitude + "%26longitude%3D"
				+ longitude + "%26sex%3D" + sex + "%26forsex%3D" + forSex
				+ "%26";

		String url = "https://api.service.example/api/?client_id=5&param=&locale=fr_FR&output=json"
				+ "&module=search&action=lookfor&key="
				+ AmoureuxApplication.KEY
				+ "&"
				+ champs
				+ criteres
				+ "&quantity="
				+ quantity
				+ "&page="
				+ page
				+ "&around_me=O&order_by=vip-1,distance-0,point-1&";

		actionDebug = "module=search&action=lookfor";

		Log.d("GPS", "constructURL  - url " + url);
		return url;
	}

	public String constructURLSansGPS(int page, int quantity, String pCriteres,
			String cp, int sex, int forSex) {
		String champs = "champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&";
		// The state code comes from AmoureuxApplication.USER, so this search covers the user's
		// state instead of a radius.
		String criteres = "criteria=state_code%3D"
				+ AmoureuxApplication.USER.getStateCode() + "%26sex%3D" + sex
				+ "%26forsex%3D" + forSex + "%26";

		String url = "https://api.service.example/api/?client_id=5&param=&locale=fr_FR&output=json"
				+ "&module=search&action=lookfor&key="
				+ AmoureuxApplication.KEY
				+ "&"
				+ champs
				+ criteres
				+ "&quantity="
				+ quantity
				+ "&page="
				+ page
				+ "&";
		actionDebug = "module=search&action=lookfor";
		return url;
	}

	public ArrayList<Profil> getData(int page, int quantity, int typeProfil,
			boolean avecGPS) {
		ArrayList<Profil> retListe = null;
		// With GPS the call goes to the three-argument getData; the else branch repeats its steps
		// with the state-based URL and has no early null for zero entries.
		if (avecGPS) {
			retListe = getData(page, quantity, typeProfil);
		} else {

			String prec = new String("");
			String line = null;
			ArrayList<String> visites_array = new ArrayList<String>();
			WebServiceMatching wsm = new WebServiceMatching();

			m = wsm.getMatching();

			if (m == null || wsm.error_code != 0) {
				return null;
			}

			int sex;
			// Any sex other than "H" maps to 2, and forsex is always the other value: "H" gives
			// sex 1 and forsex 2.
			if (m.getSex().equals("H"))
				sex = 1;
			else
				sex = 2;
			int forsex;

			if (sex == 1)
				forsex = 2;
			else
				forsex = 1;

			String cp = AmoureuxApplication.USER.getZipCode();

			setURL(constructURLSansGPS(page, quantity, criteria, cp, sex,
					forsex));

			JSONObject jObject = getJSON();

			if (jObject == null)
				return null;

			// An object of 11 keys yields entries "0" to "9"; an empty one gives -1, so no entry
			// is read.
			int nbrElem = jObject.length() - 1;

			for (int i = 0; i < nbrElem; i++) {
				try {
					line = jObject.getString(Integer.toString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Only an entry equal to the one just before is skipped, so "a","a","b","a" gives
				// "a","b","a"; when getString throws for a later key, line keeps the previous
				// value and is dropped as a repeat.
				if (!prec.equals(line)) {
					visites_array.add(line);
				}
				prec = line;
			}

			// pagesLeft stays true only for a full page: with quantity 20, 20 entries keep it true
			// and 13 make it false.
			pagesLeft = true;
			if (nbrElem != quantity) {
				pagesLeft = false;
			}
			retListe = JSONTools.JSONToProfil(visites_array);
		}
		return retListe;
	}

	@Override
	public String constructURL(int page, int quantity) {
		return null;
	}

	@Override
	public ArrayList<Profil> getData(int page, int quantity, int typeProfil) {
		String prec = new String("");
		String line = null;
		ArrayList<String> visites_array = new ArrayList<String>();
		WebServiceMatching wsm = new WebServiceMatching();

		m = wsm.getMatching();

		if (m == null || wsm.error_code != 0)
			return null;

		int sex;
		if (m.getSex().equals("H"))
			sex = 1;
		else
			sex = 2;
		int forsex;
		if (sex == 1)
			forsex = 2;
		else
			forsex = 1;

		setLocation();

		setURL(constructURL(page, quantity, criteria, sex, forsex));

		JSONObject jObject = getJSON();

		if (jObject == null)
			return null;

		int nbrElem = jObject.length() - 1;

		if (nbrElem == 0)
			return null;

		for (int i = 0; i < nbrElem; i++) {

			try {
				line = jObject.getString(Integer.toString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!prec.equals(line)) {
				visites_array.add(line);
			}

			prec = line;
		}

		pagesLeft = true;
		if (nbrElem != quantity)
			pagesLeft = false;

		return JSONTools.JSONToProfil(visites_array);
	}

	public void setLocation() {
		latitude = AmoureuxAndroidActivity.latitude;
		longitude = AmoureuxAndroidActivity.longitude;

		// With the default distance of 0.5 and latitude 48.0, latitude_min becomes 47.5 and
		// latitude_max 48.5.
		longitude_max = this.longitude + distance;
		longitude_min = this.longitude - distance;
		latitude_max = this.latitude + distance;
		latitude_min = this.latitude - distance;
	}

}
