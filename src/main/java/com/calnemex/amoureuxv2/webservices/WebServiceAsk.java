/*
 * Sends the site ask_autorisation request for one profile without user_id, and turns the reply
 * into a short status string.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import org.json.JSONException;
import org.json.JSONObject;

/** Demande d'autorisation pour un profil **/
public class WebServiceAsk extends WebService {

	private String id;
	
	public WebServiceAsk(String id) {
		this.id = id;
		
		actionDebug = "module=site&action=ask_autorisation";
		
		String params = "&profil_id=" + id + "&";
		
		constructURL("site", "ask_autorisation", params, false);
	}
	
	/**
	 * Returns "OK:" for a reply without error_code and the error_code text when it is present. It
	 * returns "" when there was no reply or error_code could not be read.
	 */
	public String ask() {
		String return_value = new String();
		JSONObject jObj = getJSON();
		
		try {
			if(jObj != null && !jObj.has("error_code")) {
				return_value = "OK:";
			} else if(jObj != null && jObj.has("error_code")) {
				return_value = jObj.getString("error_code");
			} else {
				return_value = "";
			}
		} catch (JSONException e) {
			//JSONException
			e.printStackTrace();
			AmoureuxApplication.mGaTracker.sendException("WebServiceAsk - JSONException "+e.getMessage(), false);
		}
		
		//End
		return return_value;
	}
}
