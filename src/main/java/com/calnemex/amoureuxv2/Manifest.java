/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.calnemex.amoureuxv2;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "com.calnemex.amoureuxv2.permission.C2D_MESSAGE";
	}
}
