/*
 * Reports a profile by id and returns an int. It is 0 when the answer has no error_code, the
 * error_code value when it has one, and -1 when there is no answer.
 */
package com.calnemex.amoureuxv2.webservices;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceReport extends WebService{
	
	@Override
	public void setURL(String id) {
		actionDebug = "module=site&action=send_report&";
		String params = "&profil_id=" + id +"&";
        constructURL("site", "send_report", params, false);		
	}
	
	public int sendReport(String id){
		int result = 0;
		this.setURL(id);
		JSONObject jObj = this.getJSON();
        if(jObj != null){
            if(jObj.has("error_code")){
            	try {
            		// An error_code that is not an int throws JSONException here. The catch
            		// handles it, so 0 is returned.
            		return jObj.getInt("error_code"); 
            	} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        } else {
        	result = -1;//Probleme connection ou le serveur ne retourne rien.
        }
        return result;
	}

}
