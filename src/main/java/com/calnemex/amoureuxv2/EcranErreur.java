/*
 * Shows a static error layout and has no other behaviour: onStart only calls through to the
 * superclass.
 */
package com.calnemex.amoureuxv2;

import android.app.Activity;
import android.os.Bundle;

/** Message d'erreur utilisateur */

public class EcranErreur extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ecranerreur);
  }
	@Override
	public void onStart() {
		super.onStart();
		}
	}
