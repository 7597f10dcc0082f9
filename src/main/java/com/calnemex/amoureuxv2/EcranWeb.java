/*
 * Opens a page of the site inside a WebView, built from the "lien" extra and signed with the
 * user's email and an MD5 check value. If there are no extras or no logged-in user, the screen
 * closes at once. Links load in the same WebView, and a progress dialog covers each page load. The
 * banner buttons open the notification list, or a popup when there are no notifications, and the
 * return button closes the screen.
 */
package com.calnemex.amoureuxv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;
import com.calnemex.amoureuxv2.utils.Utils;

public class EcranWeb extends AmxBaseActivity implements View.OnClickListener{

	private Dialog dialog;
	Button notifs;
	Button retour;
	TextView text_notifs;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ecran_web);

		text_notifs = (TextView) findViewById(R.id.banner_notificationText);
		notifs = (Button) findViewById(R.id.big_notifs);
		retour = (Button) findViewById(R.id.banner_return_button);
		
		text_notifs.setOnClickListener(this);
		notifs.setOnClickListener(this);
		retour.setOnClickListener(this);



		Bundle extras = getIntent().getExtras();
    	// Both are needed: the page path comes from the extras and the email comes from the
    	// logged-in user.
    	if (extras != null && AmoureuxApplication.USER != null) {
    		String page = extras.getString("lien");

    		String mail = AmoureuxApplication.USER.getUserEmail();
            // The check value is the MD5 of a fixed prefix followed by the email, sent alongside
            // the email in the query.
            String chk =  Utils.md5("SALT_PLACEHOLDER" + mail);
    		// Parameters are appended with "&", so the "lien" value is expected to already contain
    		// the start of a query string.
    		String url = getString(R.string.url_site_fr) + page + "&email=" + mail + "&chk="+ chk +"&black_hole=1";

    		Log.d("EcranWeb", "url "+getString(R.string.url_site_fr) + page);

    		

			final WebView myWebView = (WebView) findViewById(R.id.vueWeb);
            
			WebSettings webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls( true );
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);

			myWebView.setWebViewClient(new WebViewClient() {

        	    // Records whether the last event was a page start or a redirect, and
        	    // onPageFinished reads it to decide whether to dismiss the dialog.
        	    private int webViewPreviousState;
        	      private final int PAGE_STARTED    = 0x1;
        	      private final int PAGE_REDIRECTED = 0x2;
        	      

        	    @Override
        	    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
        	        // Returning true after loadUrl keeps every navigation in this WebView instead
        	        // of handing it to another app.
        	        webViewPreviousState = PAGE_REDIRECTED;
        	        myWebView.loadUrl(urlNewString);
        	        return true;
        	    }

        	    @Override
        	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	        super.onPageStarted(view, url, favicon);
        	        webViewPreviousState = PAGE_STARTED;
        	        // A new dialog is opened only while the activity is alive and no dialog is
        	        // showing, so redirects do not stack spinners.
        	        if (!isFinishing() && ((dialog!=null && !dialog.isShowing()) || dialog == null)) {
        	            dialog = ProgressDialog.show(EcranWeb.this, "", getString(R.string.patientez),true);
        	            dialog.setCancelable(true);
        	            
        	        }
        	    }

        	    @Override
        	    public void onPageFinished(WebView view, String url) {
        	      try {
        	        // If a link is tapped, shouldOverrideUrlLoading sets REDIRECTED, then the new
        	        // load's onPageStarted sets STARTED, and this finish dismisses the spinner. A
        	        // finish that arrives right after a redirect leaves the spinner showing.
        	        if(webViewPreviousState == PAGE_STARTED && dialog!=null) {
        	          dialog.dismiss();
        	          dialog = null;
        	        }
        	      } catch (Exception e) {
        	       
        	      }
        	      
        	    }
        	    
        	  });
			 myWebView.loadUrl(url);
    		 
    	} else {
    		finish();
    	}
    	
		mGaTracker.sendView("Ecran Page_Web");
	}
	
	@Override
	public void onClick(View v){
		
		if (v == notifs || v==text_notifs){
			
			// The entry at index 10 is the count checked here; zero or less shows the empty popup
			// instead of opening the list.
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {
				// on affiche la popup sans notifs
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification)
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				           }
	
				       });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The explicit class name sends the intent straight to EcranListeNotifications,
				// whatever the action.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranListeNotifications.class.getName());
				startActivity(intent);
			}
			
		} else {
			
			if (v == retour) {
				finish();
			}
		}
		
		
	}
}
