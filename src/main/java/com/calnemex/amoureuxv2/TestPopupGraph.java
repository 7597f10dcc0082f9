/*
 * Shows one profile's graph in a popup and sells access to it through the in-app billing service,
 * version 3. onCreate reads the profile id, pseudo and access flag from the launching intent,
 * binds the billing service and builds the SKU query. Once the connection arrives, suite fetches
 * prices and owned purchases and logs them through alert. The buy button starts a purchase whose
 * payload joins the app ID and the profile id, and onActivityResult consumes the bought item and
 * shows the graph; GetGraphWork fetches the graph URL and hands the image view to
 * DownloadImagetask.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.calnemex.amoureuxv2.utils.DownloadImagetask;
import com.calnemex.amoureuxv2.webservices.WebServiceGraph;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TestPopupGraph extends Activity {

	/**
	 * All diagnostics go to Log.d under this tag, both through alert and directly in
	 * onBuyButtonClicked.
	 */
	protected static final String TAG = "BILL";
	private String mPrice;
	private String mPrice2;
	private String idFiche;
	/**
	 * Boxed flag that starts from the intent extra and is overwritten by loadData. onDestroy
	 * returns it to the caller, and updateUi unboxes it.
	 */
	private Boolean asAccessGraph;
	/**
	 * Null until onServiceConnected runs and null again after a disconnect; onBuyButtonClicked,
	 * suite and onActivityResult call it without a null check, so they rely on the connection
	 * having arrived.
	 */
	IInAppBillingService mService;
	/**
	 * Connection callbacks are delivered on the main thread after onCreate returns, so this bundle
	 * is always built before suite reads it.
	 */
	Bundle querySkus;
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override public void onServiceDisconnected(ComponentName name) {
			alert( "onServiceDisconnected");
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			alert( "onServiceConnected");
			// suite runs only after this assignment, so mService is non-null there.
			mService = IInAppBillingService.Stub.asInterface(service);
			suite();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecran_popup_graph);

		Intent iPrecedent = getIntent();
		// Defaults to false when the caller passed no extra.
		asAccessGraph = iPrecedent.getBooleanExtra("asAccessGraph",false);
		idFiche = iPrecedent.getStringExtra("id");

		TextView txtNom = (TextView) findViewById(R.id.txtNom);
		txtNom.setText(iPrecedent.getStringExtra("pseudo"));

		// The store package is set explicitly because the platform rejects implicit service
		// intents, so the bind has to target that one package.
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed; the result arrives later in mServiceConn,
		// not from this call.
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(SKU_GRAPH);
		skuList.add(SKU_GRAPH0);
		querySkus = new Bundle();
		// getSkuDetails reads the SKU ids from the ITEM_ID_LIST key.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinds only when a connection was received; a non-null mService is the sign of that.
		if (mService != null) {
			unbindService(mServiceConn);
		}

		// Hands the profile id and the current access flag back to the activity that started this
		// one.
		setResult(RESULT_OK,
				new Intent()
		.putExtra("idFiche", idFiche)
		.putExtra("asAccessGraph", asAccessGraph));

	}






	public void onFermerButtonClicked(View v) {
		finish();
	}

	public void onHelpButtonClicked(View v) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setClassName(this,PopupAideGraph.class.getName());
		startActivity(intent);
	}

	/**
	 * With false the image is hidden and nothing is loaded; with true the view is shown empty and
	 * GetGraphWork fills it asynchronously.
	 */
	public void afficherGraph(Boolean aff) {			
		findViewById(R.id.imgGraph).setVisibility(aff?View.VISIBLE:View.GONE);
		if(aff) { 
			new GetGraphWork().execute();
		}					
	}

	/**
	 * Any failure, such as a bad URL or a network error, is logged and yields null, so callers
	 * must handle a null result.
	 */
	private Drawable loadImageFromWeb(String url) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			Drawable d = Drawable.createFromStream(is, "src name");
			return d;
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			alert("loadImageFromWeb " + e.getLocalizedMessage());
			return null;
		}
	}

	void loadData() {
		// Preferences are private to this activity and keyed per profile; for example, idFiche
		// "42" reads "asAcces_42", and a missing key gives false.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		asAccessGraph = sp.getBoolean("asAcces_" + idFiche, false);
		alert("loadData - asAccessGraph " + asAccessGraph );
	}

	void saveData(Purchase purchase) {
		// Only the order id is sent to the server in the background; the access flag is not
		// changed here.
		new setAchatGraphWork().execute(purchase.getOrderId());

		alert("Saved data: tank = " + asAccessGraph);
	}



	/**
	 * The URL lookup runs off the main thread, and the wait screen is toggled on the main thread
	 * before and after it.
	 */
	private class GetGraphWork extends AsyncTask<Void, String, String> {
		@Override
		protected void onPreExecute() {
			setWaitScreen(true);
		}

		@Override
		protected String doInBackground(Void... params) {
			WebServiceGraph wsg = new WebServiceGraph(AmoureuxApplication.ID);
			String url = wsg.getGraphUrl(idFiche);
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			// A null reply, or one containing "error_code", counts as failure; the image is left
			// as it is, but the wait screen is still removed.
			if(url!=null && !url.contains("error_code")){
				alert("affciher " + url);
				// The URL and a provenance marker are stored on the view's tags, and then only the
				// ImageView is passed to DownloadImagetask.
				findViewById(R.id.imgGraph).setTag(url);
				findViewById(R.id.imgGraph).setTag(R.string.tagProvenance, "graph");
				new DownloadImagetask().execute((ImageView) findViewById(R.id.imgGraph));
			}		
			setWaitScreen(false);
		}
	}

	private class setAchatGraphWork extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			setWaitScreen(true);
		}
		@Override
		protected String doInBackground(String... params) {
			WebServiceGraph wsg = new WebServiceGraph();
			// params[0] is the order id that saveData passes.
			String reponse = wsg.setAchat(AmoureuxApplication.ID, idFiche, params[0]);
			return reponse;
		}
		@Override
		protected void onPostExecute(String reponse) {
			if(reponse!=null && !reponse.contains("error_code")){
			}				
			setWaitScreen(false);
		}
	}

	/**
	 * Keeps exactly one of the main layout and the wait screen visible; true shows the wait
	 * screen.
	 */
	void setWaitScreen(boolean set) {
		findViewById(R.id.layoutMain).setVisibility(set? View.GONE : View.VISIBLE);
		findViewById(R.id.screenwait).setVisibility(!set? View.GONE : View.VISIBLE);
	}

	/**
	 * SKU_GRAPH is the item bought in onBuyButtonClicked; suite queries the prices of both SKUs.
	 */
	static final String SKU_GRAPH = "test_graph2";
	static final String SKU_GRAPH0 = "test_graph";
	static final int RC_REQUEST = 10001;
	IabHelper mHelper;

	protected void suite(){
		alert("suite");

		Bundle skuDetails = null;
		try {
			// If a RemoteException occurs, skuDetails stays null and the price block is skipped,
			// but the owned-purchase query below still runs.
			skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

		} catch (RemoteException e1) {
			alert("suite - RemoteException");
			e1.printStackTrace();
		}
		alert("Suite - skuDetails " + skuDetails);

		if(skuDetails!=null) {
			int response = skuDetails.getInt("RESPONSE_CODE");
			alert("Suite - skuDetails RESPONSE_CODE " +  response);
			// 0 is the billing API's success code. Each DETAILS_LIST entry is JSON: a matching
			// productId sets mPrice or mPrice2, other SKUs are ignored, and a malformed entry is
			// logged and skipped.
			if (response == 0) {
				ArrayList<String> responseList
				= skuDetails.getStringArrayList("DETAILS_LIST");
				alert("Suite - skuDetails DETAILS_LIST " +  responseList);

				for (String thisResponse : responseList) {
					try {
						JSONObject object = new JSONObject(thisResponse);
						alert("Suite - object " +  object);
						String sku = object.getString("productId");
						String price = object.getString("price");
						alert("Suite - sku " +  sku + " price " + price);
						if(sku.equals(SKU_GRAPH))
							mPrice = price;
						else if (sku.equals(SKU_GRAPH0))
							mPrice2 = price;
					} catch (JSONException e) {
						alert("onCreate - JSONException");
						e.printStackTrace();
					}
				}

				alert("Suite - mPrice " +  mPrice + " mPrice2 " + mPrice2);

			}
		}

		try {
			// A null continuation token asks for the first page of owned items.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			alert("Suite - ownedItems  RESPONSE_CODE " +  response);
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String>  signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				String continuationToken =
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				alert("Suite - ownedItems  INAPP_PURCHASE_ITEM_LIST " +  ownedSkus);
				alert("Suite - ownedItems  INAPP_PURCHASE_DATA_LIST " +  purchaseDataList);
				alert("Suite - ownedItems  INAPP_DATA_SIGNATURE " +  signatureList);
				alert("Suite - ownedItems  INAPP_CONTINUATION_TOKEN " +  continuationToken);

				// The three lists are parallel: index i of the data, signature and SKU lists
				// describes the same purchase.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
					alert("Suite" + " - purchaseData " +  purchaseData + " - signature " + signature + " - sku " + sku);
				}

				// A non-null token means more owned items exist; only one further page is
				// requested.
				if(continuationToken!=null){
					ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);

					response = ownedItems.getInt("RESPONSE_CODE");
					alert("Suite2 - ownedItems  RESPONSE_CODE " +  response);
					if (response == 0) {
						ArrayList<String> ownedSkus2 =
								ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String>  purchaseDataList2 =
								ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String>  signatureList2 =
								ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
						String continuationToken2 =
								ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						alert("Suite2 - ownedItems  INAPP_PURCHASE_ITEM_LIST " +  ownedSkus2);
						alert("Suite2 - ownedItems  INAPP_PURCHASE_DATA_LIST " +  purchaseDataList2);
						alert("Suite2 - ownedItems  INAPP_DATA_SIGNATURE " +  signatureList2);
						alert("Suite2 - ownedItems  INAPP_CONTINUATION_TOKEN " +  continuationToken2);

						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);
							alert("Suite2" + " - purchaseData " +  purchaseData + " - signature " + signature + " - sku " + sku);
						}
					}
				}
			}
		}
		catch (RemoteException e) {
			alert("RemoteException " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Requires exact equality with the payload format built in onBuyButtonClicked; for example, ID
	 * "abc" and idFiche "42" must give "abc_buy_42".
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		String payload_prev = AmoureuxApplication.ID + "_buy_" + idFiche;
		return payload.equals(payload_prev);
	}

	boolean verifyDeveloperPayloadStart(Purchase p) {
		String payload = p.getDeveloperPayload();
		// Checks only the app part: "abc_buy_42" splits into "abc" and "42". A payload without the
		// separator stays as one piece, so it must equal the ID exactly.
		String[] pyld = payload.split("_buy_");
		if(pyld.length>0) {
			return pyld[0].equals(AmoureuxApplication.ID);
		}
		return false;
	}

	public void updateUi() {
		alert("updateUi - asAccessGraph " + asAccessGraph);
		if(asAccessGraph){
			afficherGraph(true);
		}
		else {
			afficherGraph(false);
		}


		// The buy button appears only while access is missing, the opposite of the graph's
		// visibility.
		findViewById(R.id.btnBuy).setVisibility(asAccessGraph? View.GONE : View.VISIBLE);
	}





	public void onBuyButtonClicked(View arg0) {
		Log.d(TAG, "Launching purchase flow.");
		String payload = AmoureuxApplication.ID + "_buy_" + idFiche;
		alert("payload : " + payload);

		try {
			// The returned bundle carries the BUY_INTENT PendingIntent, which is launched with
			// request code 1001; onActivityResult matches that code.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),SKU_GRAPH,"inapp", payload);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		} catch (RemoteException e) {
			alert("onBuyButtonClicked RemoteException " + e.getMessage());
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			alert("onBuyButtonClicked SendIntentException " + e.getMessage());
			e.printStackTrace();
		}


	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Purchase data is parsed only when the purchase flow finished with RESULT_OK; other
			// results are ignored.
			if (resultCode == RESULT_OK) {

				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String token = jo.getString("purchaseToken");
					alert("You have bought the " + sku + ". Excellent choice, adventurer! Token : " + token);

					try {
						// Consuming the token lets the same SKU be bought again. The graph is
						// shown only when the consume call returns 0.
						int response = mService.consumePurchase(3, getPackageName(), token);
						alert("Consume : " + response);
						if(response == 0){
							afficherGraph(true);
						}

					} catch (RemoteException e) {
						alert("RemoteException2");
						e.printStackTrace();
					}

				}
				catch (JSONException e) {
					alert("Failed to parse purchase data.");
					e.printStackTrace();
				}
			}			

		}
	}

	/**
	 * Writes only to the debug log; nothing is shown to the user.
	 */
	private void alert(String message) {
		Log.d(TAG, message);
	}
}
