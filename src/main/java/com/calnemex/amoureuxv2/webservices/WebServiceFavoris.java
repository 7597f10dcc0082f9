/*
 * Fetches paged favourites lists and adds a profile to the user's favourites through the site
 * module. The two-argument constructor sets up a page request. getFavorisList() then performs it,
 * turns each numbered row into a Profil via JSONTools and updates pagesLeft. getPagesLeft() is
 * meaningful only after that call, to decide whether to ask for the next page. addToFavoris()
 * reuses the same object by rewriting the URL through setURL(String), which replaces any page URL
 * set earlier.
 */
package com.calnemex.amoureuxv2.webservices;

import com.calnemex.amoureuxv2.Profil;
import com.calnemex.amoureuxv2.utils.JSONTools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceFavoris extends WebService {

    /**
     * Parameters for initializing url
     */
    public static int MY_FAVORIS = 0;
    public static int FAVORIS_ADDED_ME = 1;
    /**
     * setURL(int,int) never tests this value: any action other than MY_FAVORIS, this one included,
     * selects the list of profiles that added the user.
     */
    public static int ADD_TO_MY_FAVORIS = 2;

    // Attributs
    private boolean pagesLeft = true;

    /**
     * Page size sent to the server; getFavorisList() compares the row count to it to detect the
     * last page, so the two must stay equal.
     */
    public int QUANTITY = 20;

    /**
     * La méthode sera lancée par setURL(String toADD);
     */
    public WebServiceFavoris() {}

    /**
     * Construit le WS pour récupérer une page de favoris.
     *
     * @param action MY_FAVORIS ou une autre valeur pour les favoris qui m'ont ajouté
     * @param page numéro de la page
     */
    public WebServiceFavoris(int action,int page) {

        setURL(action, page);

    }

    /**
     * Set l'URL selon l'action et la page que l'on veut récupérer
     *
     * @param action
     * @param page
     */
    private void setURL(int action,int page) {
        String params = "";

        // Both branches send identical paging, field and ordering parameters and differ only in
        // the action name.
        if (action == MY_FAVORIS) {
            super.actionDebug = "module=site&action=get_favoris_list";
            params = "&quantity=" + QUANTITY + "&page=" + page +
                    "&champs=online%26first_name%26state_code%26age%26photo_square_80%26city%26visit_date&" +
                    "order_by=action_date-1&";
            super.constructURL("site", "get_favoris_list", params, false);
        }
        else {
            super.actionDebug = "module=site&action=get_favoris_list_added&";
            params = "&quantity=" + QUANTITY + "&page=" + page +
                    "&champs=online%26first_name%26state_code%26age%26photo_square_80%26city%26visit_date&" +
                    "order_by=action_date-1&";
            super.constructURL("site", "get_favoris_list_added", params, false);

        }
    }


    /**
     * Targets add_favoris for the given profile id and overwrites whatever URL the object held
     * before.
     */
    @Override
    public void setURL(String id) {
        super.actionDebug = "module=site&action=add_favoris&";
        String params = "&profil_id=" + id + "&";
        super.constructURL("site","add_favoris",params,false);
    }

    /**
     * Ajoute le profil en argument à la liste des favoris de l'utilisateur.
     * 
     * @param profil
     * - Id du profil à ajouter aux favoris
     * 
     * @return Un entier indiquant si le profil a correctement été ajouté aux
     * favoris.
     * 0 : Opération réalisée avec succès
     * -1 : Une erreur est survenue
     * autre valeur : le code d'erreur renvoyé par le WS
     */
    public int addToFavoris(String profil) {
        int result = 0;

        setURL(profil);

        JSONObject jObj = super.getJSON();

        // A null reply counts as failure (-1), a reply without error_code as success (0), and
        // otherwise the server's code is returned.
        if (jObj == null) {
            result = -1;
        } else if (jObj.has("error_code")) {
            try {
                // TODO Catch errors d'une autre manière
                result = jObj.getInt("error_code");
            } catch (JSONException e) {
                // If error_code cannot be read as an int, result keeps its initial 0.
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * @return la liste des profils favoris de la page, ou null si aucun
     */
    public ArrayList<Profil> getFavorisList() {
        ArrayList<Profil> myFavoris = null;

        String prec = new String("");
        String line = null;

        // On récup notre JSONObject retourné par la classe WebService
        JSONObject jObject = super.getJSON();

        if (jObject != null) {
            // On compte le nbre d'elements contenus dans le JSON (car tableau associatif par le WS)
            int nbrElem = jObject.length() - 1;

            if (nbrElem >= 1) {
                // Creation d'une liste String pour stocker les favos
                ArrayList<String> favoris = new ArrayList<String>();

                // Bouclage sur notre JSONObject pour recup les lignes et stocker dans l'ArrayList
                for (int i = 0; i < nbrElem; i++) {
                    // A row that cannot be read leaves line at the previous row's text, so the
                    // duplicate check drops it; only back-to-back identical rows are skipped, and
                    // a repeat further down the page is kept.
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
                        favoris.add(line);
                    }
                    // on enregistre la ligne pour la prochaine itération...
                    prec = line ;
                }

                // The test uses the raw row count, duplicates included. With 20 rows pagesLeft
                // stays true even if duplicates shrink the list, while 13 rows set it false.
                // Nothing in this class sets it back to true.
                if(nbrElem != this.QUANTITY) {
                    this.pagesLeft = false;
                }

                // On recup une liste d'objets Profil à partir de cette liste String via la classe JSONTools.
                myFavoris = JSONTools.JSONToProfil(favoris);
            }else {
                // An empty page also ends paging, and myFavoris stays null.
                this.pagesLeft = false;
            }
        }
        // Null when the call failed or the page was empty; otherwise the profiles built from the
        // distinct rows.
        return myFavoris;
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
