package com.calnemex.amoureuxv2.objects;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Search settings read from JSON, where a missing key becomes "".
 */
public class Matching {
	private String sex, forSex, ageMin, ageMax, lang;
	
	/**
	 * Slots use the key suffixes 1 to 6, as the server and EcranMatchingSeul number them, so both
	 * lists always hold six entries, including empty ones.
	 */
	private static int SIZE = 6;
	private ArrayList<String> countries;
	/**
	 * Each element is {state code, state name}.
	 */
	private ArrayList<String[]> states;//0ScodeN et 1ScodeLibN
	
	public Matching(JSONObject j) {

		sex = j.optString("sex","");
		forSex = j.optString("forsex","");
		ageMin = j.optString("age_min","");
		ageMax = j.optString("age_max","");
		lang = j.optString("lang","");
		
		countries = new ArrayList<String>();
		states = new ArrayList<String[]>();
		
		for(int i=0 ; i<SIZE ; i++){
			countries.add(j.optString("country_code"+(i+1),""));
    		String[] tmp = {j.optString("state_code"+(i+1),""), j.optString("state_name"+(i+1),"")};
    		states.add(tmp);
    	}
	}
	/**
	 * Takes the slot number 1 to 6. Returns null past the end, and 0 or less throws.
	 */
	public String getCountryCode(int i){
		return (countries.size()>=i)?countries.get(i-1):null;
	}
	public String getStateName(int i){
		return (states.size()>=i)?states.get(i-1)[1]:null;
	}
	public String getStateCode(int i){
		return (states.size()>=i)?states.get(i-1)[0]:null;
	}
	
	/**
	 * Case-insensitive lookup. An unknown name returns the text "Mauvais champs", not null.
	 */
	public String getChamps(String champ){
		return (champ.equalsIgnoreCase("sex"))?this.sex:
			(champ.equalsIgnoreCase("forsex"))?this.forSex:
				(champ.equalsIgnoreCase("age_min"))?this.ageMin:
					(champ.equalsIgnoreCase("age_max"))?this.ageMax:
						(champ.equalsIgnoreCase("lang"))?this.lang:"Mauvais champs";
	}
	//get countries
	public ArrayList<String> getCountries(){
		// Returns the internal list, so callers' changes alter this object.
		return countries;
	}

	public String getSex(){
		return this.sex;
	}
	public String getForsex(){
		return this.forSex;
	}
	public String getAgeMin(){
		return this.ageMin;
	}
	public String getAgeMax(){
		return this.ageMax;
	}
	public String getLang(){
		return this.lang;
	}
	
}
