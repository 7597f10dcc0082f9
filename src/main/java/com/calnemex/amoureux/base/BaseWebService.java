/*
 * Shared HTTP plumbing for the web service classes. constructURL builds the request URL from the
 * locale, module, action, the application key and the user id, and getJSON sends it and parses the
 * reply as one JSON object. lanceRequete opens the connection held in connexion, reads the whole
 * body and closes it; any failure gives null and sets error_code. When a reply carries error_code
 * 128, getJSON calls reloadKey to log in again and store a new key, rewrites the key in url and
 * repeats the request once. constructURL must run before getJSON, because openConnection reads
 * url.
 */
package com.calnemex.amoureux.base;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.webservices.WebService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Normalizer;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebService {

	public static final String TAG = "WebService";
	
	public boolean DEBUG_URL = false;
	public boolean DEBUG_JSON = false;

	/**
	 * Set to ERROR_CONNECTION by a failed connect or read; callers read it after a null result,
	 * and this class never resets it.
	 */
	public Integer error_code = 0;
	public String nomWebService = "Base";
	/**
	 * Built by constructURL and rewritten by getJSON on a key reload; it stays null until
	 * constructURL succeeds once.
	 */
	public URL url;
	
	/**
	 * Shared by openConnection, lanceRequete, reloadKey and closeConnection; reloadKey replaces it
	 * with its own login connection.
	 */
	protected HttpURLConnection connexion;
	protected HttpPost httpPost;

	
	/**
	 * params is appended unchanged after user_id, so it must start with its own separator, for
	 * example "&page=2"; loc, module and action are inserted without encoding.
	 */
	public void constructURL(String loc, String output, String module, String action, String params) {
			// NFD splits a letter such as é into e plus a combining mark, and the regex deletes
			// the mark, so é in any parameter reaches the server as e.
			String url_api = "https://api.service.example/api/?client_id=5&param=&locale=" +loc+
					"&output=json&module="+module+"&action="+action+"&key="+AmoureuxApplication.KEY+"&user_id="+AmoureuxApplication.ID+ params;
			// Retire les accents de l'URL
			url_api = Normalizer.normalize(url_api, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
			
			try {
				url = new URL(url_api);
			} catch (MalformedURLException e) {
				Log.w("BaseWebService constructURL", "MalformedURLException "+e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("BaseWebService MalformedURLException - constructURL "+e.getMessage(), false);
			}
	}

	protected JSONObject getJSON() {
		Log.d("CONN", "BaseWebServ getJSON");
		if (AmoureuxApplication.isConnected){Log.d("CONN", "BaseWebServ getJSON2");}
		JSONObject jObject = lanceRequete();
		Log.d("CONN", "BaseWebServ getJSON 3 "+jObject);
		Log.w(TAG, "getJSON - jObject" + jObject);
		
		// Only error code 128 triggers a key reload and one retry; any other error_code reply is
		// returned to the caller unchanged.
		if(jObject != null && jObject.has("error_code")) {
			try {
				Log.w(TAG, "getJSON - error_code "+jObject.getString("error_code"));
				if(jObject.getString("error_code").equals("128")) {
					Log.w(TAG, "relance la req");
					
					// reloadKey must finish first so KEY holds the new value; the regex then
					// replaces everything between &key= and the next &, so &key=old&user_id=7
					// becomes &key=new&user_id=7. If the reload failed, KEY is unchanged and the
					// same request is repeated.
					reloadKey();
					// la requête relancée porte la nouvelle clé
					url = new URL(url.toString().replaceAll("&key=[^&]*", "&key=" + AmoureuxApplication.KEY));
					// The retry's result replaces the first reply, even when it is null after a
					// connection failure.
					jObject = lanceRequete();
				}
			} catch (JSONException | MalformedURLException e) {
				Log.w(TAG, "Exception JSONException "+e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("WebService getJSON JSONException "+e.getMessage()+" Action : "+nomWebService, false);
			}
		}
		Log.d(TAG, "getJSON retour : "+jObject);
		return jObject;
	}
	
	/**
	 * Returns null whenever connecting, reading or parsing fails, and every such failure, a JSON
	 * parse error included, sets error_code to ERROR_CONNECTION.
	 */
	protected JSONObject lanceRequete() {
		Log.w(TAG, "lanceRequete - ");
		Log.d("CONN", "BaseWebServ lanceRequete");
		JSONObject jObj = null;
		
		// openConnection never throws; if it failed, the getInputStream call below fails too and
		// ends in one of the catch blocks.
		openConnection();

		try {
			Log.d(TAG + " CONN", "lanceRequete 1 ");
			// The request itself is sent here; with no request method set, HttpURLConnection sends
			// a GET.
			InputStream stream = connexion.getInputStream();
			Log.d(TAG + " CONN", "lanceRequete 1b " + stream);
			InputStreamReader inputReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(inputReader);
			Log.d(TAG + " CONN", "lanceRequete 2 ");
			StringBuffer sbf = new StringBuffer();

			Log.d(TAG + " CONN", "lanceRequete 3 ");
			String line;
			// Reads line by line and joins the lines with no separator before parsing.
			do {
				line = reader.readLine();
				sbf.append(line);
			} while (line != null);
			Log.d(TAG + " CONN", "lanceRequete 4 ");
			jObj = new JSONObject(sbf.toString());
		}catch(SocketTimeoutException e){
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " CONN lanceRequete", "SocketTimeoutException " + e.getLocalizedMessage());
		} catch (IOException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " CONN lanceRequete", "IOException " + e.getLocalizedMessage());
		} catch (Exception e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " CONN lanceRequete", "Exception " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		// Ferme connexion
		closeConnection();
		// The connection has been closed on both the success and failure paths before the parsed
		// object or null is returned.
		return jObj;
	}

	
	/**
	 * Logs in again with the user id and the password passed through WebService.toSHA1, and on a
	 * usable reply stores the new key in AmoureuxApplication.KEY for all later requests.
	 */
	protected void reloadKey() {
		Log.w(TAG, "reloadKey");
		String pass;
		try {
			pass = WebService.toSHA1(AmoureuxApplication.PASS.getBytes("UTF-8"));
			
			URL keyUrl = new URL("https://api.service.example/api/?client_id=5&param="+AmoureuxApplication.LG+"&output=json&module=user&action=login&user_id="+WebService.encode(AmoureuxApplication.ID)+"&password="+pass+"&");
			Log.w(TAG, "reloadKey - keyUrl "+keyUrl.getHost());
			
			try {
				connexion = (HttpURLConnection) keyUrl.openConnection();
				// Uses the same timeout for connect and read as openConnection.
				connexion.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
				connexion.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
				
				InputStreamReader inputReader = new InputStreamReader(connexion.getInputStream());
				BufferedReader reader = new BufferedReader(inputReader);
				StringBuffer sbf = new StringBuffer();

				String line;
				do {
					line = reader.readLine();
					sbf.append(line);
				} while (line != null);
				JSONObject jObject = new JSONObject(sbf.toString());
				Log.w(TAG, "reloadKey - try2 - has key "+jObject.has("key"));
				
				// A reply carrying error_code or lacking key leaves KEY unchanged, so getJSON's
				// retry reuses the old key.
				if(jObject != null && !jObject.has("error_code") && jObject.has("key")) {
					AmoureuxApplication.KEY = jObject.getString("key").toString();
				}
			} catch (SocketTimeoutException e) {
				error_code = AmoureuxApplication.ERROR_CONNECTION;
				Log.w(TAG, "SocketTimeoutException "+e.getLocalizedMessage());
			} catch (IOException e) {
				error_code = AmoureuxApplication.ERROR_CONNECTION;
				Log.w(TAG, "Exception "+e.getLocalizedMessage());
			} catch (JSONException e) {
				Log.w(TAG, "Exception JSONException "+e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker.sendException("WebService reloadKey JSONException "+e.getLocalizedMessage()+" Action : "+nomWebService, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Exception UnsupportedEncodingException "+e.getLocalizedMessage());
			e.printStackTrace();
		} catch(MalformedURLException e) {
			Log.w(TAG, "Exception MalformedURLException "+e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker.sendException("WebService reloadKey MalformedURLException "+e.getLocalizedMessage()+" Action : "+nomWebService, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only creates the connection object and sets its timeouts; the server is first contacted when
	 * getInputStream is called.
	 */
	protected void openConnection(){
		Log.d(TAG, "openConnection "+nomWebService);
		try {
			connexion = (HttpURLConnection) url.openConnection();
			connexion.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
			connexion.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
		}catch(SocketTimeoutException e){
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "SocketTimeoutException "+ e.getLocalizedMessage());
		} catch (IOException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "IOException "+e.getLocalizedMessage());
		} catch (Exception e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "Exception - openConnection "+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
	}

	protected void closeConnection() {
		Log.d(TAG, "closeConnection");
		// The null check covers an instance whose openConnection never assigned connexion.
		if (connexion != null) {
			connexion.disconnect();
		}
	}

}
