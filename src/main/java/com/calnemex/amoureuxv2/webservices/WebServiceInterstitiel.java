/*
 * Fetches the interstitial settings from the app module and stores them in static fields of
 * AmoureuxApplication for the rest of the app to read. getInfos() must run before those fields are
 * used; if it fails, they keep whatever values they held before.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureux.base.BaseWebService;
import com.calnemex.amoureuxv2.AmoureuxApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceInterstitiel extends BaseWebService {

    public WebServiceInterstitiel() {

        super.nomWebService = "WebServiceInterstitiel";

    }

    public void getInfos() {
        String params = "&os=android";
        super.constructURL("fr_FR","json","app","get_interstitiel_info",params);
        JSONObject jsonResult = super.getJSON();

        int nbrElem;

        if (jsonResult != null) {
            try {
                if (jsonResult.getString("code") != null){
                    // Only a code of "200", compared ignoring case, applies the settings; a
                    // missing code makes getString throw, and the catch below swallows it.
                    if(jsonResult.getString("code").equalsIgnoreCase("200")){
                        if (jsonResult.getJSONArray("fiche") != null){
                            JSONArray infoFiche = jsonResult.getJSONArray("fiche");

                            if(infoFiche != null){
                                nbrElem = infoFiche.length();

                                // Exactly three entries are required, and all must be JSON strings
                                // because they are cast to String. Entries 0 and 1 are parsed as
                                // ints into P_POPUP_NBCLICFICHE_MIN and P_POPUP_NBCLICFICHE_ECART,
                                // and entry 2 goes into P_POPUP_FICHE_LIEN. Any other length
                                // leaves all three untouched.
                                if(nbrElem == 3) {
                                    AmoureuxApplication.P_POPUP_NBCLICFICHE_MIN = Integer.parseInt((String) infoFiche.get(0));
                                    AmoureuxApplication.P_POPUP_NBCLICFICHE_ECART = Integer.parseInt((String) infoFiche.get(1));
                                    AmoureuxApplication.P_POPUP_FICHE_LIEN = (String) infoFiche.get(2);
                                    Log.d("TEST", "EcranIntersticiel WS " + AmoureuxApplication.P_POPUP_FICHE_LIEN);
                                }
                            }
                        }
                    }
                }



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
