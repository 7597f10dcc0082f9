/*
 * Sends a chat-request alert about one profile: the constructor builds the same send_alert request
 * as the chat-message sender, differing only in alert type C, and demander() performs it.
 */
package com.calnemex.amoureuxv2.webservices;

public class WebServiceDemandeChat extends WebService {

    // Attributs
    private String id;

    /**
     * Construit l'objet WebService pour la demande de chat
     */
    public WebServiceDemandeChat(String id) {
        this.id = id;

        super.actionDebug = "module=site&action=send_alerte - WebServiceDemandeChat";
        String params = "&profil_id=" + this.id + "&type_alerte=C&";
        super.constructURL("site", "send_alert", params, false);

    }

    /**
     * Envoie une demande de chat au serveur, via le WS.
     *
     * @return Toujours 0.
     */
    public int demander() {
        // The reply is discarded, so success and failure both give 0.
        super.getJSON();
        return 0;
    }

}
