/*
 * Reports whether the active network is metered, as judged by the given ConnectivityManager.
 */
package network;

import android.net.ConnectivityManager;

/**
 * Network Utils
 */
public final class NetworkUtils {

    public static boolean isNetworkMetered(ConnectivityManager connectivityManager) {
        return connectivityManager.isActiveNetworkMetered();
    }

}
