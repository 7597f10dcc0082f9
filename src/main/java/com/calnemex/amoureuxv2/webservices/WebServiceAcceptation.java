package com.calnemex.amoureuxv2.webservices;

/** Demande passage en ligne de chat **/
public class WebServiceAcceptation extends WebService {

	private String idLui, pseudoLui, pseudoMoi;
	
	public WebServiceAcceptation(String i_l, String p_l, String p_m) {
		idLui = i_l;
		pseudoLui = p_l;
		pseudoMoi = p_m;
		
		String params = "&profil_id=" + idLui + "&profil_pseudo=" + pseudoLui
				+ "&user_pseudo=" + pseudoMoi;
		
		constructURL("chat", "acceptation_chat", params, true);
	}
	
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
