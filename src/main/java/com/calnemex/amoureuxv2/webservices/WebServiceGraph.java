/*
 * Wraps the app module's graph calls: fetching a profile's graph URL, recording a graph purchase,
 * and checking purchases for the user whose id the constructor received. Each method builds its
 * own URL just before calling getJSON(), so one instance can run them in any order. getAchat() and
 * getAchatProfil() need the id-taking constructor; otherwise the user id is sent as the text null.
 * Results are strings: a value on success, "error_code:" plus the server code on error, and null
 * when there was no reply or parsing failed.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceGraph extends WebService {

	// Attributs
	private String id;

	/**
	 * Leaves id unset, which suits only getGraphUrl() and setAchat().
	 */
	public WebServiceGraph() {}

	public WebServiceGraph(String id) {
		this.id = id;
		
		// Only actionDebug is set here; no URL exists until one of the methods builds its own.
		super.actionDebug = "module=app&action=get_graph_presence - WebServiceFiche";

	}
	
	/**
	 * Uses the profile id passed in, not the stored id.
	 */
	public String getGraphUrl(String prfId){
		String cback = null;
		String params = "&os=android&profil_id="+prfId+"&";
        super.constructURL("app","get_graph_presence",params,false);
		JSONObject jObj = super.getJSON();

        Log.d("BILL", "getGraphUrl url : " + super.url);
        Log.d("BILL", "getGraphUrl : " + jObj);

		if(jObj != null){
			try {
				if(!jObj.has("error_code")){
					cback = jObj.getString("url").toString();
				} else {
					String erreurCode = jObj.getString("error_code");
					// For example, a reply with error_code 105 gives "error_code:105", so callers
					// can tell errors from values by that prefix.
					cback = "error_code:"+erreurCode;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGrpah JSONException "+e.getMessage(), false);
			} catch (Exception e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGraph Exception "+e.getMessage(), false);
			}
		}
		
		return cback;
	}
	
	public String setAchat(String usr_id, String prf_id, String trans){
		String cback = null;
		String params = "&id_transaction="+trans+"&user_id="+usr_id+"&profil_id="+prf_id+"&";
        super.constructURL("app","set_achat_graph",params,false);
		JSONObject jObj = super.getJSON();
		
		Log.d("BILL", "setAchat : " + jObj);
		
		if(jObj != null){
			try {
				if(!jObj.has("error_code")){
					// Success carries no data, only the fixed string ok.
					cback = "ok";
				} else {
					String erreurCode = jObj.getString("error_code");
					cback = "error_code:"+erreurCode;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGrpah JSONException "+e.getMessage(), false);
			} catch (Exception e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGraph Exception "+e.getMessage(), false);
			}
		}
		
		return cback;
	}
	
	public String getAchat(){
		String cback = null;
		String params = "&user_id="+this.id+"&";
        super.constructURL("app","get_achat_graph",params,false);
		JSONObject jObj = super.getJSON();

        Log.d("BILL", "getAchat : " + jObj);

		if(jObj != null){
			try {
				if(!jObj.has("error_code")){
					Log.d("BILL", "getAchat : " + jObj);
					cback = jObj.getString("error_code");
				} else {
					String erreurCode = jObj.getString("error_code");
					cback = "error_code:"+erreurCode;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGrpah JSONException "+e.getMessage(), false);
			} catch (Exception e) {
				e.printStackTrace();
				AmoureuxApplication.mGaTracker.sendException("WebServiceGraph Exception "+e.getMessage(), false);
			}
		}
		
		return cback;
	}

    public String getAchatProfil(String profil_id){
        String cback = null;
        // This parameter string has no trailing &, unlike the others, so profil_id is its last
        // parameter.
        String params = "&user_id="+this.id+"&profil_id="+profil_id;
        super.constructURL("app","has_achat_graph",params,false);
        JSONObject jObj = super.getJSON();

        Log.d("BILL", "getAchatProfil : " + jObj);

        if(jObj != null){
            try {
                if(!jObj.has("error_code")){
                    // The success value is the code field, returned as is.
                    cback = jObj.getString("code");
                } else {
                    String erreurCode = jObj.getString("error_code");
                    cback = "error_code:"+erreurCode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AmoureuxApplication.mGaTracker.sendException("WebServiceGrpah JSONException "+e.getMessage(), false);
            } catch (Exception e) {
                e.printStackTrace();
                AmoureuxApplication.mGaTracker.sendException("WebServiceGraph Exception "+e.getMessage(), false);
            }
        }

        return cback;
    }


}
