/*
 * Fetches the counts for flash, visit, message, favoris and all_message in one request built by
 * the constructor, and returns them through getCountArray as a 6-slot array. Slot 0 is never
 * filled. Slots 1 to 5 hold visit, favoris, flash, message and all_message, in that order.
 * Failures leave zeros instead of throwing.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceNombreElement extends WebService {

	String data;   //the server response
	int[] data_array;     //the parsed values in an array
    public WebServiceNombreElement(){
    	actionDebug = "module=site&action=get_count";
        // The %26 separators join the five types into a single type value.
        String params = "&type=flash%26visit%26message%26favoris%26all_message"+
                "&";
        constructURL("site", "get_count", params, false);
    }


    private int[] createTab(){
    	int[] nbr_elem = new int[6];
    	JSONObject jObj;
    	 
        try {
            jObj = getJSON();
            if(jObj != null){
            	// An answer carrying error_code returns all zeros.
            	if(!jObj.has("error_code")){
		            // The slots fill in order, so if a later key is missing or not numeric, the
		            // catch keeps the slots already set. For example, visit=4 with favoris missing
		            // returns [0,4,0,0,0,0].
		            nbr_elem[1] = Integer.valueOf(jObj.getString("visit"));
		            nbr_elem[2] = Integer.valueOf(jObj.getString("favoris"));
		            nbr_elem[3] = Integer.valueOf(jObj.getString("flash"));
		            nbr_elem[4] = Integer.valueOf(jObj.getString("message"));
		            nbr_elem[5] = Integer.valueOf(jObj.getString("all_message"));
		            
            	}	
            }		
        }
        catch(NumberFormatException e){
        	Log.w("WebServiceNombreElement", "NumberFormatException "+e.getLocalizedMessage());
        	AmoureuxApplication.mGaTracker.sendException("WebServiceNombreElement NumberFormatException " + e.getMessage(), false);
        } 
        catch (JSONException e) {
        	Log.w("WebServiceNombreElement", "JSONException "+e.getLocalizedMessage());        	
        	AmoureuxApplication.mGaTracker.sendException("WebServiceNombreElement JSONException " + e.getMessage(), false);
		}  
        catch (Exception e){
       	 	Log.w("WebServiceNombreElement", "Exception "+e.getLocalizedMessage());
       	 	AmoureuxApplication.mGaTracker.sendException("WebServiceNombreElement Exception " + e.getLocalizedMessage(), false);
        }
        return nbr_elem;
    }

    public int[] getCountArray(){
    	return createTab();
    }



}
