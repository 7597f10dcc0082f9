/*
 * Fetches paged lists of flashed profiles and flashes a profile through the site module. The
 * two-argument constructor sets up a page request. getFlashList() then performs it, turns each
 * numbered row into a Profil via JSONTools and updates pagesLeft, which getPagesLeft() reports
 * when deciding whether to ask for another page. flasher() reuses the object by replacing its URL
 * with a generate_flash request through setURL(String).
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.AmoureuxApplication;
import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceFlashs extends WebService {

    /**
     * Paramètres d'initialisation pour la méthode appelée par le WS
     */
    public static int MY_FLASH = 0;
    public static int FLASH_ADDED_ME = 1;
    /**
     * No code here tests these action values: setURL(int,int) ignores its action, so every page
     * request targets get_flash_list.
     */
    public static int FLASH_PROFIL = 2;
    /**
     * Page size shared by every instance, since it is static and not final; changing it alters the
     * end-of-list test in every getFlashList() call.
     */
    public static int QUANTITY =  20;

    // Attributs
    private boolean pagesLeft = true;


    /**
     * La méthode sera lancée par setURL(String toADD);
     */
    public WebServiceFlashs() {}

    /**
     * Construit le WS pour récupérer une page de flashs.
     *
     * @param action non utilisé, la liste des flashs est toujours demandée
     * @param page numéro de la page
     */
    public WebServiceFlashs(int action,int page) {
        setURL(action, page);
    }

    /**
     * Set l'URL pour la page que l'on veut récupérer
     *
     * @param action
     * @param page
     */
    private void setURL(int action,int page) {
        String params = "";

        // récupération de la liste des flashs.
        super.actionDebug = "module=site&action=get_flash_list";
        params = "&quantity=" + QUANTITY + "&page=" + page +
                "&champs=online%26first_name%26state_code%26age%26photo_square_80%26city%26visit_date&" +
                "order_by=action_date-1&";
        super.constructURL("site", "get_flash_list", params, false);
    }

    /**
     * Replaces any page URL with a generate_flash request for the given profile id.
     */
    @Override
    public void setURL(String id) {
        super.actionDebug = "module=site&action=generate_flash";
        String params = "&profil_id=" + id + "&";
        super.constructURL("site","generate_flash",params,false);
    }

    /**
     * Flashe le profil en argument.
     *
     * @param profil
     * - Id du profil à flasher
     *
     * @return Un entier indiquant si le profil a correctement été flashé.
     * 0    : Opération réalisée avec succès
     * -1   : Une erreur est survenue
     * autre valeur : le code d'erreur renvoyé par le WS
     */
    public int flasher(String profil){

        int result = 0;
        setURL(profil);

        JSONObject jObject = super.getJSON();

        // A null reply gives -1, a reply without error_code gives 0, and otherwise the server's
        // code is returned.
        if(jObject == null){
            result = -1;
        }else if(jObject.has("error_code")){
            try {
                result = jObject.getInt("error_code");
            } catch (JSONException e) {
                // An unreadable error_code leaves result at 0.
                AmoureuxApplication.mGaTracker.sendException("WebServiceFlashs MalformedURLException "+e.getMessage(), false);
                e.printStackTrace();
            }
        }

        return result;

    }


    /**
     * Retourne la liste des flashs.
     */
    public ArrayList<Profil> getFlashList(){
        ArrayList<Profil> mFlashsList = null;
        String prec = new String("");
        String line = null;

        // On récup notre JSONObject retourné par la classe WebService
        JSONObject jObject = super.getJSON();

        // Rows sit under keys "0" to "n-2" alongside one extra key, so a reply of 21 keys holds 20
        // flashes.
        if(jObject != null){

            // On compte le nbre d'elements contenus dans le JSON (car tableau associatif par le WS)
            int nbrElem = jObject.length() - 1;

            if (nbrElem >= 1) {
                // Creation d'une liste String pour stocker les flashs
                ArrayList<String> flash_array = new ArrayList<String>();
                // Bouclage sur notre JSONObject pour recup les lignes et stocker dans l'ArrayList
                for (int i = 0; i < nbrElem; i++) {
                    // A row that fails to read keeps the previous line, and only back-to-back
                    // identical rows are skipped, so a repeat elsewhere on the page is kept.
                    try {
                        // A VOIR, peut faire planter...
                        // On met dans une variable line la string d'un seul objet
                        line = jObject.getString(Integer.toString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // vue que le WS nous sort parfois une ligne en double, on analyse en comparant ici.
                    if(!prec.equals(line)){
                        // On ajout le String de cet objet dans l'ArrayList
                        flash_array.add(line);
                    }
                    // on enregistre la ligne pour la prochaine itération...
                    prec = line ;
                }
                // The test uses the raw count, duplicates included. 20 rows mean more pages may
                // follow, while 7 rows mark the last page. pagesLeft is never set back to true.
                if(nbrElem != this.QUANTITY) {
                    this.pagesLeft = false;
                }
                // On recup une liste d'objets Profil à partir de cette liste String via la classe JSONTools.
                mFlashsList = JSONTools.JSONToProfil(flash_array);
            }else {
                // An empty page ends paging, and the result stays null.
                this.pagesLeft = false;
            }
        }
        // Null when the call failed or the page was empty.
        return mFlashsList;
    }

    /**
     * False si la page est vide ou que le nombre d'elements de la page recupérée est inférieur au nombre
     * que l'on veut afficher par page, True sinon
     * @return
     */
    public boolean getPagesLeft() {
        return this.pagesLeft;
    }
}
