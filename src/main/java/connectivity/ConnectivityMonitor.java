/*
 * Watches connectivity broadcasts and tells one ConnectivityListener when the mobile network
 * connects or disconnects. register adds the receiver once on the application context. setListener
 * may come before or after register, because the receiver reads the listener on each broadcast.
 */
package connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMonitor {
    private static ConnectivityMonitor instance;

    private ConnectivityListener listener;

    private Context context;

    private boolean registered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                // The network comes from the broadcast's extra rather than a query, so the
                // listener hears about the network that changed.
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    // Broadcasts about Wi-Fi or any other network type are ignored.
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (!info.isConnected())
                            listener.onDisconnected();
                        else
                            listener.onConnected();
                    }
                }
            }
        }
    };

    private ConnectivityMonitor() {
    }

    public static ConnectivityMonitor getInstance() {
        if (instance == null)
            instance = new ConnectivityMonitor();
        return instance;
    }

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        if (registered)
            return;
        // The application context is kept so the receiver does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public interface ConnectivityListener {
        void onDisconnected();

        void onConnected();
    }
}
