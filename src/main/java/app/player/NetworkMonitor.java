/*
 * Answers whether the device has a connected network, asking the system's ConnectivityManager on
 * each call instead of keeping a result.
 */
package app.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
	public final ConnectivityManager connectivity;
	
	public NetworkMonitor(final Context context) {
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public boolean isConnected() {
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network at all counts as not connected.
		return network != null && network.isConnected();
	}
}
