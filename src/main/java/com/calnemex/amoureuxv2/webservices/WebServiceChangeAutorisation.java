/*
 * Sends site change_autorisation for one profile, and ask discards the reply. list_profil joins id
 * and accepte with an encoded =, so id 42 with accepte 1 sends list_profil=42%3D1.
 */
package com.calnemex.amoureuxv2.webservices;

/**
 * Permet de changer le parametrage de l'autorisation d'un profil
 **/
public class WebServiceChangeAutorisation extends WebService {

	private String id;

	public WebServiceChangeAutorisation(String id, String accepte) {
		this.id = id;

		actionDebug = "module=site&action=change_autorisation";

		String params = "&list_profil=" + id + "%3D" + accepte + "&";

		constructURL("site", "change_autorisation", params, false);
	}

	public void ask() {
		getJSON();
	}
}
