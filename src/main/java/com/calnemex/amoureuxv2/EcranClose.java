/*
 * Shows a title and a description taken from the launching intent's "titre" and "contenu" extras.
 * When its button is tapped, it opens the intent's "url" extra with an ACTION_VIEW intent, which
 * the system hands to an app that can view it.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class EcranClose extends Activity implements OnClickListener {
	String urlGo = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ecranclose);

		// On récupère les paramètres par intent
		Intent intent = getIntent();
		((TextView)findViewById(R.id.ec_titre)).setText(intent.getStringExtra("titre"));
		((TextView)findViewById(R.id.ec_desc)).setText(intent.getStringExtra("contenu"));
		// Kept in a field so that onClick can still reach it after onCreate has returned.
		urlGo = intent.getStringExtra("url");
		findViewById(R.id.ec_bouton).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The button is looked up again on each click and compared by identity; it is the only
		// view that gets this listener.
		Button btGo = (Button)findViewById(R.id.ec_bouton);
		if(v == btGo){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlGo));
			startActivity(browserIntent);
		}
	}
}
