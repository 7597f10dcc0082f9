/*
 * Shows a full-screen help image and closes when the user taps either the image or the close
 * button. Both views share this activity as their listener, and onClick tells them apart by
 * reference.
 */
package com.calnemex.amoureuxv2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calnemex.amoureux.base.BaseStartActivity;

public class PopupAide extends BaseStartActivity implements View.OnClickListener {

	private Button fermer;
	private ImageView photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ecran_popup_image);

		photo = (ImageView) findViewById(R.id.image);
		photo.setImageResource(R.drawable.explication_slide);

		photo.setOnClickListener(this);

		fermer = (Button) findViewById(R.id.btnFermer);
		fermer.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {		
		if (v == fermer || v== photo) // clic sur le bouton fermer ou sur l'image
		{
			finish();
		}
	}

}
