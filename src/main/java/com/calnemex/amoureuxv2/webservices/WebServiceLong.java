/*
 * An abstract WebService whose openConnection opens the HTTP connection with
 * AmoureuxApplication.TIMEOUT_VAL_PLUS as both the connect and the read timeout; it inherits
 * everything else.
 */
package com.calnemex.amoureuxv2.webservices;

import android.util.Log;

import com.calnemex.amoureuxv2.AmoureuxApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Correspond à un service web présentant un TIMEOUT PLUS LONG
 */
public  abstract class WebServiceLong extends WebService
{

	@Override protected void openConnection() {
		try {
			connexion = (HttpURLConnection) url.openConnection();
			connexion.setConnectTimeout(AmoureuxApplication.TIMEOUT_VAL_PLUS);
			connexion.setReadTimeout(AmoureuxApplication.TIMEOUT_VAL_PLUS);
		}
		catch (SocketTimeoutException e) {
			// Failures are not rethrown. They only set error_code to ERROR_CONNECTION and are
			// logged, so a failure shows only through error_code.
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w("WebService GPS", "SocketTimeoutException " +e.getLocalizedMessage());
		}
		catch (IOException e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "IOException " +e.getLocalizedMessage());
		}
		catch (Exception e) {
			error_code = AmoureuxApplication.ERROR_CONNECTION;
			Log.w(TAG, "Exception - openConnection " +e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
}
