/*
 * Loads one profile's detail sheet. The constructor builds a get_profil search request for the
 * given id, listing the wanted fields. getProfil() performs it, turns row "0" into a Profil
 * through JSONTools and calls loadBitmap200() on it. Any error code yields an empty Profil
 * instead, and a missing reply or any exception yields null.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceFiche extends WebService {
	
	// Attributs
	private String id;
	
	/**
	 * Construit le webservice pour notre fiche
	 */
	public WebServiceFiche(String id) {
		this.id = id;
		
		super.actionDebug = "module=search&action=get_profil - WebServiceFiche";
		// Fields are joined with %26, an encoded ampersand, so the whole list travels as a single
		// champs value.
		String params = "&champs=first_name%26birth_date%26is_authorized%26coquin_vetements%26"
                +"coquin_oreiller%26coquin_monde%26height%26weight%26sex%26"
                +"state_code%26email%26zodiac_sign%26eyes%26hair%26smoking%26"
                +"alcohol%26photo_square_200%26photo_square_300%26education%26situation%26job%26"
                +"name%26city%26age%26sex%26forsex%26zip_code%26online%26lang%26relation%26"
                +"photo%26state_name%26country_name%26visit_date%26like_status%26has_graph&"
                +"profil_id="+this.id+"&";
        super.constructURL("search","get_profil",params,false);

	}
	
	/**
	 * Recupere le profil sur le WS
	 * @return le profil, un profil vide en cas de code d'erreur, null en cas d'échec
	 */
	public Profil getProfil() {
		
		ArrayList<String> lines = new ArrayList<String>();
		ArrayList<Profil> profils = new ArrayList<Profil>();
		Profil p;
		
		JSONObject jObj = super.getJSON();
		
		// A null reply means the call itself gave nothing, which is kept apart from a server error
		// code.
		if(jObj == null) return null;
		
		try {
            //Il n'y a pas d'indice d'erreur dans le json
            //le site renvoie une ligne classique avec des collones
            if(!jObj.has("error_code"))
            {
                // Only row "0" is read, so the reply is expected to carry a single profile.
                lines.add(jObj.getString("0").toString());
                profils =  JSONTools.JSONToProfil(lines);

                // get picture of profil
                profils.get(0).debug();
                // The picture is loaded only for a real profile, never for the empty one returned
                // on an error code.
                profils.get(0).loadBitmap200();
                //Du fait que le WS peut renvoyer une erreur 105, qui n'est pas forcement une erreur, renvoyer un profil vide
            }else if(jObj.getString("error_code").equals("105"))
            {
                profils.add(new Profil());
            }
            else
            {
                profils.add(new Profil());
            }
            p = profils.get(0); // ok pour one call

        } catch (JSONException e) {
            e.printStackTrace();
            AmoureuxApplication.mGaTracker.sendException("WebServiceFavoris JSONException "+e.getMessage(), false);
            return null;
        }catch (Exception e) {
            e.printStackTrace();
            AmoureuxApplication.mGaTracker.sendException("WebServiceFavoris Exception "+e.getMessage(), false);
            return null;
        }
		
		return p;
		
	}

}
