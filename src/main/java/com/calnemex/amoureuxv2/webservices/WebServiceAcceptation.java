/*
 * Sends the chat acceptation_chat request for another profile with its id, both pseudonyms and
 * user_id.
 */
package com.calnemex.amoureuxv2.webservices;

/** Demande passage en ligne de chat **/
public class WebServiceAcceptation extends WebService {

	private String idLui, pseudoLui, pseudoMoi;
	
	public WebServiceAcceptation(String idLui, String pseudoLui, String pseudoMoi) {
		this.idLui = idLui;
		this.pseudoLui = pseudoLui;
		this.pseudoMoi = pseudoMoi;
		
		// Values go in as given, apart from the %20 and accent handling in constructURL.
		String params = "&profil_id=" + idLui + "&profil_pseudo=" + pseudoLui
				+ "&user_pseudo=" + pseudoMoi;
		
		constructURL("chat", "acceptation_chat", params, true);
	}
	
	/**
	 * Always returns 0, and the reply and any error_code are discarded.
	 */
	public int demander() {
		try {
			getJSON();
		}
		
		catch(Exception e) {
			e.printStackTrace();
		}
		
		//End
		return 0;
	}
}
