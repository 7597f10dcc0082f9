/*
 * Fetches alert counts of every type and returns them as an 11-slot int array. Slots 0 to 9 hold
 * the counts for the single-letter keys in a fixed order, and slot 10 holds their sum. The
 * constructor builds the URL once, so every getNombreAlertes call repeats the same request.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import org.json.JSONObject;

public class WebServiceNombreAlertes extends WebService {

    public WebServiceNombreAlertes(){
        setURL();
    }

    private void setURL(){
    	actionDebug = "module=site&action=get_count_alert";
        String params = "&type=all";
        constructURL("site", "get_count_alert", params, false);
    }

    public int[] getNombreAlertes(){
            Log.w("NotificationTimer", "getNombreAlertes");
            final int TAB_SIZE = 11;
            JSONObject jObj;
            jObj = getJSON();
            int[] tab_alertes;
            // With no answer, every slot stays 0.
            tab_alertes = new int[TAB_SIZE];
            if(jObj != null){
                // A missing key counts as "0". A value that is not an integer throws
                // NumberFormatException out of the method.
                tab_alertes[0] = Integer.valueOf(jObj.optString("V", "0"));
                tab_alertes[1] = Integer.valueOf(jObj.optString("R", "0"));
                tab_alertes[2] = Integer.valueOf(jObj.optString("D", "0"));
                tab_alertes[3] = Integer.valueOf(jObj.optString("F", "0"));
                tab_alertes[4] = Integer.valueOf(jObj.optString("I", "0"));
                tab_alertes[5] = Integer.valueOf(jObj.optString("C", "0"));
                tab_alertes[6] = Integer.valueOf(jObj.optString("N", "0"));
                tab_alertes[7] = Integer.valueOf(jObj.optString("M", "0"));
                tab_alertes[8] = Integer.valueOf(jObj.optString("O", "0"));
                tab_alertes[9] = Integer.valueOf(jObj.optString("P", "0"));

                // Slot 10 sums the ten slots. For example, V=2 and R=3 with all other keys missing
                // give a slot 10 of 5.
                for(int i =0; i<10; i++){
                    tab_alertes[10] = tab_alertes[10] + tab_alertes[i];
                }
            }
        return tab_alertes;
    }

}
