/*
 * Builds GET URLs or POST requests for the backend API, sends them, and parses each reply into a
 * JSONObject. A subclass first fills url with a constructURL variant or setURL, or fills httpPost
 * with constructPostURL. It then calls getJSON or getPostJSON to match. getJSON goes through
 * lanceRequete, which opens the shared connexion and always closes it. On error_code "128",
 * getJSON calls reloadKey for a new key and reruns the request once. Failures are logged and
 * reported to the tracker instead of thrown, so the caller gets null.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet d'effectuer la connexion au serveur et la transformation de la réponse
 * en objet JSON
 */
public abstract class WebService {
	/**
	 * Target of the next GET request. The constructURL variants and setURL write it,
	 * openConnection reads it, and getJSON rewrites it when the key is renewed. A failed build
	 * leaves the previous value in place.
	 */
	protected URL url;
	protected HttpPost httpPost;
	/**
	 * Shared by lanceRequete and reloadKey, which replaces it. getJSON therefore calls reloadKey
	 * only after lanceRequete has closed its own connection, and one instance runs one request at
	 * a time.
	 */
	protected HttpURLConnection connexion;
	public boolean DEBUG_URL = false;
	public boolean DEBUG_JSON = false;
	/**
	 * Used only to tag log lines and tracker reports, so subclasses set it before building their
	 * URL.
	 */
	protected String actionDebug = "";
	/**
	 * nom_mod and nom_act are used only in log lines. constructURLTest and constructPostURL leave
	 * them unchanged.
	 */
	protected String nom_mod = "";
	protected String nom_act = "";
	protected boolean pagesLeft = true;
	/**
	 * Starts at 0 and is only ever set to AmoureuxApplication.ERROR_CONNECTION, on connection or
	 * read failures. Nothing here resets it, so it keeps any failure since the object was created.
	 */
	public Integer error_code = 0;
	public static final String TAG = "WebService";

	/**
	 * user_id is always included. params must start with & and be encoded already: only diacritics
	 * are removed, and spaces stay as they are.
	 */
	protected void constructURL(String mod, String act, String params) {
		nom_mod = mod;
		nom_act = act;
		// NFD splits an accented letter into its base letter plus a combining mark, and the regex
		// removes the marks. So "é" becomes "e" anywhere in the URL, key and params included.
		String str = "https://api.app-backend.example/api/?"
				+ "client_id=5&param=&locale=" + AmoureuxApplication.LG
				+ "&output=json&module=" + mod + "&action=" + act + "&key="
				+ AmoureuxApplication.KEY + "&user_id=" + AmoureuxApplication.ID
				+ params;
		
		// supprime les caractères spéciaux
		str = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll(
				"\\p{InCombiningDiacriticalMarks}+", "");

		// On a malformed string nothing is thrown and url keeps its previous value, which the next
		// getJSON will use.
		try {
			url = new URL(str);
		} catch (MalformedURLException e) {
			Log.w("WebService constructURL", "MalformedURLException "+ e.getLocalizedMessage() + " Action : "+ actionDebug);
			AmoureuxApplication.mGaTracker.sendException("WebService MalformedURLException - constructURL "+ e.getMessage()+ " Action : " + actionDebug, false);
		}
	}

	/**
	 * user_id is added only when UseUserId is true, and a null Boolean throws when unboxed. Every
	 * space becomes %20 before diacritics are removed, so "&city=Saint Étienne" ends as
	 * "&city=Saint%20Etienne".
	 */
	protected void constructURL(String mod, String act, String params,
			Boolean UseUserId) {

		nom_mod = mod;
		nom_act = act;

		String str = "https://api.app-backend.example/api/?client_id=5&param=&locale="
				+ AmoureuxApplication.LG + "&output=json&module=" + mod
				+ "&action=" + act + "&key=" + AmoureuxApplication.KEY;
		if (UseUserId) {
			str = str + "&user_id=" + AmoureuxApplication.ID;
		}
		str = str + params;

		// Remplacement des espaces par %20
		str = str.replaceAll(" ", "%20");
		// supprimer les caractères spéciaux
		str = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll(
				"\\p{InCombiningDiacriticalMarks}+", "");

		try {
			url = new URL(str);
		} catch (MalformedURLException e) {
			Log.w("WebService constructURL", "MalformedURLException "
					+ e.getLocalizedMessage() + " Action : " + actionDebug);
			AmoureuxApplication.mGaTracker.sendException("WebService MalformedURLException - constructURL " + e.getMessage() + " Action : " + actionDebug, false);
		}
	}

	
	/**
	 * Same build as the four-argument constructURL against a plain-HTTP address. It has no %20
	 * replacement and does not update nom_mod or nom_act.
	 */
	protected void constructURLTest(String mod, String act, String params,
			Boolean UseUserId) {

		String str = "http://203.0.113.10/api/?client_id=5&param=&locale="
				+ AmoureuxApplication.LG + "&output=json&module=" + mod
				+ "&action=" + act + "&key=" + AmoureuxApplication.KEY; 
		if (UseUserId) {
			str = str + "&user_id=" + AmoureuxApplication.ID;
		}
		str = str + params;

		// supprimer les caractères spéciaux
		str = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll(
				"\\p{InCombiningDiacriticalMarks}+", "");

		try {
			url = new URL(str);
		} catch (MalformedURLException e) {
			Log.w("WebService constructURL", "MalformedURLException "
					+ e.getLocalizedMessage() + " Action : " + actionDebug);
			AmoureuxApplication.mGaTracker.sendException("WebService MalformedURLException - constructURL " + e.getMessage() + " Action : " + actionDebug, false);
		}
	}
	
	protected void setURL(String url) {
		Log.d(TAG, "setURL : " + actionDebug);
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			Log.w(TAG, "MalformedURLException "+ e.getLocalizedMessage() + " Action : "+ actionDebug);
			AmoureuxApplication.mGaTracker.sendException("WebService MalformedURLException - setURL " + e.getMessage() + " Action : " + actionDebug, false);
		}
	}

	/**
	 * Only creates the connection object and sets both timeouts. The network exchange starts
	 * later, at getInputStream in lanceRequete, so the timeouts cover it. A null url ends in the
	 * catch-all and records ERROR_CONNECTION.
	 */
	protected void openConnection() {
		Log.d(TAG, "openConnection " + actionDebug);
		try {
			connexion = (HttpURLConnection) url.openConnection();
			connexion.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
			connexion.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
		} catch (SocketTimeoutException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "SocketTimeoutException " + e.getLocalizedMessage());
		} catch (IOException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "IOException " + e.getLocalizedMessage());
		} catch (Exception e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "Exception - openConnection " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	protected void closeConnection() {
		Log.d(TAG, "closeConnection");
		if (connexion != null) {
			connexion.disconnect();
		}
	}

	/**
	 * Returns null without sending anything when AmoureuxApplication.isConnected is false. Any
	 * error_code other than "128" is returned to the caller unchanged, so callers must check for
	 * error_code themselves.
	 */
	protected JSONObject getJSON() {
		Log.w(TAG, "getJSON - " + nom_mod + " - " + nom_act);
		JSONObject jObject = null;
		if (AmoureuxApplication.isConnected) {
	
			jObject = lanceRequete();
			Log.w(TAG, "getJSON - jObject"+jObject);
			if (jObject != null) {
				if (jObject.has("error_code")) {
					try {
						Log.w(TAG, "getJSON - error_code "
								+ jObject.getString("error_code"));
						if (jObject.getString("error_code").equals("128")) {
							Log.w(TAG, "relance la req");
							// Only the key in the url string is swapped. "&key=[^&]*" matches up
							// to the next &, so "...&key=old&user_id=7" becomes
							// "...&key=new&user_id=7". If reloadKey failed, KEY is unchanged and
							// the retry sends the same key.
							reloadKey();
							// la requête relancée porte la nouvelle clé
							url = new URL(url.toString().replaceAll("&key=[^&]*", "&key=" + AmoureuxApplication.KEY));
							// The retry's result replaces the first reply even if it is null or
							// another error, and there is no second retry.
							jObject = lanceRequete();
						}
					} catch (JSONException | MalformedURLException e) {
						Log.w(TAG,
								"Exception JSONException "
										+ e.getLocalizedMessage());
						AmoureuxApplication.mGaTracker
								.sendException( "WebService getJSON JSONException " + e.getMessage() + " Action : "+ actionDebug, false);
					}
				}
			}
		}
		Log.d(TAG, "getJSON retour : " + jObject);
		return jObject;
	}

	/**
	 * Reads the whole body line by line and parses it as one JSON object; dropping the line breaks
	 * does not change the JSON. Any failure yields null and sets error_code, including an HTTP
	 * error status that makes getInputStream throw, or text that will not parse. closeConnection
	 * runs in every case.
	 */
	protected JSONObject lanceRequete() {
		Log.w(TAG, "lanceRequete - " + nom_mod + " - " + nom_act);
		JSONObject jObj = null;

		openConnection();

		try {
			Log.d(TAG, "lanceRequete 1 ");
			InputStream is = connexion.getInputStream();
			Log.d(TAG, "lanceRequete 1b " + is);
			// Lecture de la réponse du serveur
			InputStreamReader in = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(in);
			Log.d(TAG, "lanceRequete 2 ");
			StringBuffer sbf = new StringBuffer();
			String line = null;
			Log.d(TAG, "lanceRequete 3 ");
			do {
				line = reader.readLine();
				sbf.append(line);
			} while (line != null);
			Log.d(TAG, "lanceRequete 4 ");
			jObj = new JSONObject(sbf.toString());
		} catch (SocketTimeoutException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " lanceRequete",
					"SocketTimeoutException " + e.getLocalizedMessage());
		} catch (IOException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " lanceRequete",
					"IOException " + e.getLocalizedMessage());
		} catch (Exception e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG + " lanceRequete",
					"Exception " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		closeConnection();
		Log.w(TAG, "lanceRequete - " + nom_mod + " - " + nom_act + " jObj "
				+ jObj);
		return jObj;
	}

	/**
	 * Logs in again with the stored id and the SHA-1 hex of the password's UTF-8 bytes, and stores
	 * the returned key in AmoureuxApplication.KEY. KEY changes only when the reply has a key field
	 * and no error_code. On any failure KEY keeps its old value and the method returns normally.
	 */
	protected void reloadKey() {
		Log.w(TAG, "reloadKey");

		try {

			String pass = toSHA1(AmoureuxApplication.PASS.getBytes("UTF-8"));

			// The id passes through encode, so its accents are removed and reserved characters are
			// escaped.
			URL keyUrl = new URL("https://api.app-backend.example/api/?"
					+ "client_id=5&param=" + AmoureuxApplication.LG
					+ "&output=json&module=user&action=login" + "&user_id="
					+ encode(AmoureuxApplication.ID) + "&password=" + pass + "&");
			Log.w(TAG, "reloadKey - keyUrl");

			try {
				// ouverture connexion
				connexion = (HttpURLConnection) keyUrl.openConnection();
				connexion.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL);
				connexion.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL);
				// Lecture de la réponse du serveur
				InputStreamReader in = new InputStreamReader(
						connexion.getInputStream());
				BufferedReader reader = new BufferedReader(in);
				StringBuffer sbf = new StringBuffer();
				String line = null;
				do {
					line = reader.readLine();
					sbf.append(line);
				} while (line != null);

				JSONObject jObject = new JSONObject(sbf.toString());
				Log.w(TAG, "reloadKey - try2 - jObject received");
				if (jObject != null) {
					if (!jObject.has("error_code")) {
						if (jObject.has("key")) {
							AmoureuxApplication.KEY = jObject.getString("key")
									.toString();
						}
					}
				}

			} catch (SocketTimeoutException e) {
				error_code = AmoureuxApplication.ERROR_CONNECTION;
				Log.w(TAG, "SocketTimeoutException " + e.getLocalizedMessage());
			} catch (IOException e) {
				error_code = AmoureuxApplication.ERROR_CONNECTION;
				Log.w(TAG, "Exception " + e.getLocalizedMessage());
			} catch (JSONException e) {
				Log.w(TAG, "Exception JSONException " + e.getLocalizedMessage());
				AmoureuxApplication.mGaTracker
						.sendException("WebService reloadKey JSONException "
								+ e.getLocalizedMessage() + " Action : "
								+ actionDebug, false);

			}
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG,
					"Exception UnsupportedEncodingException "
							+ e.getLocalizedMessage());
			e.printStackTrace();
		} catch (MalformedURLException e) {
			Log.w(TAG,
					"Exception MalformedURLException "
							+ e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker
					.sendException("WebService reloadKey MalformedURLException "
							+ e.getLocalizedMessage() + " Action : "
							+ actionDebug, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the fixed fields first and then every entry of params, all form-encoded in the POST
	 * body, and fetches a key first when none is stored. params must not be null, and its
	 * Hashtable entries come in no set order. The key is copied into the body here, so a key
	 * renewed later applies only after this is called again.
	 */
	protected void constructPostURL(String mod, String act,
			Hashtable<String, String> params) {
		if (AmoureuxApplication.KEY == null) {
			reloadKey();
		}
		try {
			
			
			httpPost = new HttpPost(new URI("http://api.app-backend.example/api/?"));
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("client_id", "5"));
			nameValuePairs.add(new BasicNameValuePair("param", ""));
			nameValuePairs.add(new BasicNameValuePair("locale",
					AmoureuxApplication.LG.toString()));
			nameValuePairs.add(new BasicNameValuePair("output", "json"));
			nameValuePairs.add(new BasicNameValuePair("module", mod));
			nameValuePairs.add(new BasicNameValuePair("action", act));
			nameValuePairs.add(new BasicNameValuePair("key",
					AmoureuxApplication.KEY));
			
			//Parcurt les params de la Hashtable et en fait des NameValuePair
			
			   // ... pour chaque paire d'éléments...
	        for (Map.Entry<String, String> entry : params.entrySet()) {
	            String paramKey = entry.getKey();        // saisi la clef
	            String paramValue = entry.getValue();    // saisi la valeur

	            nameValuePairs.add(new BasicNameValuePair(paramKey, paramValue));
	        }
			
	        // envoi des params à l'url
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
		} catch (URISyntaxException e) {
			Log.w("WebService constructPostURL", "URISyntaxException "
					+ e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker
					.sendException("WebService URISyntaxException - constructPostURL "
							+ e.getMessage() + " Action : " + act, false);
		} catch (UnsupportedEncodingException e) {
			Log.w("WebService constructPostURL",
					"UnsupportedEncodingException " + e.getLocalizedMessage());
			AmoureuxApplication.mGaTracker
					.sendException("WebService UnsupportedEncodingException - constructPostURL "
							+ e.getMessage() + " Action : " + act, false);
		}
	}
	
	
	/**
	 * Sends httpPost with a new DefaultHttpClient and parses the body as UTF-8 JSON. A non-200
	 * status is thrown with its reason phrase and caught by the catch-all, which gives null.
	 * Failures here do not set error_code. On error_code "128" it renews the key but does not
	 * resend, so the caller must rebuild with constructPostURL.
	 */
	protected JSONObject getPostJSON() {
		Log.w(TAG, "getJSON");
		JSONObject jObject = null;
		HttpClient httpclient = new DefaultHttpClient();
			if (AmoureuxApplication.isConnected) {
				try {
					HttpResponse response;
					response = httpclient.execute(httpPost);
					InputStream ips = response.getEntity().getContent();
					BufferedReader buf = new BufferedReader(
							new InputStreamReader(ips, "UTF-8"));

					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new Exception(response.getStatusLine()
								.getReasonPhrase());

					StringBuilder sb = new StringBuilder();
					String s;
					do {
						s = buf.readLine();
						sb.append(s);
					} while (s != null);

					buf.close();
					ips.close();

					Log.d("Photo", "WebService - getPostJSON - sb " + sb.toString());
					
					jObject = new JSONObject(sb.toString());

				} catch (ClientProtocolException e) {
					Log.w(TAG, "getPostJson - Exception ClientProtocolException "
							+ e.getLocalizedMessage());
					AmoureuxApplication.mGaTracker
							.sendException("getPostJson - Exception ClientProtocolException "
									+ e.getMessage() + " Action : " + actionDebug, false);
				} catch (IOException e) {
					Log.w(TAG, "getPostJson - Exception IOException "
							+ e.getLocalizedMessage());
					AmoureuxApplication.mGaTracker
							.sendException("getPostJson - Exception IOException "
									+ e.getMessage() + " Action : " + actionDebug, false);
				} catch (JSONException e) {
					Log.w(TAG, "getPostJson - Exception JSONException "
							+ e.getLocalizedMessage());
					AmoureuxApplication.mGaTracker
							.sendException("getPostJson - Exception JSONException "
									+ e.getMessage() + " Action : " + actionDebug, false);
				} catch (Exception e) {
					Log.w(TAG, "getPostJson - Exception  " + e.getLocalizedMessage());
					AmoureuxApplication.mGaTracker.sendException(
							"getPostJson - Exception  " + e.getMessage() + " Action : " + actionDebug, false);
				}
	
						if (jObject != null) {
							if (jObject.has("error_code")) {
								try {
									Log.w(TAG, "getJSON - error_code "
											+ jObject.getString("error_code"));
									if (jObject.getString("error_code").equals("128")) {
										Log.w(TAG, "relance la req");
										reloadKey();
									}
								} catch (JSONException e) {
									Log.w(TAG,
											"Exception JSONException "
													+ e.getLocalizedMessage());
									AmoureuxApplication.mGaTracker
											.sendException( "WebService getJSON JSONException " + e.getMessage() + " Action : "+ actionDebug, false);
								}
							}
						}
			}
			Log.d(TAG, "getJSON retour : " + jObject);	
			return jObject;
	}


	public boolean arePagesLeft() {
		return pagesLeft;
	}

	/** Calcule l'empreinte SHA-1 et la renvoie en hexadécimal **/
	public static String toSHA1(byte[] convertme) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			AmoureuxApplication.mGaTracker
					.sendException("WebServiceKey NoSuchAlgorithmException "
							+ e.getMessage(), false);
		}
		return byteArrayToHexString(md.digest(convertme));
	}

	/**
	 * Adding 0x100 gives every byte three hex digits, and the leading 1 is then dropped. So 0x0A
	 * gives 266, "10a", "0a", and -1 gives 511, "1ff", "ff". An empty array gives "".
	 */
	public static String byteArrayToHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Uses the same NFD-and-strip step as the URL builders, so "Hélène" becomes "Helene".
	 */
	public static String replaceAccents(String oldStr) {
		return Normalizer.normalize(oldStr, Normalizer.Form.NFD).replaceAll(
				"\\p{InCombiningDiacriticalMarks}+", "");

	}

	/** Valeur saisie mise dans l'URL : sans accents, comme le reste de l'URL, puis encodée en UTF-8 */
	public static String encode(String valeur) {
		// The fallback returns the raw input, accents included and unescaped.
		try {
			return URLEncoder.encode(replaceAccents(valeur), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return valeur;
		}
	}

	/** Valeur saisie mise dans criteria : encodée pour criteria, puis criteria pour l'URL */
	public static String encodeCritere(String valeur) {
		// criteria is itself a query string carried inside one URL parameter, so "a=b c" becomes
		// "a%3Db+c" and then "a%253Db%2Bc". One round of URL decoding gives back the once-encoded
		// criteria.
		return encode(encode(valeur));
	}
}
