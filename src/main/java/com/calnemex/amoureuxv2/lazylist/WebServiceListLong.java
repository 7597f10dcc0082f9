/*
 * Fetches one page of profiles through WebServiceLong. getData picks the URL by typeProfil and,
 * for types 4 and 7, first loads the Matching to fill the criteria field read by constructURL. It
 * then collects the numbered JSON values, dropping neighbouring repeats, sets pagesLeft and
 * converts the values to Profil objects. Subclasses supply both constructURL forms.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.Matching;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.webservices.WebServiceLong;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceListLong extends WebServiceLong{
	String criteria;
	
	ArrayList<String> countries;
	Matching m;
	
	public ArrayList<Profil> getData(int offset, int limit, int typeProfil){
    	String prec = new String("");
    	String line = null;
    	ArrayList<String> visites_array= new ArrayList<String>();
    	
    	//Construction de l'url
    	if(typeProfil==0 || typeProfil==1 || typeProfil==2 || typeProfil==3 || typeProfil==6 || typeProfil==8)
    		setURL(constructURL(offset, limit));
    	else if(typeProfil == 4){
    		WebServiceMatching wsm = new WebServiceMatching();
			this.m = wsm.getMatching();
    		//recherche
			if(this.m != null){
	    		// Writes criteria before constructURL uses it below.
	    		buildCriteria();
	    		//Construction du sex et du forsex
	    		int isex = (this.m.getSex().equals("H"))?1:2;
	    		// "H" maps to sex 1 and forsex 2; any other sex maps to 2 and 1.
	    		int iforsex = (isex==1)?2:1;
	    		
	    		//Construction de l'url
	    		setURL(constructURL(offset, limit, criteria, isex, iforsex));
			}
    	}
    	else if(typeProfil==7){
    		//autour de moi
			WebServiceMatching wsm = new WebServiceMatching();
			this.m = wsm.getMatching();
			if(this.m != null){
				buildCriteriaAutourDeMoi(AmoureuxAndroidActivity.latitude, AmoureuxAndroidActivity.longitude);
				
				//Construction du sex et du forsex
	    		int isex = (this.m.getSex().equals("H"))?1:2;
	    		int iforsex = (isex==1)?2:1;
	    		
	    		//Construction de l'url
	    		setURL(constructURL(offset, limit, criteria, isex, iforsex));
			}
    	}
    	
    	// Types 4 and 7 with a null Matching skip the request and return the conversion of an
    	// empty list.
    	if(((typeProfil!=4 && typeProfil!=7) || this.m!=null)){
    		//Construction du JSON
    		JSONObject jObject = getJSON();
    		
			if (jObject == null){
				return null;
			}
	    	
			int nbrElem=jObject.length();
	        // The last field of the reply is not a numbered entry, so keys "0" to nbrElem-1 are
	        // read; nbrElem is later compared with limit to set pagesLeft.
	        nbrElem=nbrElem-1;//-1 -> last champs
			
			if(nbrElem==0){
		    	return null;
			}
			//Parsing the JSON result
	    	for (int i=0; i < nbrElem; ++i){
	    		try{
	    			// On a failed key, line keeps its previous value and is then skipped as a
	    			// repeat.
	    			line = jObject.getString(Integer.toString(i));
	    		}
	    		catch(JSONException e){
	    			e.printStackTrace();
	    		}
	    		
	    		if(!prec.equals(line))
					visites_array.add(line);
				
				prec = line;
	    	}
	    	
	    	//on est arrive en bout on passe pagesLeft a true car encore des pages a afficher
	    	if(nbrElem == limit)
	    		this.pagesLeft = true;
	    	else 
	    		this.pagesLeft = false;
		}
    	
    	return JSONTools.JSONToProfil(visites_array);
    		
	}
	
	public abstract String constructURL(int offset, int limit);

	public abstract String constructURL(int offset, int limit, String criteria, int sex, int forsex);
	
	/**
	 * Each country entry is split on "$" into a country code and an optional state code, both
	 * numbered by their list position. "FR$75" in slot 1 gives
	 * country_code1%3DFR%26state_code1%3D75%26. "FR$" gives only the country, because split drops
	 * trailing empty parts. Entries with an empty code are skipped but keep their number.
	 */
	public void buildCriteria(){
		StringBuffer sbf = new StringBuffer();
		String[] tmp;
		int isex,iforsex;
		
		if(m!=null){
			this.countries = m.getCountries();
			
			//Construction du sex et du forsex
			isex = (m.getSex().equals("H"))?1:2;
			iforsex = (isex==1)?2:1;
			
			sbf.append("criteria=");
			for(int i=0 ; i<countries.size() ; i++){
				tmp = countries.get(i).split("\\$");
				if(!tmp[0].equals("")){
					sbf.append("country_code"+(i+1));
					sbf.append("%3D");
					sbf.append(tmp[0]);
					sbf.append("%26");
					
					if(tmp.length == 2){
						sbf.append("state_code"+(i+1));
						sbf.append("%3D");
						sbf.append(tmp[1]);
						sbf.append("%26");
					}
				}
			}
			
			sbf.append("age1"+"%3D"+m.getAgeMin()+"%26");
			sbf.append("age2"+"%3D"+m.getAgeMax()+"%26");
			
			sbf.append("sex"+"%3D"+isex+"%26");
			sbf.append("forsex"+"%3D"+iforsex+"&"); 
		}
		else
			Log.w("DebugRecherche", "Cannot buils criteria, matching null");
		criteria = sbf.toString();
	}
	/**
	 * m must be non-null; getData calls this only after checking it.
	 */
	public void buildCriteriaAutourDeMoi(double latitude, double longitude){
		StringBuffer sbf = new StringBuffer();
		
		int isex;
		int iforsex;
		
		this.countries = m.getCountries();
		
		//Construction du sex et iforsex
		isex = (m.getSex().equals("H"))?1:2;
		iforsex = (isex==1)?2:1;
		
		sbf.append("criteria=");
		sbf.append("latitude");
		sbf.append("%3D");
		sbf.append(latitude);
		sbf.append("%26");

		sbf.append("longitude");
		sbf.append("%3D");
		sbf.append(longitude);
		sbf.append("%26");
	
		sbf.append("age1"+"%3D"+m.getAgeMin()+"%26");
		sbf.append("age2"+"%3D"+m.getAgeMax()+"%26");
		
		sbf.append("sex"+"%3D"+isex+"%26");
		sbf.append("forsex"+"%3D"+iforsex+"&");
		
		criteria = sbf.toString();
	}
}
