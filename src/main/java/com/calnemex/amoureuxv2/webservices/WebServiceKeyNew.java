/*
 * Starts and ends sessions through BaseWebService: login with a password, autologin with email and
 * chk, and disconnect. Each method builds its URL with fr_FR and json and reads the answer with
 * getJSON itself, so no separate setup call is needed. A successful login copies profile fields
 * into AmoureuxApplication.USER, and autologin also fills AmoureuxApplication.ID and PASS. Both
 * login methods return the key, "erreur_log" for error 134, or null.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureux.base.BaseWebService;
import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.objects.ProfilUser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class WebServiceKeyNew extends BaseWebService {

	public WebServiceKeyNew() {
		nomWebService = "WebServiceKey";
	}

	public String connexionWithEmail(String email,String chk) {
		String key = null;
		JSONObject jsonResult;
		try {
			String params = "&email=" + WebService.encode(email) + "&chk="+chk +"&";
			constructURL("fr_FR","json","user", "autologin",params);
			// On recupère le JSON
			jsonResult = getJSON();
			// getString throws when "code" is absent, so such a response lands in the catch and
			// yields null instead of reaching the error_code branch.
			if (jsonResult != null && jsonResult.getString("code") != null
					&& jsonResult.getString("code").equalsIgnoreCase("200")) {
				if (jsonResult.getString("key") != null
						&& !jsonResult.getString("key").trim()
						.equalsIgnoreCase("")) {
					key = jsonResult.getString("key");
					// Needs AmoureuxApplication.USER to exist already; only connexion creates it
					// when it is null.
					AmoureuxApplication.USER.setAge(jsonResult.getString("age")
							.toString());
					AmoureuxApplication.USER.setForsex(jsonResult
							.getString("forsex").toString());
					AmoureuxApplication.USER.setSex(jsonResult.getString("sex")
							.toString());
					AmoureuxApplication.USER
					.setZipCode(jsonResult.getString("zip_code")
							.toString());
					AmoureuxApplication.USER.setStateCode(jsonResult
							.getString("state_code").toString());
					AmoureuxApplication.USER
					.setUserEmail(jsonResult.getString("user_email")
							.toString());
					// ID and PASS come after the profile fields, so they are set only if every
					// earlier field was present.
					AmoureuxApplication.ID = jsonResult.getString("user_id").toString();
					AmoureuxApplication.PASS =jsonResult.getString("password").toString();
				}
			} else if (jsonResult != null && jsonResult.has("error_code")) {
				if (jsonResult.getString("error_code").equalsIgnoreCase("134"))
					return "erreur_log";
				else if (jsonResult.getString("error_code").equals("128")) {
				}
			}
		} catch (Exception e) {
			Log.w("WebServiceKeyNew", "connexion Exception " + e.getMessage());
		}
	
		return key;
	}

	public String connexion(String id, String mdp) {
		Log.d("CONN","WSKeyNew connexion");
		String key = null;
		JSONObject jsonResult;
		// On chiffre le mdp en SHA1
		try {
			Log.d("CONN","WSKeyNew connexion1");
			// The SHA-1 of the UTF-8 bytes of mdp is sent as lowercase hex in place of the
			// password.
			String passwordSha1 = toSHA1(mdp.getBytes("UTF-8"));
			String params = "&user_id=" + WebService.encode(id) + "&password=" + passwordSha1 +
					"&";
			constructURL("fr_FR","json","user", "login",params);
			Log.d("CONN","WSKeyNew connexion2");
			// On recupère le JSON
			jsonResult = getJSON();
			Log.d("CONN","WSKeyNew connexion3");
			if (jsonResult != null && jsonResult.has("code")  && jsonResult.getString("code").equalsIgnoreCase("200")) {
				if (jsonResult.has("key") && !jsonResult.getString("key").trim().equalsIgnoreCase("")) {
					key = jsonResult.getString("key");
					// The first login of the run creates the profile object that the setters below
					// fill.
					if (AmoureuxApplication.USER == null)		AmoureuxApplication.USER = new ProfilUser();// 1er log
					AmoureuxApplication.USER.setAge(jsonResult.getString("age").toString());
					AmoureuxApplication.USER.setForsex(jsonResult.getString("forsex").toString());
					AmoureuxApplication.USER.setSex(jsonResult.getString("sex").toString());
					AmoureuxApplication.USER.setZipCode(jsonResult.getString("zip_code").toString());
					AmoureuxApplication.USER.setStateCode(jsonResult.getString("state_code").toString());
					AmoureuxApplication.USER.setUserEmail(jsonResult.getString("user_email").toString());
				}
			} else if (jsonResult != null && jsonResult.has("error_code")) {
				if (jsonResult.getString("error_code").equalsIgnoreCase("134"))
					return "erreur_log";
				else if (jsonResult.getString("error_code").equals("128")) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.w("WebServiceKeyNew", "connexion UnsupportedEncodingException " + e.getMessage());
		} catch (Exception e) {
			Log.w("WebServiceKeyNew", "connexion Exception " + e.getMessage());
		}
		return key;
	}

	public void deconnexion(String key) {
		//DECONNEXION
		String params = "&key=" + key;
		constructURL("fr_FR","json","site", "deconnect_user",params);
		// The answer is not checked before the XMPP disconnect, and a failure in that disconnect
		// is only reported to the tracker.
		getJSON();
		try{
			AmoureuxAndroidActivity.xmpp.disconnect();
		}catch (Exception e) {
			AmoureuxApplication.mGaTracker.sendException("WebServiceKeyNew deconnexion " +e.getMessage(), false);
		}
	}
	
	public static String toSHA1(byte[] convertme) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			AmoureuxApplication.mGaTracker.sendException("WebServiceKey NoSuchAlgorithmException " +e.getMessage(), false);
		}
		// Returns the 40-character hex form of the 20-byte SHA-1 digest.
		return byteArrayToHexString(md.digest(convertme));
	}

	public static String byteArrayToHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
			// zero. Byte 5 gives 261, then "105", then "05". Byte -1 masks to 255, gives 511, then
			// "1ff", then "ff".
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

}
