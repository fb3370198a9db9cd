/*
 * Static queries about connectivity and external storage. init must run before isConnected or
 * canDownload, since both read the static context, which stays null until then.
 * canUseExternalCache needs no context.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the network and the storage allow right now, asked by the cache code. It reads the
 * ConnectivityManager of the application context that AudioCacheService hands it in onCreate.
 */
final class NetworkState {
	private static Context context;

	private NetworkState() {
	}

	static void init(Context context) {
		// Keeps the application context, not the one passed in, so the static field never holds a
		// shorter-lived context such as an activity.
		NetworkState.context = context.getApplicationContext();
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// True when a network connection is up.
	static boolean isConnected() {
		NetworkInfo info = connectivityManager().getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	// True when downloads are allowed: connected, and not on a metered (mobile) network.
	static boolean canDownload() {
		return isConnected() && !connectivityManager().isActiveNetworkMetered();
	}

	// True when the external storage that holds the download cache is mounted.
	static boolean canUseExternalCache() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
