/*
 * Static checks of connectivity and Bluetooth. Each one reads the system service through the given
 * Context on every call.
 */
package app.bytes;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's network and Bluetooth state.
 */
public abstract class ConnectionUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        return ni != null && ni.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here, as on a device without Wi-Fi, counts as not connected.
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ni != null && ni.isConnected();
    }

    /**
     * The SSID of the Wi-Fi network the phone is on, without the quotes Android adds.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no Wi-Fi link, or without location permission, Android reports <unknown ssid>,
        // which comes back unchanged.
        return wm.getConnectionInfo().getSSID().replace("\"", "");
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter is null on a device without Bluetooth, which gives false.
        return adapter != null && adapter.isEnabled();
    }
}
