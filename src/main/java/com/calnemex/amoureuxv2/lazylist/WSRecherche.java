/*
 * Runs a profile search built from the user's matching settings; the two-argument constructURL
 * builds a visit-list URL instead. getData loads the matching through WebServiceMatching and
 * encodes countries, states, the age range and both sexes into the criteria field. It then builds
 * the URL with the five-argument constructURL and converts the reply into Profil objects.
 */
package com.calnemex.amoureuxv2.lazylist;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSRecherche extends WebServiceList
{
	@Override
	public String constructURL(int page, int quantity)
	{

		String champs = "champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&";
		String url = "https://api.service.example/api/?client_id=5&param=" +
				"&locale=fr_FR&output=json&module=site&action=get_visit_list&key=" +
				AmoureuxApplication.KEY + "&quantity=" + quantity + "&page=" + page + "&" +
				champs + "order_by=vip-1,point-1&";

		actionDebug = "module=site&action=get_visit_list";

		return url;
	}

	@Override
	public String constructURL(int page, int quantity, String criteres, int sex, int forSex)
	{
		String champs = "champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&";

		// criteres sits directly before quantity, so it must end with a raw &, as the string built
		// in getData does.
		String url = "https://api.service.example/api/?client_id=5&param=" +
				"&locale=fr_FR&output=json&module=search&action=lookfor&key="
				+ AmoureuxApplication.KEY + "&" + champs + criteres + "quantity=" + quantity + "&page=" + page + "&"
				+ "order_by=vip-1,point-1&";

		actionDebug = "module=search&action=lookfor";

		return url;
	}

	public ArrayList<Profil> getData(int page, int quantity)
	{
		String prec = new String("");
		String line = null;
		ArrayList<String> visites_array = new ArrayList<String>();

		WebServiceMatching wsm = new WebServiceMatching();

		m = wsm.getMatching();

		// Unlike the JSON failures below, a missing matching returns the conversion of an empty
		// list rather than null.
		if (m == null)
			return JSONTools.JSONToProfil(visites_array);

		StringBuffer sbf = new StringBuffer();

		countries = m.getCountries();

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

		String[] countriesCode = m.getCountriesCode();
		String[] statesCode = m.getStatesCode();

		sbf.append("criteria=");

		// Each non-empty code keeps its position number, so codes {"FR", "", "BE"} give
		// country_code1 and country_code3; entries must not be null, or equals throws.
		for (int i = 0; i < countriesCode.length; i++)
		{
			if (!countriesCode[i].equals(""))
			{
				sbf.append("country_code" + (i + 1));
				sbf.append("%3D");
				sbf.append(countriesCode[i]);
				sbf.append("%26");
			}
		}

		for (int i = 0; i < statesCode.length; i++)
		{
			if (!statesCode[i].equals(""))
			{
				sbf.append("state_code" + (i + 1));
				sbf.append("%3D");
				sbf.append(statesCode[i]);
				sbf.append("%26");
			}
		}

		sbf.append("age1%3D" + m.getAgeMin() + "%26");
		sbf.append("age2%3D" + m.getAgeMax() + "%26");
		sbf.append("sex%3D" + sex + "%26");
		// The final & is not encoded because it closes the criteria parameter; with no codes set
		// the result is, for example, criteria=age1%3D25%26age2%3D35%26sex%3D1%26forsex%3D2&.
		sbf.append("forsex%3D" + forsex + "&");

		criteria = sbf.toString();

		setURL(constructURL(page, quantity, criteria, sex, forsex));

		JSONObject jObject = getJSON();

		if (jObject == null)
			return null;

		// One key is not counted, so an object holding only that key gives 0 and returns null.
		int nbrElem = jObject.length() - 1;

		if (nbrElem == 0)
			return null;

		for (int i = 0; i < nbrElem; i++)
		{

			try
			{
				line = jObject.getString(Integer.toString(i));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			if (!prec.equals(line))
			{
				visites_array.add(line);
			}
			prec = line;
		}

		pagesLeft = true;
		if (nbrElem != quantity)
			pagesLeft = false;

		return JSONTools.JSONToProfil(visites_array);
	}
}
