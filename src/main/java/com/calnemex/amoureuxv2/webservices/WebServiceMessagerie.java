/*
 * Builds the request URLs for the messaging calls (reply list, conversation history, sending a
 * reply and deleting one) and turns the JSON answers into Mail objects. Each public call first
 * sets its URL through one of the setURL variants, which stores it with constructURL, and then
 * fetches with getJSON, so the URL step must run right before the fetch on the same instance.
 * Paging comes from quantity, quantityHistory and page, which the constructor sets. An entry that
 * fails to parse is logged, reported to the tracker and skipped, so a call can return a partial
 * list.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Mail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceMessagerie extends WebService {

    //REPONSES
    public static final int INIT_QUANTITY = 20;
    /**
     * Page size for the paged reply list. It starts at INIT_QUANTITY and the constructor sets it
     * again.
     */
    private int quantity = INIT_QUANTITY;
    public static final int INIT_QUANTITY_HISTORY = 50;
    /**
     * Page size for the history call, set from INIT_QUANTITY_HISTORY in the constructor.
     */
    private int quantityHistory;
    /**
     * Page number read by setURLHistory. The shown code leaves it at 1.
     */
    private int page;
    boolean pagesLeft = true;    //True s'il reste des messages à cette page, false sinon.

    public WebServiceMessagerie(){
        quantity = INIT_QUANTITY;
        quantityHistory = INIT_QUANTITY_HISTORY;
        page = 1;
    }

    /**
     * Asks for every reply at once ("ALL", page 1). The %26 separators are URL-encoded ampersands,
     * so the five field names travel as one champs value instead of becoming separate parameters.
     */
    public void setURL(){
        actionDebug = "module=site&action=get_response_list_unique";
        String params = "&champs=" +
                "first_name" +
                "%26" + "action_date" +
                "%26" + "photo_square_80" +
                "%26" + "read"+
                "%26" + "message" +
                "&quantity=" + "ALL" +
                "&page="+ "1"+
                "&order_by="+ "read-0,action_date-1"+ "&";
        constructURL("site", "get_response_list", params, false);

    }

    /**
     * Same request, paged: quantity entries of the given page. The parameter shadows the page
     * field, so the field is left untouched.
     */
    public void setURL(Integer page){
        actionDebug = "module=site&action=get_response_list_unique";
        String params = "&champs=" +
                "first_name" +
                "%26" + "action_date" +
                "%26" + "photo_square_80" +
                "%26" + "read"+
                "%26" + "message" +
                "&quantity=" + quantity+
                "&page="+ page+
                "&order_by="+ "read-0,action_date-1" + "&";
        constructURL("site", "get_response_list", params, false);

    }

    /**
     * Fetches the conversation with one profile, using quantityHistory and the page field. The
     * field names are joined with %26, as in the list call.
     */
    public void setURLHistory(String profilId){
        actionDebug="module=site&action=get_response_history";
        String params = "&champs=" +
                "first_name" +
                "%26" + "photo_square_80" +
                "%26" + "read"+
                "%26" + "message" +
                "&"+
                "&profil_id=" + profilId +
                "&quantity=" + quantityHistory+
                "&page="+ page+
                "&order_by="+ "action_date-1"+ "&";
        constructURL("site", "get_response_history", params, false);
    }

    /**
     * The message goes into the URL exactly as passed, so the caller must encode it first, as
     * sendMessage does.
     */
    public void setURL(String message, String id){
        actionDebug="module=site&action=send_response";
        String params = "&message=" + message +
                "&profil_id=" + id + "&";
        constructURL("site", "send_response", params, false);
    }

    /**
     * The id is the response_id that getMessageList stores on each Mail with setResponseId.
     */
    public void setURLDelete(String id){
        actionDebug="module=site&action=delete_response";
        String params = "&response_id=" + id + "&";
        constructURL("site", "delete_response", params, false);
    }

    //REPONSES
    public ArrayList<Mail> getMessageList(Integer page){
        // The URL must be set before getJSON, which fetches the URL built last.
        setURL(page);
        ArrayList<Mail> message_list = new ArrayList<Mail>();
        JSONObject jObject = getJSON();
        if (jObject != null){
            // Only keys "0" to length-2 are read, because one key of the answer is not treated as
            // an entry. For example, 4 keys give entries 0, 1 and 2. An empty object makes nbrElem
            // -1, so the loop does not run.
            int nbrElem = jObject.length()-1;
            for(int i = 0; i < nbrElem; i++){
                try {
                    JSONObject linejObject = new JSONObject(jObject.getString(Integer.toString(i)));
                    // A read value that is not an integer throws NumberFormatException. The catch
                    // below does not handle it, so it leaves the method.
                    Mail m = new Mail(linejObject.getString("profil_id"), linejObject.getString("message"), Integer.valueOf(linejObject.getString("read")));
                    m.setURL(linejObject.getString("photo_square_80"));
                    m.setFrom_name(linejObject.getString("first_name"));
                    // Keeps only the text before the first space, so "d t" becomes "d".
                    m.setTime(linejObject.getString("action_date").split(" ")[0]);
                    m.setResponseId(linejObject.getString("response_id"));
                    message_list.add(m);



                } catch (JSONException e) {
                    // Only this entry is dropped; the loop goes on parsing the later entries.
                    Log.w("WebServiceMessagerie", "JSONException "+e.getLocalizedMessage());
                    AmoureuxApplication.mGaTracker.sendException("WebServiceMessagerie " + e.getMessage(), false);
                }
            }
        }
        return message_list;
    }

    //Recupere l'historique des messages echanges avec un profil
    public ArrayList<Mail> getMessageListHistory(String idProfil){
        setURLHistory(idProfil);
        ArrayList<Mail> message_list_history = new ArrayList<Mail>();
        JSONObject jObject = getJSON();
        Log.d("Activity", "EMR - getMessageListHistory - "+jObject);
        if (jObject != null){
            int nbrElem = jObject.length()-1;
            for(int i = 0; i < nbrElem; i++){
                try {
                    JSONObject linejObject = new JSONObject(jObject.getString(Integer.toString(i)));
                    Mail m = new Mail();
                    // Entry 0 is read as the other profile's header (photo, id, name) and carries
                    // no message. Later entries are messages with sender_id and the full
                    // action_date, so callers find the header at index 0.
                    if(i==0){
                        m.setURL(linejObject.getString("photo_square_80"));
                        m.setFrom(linejObject.getString("profil_id"));
                        m.setFrom_name(linejObject.getString("first_name"));
                        message_list_history.add(m);
                    }else{
                        m.setMessage(linejObject.getString("message"));
                        m.setFrom(linejObject.getString("sender_id"));
                        m.setTime(linejObject.getString("action_date"));
                        message_list_history.add(m);
                    }

                } catch (JSONException e) {
                    Log.w("WebServiceMessagerie", "JSONException "+e.getLocalizedMessage());
                    AmoureuxApplication.mGaTracker.sendException("WebServiceMessagerie " + e.getMessage(), false);
                }
            }
        }
        return message_list_history;
    }

    public JSONObject sendMessage(String message, String id){

        try {
            String charset = "UTF-8";
            // Spaces become "%20" before URLEncoder runs, and URLEncoder then encodes the '%' as
            // well: "a b" is sent as "a%2520b".
            setURL(URLEncoder.encode(message.replaceAll(" ", "%20"), charset), id);
            Log.d("MAIL","url "+url);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the URL is not rebuilt, so the getJSON below uses whatever URL
            // this instance built last.
            Log.w("WebServiceMessagerie", "UnsupportedEncodingException "+e.getLocalizedMessage());
            AmoureuxApplication.mGaTracker.sendException("WebServiceMessagerie " + e.getMessage(), false);
        }
        // The raw answer is returned unchecked; the caller has to look at it for errors.
        JSONObject result =getJSON();
        Log.d("MAIL", "jObject " + result);
        return result;
    }

    public JSONObject deleteMessage(String id){
        setURLDelete(id);
        return getJSON();
    }

}
