/*
 * Shows a member's graph image behind a consumable in-app purchase handled by IabHelper. onCreate
 * reads the caller's extras, builds the helper from a public key produced by Utils, and starts
 * setup. Setup then queries the inventory, which shows the price and consumes any purchase still
 * owned. A purchase started from the buy button goes through mPurchaseFinishedListener to
 * consumption. A successful consumption whose payload matches this profile grants asAccessGraph
 * and sends the order id to the server; updateUi then downloads the graph URL in the background.
 * onDestroy disposes the helper and sets idFiche and asAccessGraph as the activity result.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.Base64;
import com.android.vending.billing.util.Base64DecoderException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.calnemex.amoureuxv2.utils.DownloadImagetask;
import com.calnemex.amoureuxv2.utils.Utils;
import com.calnemex.amoureuxv2.webservices.WebServiceGraph;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class CopyOfPopupGraph extends Activity {
	/**
	 * SKU_GRAPH0 is only logged; SKU_GRAPH is the item that is bought and consumed.
	 */
	static final String SKU_GRAPH0 = "test_graph";
	static final String SKU_GRAPH = "test_graph2";

	// Debug tag, for logging
	protected static  final String TAG = "BILL";
	/**
	 * Starts from the "asAccessGraph" extra, which defaults to false, so it is never null when
	 * updateUi unboxes it.
	 */
	private Boolean asAccessGraph;
	private String idFiche;
	Bundle querySkus;
	
	//(arbitrary) request code for the purchase flow	
	static final int RC_REQUEST = 10001;
	
	// The helper object
	IabHelper mHelper;
	
	// Listener called when the inventory query is finished
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
    	{
    		Log.d(TAG, "Query inventory finished.");
    		// A null helper means onDestroy has already disposed it.
    		if (mHelper == null) return;
    		
    		// Is it a failure?
    		if (result.isFailure()) {
    			Log.d(TAG, "Failed to query inventory: " + result);
    			return;
    		}
    		Log.d(TAG, "Query inventory was successful. ");

    		Log.d(TAG, "graphDetails  : " + inventory.getSkuDetails(SKU_GRAPH0));
    		Log.d(TAG, "graphDetails2  : " + inventory.getSkuDetails(SKU_GRAPH));
    		
    		if(inventory.getSkuDetails(SKU_GRAPH)!=null){
    			//affiche le prix 
    			String graphPrice = inventory.getSkuDetails(SKU_GRAPH).getPrice();
    			((TextView)findViewById(R.id.txtPrix)).setText(graphPrice);
    		}
    		
    		// achat?
    		Purchase graphPurchase = inventory.getPurchase(SKU_GRAPH);
    		Log.d(TAG, "graphPurchase  : " + graphPurchase);

    		// An exact payload match means the same user and the same profile (idFiche).
    		if (graphPurchase != null && verifyDeveloperPayload(graphPurchase))
    		{
    			Log.d(TAG, "Consuming it " + graphPurchase);
    			// Returns without touching the UI; mConsumeFinishedListener updates it when
    			// consumption ends.
    			mHelper.consumeAsync(inventory.getPurchase(SKU_GRAPH), mConsumeFinishedListener);
    			return;
    		}
    		else
    		{
    			List<Purchase> listPurchase = inventory.getAllPurchases();
    			Log.d(TAG, "listPurchase  : " + listPurchase);
    			// As a fallback, the first purchase in state 0 (purchased) whose payload starts
    			// with this user's id is consumed, whatever profile it was bought for. In that
    			// case verifyDeveloperPayload fails in the consume listener, so access stays
    			// unchanged, but saveData still reports the order.
    			for (Purchase p : listPurchase) 
    				if (p != null && verifyDeveloperPayloadStart(p)) 
    					if(p.getPurchaseState()==0)//purchased
    					{
    						Log.d(TAG, "Consuming it2 " + p);
    	    			mHelper.consumeAsync(p, mConsumeFinishedListener);
    	    			return;
    					}
    		}

    		// update the UI
    		updateUi();
    		setWaitScreen(false);

    		Log.d(TAG, "Initial inventory query finished; enabling main UI.");
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecran_popup_graph);
		
		//extrat the id
		Intent intent = getIntent();
		asAccessGraph = intent.getBooleanExtra("asAccessGraph", false);
		idFiche = intent.getStringExtra("id");
		((TextView)findViewById(R.id.txtNom)).setText(intent.getStringExtra("pseudo"));
	    
	    //pay
		try {
			// A decoding failure leaves mHelper null, and all billing setup below is skipped.
			String base64EncodedPublicKey = new String(Base64.decode(Utils.encglgk()));
			mHelper = new IabHelper(this, Utils.decryptChaine(base64EncodedPublicKey));
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		if(mHelper!=null){
			
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// A failed setup is only logged, and the inventory is still queried.
				if (!result.isSuccess()) {
					Log.d(TAG,"Problem setting up In-app Billing: " + result);
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		
		}
		
		}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// very important:
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		
	    //Remonter  les informations pour vérou
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra("idFiche",idFiche);
	    returnIntent.putExtra("asAccessGraph",asAccessGraph);
	    setResult(Activity.RESULT_OK,returnIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	    // Called when consumption is complete
	    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    	public void onConsumeFinished(Purchase purchase, IabResult result) {
	    		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	    		// if we were disposed of in the meantime, quit.
	    		if (mHelper == null) return;

	    		if (result.isSuccess()) {
	    			Log.d(TAG, "Consumption successful. Provisioning.");
	    			// Access is granted only for a purchase made for this profile, but the server
	    			// is notified of every successful consumption.
	    			if (verifyDeveloperPayload(purchase)) {
	    				asAccessGraph=true;
	    			}
	    			// notifier le serveur
	    			saveData(purchase);
	  				
	    		}
	    		else {
	    			Log.d(TAG,"Error while consuming: " + result);
	    		}
	    		updateUi();
	    		setWaitScreen(false);
	    		Log.d(TAG, "End consumption flow.");
	    	}
	    };
	    // Callback for when a purchase is finished
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	    		// if we were disposed of in the meantime, quit.
	    		if (mHelper == null) return;

	    		if (result.isFailure()) {
	    			Log.d(TAG,"Error purchasing: " + result);
	    			setWaitScreen(false);
	    			return;
	    		}
	    		else if (!verifyDeveloperPayload(purchase)) {
	    			Log.d(TAG, "Error purchasing. Authenticity verification failed.");
	    			setWaitScreen(false);
	    			return;
	    		}

	    		Log.d(TAG, "Purchase successful.");

	    		// Consuming SKU_GRAPH makes it buyable again for another profile; other SKUs are
	    		// not consumed here.
	    		if (purchase.getSku().equals(SKU_GRAPH)) {
	    			// the graph access is consumable, so consume it
	    			Log.d(TAG, "Purchase is gas. Starting gas consumption.");
	    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	    		}
	    	}
	    };


	public void onFermerButtonClicked(View arg0) {
		finish();
	}


	public void onHelpButtonClicked(View arg0) {
		//afficher l'aide
		Intent ecran = new Intent(Intent.ACTION_VIEW);
		ecran.setClassName(this, PopupAideGraph.class.getName());
		startActivity(ecran);
	}
	
	//General
	public void onBuyButtonClicked(View arg0) {
		setWaitScreen(true);	
		Log.d(TAG, "Launching purchase flow.");
		// With ID "7" and idFiche "42" the payload is "7_buy_42"; verifyDeveloperPayload rebuilds
		// the same string to check it.
		String payload = AmoureuxApplication.ID + "_buy_" + idFiche;
		mHelper.launchPurchaseFlow(this, SKU_GRAPH, RC_REQUEST,mPurchaseFinishedListener, payload);
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload_prev = p.getDeveloperPayload();
	    String payload_new = AmoureuxApplication.ID + "_buy_" + idFiche;
		return payload_prev.equals(payload_new);
	}
	boolean verifyDeveloperPayloadStart(Purchase p) 
	{
		String pyld = p.getDeveloperPayload();
		// "7_buy_42" splits into ["7", "42"], and only the first part is compared. A payload made
		// only of separators, such as "_buy_", yields no parts and returns false.
		String pyld_parts [] = pyld.split("_buy_");
		if(pyld_parts.length>0)
			return pyld_parts[0].equals(AmoureuxApplication.ID);
		else
		{
			return false;
		}
	
	}

	public void updateUi() 
	{
		Log.d(TAG, "updateUi - asAccessGraph " + asAccessGraph);
		if(asAccessGraph)
		{
			afficherGraph(true);
		}
		else
		{
			afficherGraph(false);
		}

		// the buy button is only visible without graph access
		findViewById(R.id.btnBuy).setVisibility(asAccessGraph ? View.GONE : View.VISIBLE);
	}
	
	
    /**
     * Hides or shows the image and starts the download only when it is shown.
     */
    public void afficherGraph(Boolean aff){
    ImageView idImage = (ImageView)this.findViewById(R.id.imgGraph);
	idImage.setVisibility(aff ? View.VISIBLE  : View.GONE );
    	if(aff){
    		new GetGraphWork().execute();
    	}
    }
    private class GetGraphWork extends AsyncTask<Void, String, String> {
    	@Override
        protected void onPreExecute() {
    		setWaitScreen(true);
    	}
    	@Override
		protected String doInBackground(Void... params) {
    		WebServiceGraph wsg = new WebServiceGraph(AmoureuxApplication.ID);
			return wsg.getGraphUrl("pouet");
		}
		@Override
		protected void onPostExecute(String result) {		
			if(result!=null)
			{
				// A response containing "error_code" is treated as a failure, and the image stays
				// empty.
				if(!result.contains("error_code")){
					Log.d(TAG, "affciher " + result);
					
					//transformer en bitmap et afficher
					CopyOfPopupGraph.this.findViewById(R.id.imgGraph).setTag(result);
					CopyOfPopupGraph.this.findViewById(R.id.imgGraph).setTag(R.string.tagProvenance, "graph");
					new DownloadImagetask().execute((ImageView)CopyOfPopupGraph.this.findViewById(R.id.imgGraph));
				}
			}
			
			setWaitScreen(false);
    	}
	}
    
    /**
     * Returns null on any failure opening or decoding the URL.
     */
    private Drawable loadImageFromWeb(String url) {
		Drawable imagen = null;
	try {
		InputStream inputStream    = (InputStream)new URL(url).getContent();
    	imagen = Drawable.createFromStream(inputStream , "src name");
	} catch (Exception e) {
		System.out.println("Exc="+e);
		Log.d(TAG, "loadImageFromWeb " + e.getLocalizedMessage());
	}
	return imagen;
}
	
	/**
	 * Reads a per-profile flag stored under "asAcces_" followed by idFiche in this activity's own
	 * preferences, defaulting to false.
	 */
	void loadData() { 
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		asAccessGraph=  sp.getBoolean("asAcces_"+idFiche, false);
		Log.d(TAG, "loadData - asAccessGraph " + asAccessGraph);
	}
	
	void saveData(Purchase purchase) { 
			//set sur serveur
			new setAchatGraphWork().execute(purchase.getOrderId());
			Log.d(TAG, "Saved data: tank = " + asAccessGraph);
	}
	private class setAchatGraphWork extends AsyncTask<String, String, String> {
    	@Override
        protected void onPreExecute() {
    		setWaitScreen(true);
    	}
    	@Override
		protected String doInBackground(String... params) {
    		WebServiceGraph wsg = new WebServiceGraph();
			return wsg.setAchat(AmoureuxApplication.ID,idFiche,(String)params[0]);
		}
		@Override
		protected void onPostExecute(String result) {		
			if(result!=null)
			{
				result.contains("error_code");
			}
			// The wait screen is cleared whatever the server answered.
			setWaitScreen(false);
    	}
	}
	/**
	 * Shows either the main layout or the wait screen, never both.
	 */
	void setWaitScreen(boolean set) {
		findViewById(R.id.layoutMain).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.screenwait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

}
