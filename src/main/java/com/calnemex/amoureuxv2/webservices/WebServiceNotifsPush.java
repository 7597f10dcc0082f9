/*
 * Sends the push-notification settings and the device token through the app module. Both calls
 * build the URL, fetch once and only log the outcome, so callers get no result back.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import org.json.JSONObject;

public class WebServiceNotifsPush extends WebService{

    public void send_params(JSONObject json){
        // The JSON text goes into the URL exactly as toString gives it; this code adds no further
        // encoding.
        String params = "&json_notif=" + json.toString();
        this.constructURL("app", "register_params_notifs", params);
        Log.d("NotifsPush ", "send_params url "+url);
        JSONObject jObj = this.getJSON();
        Log.d("NotifsPush ", "send_params jObj "+jObj);
        if(jObj != null){
            if( ! jObj.has("error_code")){
                Log.d("NotifsPush ", "send_params OK");
            }
        }
    }	
	
	public void sendRegistrationId(String token, String sex){
		// The platform is always android. Token and sex are added exactly as passed.
		String params = "&os=android"+
					"&token=" + token + 
					"&sex=" + sex;
		this.constructURL("app", "register_token", params);
		// L'url contient le token, elle n'est pas journalisee
		Log.d("NotifsPush ", "sendRegistrationId url built");
		JSONObject jObj = this.getJSON();
		Log.d("NotifsPush ", "sendRegistrationId jObj "+jObj);
        if(jObj != null){
            if( ! jObj.has("error_code")){
            	Log.d("NotifsPush ", "sendRegistrationId OK");
            }
        }
	}

}
