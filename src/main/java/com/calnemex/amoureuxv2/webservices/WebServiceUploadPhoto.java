/*
 * Wraps the server's photo actions in one private post helper. Each public method checks its input
 * and builds the parameters, then post sets the module, action and member id before sending and
 * logging the reply. Missing input returns null without any request.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Photo;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Sends and manages the member's own photos by POST (module photo). Each call returns the server
 * reply, {"code":"200"} or {"error_code":"..."}, or null when there is no network or no readable
 * reply.
 */
public class WebServiceUploadPhoto extends WebService {

	public static final String MODULE = "photo";

	/** Uploads p.bmp64 (base64 JPEG) into slot p.emplacement ("a" = public). 660 = refused. */
	public JSONObject sendPhotoPost(Photo p) {
		// Checked first because Hashtable refuses null values and would throw on put.
		if (p == null || p.emplacement == null || p.bmp64 == null) {
			return null;
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("emplacement", p.emplacement);
		params.put("photo", p.bmp64);
		return post("upload_photo", params);
	}

	/** Deletes the photo of that slot. */
	public JSONObject deletePhoto(String emplacement) {
		if (emplacement == null) {
			return null;
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("emplacement", emplacement);
		return post("delete_photo", params);
	}

	/** Asks for a manual moderation of the last refused upload. */
	public JSONObject demandeModoPhoto() {
		return post("ask_moderation_photo", new Hashtable<String, String>());
	}

	/** Keeps the last refused upload as a private photo. 661 = private space full. */
	public JSONObject passeEnPrivePhoto() {
		return post("move_photo_private", new Hashtable<String, String>());
	}

	private JSONObject post(String act, Hashtable<String, String> params) {
		// Stored on this instance before the request is built; a second call on the same object
		// overwrites them.
		nom_mod = MODULE;
		nom_act = act;
		actionDebug = "module=" + MODULE + "&action=" + act;
		// constructPostURL sends no user_id
		params.put("user_id", String.valueOf(AmoureuxApplication.ID));
		constructPostURL(MODULE, act, params);
		JSONObject jObj = getPostJSON();
		Log.d("Photo", "WebServiceUploadPhoto - " + act + " " + jObj);
		return jObj;
	}
}
