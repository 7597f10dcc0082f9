/*
 * Holds one member profile as string fields keyed by name, plus a photo and its URL. The
 * constructor seeds every name in listChamps with the placeholder "empty", and setChamp overwrites
 * values as data arrives. debug walks listChamps and prints only the fields no longer holding the
 * placeholder.
 */
package com.calnemex.amoureuxv2;

import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Profil {

	public Bitmap photo;
	public URL photo_url;

	public char genreAnn;
	public char pourAnn;
	String[] listChamps = { "photo_square_300", "photo_square_200",
			"photo_square_80","first_name", "alert_type", "height", "weight",
			"zodiac_sign", "eyes", "state_code", "photo", "profil_id", "city",
			"age", "sex", "forsex", "visit_date", "online",
			"coquin_vetements", "coquin_oreiller", "coquin_monde",
			"is_authorized", "is_private_photo", "hair", "smoking", "alcohol",
			"education", "situation", "job", "email", "zip_code",
			"birth_date", "desc_title", "desc_text", "relation", "lang",
			"state_name", "country_name", "like_status", "has_graph" };
	
	public Boolean isGhost = false;
	/**
	 * Keys keep the order of listChamps; any key added later that is not in the list is appended
	 * at the end and is never printed by debug.
	 */
	HashMap<String, String> hm = new LinkedHashMap<String, String>();
	public int idPhotoDefaut;

	public Profil() {
		for (int i = 0; i < listChamps.length; i++) {
			hm.put(listChamps[i], "empty");
		}
		
		if (getChamp("sex")=="Femme")
			idPhotoDefaut = R.drawable.defaut_f;
		else 
			idPhotoDefaut = R.drawable.defaut_h;
		
		
		
	}

	/**
	 * An empty age or the text false becomes 30. The key goes through Html.fromHtml before
	 * storing, so HTML entities in field names are decoded, while getChamp looks keys up as given.
	 */
	public void setChamp(String champ, String valeur) {
		// valeur par defaut age si invalid
		if (champ.equals("age")
				&& (valeur.isEmpty() || valeur.equals("false")))
			valeur = "30";
		hm.put(Html.fromHtml(champ).toString(), valeur);
	}

	public String getChamp(String champ) {
		return hm.get(champ);
	}

	public void debug() {
		String s;
		StringBuffer sbf = new StringBuffer();
		for (int i = 0; i < listChamps.length; i++) {
			s = hm.get(listChamps[i]);
			// Every listChamps key was seeded in the constructor, so s is null only if setChamp
			// stored a null value.
			if (!s.equals("empty"))
				sbf.append(listChamps[i] + ": " + s + " - ");
		}

		Log.d("ProfilDebug", "==> " + sbf.toString());

	}
	
	public void loadBitmap200()
	{
	}

	public void loadBitmap()
	{
	}

	
}
