/*
 * Applies LoggedActivity's session and network logic to fragment screens. It calls
 * LoggedActivity.verifierSession, which is package-private, so this class must stay in the same
 * package.
 */
package com.calnemex.amoureux.base;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

/**
 * Jumelle de LoggedActivity pour les écrans à fragments.
 */
public class LoggedFragmentActivity extends BaseFragmentActivity {

	/** Vrai pendant une reconnexion en tâche de fond. */
	protected boolean connecting = false;

	@Override
	public void onResume() {
		super.onResume();
		// Blocks a second reconnection while one runs; verifierSession returns true only when it
		// launched one.
		if (!connecting) {
			connecting = LoggedActivity.verifierSession(this, new Runnable() {
				public void run() {
					connecting = false;
					if (!AmoureuxApplication.KEY.isEmpty() && !isFinishing())
						afterLogWork();
				}
			});
		}
	}

	@Override
	public void onConnectionChanged() {
		// The parent refreshes isConnected before the hook is chosen.
		super.onConnectionChanged();
		if (isConnected())
			doIsConnected();
		else
			doIsNotConnected();
	}

	public boolean isConnected() {
		return AmoureuxApplication.isConnected;
	}

	/** Appelé quand la reconnexion a réussi. */
	public void afterLogWork() {
		Log.d("Activity", "LoggedFragmentActivity - afterLogWork " + getClass().getSimpleName());
	}

	public void doIsConnected() {
	}

	public void doIsNotConnected() {
	}
}
