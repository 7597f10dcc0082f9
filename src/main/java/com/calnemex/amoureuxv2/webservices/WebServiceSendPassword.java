/*
 * Asks for a password email for the given address. Returns "GOOD", "BAD" when the answer has
 * error_code, or "" when there is no answer.
 */
package com.calnemex.amoureuxv2.webservices;

import org.json.JSONObject;

public class WebServiceSendPassword extends WebService {
	
	@Override
	public void setURL(String email) {
		actionDebug = "module=email&action=send_pwd";
		// The address goes through encode before it is placed in the URL.
		String params = "&user_email=" + encode(email) +"&";
        constructURL("email", "send_pwd", params, false);		
	}
	
	public String sendPassword(String email){
		String retour = "";
		this.setURL(email);
        JSONObject jsonResult = this.getJSON();
        if(jsonResult != null){
            if(jsonResult.has("error_code")){
            	retour = "BAD";
            }  else
            	retour = "GOOD";
        }
        return retour;
	}

}
