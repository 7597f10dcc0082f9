/*
 * Turns one JSON object of search criteria into a read-only holder: sex, sought sex, age range and
 * language as strings, plus up to six location slots numbered 1 to 6. The constructor reads every
 * value with optString, so absent keys become the empty string and numbers come back in string
 * form, and nothing here throws on missing data. Location slots are kept twice, as numbered fields
 * and as six-element arrays where index i holds key suffix i+1. concat then folds the arrays into
 * six "code$state" strings, which getCountries returns.
 */
package com.calnemex.amoureuxv2;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class Matching {
	
	/**
	 * Fallback for every optString call, so a missing key reads as the empty string.
	 */
	private final static String EMPTY="";
	
	private String sex;
	private String forsex;
	private String age_min;
	private String age_max;
	private String lang;
	
	private String countryCode1;
	private String countryCode2;
	private String countryCode3;
	private String countryCode4;
	private String countryCode5;
	private String countryCode6;
	
	private String stateName1;
	private String stateName2;
	private String stateName3;
	private String stateName4;
	private String stateName5;
	private String stateName6;
	
	private String stateCode1;
	private String stateCode2;
	private String stateCode3;
	private String stateCode4;
	private String stateCode5;
	private String stateCode6;
	
	private String[] country_code;
	private String[] states_code;
	private String[] country;
	private String[] state_name;
	private ArrayList<String> al;
	
	public Matching(JSONObject j)
	{	
		Log.d("TEST", "Matching json "+j);
		sex=j.optString("sex",EMPTY);
		forsex=j.optString("forsex",EMPTY);
		age_min=j.optString("age_min",EMPTY);
		age_max=j.optString("age_max",EMPTY);
		lang=j.optString("lang", EMPTY);
		
		countryCode1 = j.optString("country_code1", EMPTY);
		countryCode2 = j.optString("country_code2", EMPTY);
		countryCode3 = j.optString("country_code3", EMPTY);
		countryCode4 = j.optString("country_code4", EMPTY);
		countryCode5 = j.optString("country_code5", EMPTY);
		countryCode6 = j.optString("country_code6", EMPTY);
		
		stateName1 = j.optString("state_name1", EMPTY);
		stateName2 = j.optString("state_name2", EMPTY);
		stateName3 = j.optString("state_name3", EMPTY);
		stateName4 = j.optString("state_name4", EMPTY);
		stateName5 = j.optString("state_name5", EMPTY);
		stateName6 = j.optString("state_name6", EMPTY);
		
		stateCode1 = j.optString("state_code1", EMPTY);
		stateCode2 = j.optString("state_code2", EMPTY);
		stateCode3 = j.optString("state_code3", EMPTY);
		stateCode4 = j.optString("state_code4", EMPTY);
		stateCode5 = j.optString("state_code5", EMPTY);
		stateCode6 = j.optString("state_code6", EMPTY);
		
		// The four array setters must run before concat, which indexes country_code and state_name
		// at 0..5; reordering them would hit null arrays.
		setRegion(j);
		setCountry(j);
		setCountryCode(j);
		setStatesCode(j);
		// al must exist before concat adds to it.
		al = new ArrayList<String>();
		concat();
	}
	

	public String getCountryCode1()
	{
		return countryCode1;
	}
		
	public String getCountryCode2()
	{
		return countryCode2;
	}
	
	public String getCountryCode3()
	{
		return countryCode3;
	}
	
	public String getCountryCode4()
	{
		return countryCode4;
	}
	
	public String getCountryCode5()
	{
		return countryCode5;
	}
	
	public String getCountryCode6()
	{
		return countryCode6;
	}
	
	public String getStateName1()
	{
		return stateName1;
	}
		
	public String getStateName2()
	{
		return stateName2;
	}
	
	public String getStateName3()
	{
		return stateName3;
	}
	
	public String getStateName4()
	{
		return stateName4;
	}
	
	public String getStateName5()
	{
		return stateName5;
	}
	
	public String getStateName6()
	{
		return stateName6;
	}
	
	public String getStateCode1()
	{
		return stateCode1;
	}
		
	public String getStateCode2()
	{
		return stateCode2;
	}
	
	public String getStateCode3()
	{
		return stateCode3;
	}
	
	public String getStateCode4()
	{
		return stateCode4;
	}
	
	public String getStateCode5()
	{
		return stateCode5;
	}
	
	public String getStateCode6()
	{
		return stateCode6;
	}
	
	/**
	 * Returns the internal array itself, so a caller's writes change what this object holds.
	 */
	public String[] getCountriesCode()
	{
		return country_code;
	}
	
	public String[] getStatesCode()
	{
		return states_code;
	}
	
	
	/**
	 * Appends exactly six strings, one per slot in order: "code$state" when both are set, "code$"
	 * when only the country code is set, and "" when the country code is empty, in which case the
	 * state name is ignored. Example: codes {"FR","BE",""} with states {"Bretagne","","X"} give
	 * "FR$Bretagne", "BE$", "". al is never cleared, so a second call appends six more entries
	 * after the first six.
	 */
	public void concat()
	{
		for(int i=0; i<6; i++)
		{
			StringBuffer tmp = new StringBuffer();
			if(!country_code[i].equals(""))
			{
				tmp.append(country_code[i]);
				tmp.append("$");
				if(!state_name[i].equals(""))
				{
					tmp.append(state_name[i]);
				}
			}
			al.add(tmp.toString());
		}
	}
	
	/**
	 * Index i holds key "country_code"+(i+1), so slot 0 maps to country_code1; the array length is
	 * always 6 regardless of how many keys exist.
	 */
	public void setCountryCode(JSONObject j)
	{
		country_code = new String[6];
		for(int i=0; i<6; i++)
			country_code[i] = j.optString("country_code"+(i+1),EMPTY);
	}
	
	public void setStatesCode(JSONObject j)
	{
		states_code = new String[6];
		for(int i=0; i<6; i++)
			states_code[i] = j.optString("state_code"+(i+1),EMPTY);
	}
	
	public void setCountry(JSONObject j)
	{
		country = new String[6];
		for(int i=0; i<6; i++)
			country[i] = j.optString("country"+(i+1),EMPTY);
	}
	
	public void setRegion(JSONObject j)
	{
		state_name = new String[6];
		for(int i=0; i<6; i++)
			state_name[i] = j.optString("state_name"+(i+1),EMPTY);
	}
	
	/**
	 * Matches the name case-insensitively against five scalar fields, so "SEX" returns sex. Any
	 * other name returns the literal "Mauvais champs" instead of null, and a null name throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public String getChamps(String champ)
	{
		if(champ.equalsIgnoreCase("sex"))
		{
			return sex;
		}
		else if(champ.equalsIgnoreCase("forsex"))
		{
			return forsex;
		}
		else if(champ.equalsIgnoreCase("age_min"))
		{
			return age_min;
		}
		else if(champ.equalsIgnoreCase("age_max"))
		{
			return age_max;
		}
		else if(champ.equalsIgnoreCase("lang"))
		{
			return lang;
		}
		else
		{
			return "Mauvais champs";
		}
	}
	
	/**
	 * Always six entries built by concat, empty strings included, so the size alone does not tell
	 * how many locations are set.
	 */
	public ArrayList<String> getCountries()
	{
		return al;
	}
	

	public String getSex(){
		return sex;
	}
	
	
	public String getForsex(){
		return forsex;
	}
	
	
	public String getAgeMin(){
		return age_min;
	}
	
	
	public String getAgeMax(){
		return age_max;
	}
	
	
	public String getLang(){
		return lang;
	}
	

}
