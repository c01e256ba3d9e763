/*
 * Answers whether a network is connected, and whether it is Wi-Fi, by asking ConnectivityManager
 * for the active network each time; nothing is cached between calls.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the application's context.
 */
public final class NetworkState {

    private NetworkState() {
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = AudioApplication.getAppContext();
        // With no application context yet, both checks report false rather than throwing.
        if (context == null) {
            return null;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when a network is connected.
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // The type is checked only after isConnected, so a Wi-Fi network that is still connecting
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
