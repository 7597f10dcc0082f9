/*
 * Adds the top banner to fragment screens. A subclass sets ecranTitre and ecranIcon, inflates its
 * layout, then calls initTopLayout. That method looks up the banner views, sets the title and
 * icon, and makes this activity their click listener. onClick opens the notification list, or
 * shows a dialog when there are no notifications, and finishes the screen on the return button.
 */
package com.calnemex.amoureux.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnemex.amoureuxv2.AmoureuxAndroidActivity;
import com.calnemex.amoureuxv2.R;
import com.calnemex.amoureuxv2.lazylist.EcranListeNotifications;

/**
 * Jumelle de EcranTopLoggedActivity pour les écrans à fragments : bandeau du haut.
 */
public class EcranTopLoggedFragmentActivity extends EcranLoggedFragmentActivity {

	// Topbanner : titre et icône à fixer avant initTopLayout()
	protected int ecranTitre;
	protected int ecranIcon;

	protected TextView banner_text;
	ImageView banner_icon;
	protected Button big_notifs;

	protected Button banner_return_button;

	// Progress Bar
	public ProgressBar loader;

	/**
	 * Needs a content view that contains these ids. ecranTitre and ecranIcon must already hold
	 * resource ids, because the unset default 0 is not a valid resource.
	 */
	public void initTopLayout() {
		// receveurNotif is declared in a parent class and only assigned here.
		receveurNotif = (TextView) findViewById(R.id.banTop_notificationText);
		banner_text = (TextView) findViewById(R.id.banner_text);

		big_notifs = (Button) findViewById(R.id.big_notifs);
		big_notifs.setOnClickListener(this);

		banner_return_button = (Button) findViewById(R.id.banner_return_button);
		banner_return_button.setOnClickListener(this);

		banner_icon = (ImageView) findViewById(R.id.banner_icon);

		// Progress Bar
		loader = (ProgressBar) findViewById(R.id.topLoader);

		banner_text.setText(ecranTitre);
		banner_icon.setImageResource(ecranIcon);
	}

	@Override
	public void onClick(View v) {
		if (v == big_notifs) {
			// Lancement listeNotifications ou Message si pas de notes
			if (AmoureuxAndroidActivity.nombre_notifications[10] <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aucuneNotification)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						// Empty handler, because the dialog closes itself when a button is
						// pressed.
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(this, EcranListeNotifications.class.getName());
				startActivity(intent);
			}
		}
		if (v == banner_return_button) {
			Log.d("START", "banner_return_button " + getLocalClassName());
			// Only this screen closes; the screens below it in the back stack remain.
			this.finish();
		}
	}
}
