/*
 * Fetches one page of profiles from a web service and turns the reply into Profil objects. getData
 * picks the URL by typeProfil. For type 4 it first builds country, state, age and sex criteria
 * from the Matching returned by WebServiceMatching. For type 7 it builds the same criteria with
 * latitude and longitude instead of places. getData then reads the JSON from getJSON, keeps the
 * numbered values, sets pagesLeft and passes the values to JSONTools.JSONToProfil. The criteria
 * field is written by the build methods and must be set before the five-argument constructURL
 * reads it.
 */
package com.calnemex.amoureuxv2.lazylist;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.Matching;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;
import com.calnemex.amoureuxv2.webservices.WebService;
import com.calnemex.amoureuxv2.webservices.WebServiceMatching;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceList extends WebService{
	String criteria;
	
	ArrayList<String> countries;
	Matching m;
	
	public ArrayList<Profil> getData(int offset, int limit, int typeProfil){
		Log.d("TEST", "WebServiceList "+typeProfil);
    	// prec holds the value read just before, so only runs of equal neighbouring values
    	// collapse: "a","a","b" gives ["a","b"].
    	String prec 					= new String("");
    	String line 					= null;
    	JSONObject jObject 				= null;
    	ArrayList<String> visites_array	= new ArrayList<String>();
    	
    	//Construction de l'url
    	if(typeProfil==0 || typeProfil==1 || typeProfil==2 || typeProfil==3 || typeProfil==6 || typeProfil==8){
    		setURL(constructURL(offset, limit));
    	}
    	else if(typeProfil == 4){
    		WebServiceMatching wsm = new WebServiceMatching();
			this.m = wsm.getMatching();
    		//recherche
			if(this.m != null){
	    		// Fills criteria, which the constructURL call below passes on.
	    		buildCriteria();
	    		//Construction du sex et du forsex
	    		int isex = (m.getSex().equals("H"))?1:2;
	    		// Sex "H" gives isex 1 and any other value gives 2; iforsex is always the other
	    		// one, so "H" yields 1 and 2.
	    		int iforsex = (isex==1)?2:1;
	    		
	    		//Construction de l'url
	    		setURL(constructURL(offset, limit, criteria, isex, iforsex));
			}
    	}
    	else if(typeProfil == 7){
    		//autour de moi
			WebServiceMatching wsm = new WebServiceMatching();
			this.m = wsm.getMatching();
			if(this.m != null){
				// The coordinates are the static fields of AmoureuxAndroidActivity, read at the
				// time of this call.
				buildCriteriaAutourDeMoi(AmoureuxAndroidActivity.latitude, AmoureuxAndroidActivity.longitude);
				
				//Construction du sex et du forsex
	    		int isex = (m.getSex().equals("H"))?1:2;
	    		int iforsex = (isex==1)?2:1;
	    		
	    		//Construction de l'url
	    		setURL(constructURL(offset, limit, criteria, isex, iforsex));
			}
    	}
    	    	
    	// For types 4 and 7 without a Matching, no request is sent and the empty list is converted
    	// below.
    	if(((typeProfil!=4 && typeProfil!=7) || this.m!=null)){
			//Construction du JSON
			jObject = getJSON();
			Log.d("TEST", "WebServiceList  jObject"+jObject);
			if(jObject==null)
				return null;
	    	
			// nbrElem counts the entries before duplicates are dropped, and is compared with limit
			// to set pagesLeft. For example, a reply of length 21 with limit 20 means a full page,
			// so more may follow.
			int nbrElem=jObject.length()-1; //-1 -> last champs
			
			// A reply holding only the extra field gives null, not an empty list.
			if(nbrElem==0){
		    	return null;
			}
			//Parsing the JSON result
	    	for (int i=0; i < nbrElem; ++i){
	    		try{
	    			// If a key fails after the first one, line keeps its previous value and is
	    			// skipped as a repeat.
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
	 * Builds "criteria=" followed by key%3Dvalue%26 pairs, which are an encoded = and &, and ends
	 * with a plain & that closes the parameter. Empty codes are skipped but keep their slot
	 * number, so codes ["FR","","BE"] give country_code1%3DFR%26country_code3%3DBE%26. With no
	 * Matching, criteria becomes an empty string.
	 */
	public void buildCriteria(){
		StringBuffer sbf = new StringBuffer();
		int isex,iforsex;
		
		if(m!=null){
			this.countries = m.getCountries();
			
			//Construction du sex et du forsex
			isex = (m.getSex().equals("H"))?1:2;
			iforsex = (isex==1)?2:1;
			
			String[] countriesCode = m.getCountriesCode();
			String[] statesCode = m.getStatesCode();
			sbf.append("criteria=");
			for(int i=0 ; i<countriesCode.length ; i++){
				if(!countriesCode[i].equals("")){
					sbf.append("country_code"+(i+1));
					sbf.append("%3D");
					sbf.append(countriesCode[i]);
					sbf.append("%26");
				}
			}
			for(int i=0; i<statesCode.length ; i++){
				if(!statesCode[i].equals("")){
					sbf.append("state_code"+(i+1));
					sbf.append("%3D");
					sbf.append(statesCode[i]);
					sbf.append("%26");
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
	 * Needs m to be non-null, because m is dereferenced without a check; getData calls this only
	 * after its null check. The doubles are appended in Java's default format, for example 48.85.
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
