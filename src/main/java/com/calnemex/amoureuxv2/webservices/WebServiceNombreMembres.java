/*
 * Asks the server how many users are online and returns that number. The constructor builds the
 * URL once. getNombre returns 0 when there is no answer, when the answer has error_code, or when
 * nb_users_online is missing or not an integer, after logging and reporting the exception.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceNombreMembres extends WebService {

    public WebServiceNombreMembres(){
    	setURL();
    }

    private void setURL(){
        actionDebug = "module=site&action=get_count_online_people";
        String params = "";
        constructURL("site", "get_count_online_people", params, false);
    }

    public int getNombre(){
    	// This default is returned on every failure path, so a 0 cannot be told apart from an
    	// error.
    	Integer nbr = 0;
    	JSONObject jObj;
    	
        try {
            jObj = getJSON();
            if(jObj != null){
            	if(!jObj.has("error_code"))
            		nbr = Integer.valueOf(jObj.getString("nb_users_online"));
            }
        } catch (NumberFormatException e) {
        	Log.w("WebServiceNombreMembres", "NumberFormatException "+e.getMessage());
        	AmoureuxApplication.mGaTracker.sendException("WebServiceNombreMembres NumberFormatException " + e.getMessage(), false);
        } catch (JSONException e) {
        	Log.w("WebServiceNombreMembres", "JSONException "+e.getMessage());
        	AmoureuxApplication.mGaTracker.sendException("WebServiceNombreMembres JSONException " + e.getMessage(), false);
        } catch (Exception e){
       	 	Log.w("WebServiceNombreMembres", "Exception "+e.getLocalizedMessage());
       	 AmoureuxApplication.mGaTracker.sendException("WebServiceNombreMembres Exception " + e.getLocalizedMessage(), false);
        }
        return nbr;
    }
}
