/*
 * Holds shared constants: push-messaging settings and preference keys, request codes for taking or
 * choosing images, a maximum photo size, zone ids, list item indexes and media types. getKey
 * builds a key string by placing a version between two fixed fragments.
 */
package com.calnemex.amoureuxv2.utils;

/**
 * Various Constant values used in the application.
 */
public class Consts 
{
	/***Les Constantes***/

	public static final String MD5_KEY= "YOUR_MD5_KEY" ;
	
	
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String GCM_EXTRA_MESSAGE = "message";

    public static final String GCM_LOG_TAG = "NotifsPush";
    public static final String GCM_PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Request codes only need to be unique within the activity whose onActivityResult receives
     * them. The capture and import pairs use separate values so each result can be routed.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int IMPORT_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    public static final int CAPT_IMG_MODIF_REQCODE = 200;
    public static final int SELECT_IMG_MODIF_REQCODE = 250;
    public static final int CAPT_IMG_AJOUT_REQCODE = 300;
    public static final int SELECT_IMG_AJOUT_REQCODE = 350;
    
    public static final int SIZE_MAX_PHOTO = 800;
    
    public static final int OPENX_ZONE_START = 1;
    public static final int OPENX_ZONE_HOME = 2;
    public static final int OPENX_ZONE_PAGE = 3;

   
   private static String keyglgdeb = "NHk8EmgOcTsmJxJBHTtIIwkCVAI4YTAWYCV/NiURQXE4GWgmcxIvAzhhMBETHAMfLiVNRiQXWxJIPCIXHGUQNlgefz4QLThcDSB2FnZEUXRKQ0EWWSZ6DVYhNF0BEVRSXQw8OQlKAxFoIAAnBngOSS9mSgt";
   private static String keyglgend = "SYXBEYgTApgEBw0AXMDO0wXXzg0CQhoIgpwKAZAIy0OH000EwBeB1ULSR9aAGsqXQEiOQNnPh5WLntAPAUcdxthUzQAGCUNCwQ3IGlXRiUXAwN8BhNwDkESDjQedwcaFVAJPhwaQVEHYhgyQgRXLwNRBRNnBVYbNRJOQxN7YCkFFigyFFwbZUwdRSUvcTJhNhFCCFoXPSxJQT9lFjV5MSUROHI";
   public static String getKey(String version)
   {
	   // The version is placed between the two fixed fragments. For example, "3" becomes keyglgdeb
	   // + "3" + keyglgend, and a null version inserts the text "null".
	   return keyglgdeb+version+keyglgend;
   	
   }
   
   
   /**
    * These values are indexes and repeat across groups (0, 1, 2). Each group should be compared
    * only against the list it belongs to.
    */
   public static final int LIST_ITEM_VALID_MANU 		= 0;
   public static final int LIST_ITEM_DEPL_PRIVE 		= 1;// "Déplacer dans espace privé";

   public static final int LIST_ITEM_PRENDRE_PHOTO 		= 0;// "Prendre une nouvelle photo";
   public static final int LIST_ITEM_CHOISIR_GALERIE 	= 1;// "Choisir dans la galerie";
   public static final int LIST_ITEM_SUPPR_PHOTO 		= 2;// "Supprimer la photo";
   public static final int LIST_ITEM_NVELLE_PHOTO 		= 2;// "Prendre une nouvelle photo";
   


   
  
	public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
}
