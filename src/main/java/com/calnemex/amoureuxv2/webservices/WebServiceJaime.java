/*
 * Builds and reads the like requests of the site module: how many likes remain, a paged list of
 * liked profiles, and a like or unlike on one profile. Each setURL method stores an actionDebug
 * label and passes a module, an action and a parameter string to constructURL. The matching getter
 * then reads the answer with getJSON, so the setURL call must come first.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceJaime extends WebService {

	/**
	 * Page number and page size for setURLProfils; set both first, because an unset value is
	 * concatenated as the text null.
	 */
	public Integer page;
	public String quantite;
		
	public Integer getPage() {
		return page;
	}
	public void setPage(int pPage) {
		page = pPage;
	}
	
	public String getQuantite() {
		return quantite;
	}
	public void setQuantite(String pQuantite) {
		quantite = pQuantite;
	}

	public WebServiceJaime() {
		
	}
	

	public WebServiceJaime(String pTypeUrl) {
		
	}

	// URL compteur -> nombre de jaime possible.
	public void setURLCompteur() {
		actionDebug="module=site&action=get_like_time" ;
		// %26 is an encoded ampersand, so time and restant travel as one champs value.
		String tempUrl  ="&champs=time%26restant&";
		constructURL("site", "get_like_time", tempUrl , false);	
	}

	// URL de la liste des profil like
	public void setURLProfils() {
		actionDebug="module=site&action=get_like_list" ;

	    String tempUrl = "&quantity=" + getQuantite() + "&page=" + getPage() +"&champs=first_name%26age%26city%26photo_square_300&";
	    constructURL("site", "get_like_list", tempUrl , false);
	      
		return ;
	}
	
	// URL like 
	// type de like = like ou unlike
	public void setURLJaime(String typeJaime, String idMembreQueJaime) {

	    actionDebug="module=site&action=set_shortlist" ;
		String tempUrl = "&profil_id=" +idMembreQueJaime+ "&status="+ typeJaime+"&";
		
		constructURL("site", "set_shortlist", tempUrl, false);
		
		return ;
	}
	
	/**
	 * Méhode qui récupère la liste des profils phto & autre JAime le membre connecté en lieu et place de l'objet revoir 
	 * @return ArrayList<Profil> Contient la liste des objets que je like
	 */
	public ArrayList<Profil> getListeJaime()	{

		ArrayList<Profil> listJaime = 	null ;
		ArrayList<String> string_profils = new ArrayList<String>();  
		String prec = new String ("") ;
		String line = null ;

		// On recupère le JSON
		JSONObject jObject = getJSON();

		if (jObject != null) {

			// One entry of the response is left out of the count, so only keys "0" to length-2 are
			// read. For example, four entries give nbrElem 3 and the keys "0", "1" and "2". A
			// response with a single entry returns null, not an empty list.
			int nbrElem = jObject.length() -1 ;

			if (nbrElem == 0)	return listJaime ;
			else {
				
				for (int i=0; i<nbrElem; i++ ) {
					try  {	line = jObject.getString(Integer.toString(i)) ; } 
					catch (JSONException e)  {
						AmoureuxApplication.mGaTracker.sendException("WebServiceJaime JSONException " +e.getMessage(), false);
					}

					// Only consecutive duplicates are dropped. For i > 0, a failed read leaves
					// line at the previous value, so it equals prec and is skipped.
					if (!prec.equals(line))		string_profils.add(line); 
					
					prec=line ;  
				}

				// On converti la liste de STRING en liste d'OBJET Revoir/Revu
				listJaime = JSONTools.JSONToProfilTest(string_profils);
			}
		}


		return listJaime ;
	}


	/**
	 * Méhode qui récupère le CODE retour pour le Like d'un membre 
	 * @return String code retour soit Accepté soit une ERREUR
	 */
	public String getChoixJaime()	{

		String codeRetour = "" ;


		// On recupère le JSON
		JSONObject jObj = getJSON();

		if (jObj == null)
			codeRetour = null;
		else {

			try {		

				// The result is null with no response, "code" when error_code is absent, and
				// error_code otherwise; it stays "" if reading the key throws.
				if (!jObj.has("error_code"))	codeRetour = jObj.getString("code") ;
				else						codeRetour = jObj.getString("error_code") ;

			} catch (JSONException e) {
				AmoureuxApplication.mGaTracker.sendException("WebServiceJaime JSONException " +e.getMessage(), false);
			}

		}

		return codeRetour ;
	}

	/**
	 * Réponse de get_like_time (champs time et restant), lue par l'écran
	 */
	public JSONObject getCompteur() {
		return getJSON();
	}

}
