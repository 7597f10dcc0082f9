/*
 * Drives the sign-up calls: looking up towns from coordinates or from a postal code, checking
 * whether an e-mail may be used, and creating the account. Each public method first stores its
 * inputs (action, coordinates) in fields. It then calls a setURL overload that reads those fields
 * to build super.url, and finally calls getJSON(). The order matters: setURL(String) picks its
 * request from the action field, and the geolocation URL reads latitude and longitude. Null means
 * no usable reply.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceInscription extends WebService {

	// Static attributes
	
	/**
	 * Constante static indiquant qu'il faut lancer un WS pour récupérer les villes via les coordonnees Longitude/Lattitude.
	 */
	public static final int GET_TOWNS_FROM_GEOLOC = 0;
	
	/**
	 * Constante static indiquant qu'il faut lancer un WS pour récupérer les villes via le code postal.
	 */
	public static final int GET_TOWNS_FROM_POSTAL = 1;
	
	/**
	 * Constante static indiquant qu'il faut lancer un WS pour vérifier la disponibilté d'un mail.
	 */
	public static final int CHECK_MAIL = 2;
	
	// Attributes
	private int action = -1;
	
	/**
	 * Set by getTownsArray() just before the URL that embeds them is built; they are 0 until then.
	 */
	private double longitude;
	private double latitude;
	
	/**
	 * Construit l'objet WebService adequat selon l'action
	 */
	public WebServiceInscription() {}
	
	/**
	 * Construit l'url selon l'action.
	 * <p>
	 * Les coordonnees doivent être initialisees au préalable.
	 * 
	 * @param action
	 *            - le code de l'action
	 */
	public void setURL(int action) {
		
		try {
			
			if (action == GET_TOWNS_FROM_GEOLOC) {
				
				// TODO Verifier si l'url peut etre trop grande, car sinon le site tronquera du coup les coordonnees
		
				super.actionDebug = "module=search&action=get_geoinfos_from_geoloc";

                // Both coordinates go inside one criteria value, with %3D and %26 standing for =
                // and &, so the server reads them as a single parameter.
                super.url = new URL("https://api.dating-service.example/api/?client_id=YOUR_CLIENT_ID&locale=fr_FR&output=json&module=search&"
						+ "action=get_geoinfos_from_geoloc&"
						+ "criteria=" + "latitude%3D" + latitude + "%26"+ "longitude%3D" + longitude+ "&");
			} else {
				// Any other action leaves super.url unchanged.
				Log.w("Debug", "WebServiceInscription - Unknown action");
				
			} 
			
		} catch (MalformedURLException m) {
            AmoureuxApplication.mGaTracker.sendException("WebServiceInscription MalformedURLException "+m.getMessage(), false);
			m.printStackTrace();
		}
		
	}

	/**
	 * Construit l'url selon l'action courante : recherche des villes par code postal,
	 * sinon vérification du mail.
	 *
	 * @param postal_or_mail
	 *            - le code postal ou le mail
	 */
	@Override
	public void setURL(String postal_or_mail) {
		try {

			// With action still -1 or set to CHECK_MAIL this builds the e-mail check; only
			// GET_TOWNS_FROM_POSTAL selects the town lookup. The postal code goes in as is, while
			// the e-mail passes through encode().
			if (action == GET_TOWNS_FROM_POSTAL) {
				super.actionDebug = "module=search&action=get_city_from_zipcode";
				super.url = new URL("https://api.dating-service.example/api/?client_id=YOUR_CLIENT_ID&locale=fr_FR&output=json&module=search&"
						+ "action=get_city_from_zipcode&"
						+ "criteria=zip_code=" + postal_or_mail + "&");
			} else {
				super.actionDebug = "module=email&action=check_email";
				super.url = new URL("https://api.dating-service.example/api/?client_id=YOUR_CLIENT_ID&locale=fr_FR&output=json&module=email&"
						+ "action=check_email&"
						+ "user_email=" + encode(postal_or_mail) + "&");
			}

		} catch (MalformedURLException e) {
            AmoureuxApplication.mGaTracker.sendException("WebServiceInscription MalformedURLException "+e.getMessage(), false);
			e.printStackTrace();
		}
	}
	
	/**
	 * Construit l'url pour inscrire l'utilisateur.
	 * 
	 * @param criteria
	 *            - le tableau contenant les param
	 */
	public void setURL(String[] criteria) {
		try {
			
			// Indexes 0 to 9, 11 and 12 are read, so the array needs at least 13 entries; a
			// shorter one throws ArrayIndexOutOfBoundsException, which the MalformedURLException
			// handler does not catch. Index 10 is never read.
			String strURL = "https://api.dating-service.example/api/?client_id=YOUR_CLIENT_ID&param=&locale=fr_FR&output=json&module=user&action=create_annonce&" 
					+ "criteria=" + "sex%3D" + criteria[0] + "%26"
					+ "forsex%3D" + criteria[1] + "%26"
					+ "city%3D" + encodeCritere(criteria[2]) + "%26"
					+ "country_code%3D" + criteria[3] + "%26" 
					+ "lang%3D" + criteria[4] + "%26"
					+ "email%3D" + encodeCritere(criteria[5]) + "%26"
					+ "first_name%3D" + encodeCritere(criteria[6]) + "%26"
					+ "birth_date%3D" + criteria[7] + "%26"
					+ "relation%3D" + criteria[8] + "%26"
					+ "situation%3D" + criteria[9] + "%26"
					+ "idco%3DYOUR_IDCO" + "%26"
					+ "from%3DAmoureux" + "%26"
					+ "email_type%3DApps" + "%26"
					+ "latitude%3D" + criteria[11] + "%26"
					+ "longitude%3D" + criteria[12] + "%26"
					+ "&";

			// Suppression des accents
			strURL = Normalizer.normalize(strURL, Normalizer.Form.NFD); 
			// NFD splits accented letters into a base letter plus combining marks, and this strips
			// the marks, so any accented character still in the URL, e.g. é, becomes e.
			strURL = strURL.replaceAll("\\p{InCombiningDiacriticalMarks}+",""); 
			
			super.actionDebug = "module=user&action=create_annonce";
            super.url = new URL(strURL);
			Log.d("WebServiceInscription - setURL(String[] criteria)", "URL : " + super.url.getHost());

		} catch (MalformedURLException e) {
            AmoureuxApplication.mGaTracker.sendException("WebServiceInscription MalformedURLException "+e.getMessage(), false);
			e.printStackTrace();
		}
		
	}

	/**
	 * Préviens le serveur pour inscrire l'utilisateur, via le WS.
	 * 
	 * @return Un String indiquant si l'inscription a correctement été envoyée.
	 * String ok : Opération réalisée avec succès
	 * autre String d'erreur : Une erreur est survenue
	 * @param criteria
	 */
	public String inscription(String[] criteria) {
		String return_value = null;

		// on renseigne l'url avec le tableau de paramètres.
		setURL(criteria);

		JSONObject jObj = super.getJSON();

		if (jObj != null) {
			try {
				// On success the reply's user_id and password are joined as
				// "OK:<user_id>:<password>"; for example, user_id 42 and password abc give
				// "OK:42:abc". On error only the bare code is returned, without a prefix.
				if (jObj.has("error_code") == false) {
					
					return_value =  "OK" +  ":" 
							+ jObj.getString("user_id") + ":"
							+ jObj.getString("password");
					
				}
				else{
					return_value = jObj.getString("error_code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return return_value;
	}
	
	/**
	 * Retourne une liste des villes à partir du code postal en entree donné par l'utilisateur.
	 * @param postal
	 * @return la liste des noms de villes et la liste des objets JSON correspondants, ou null
	 */
	public ArrayList<ArrayList> getTownsFromPostal(String postal) {

        String line,city;

		// Must be set before setURL(String) so that the postal lookup is chosen over the e-mail
		// check; it stays set until checkMail() changes it.
		action = GET_TOWNS_FROM_POSTAL;

		// on set l'url avec le postal
		setURL(postal);

		JSONObject jObj = super.getJSON();
        ArrayList<ArrayList> return_value = null;

		ArrayList<String> liste_ville = new ArrayList<String>();
		ArrayList<JSONObject> liste_complete = new ArrayList<JSONObject>();
		
		if(jObj != null){
			try {
				if(jObj.has("error_code") == false){

					int nObj = jObj.length();

					// The loop stops one short of the key count. Rows that are empty or have no
					// city are skipped.
					for (int i = 0; i < nObj - 1; i++) {
                        line = jObj.optString(Integer.toString(i));
						if ((line != null) && (!line.isEmpty()) ) {
                            city =  new JSONObject(line).optString("city");
							if ((city != null) && (!city.isEmpty()) ) {
								// Lowercases, then capitalises only the first character, e.g.
								// "SAINT-DENIS" becomes "Saint-denis".
								String tmp = city.toLowerCase();
								tmp = Character.toUpperCase(tmp.charAt(0))
										+ tmp.substring(1, tmp.length());
								liste_ville.add(tmp);
								// Names and JSON objects are appended together, so index i in one
								// list matches index i in the other.
								liste_complete.add(jObj.optJSONObject(Integer.toString(i)));
							}
						}
					}
					// The result is a two-element list, names first and JSON objects second, or
					// null if no town was found.
					if((!liste_ville.isEmpty())) {
						return_value =new ArrayList<ArrayList>();
						return_value.add(liste_ville);
						return_value.add(liste_complete);
					}
                    // Error replies skip this return and reach the final one, also giving null.
                    // Any exception is logged to Crashlytics and the tracker.
                    return return_value;
				}

			} catch (Exception e) {
				Crashlytics.logException(e);
				AmoureuxApplication.mGaTracker.sendException("WebServiceInscription -getTownsFromPostal - Exception "+e.getMessage(), false);
				e.printStackTrace();
			}
		}

		return return_value;
	}
	
	/**
	 * Préviens le serveur que l'on va verifier l'unicité d'un mail, via le WS.
	 * 
	 * @return Un String indiquant si le mail est autorisé.
	 * le statut : Opération réalisée avec succès
	 * autre String d'erreur : Une erreur est survenue
	 */
	public String checkMail(String mail) {
		String cback = null;
		action = CHECK_MAIL;
		
		setURL(mail);
		JSONObject jObj = super.getJSON();

        if(jObj != null) {
            // Returns the status field on success and the error code otherwise; optString gives an
            // empty string when the field is missing.
            if(!jObj.has("error_code")) cback = jObj.optString("status");
            else cback = jObj.optString("error_code");
        }
		
		return cback;
	}

    /**
     * Retourne une liste de ville.
     * @param latitude
     * @param longitude
     * @return la liste triée des villes, ou null
     */
	public ArrayList<String> getTownsArray(double latitude, double longitude) {
		
		ArrayList<String> towns = new ArrayList<String>();
		
		// Stored first because setURL(int) reads the coordinates from these fields.
		this.latitude = latitude;
		this.longitude = longitude;
				
		setURL(WebServiceInscription.GET_TOWNS_FROM_GEOLOC);
		// Recupere l'objet JSON cree par la methode getInputStream() de WebService
		
		JSONObject jObjet = super.getJSON();

		if (jObjet != null) {

			// On compte le nbre d'elements contenus dans le JSON (car tableau
			// associatif par le WS)
			int nbrElem = jObjet.length() - 1;
			// Rows "0" to "n-2" are read; a bad row is reported and skipped while the rest
			// continue.
			for (int i = 0; i < nbrElem; i++) {
				try {
					JSONObject jsonVille = jObjet.getJSONObject(Integer.toString(i));
					towns.add(jsonVille.getString("city"));
				} catch (JSONException e) {
                    AmoureuxApplication.mGaTracker.sendException("WebServiceInscription JSONException "+e.getMessage(), false);
					e.printStackTrace();
				}
			}

			// Sorted in natural, case-sensitive String order, unlike the postal lookup, which
			// keeps server order and recapitalises.
			Collections.sort(towns);
			
			return towns;
		}

		// Null only when there was no reply; an empty list means a reply with no readable town.
		return null;
	}

}
