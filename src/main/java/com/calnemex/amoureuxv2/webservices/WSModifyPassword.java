/*
 * Sends a new password to the user module's modify_annonce action. It returns the code from the
 * reply, or -1 when encoding fails, there is no reply, or the reply has no integer code.
 */
package com.calnemex.amoureuxv2.webservices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * classe d'accès au modify de PassWord
 *
 */
public class WSModifyPassword extends WebService{

	
	/* ***********************************************************
	 * getData()
	 * @param password
	 * @return code : code retourné par le WS, -1 si pas de réponse
	 * =========================================================== */
	public int getData(String password) {
		actionDebug = "module=user&action=modify_annonce";
		String params;
		try {
			// encodé pour criteria puis pour l'URL ; accents gardés, comme à la connexion
			params = "&criteria=password%3D" + URLEncoder.encode(URLEncoder.encode(password, "UTF-8"), "UTF-8") + "&";
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
    	
    	this.constructURL("user", "modify_annonce", params, false);  
        JSONObject jObject = getJSON();
        
        if (jObject != null) {
			return jObject.optInt("code",-1);
        } else {
        	return -1;
        }
	}
	
}
