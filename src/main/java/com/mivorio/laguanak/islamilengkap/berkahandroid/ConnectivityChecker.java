/*
 * Answers whether the active network is connected, using a context held in a static field that
 * setContext fills.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it the application context
 * in onCreate.
 */
public final class ConnectivityChecker {
	/**
	 * Static and shared by all callers; isConnected needs setContext to have run first.
	 */
	private static Context context;
	
	private ConnectivityChecker() {
	}
	
	public static void setContext(Context context) {
		ConnectivityChecker.context = context;
	}
	
	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives false rather than an exception.
		return (info != null) && info.isConnected();
	}
}
