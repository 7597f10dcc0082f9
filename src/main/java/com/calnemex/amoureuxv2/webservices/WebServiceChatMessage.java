/*
 * Sends a chat-message alert about one profile: the constructor prepares the send_alert request
 * with alert type M, and envoyer() performs it.
 */
package com.calnemex.amoureuxv2.webservices;

public class WebServiceChatMessage extends WebService {
	
	// Attributs
	private String id;
	
	/**
	 * Construit l'objet WebService pour l'envoie de message chat
	 */
	public WebServiceChatMessage(String id) {
				
		this.id = id;
		
		super.actionDebug = "module=site&action=send_alerte - WebServiceDemandeChat";
		String params = "&profil_id=" + this.id + "&type_alerte=M&";
		super.constructURL("site","send_alert",params,false);

	}
	
	/**
	 * Envoie la notification chat au serveur, via le WS.
	 * 
	 * @return Toujours 0.
	 */
	public int envoyer() {
		
		// The JSON reply is read and thrown away, so the result never depends on what the server
		// answered.
		super.getJSON();
		return 0;
	}
}
