/*
 * Static helper that asks ConnectivityManager for the active network, using the application
 * context set once through setContext.
 */
package com.qualelia.mcbruninho;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the platform reports a connected network.
 */
public final class NetworkChecker {
	/**
	 * isAvailable reads it, so setContext must run first.
	 */
	private static Context context;

	private NetworkChecker() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static boolean isAvailable() {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager or no active network counts as offline.
		final NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
