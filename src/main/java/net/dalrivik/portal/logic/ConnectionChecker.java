package net.dalrivik.portal.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import net.dalrivik.portal.android.PortalApplication;

/**
 * The state of the device's active (default) network.
 */
public class ConnectionChecker {

	private static final ConnectionChecker instance = new ConnectionChecker();

	public static ConnectionChecker getInstance() {
		return instance;
	}

	/** Capabilities of the active network, or null when there is none. */
	private NetworkCapabilities activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) PortalApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getNetworkCapabilities(cm.getActiveNetwork());
	}

	public boolean isConnected() {
		return activeNetwork() != null;
	}

	/** True when the active network is a mobile (cellular) one. */
	public boolean isMobileNetwork() {
		NetworkCapabilities capabilities = activeNetwork();
		return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
	}
}
