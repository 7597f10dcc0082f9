/*
 * Logs a member in with email and password. The constructor hashes the password with toSHA1 over
 * its UTF-8 bytes and prepares the user/login request. connexion then reads the answer and fills
 * the shared AmoureuxApplication.USER profile. The constructor must run before connexion, because
 * it sets the request.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.objects.ProfilUser;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class WebServiceKey extends WebService {

	private String id;

	public WebServiceKey(String mail,String mdp) {
		id = mail;
		actionDebug="module=user&action=login - WebServiceKey" ;
		// If encoding or hashing throws, tempUrl stays null and constructURL is still called with
		// it.
		String tempUrl  =  null;
		// On chiffre le mdp en SHA1
		try {
			String passwordSha1 = toSHA1(mdp.getBytes("UTF-8"));
			tempUrl = "&user_id=" + encode(id) + "&password="+passwordSha1 + "&";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch(Exception e2) {
			e2.printStackTrace();
		}
		constructURL("user","login",tempUrl);


	}
	
	

	public String connexion() {
		// On recoit "code" = "200" et "key" en cas de succès,
		// sinon "error_code"
		String key = null;
		// On recupère le JSON
		JSONObject jObject = getJSON();

		// On construit le profil
		Log.d("CONN", "WSKey connexion3");
		try {
			// The key is returned only for code "200" with a non-blank key. error_code "134"
			// returns "erreur_log"; every other case, "128" included, returns null.
			if(jObject != null && jObject.has("code") &&jObject.getString("code").equalsIgnoreCase("200") ){
				if(jObject.has("key") && !jObject.getString("key").trim().equalsIgnoreCase("") ) {
					// The key is assigned before the profile fields, so a missing field is only
					// logged and the key is still returned.
					key = jObject.getString("key");
					if(AmoureuxApplication.USER == null)AmoureuxApplication.USER = new ProfilUser();// 1er log
					AmoureuxApplication.USER.setAge(jObject.getString("age").toString());
					AmoureuxApplication.USER.setForsex(jObject.getString("forsex").toString());
					AmoureuxApplication.USER.setSex(jObject.getString("sex").toString());
					AmoureuxApplication.USER.setZipCode(jObject.getString("zip_code").toString());
					AmoureuxApplication.USER.setStateCode(jObject.getString("state_code").toString());
					AmoureuxApplication.USER.setUserEmail(jObject.getString("user_email").toString());
				}
			}
			else if(jObject != null && jObject.has("error_code")){
				if(jObject.getString("error_code").equalsIgnoreCase("134"))
					return "erreur_log";
				else if(jObject.getString("error_code").equals("128")){}
			}
		} catch (Exception e) {
			 Log.w("WebServiceKeyNew", "connexion Exception "+e.getMessage());
		}

	

		return key;
	}


}
