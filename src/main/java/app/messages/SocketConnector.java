/*
 * Owns the one shared TCP socket for the local link and watches Wi-Fi state. openSocket connects
 * on a worker thread while an 8-second timer races it, and whichever finishes first reports
 * through the ConnectCallback. The opened socket is kept in a shared field that isConnected and
 * disconnect read. disconnect closes and clears that socket and fires the disconnect listener
 * once. register hooks the connectivity broadcast so the network listener hears when Wi-Fi is
 * gained or lost.
 */
package app.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

public class SocketConnector {
    /**
     * Created lazily by getInstance and shared by every caller, so the socket and listeners are
     * global state.
     */
    protected static SocketConnector instance;
    protected static final String TAG = "b";
    protected Socket socket;
    /**
     * Dropped after it fires once in disconnect, so it must be set again for each connection.
     */
    protected DisconnectListener disconnectListener;
    protected NetworkListener networkListener;
    /**
     * Guards register so the receiver is added only once.
     */
    protected boolean registered = false;

    private Context context;

    protected final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast is answered from the Wi-Fi network's current state, so
            // a change on another network still produces onNetworkAvailable or onNetworkLost
            // according to Wi-Fi.
            if (networkListener != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (ni != null && ni.isConnected()) {
                    networkListener.onNetworkAvailable();
                } else {
                    networkListener.onNetworkLost();
                }
            }
        }
    };

    private SocketConnector() {
    }

    public static SocketConnector getInstance() {
        if (instance == null)
            instance = new SocketConnector();
        return instance;
    }

    public void openSocket(final String host, final int port, final ConnectCallback callback) {
        // Set by whichever of the timer and the connect thread finishes first; getAndSet lets
        // exactly one of them report, so the callback gets a single outcome.
        final AtomicBoolean done = new AtomicBoolean();
        // new Handler() binds to the calling thread's Looper, so openSocket must be called from a
        // thread that has one; the timeout failure runs there, while onConnected runs on the
        // worker thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!done.getAndSet(true)) {
                    Logger.log(TAG, "socket timeout");
                    if (callback != null)
                        callback.onFailure();
                }
            }
        }, 8000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the connection succeeds or fails and takes no timeout argument,
                    // which is why the timer above exists.
                    socket = new Socket(host, port);
                    Logger.log(TAG, "socket opened");
                } catch (Exception e) {
                    Logger.log(TAG, "socket open error");
                    e.printStackTrace();
                    try {
                        socket.close();
                    } catch (Exception x) {
                    }
                    // Skipped when the timer has already reported failure, so the callback never
                    // hears two failures.
                    if (!done.getAndSet(true) && callback != null)
                        callback.onFailure();
                    return;
                }
                // The timeout already reported failure, so a socket that opens late is closed,
                // cleared and not handed out.
                if (done.getAndSet(true)) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                    socket = null;
                } else {
                    callback.onConnected(socket);
                }
            }
        }).start();
    }

    public void disconnect() {
        Logger.log(TAG, "disconnect");
        try {
            // Exceptions are ignored, including when no socket is open, so disconnect can be
            // called more than once.
            socket.close();
        } catch (Exception e) {
        }
        socket = null;
        if (disconnectListener != null) {
            disconnectListener.onDisconnect();
            disconnectListener = null;
        }
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after the socket is closed, so this turns false only once
        // disconnect has cleared the field.
        return socket != null && socket.isConnected();
    }

    public void setDisconnectListener(DisconnectListener listener) {
        disconnectListener = listener;
    }

    public void setNetworkListener(NetworkListener listener) {
        networkListener = listener;
    }

    public void register(Context context) {
        if (registered)
            return;
        // The application context is kept so the registration does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public interface ConnectCallback {
        void onFailure();

        void onConnected(Socket socket);
    }

    public interface DisconnectListener {
        void onDisconnect();
    }

    public interface NetworkListener {
        void onNetworkLost();

        void onNetworkAvailable();
    }
}
