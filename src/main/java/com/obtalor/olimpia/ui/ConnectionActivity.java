/*
 * Runs one screen's connection to a climate device. It checks Bluetooth and location permissions
 * and settings, asks DeviceManager to discover an endpoint over the chosen transports, then
 * connects to it after a short delay, with two attempts per endpoint and a 30 s timeout. Once the
 * link is ready it takes transport failures from RequestManager and, on non-BLE transports, sends
 * a periodic keep-alive command. Network, adapter and connectivity events from three singletons
 * restart or retry the link depending on the active transport. The pending, connecting and
 * reconnecting flags keep attempts and prompts from overlapping.
 */
package com.obtalor.olimpia.ui;

import protocol.Endpoint;

import app.bluetooth.GattManager;

import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.bytes.DialogUtils;
import app.bytes.LocationUtils;
import app.bytes.PermissionUtils;

import app.channel.RequestManager;

import app.messages.SocketConnector;

import app.model.ClimaDevice;

import app.ui2.ThreadUtils;

import connectivity.ConnectivityMonitor;

import timer.TimeoutTimer;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.push.OlimpiaPushNotificationService;

import java.util.ArrayList;
import java.util.List;

import protocol.PairingRequest;

import failures.Failure;

/**
 * Its own onLinkFailed, onLinkReady and onDeviceChanged are empty subclass hooks. The listener
 * DeviceManager really calls is the inner one set for each attempt, which forwards to these hooks.
 */
public abstract class ConnectionActivity extends BaseActivity implements RequestManager.FailureListener, DeviceManager.StateListener {

    private static final String TAG = "a";
    private static int REQUEST_LOCATION_PERMISSION = 1;
    private static int REQUEST_BLE_PERMISSIONS = 2;
    private static int REQUEST_WIFI_PERMISSIONS = 3;
    /**
     * These request codes go to startActivityForResult. They are kept apart from the permission
     * codes 1 to 3, so onActivityResult and onRequestPermissionsResult each match only their own.
     */
    private static int REQUEST_LOCATION_SETTINGS = 9999;
    private static int REQUEST_BLUETOOTH_ENABLE = 8888;
    protected com.obtalor.olimpia.service.DeviceRepository deviceRepository = com.obtalor.olimpia.service.DeviceRepository.getInstance();
    protected com.obtalor.olimpia.service.MachineApiClient apiClient = com.obtalor.olimpia.service.MachineApiClient.getInstance();
    /**
     * These are the transports handed to discovery, replaced by each connect variant. connect
     * reads the list without a null check, so a connect variant or setConnectionTypes must run
     * first.
     */
    private List connectionTypes;
    private TimeoutTimer timeoutTimer = new TimeoutTimer();
    private ClimaDevice target;
    private Endpoint connection;
    /**
     * connecting covers one attempt, from discovery until the link is ready or finally fails.
     * reconnecting is set by a restart or retry and makes the transport event handlers ignore
     * further events until those same end points or registerListeners clear it.
     */
    private boolean connecting;
    private boolean reconnecting;
    private boolean showProgress = true;
    private BroadcastReceiver statusReceiver;
    /**
     * Each pending flag marks a system prompt that is still open. While any is set, connect
     * returns at once, and the matching result handler clears the flag before calling connect
     * again.
     */
    private boolean locationPending;
    private boolean blePermissionPending;
    private boolean bluetoothEnablePending;
    /**
     * Attempts left for the current endpoint. Discovery resets it to 2 and connectToTarget
     * decrements it, so a failed first attempt is retried once and the next failure gives up.
     */
    private int retryCount = 2;
    private Handler retryHandler = new Handler();
    private Handler mainHandler;
    private Runnable keepAliveRunnable;

    /**
     * Cancelling first keeps a single timer alive. A timeout that fires goes down the same path as
     * a link failure, so it uses up a retry if one is left.
     */
    private void startConnectionTimeout() {
        timeoutTimer.cancel();
        timeoutTimer.start(this, getString(R.string.no_device_found), 30000, new TimeoutTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                Log.d(TAG, "Connection timeout");
                ConnectionActivity.this.onConnectionFailed();
            }
        });
    }

    /**
     * The checks run in order. Each one that needs the user sets its pending flag or opens a
     * dialog and returns; the result handler then calls connect again, which repeats every check
     * from the top. Example: Bluetooth is on, the level is LOCATION, scan permission is held and
     * location is off, so requestLocationSettings shows its dialog and no discovery starts yet.
     */
    private void connect(final ClimaDevice _device) {

        if (isConnected()) return;
        if (connecting || bluetoothEnablePending || locationPending || blePermissionPending)
            return;

        target = _device;
        // The target is stored and handed to DeviceManager before the checks, so it is already set
        // even when connect stops for a prompt.
        DeviceManager.getInstance().setConfig(target);

        // The scan permission checks apply only while Bluetooth is on; with it off they are
        // skipped and discovery runs directly.
        if (ConnectionUtils.isBluetoothEnabled()) {
            final PermissionUtils.PermissionLevel level = PermissionUtils.getLocationPermissionLevel();
            boolean hasPermission = PermissionUtils.hasScanPermission(this);
            // The LOCATION level needs fine location plus location services on, and the BLE_SCAN
            // level needs both Bluetooth permissions. Any other level needs nothing here.
            if (level == PermissionUtils.PermissionLevel.LOCATION) {
                if (!hasPermission) {
                    locationPending = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    return;
                }
                if (!LocationUtils.isLocationEnabled(ConnectionActivity.this)) {
                    requestLocationSettings();
                    return;
                }
            } else {
                if (level == PermissionUtils.PermissionLevel.BLE_SCAN && !hasPermission) {
                    blePermissionPending = true;
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLE_PERMISSIONS);
                    return;
                }
            }
        }

        // WiFi discovery also needs fine location and location services on, whether or not
        // Bluetooth is on.
        if (connectionTypes.contains(DeviceManager.ConnectionType.WIFI)) {
            if (!PermissionUtils.hasFineLocationPermission(this)) {
                locationPending = true;
                requestPermissions(PermissionUtils.getRequiredPermissions(), REQUEST_WIFI_PERMISSIONS);
                return;
            }
            if (!LocationUtils.isLocationEnabled(ConnectionActivity.this)) {
                requestLocationSettings();
                return;
            }
        }

        connecting = true;
        // With progress off, the attempt has no overall timeout, so only the link listener can end
        // it in failure.
        if (showProgress) startConnectionTimeout();

        DeviceManager.getInstance().discover(this, connectionTypes, new DeviceManager.DiscoveryCallback() {
            @Override
            public void onFound(Endpoint result) {
                // A null result means no endpoint was found. The attempt ends with no retry, and
                // the user is asked to turn Bluetooth on.
                if (result == null) {
                    connecting = false;
                    timeoutTimer.cancel();
                    showBluetoothEnableDialog();
                    return;
                }
                ConnectionActivity.this.connection = result;
                // Each freshly found endpoint gets the full two attempts.
                ConnectionActivity.this.retryCount = 2;
                connectToTarget(_device, ConnectionActivity.this.connection);
            }
        });
    }

    /**
     * One loop at a time: the old one is stopped first. It runs only while connected over a
     * non-BLE transport, sends its first command after 20000 ms rather than at once, and stops
     * rescheduling once the link drops.
     */
    private void startKeepAliveLoop() {
        stopKeepAliveLoop();

        if (!isConnected() || RequestManager.getInstance().isBleTransport()) return;

        // The handler is bound to the main looper, so each keep-alive check and send runs on the
        // UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                if (ConnectionActivity.this.isConnected()) {
                    DeviceManager.getInstance().sendBasicCommand(keepAliveCallback);
                    ConnectionActivity.this.mainHandler.postDelayed(this, 20000);
                }
            }
        };
        mainHandler.postDelayed(keepAliveRunnable, 20000);
    }

    private void registerStatusReceiver() {
        // A new receiver is made on each call and onPause unregisters it, so each onResume pairs
        // with exactly one onPause.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStatusReceived(intent);
            }
        };

        IntentFilter filter = new IntentFilter(OlimpiaPushNotificationService.ACTION_NOTIFICATION);

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    private void retryConnection() {
        // A running attempt keeps its listener and reports itself; connect() would not start another.
        if (connecting) return;
        // This is the same as restartConnection except for the hook it calls.
        reconnecting = true;
        onReconnectStart();
        disconnect();
        connect(target);
    }

    private void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    /**
     * Each call uses up one attempt and replaces the DeviceManager listener set by the previous
     * attempt.
     */
    private void connectToTarget(final ClimaDevice config, final Endpoint result) {
        retryCount--;
        Log.d(TAG, "available connection retry: " + retryCount);

        // In this listener, onLinkFailed is routed to the failure path, and onLinkReady clears the flags,
        // stops the timeout and starts the keep-alive loop. Subclass hooks are called to match.
        DeviceManager.getInstance().setListener(new DeviceManager.StateListener() {
            @Override
            public void onLinkFailed() {
                Log.d(TAG, "Connection error");
                ConnectionActivity.this.onConnectionFailed();
            }

            @Override
            public void onLinkReady() {
                Log.d(TAG, "Connection success");
                connecting = false;
                reconnecting = false;
                timeoutTimer.cancel();
                ConnectionActivity.this.onLinkReady();
                RequestManager.getInstance().setFailureListener(ConnectionActivity.this);
                startKeepAliveLoop();
            }

            @Override
            public void onDeviceChanged(ClimaDevice config) {
                timeoutTimer.cancel();
                ConnectionActivity.this.onDeviceChanged(config);
            }
        });

        // The old status snapshot is dropped and the device is made current in the repository
        // before connecting, so readers see this device with no carried-over status.
        config.setStatusSnapshot(null);
        deviceRepository.selectDevice(config);

        // The actual connect runs 3000 ms later on retryHandler, while the 30 s timer keeps
        // running across the delay.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().connect(ConnectionActivity.this, result);
            }
        }, 3000);
    }

    /**
     * If location is off, this sets locationPending and offers the system settings screen, whose
     * result returns through onActivityResult under REQUEST_LOCATION_SETTINGS. If location is
     * already on, it clears the flag and runs connect again.
     */
    private void requestLocationSettings() {
        if (!LocationUtils.isLocationEnabled(this)) {
            locationPending = true;
            DialogUtils.showMessageDialog(this, getString(R.string.enable_location), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
                }
            });

        } else {
            locationPending = false;
            connect(target);
        }
    }

    /**
     * While attempts remain, this disconnects any live link, restarts the 30 s timer and
     * reconnects to the same endpoint. Otherwise it tears down, clears both flags and reports
     * through the onLinkFailed hook.
     */
    private void onConnectionFailed() {
        if (retryCount > 0) {
            if (isConnected()) disconnect();
            Log.d(TAG, "Connection error retry");
            timeoutTimer.restart();
            // Example: retryCount 1 here becomes 0 inside connectToTarget, so the next failure
            // takes the final branch below.
            connectToTarget(target, connection);
            return;
        }
        timeoutTimer.cancel();
        disconnect();
        connecting = false;
        reconnecting = false;
        onLinkFailed();
    }

    /**
     * Only a BLE link is restarted when the adapter turns off; other transports keep running.
     */
    public void onBluetoothOff() {
        if (reconnecting) return;
        if (RequestManager.getInstance().isBleTransport()) restartConnection();
    }

    /**
     * This acts only on the cloud transport. reconnecting is set at once so other transport
     * events are ignored during the 10000 ms wait before the retry.
     */
    public void onBluetoothOn() {
        if (reconnecting) return;
        if (!RequestManager.getInstance().isCloudTransport()) return;

        reconnecting = true;
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.no_device_found));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left for good in the meantime has lost its window and must not reconnect.
                if (isFinishing() || isDestroyed()) return;
                progressDialog.dismiss();
                retryConnection();
            }
        }, 10000);
    }

    /**
     * Only a cloud link depends on mobile data, so other transports are left alone.
     */
    public void onMobileDataLost() {
        if (reconnecting) return;
        if (RequestManager.getInstance().isCloudTransport()) restartConnection();
    }

    /**
     * It retries only when nothing is connected and DeviceManager reports the target as
     * registered.
     */
    public void onMobileDataConnected() {
        if (reconnecting || isConnected()) return;
        if (DeviceManager.getInstance().isRegistered(target)) retryConnection();
    }

    /**
     * This reuses the last target and transport list. Like connect, it does nothing while a link
     * is up or an attempt or prompt is pending.
     */
    protected void reconnect() {
        connect(target);
    }

    /**
     * Socket and cloud links both depend on the network, so either one is restarted; a BLE link is
     * left alone.
     */
    public void onWifiNetworkLost() {
        if (reconnecting) return;
        if (RequestManager.getInstance().isSocketTransport() || RequestManager.getInstance().isCloudTransport())
            restartConnection();
    }

    /**
     * These are empty hooks marking that a retry (onReconnectStart) or a restart (onRestartStart)
     * has begun. Each is called before the old link is torn down.
     */
    public void onReconnectStart() {

    }

    public void onRestartStart() {

    }

    /**
     * It retries only when the phone has joined the target's own network, matched by SSID, and the
     * target is registered.
     */
    public void onWifiChangedNetwork() {
        if (reconnecting) return;
        if (DeviceManager.getInstance().isRegistered(target) && ConnectionUtils.getCurrentSsid(this).equals(target.getSsid()))
            retryConnection();
    }

    /**
     * This undoes registerListeners by clearing the listener on all three singletons.
     */
    public void clearListeners() {
        SocketConnector.getInstance().setNetworkListener(null);
        GattManager.getInstance().setStateCallback(null);
        ConnectivityMonitor.getInstance().setListener(null);
    }

    /**
     * It returns while an attempt runs. Otherwise it marks reconnecting so later transport events
     * do not start more restarts, drops the current link and starts over from discovery with the
     * same transports.
     */
    protected void restartConnection() {
        if (connecting) return;
        reconnecting = true;
        onRestartStart();
        disconnect();
        connect(target);
    }

    public void setConnectionTypes(List connectionTypes) {
        this.connectionTypes = connectionTypes;
    }

    public void setTarget(ClimaDevice _target) {
        target = _target;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Each singleton keeps one listener, so this replaces any earlier one. Network lost maps to
     * onWifiNetworkLost, network available to onWifiChangedNetwork, and connectivity lost to
     * onMobileDataLost.
     */
    public void registerListeners() {
        // Clearing reconnecting here lets events that arrive after registration take effect again.
        reconnecting = false;

        SocketConnector.getInstance().setNetworkListener(new SocketConnector.NetworkListener() {
            @Override
            public void onNetworkLost() {
                ConnectionActivity.this.onWifiNetworkLost();
            }

            @Override
            public void onNetworkAvailable() {
                ConnectionActivity.this.onWifiChangedNetwork();
            }
        });

        GattManager.getInstance().setStateCallback(new GattManager.StateCallback() {
            @Override
            public void onAdapterOff() {
                ConnectionActivity.this.onBluetoothOff();
            }

            @Override
            public void onAdapterOn() {
                ConnectionActivity.this.onBluetoothOn();
            }
        });

        ConnectivityMonitor.getInstance().setListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onDisconnected() {
                ConnectionActivity.this.onMobileDataLost();
            }

            @Override
            public void onConnected() {
                ConnectionActivity.this.onMobileDataConnected();
            }
        });
    }

    /**
     * Each connect variant replaces the transport list with a fresh one, then connects. The list
     * is passed to discovery in the order given.
     */
    public void connectAll(ClimaDevice _target) {
        connectionTypes = new ArrayList();
        connectionTypes.add(DeviceManager.ConnectionType.BLUETOOTH);
        connectionTypes.add(DeviceManager.ConnectionType.WIFI);
        connectionTypes.add(DeviceManager.ConnectionType.CLOUD);

        connect(_target);
    }

    public void connectBluetoothWifi(ClimaDevice _target) {
        connectionTypes = new ArrayList();
        connectionTypes.add(DeviceManager.ConnectionType.BLUETOOTH);
        connectionTypes.add(DeviceManager.ConnectionType.WIFI);

        connect(_target);
    }

    public void connectBluetooth(ClimaDevice _target) {
        connectionTypes = new ArrayList();
        connectionTypes.add(DeviceManager.ConnectionType.BLUETOOTH);

        connect(_target);
    }

    public void connectWifi(ClimaDevice _target) {
        connectionTypes = new ArrayList();
        connectionTypes.add(DeviceManager.ConnectionType.WIFI);

        connect(_target);
    }

    /**
     * When no loop has started, mainHandler is null. The exception that follows is caught and
     * ignored, so the call does nothing and can be made at any time.
     */
    public void stopKeepAliveLoop() {
        try {
            this.mainHandler.removeCallbacks(keepAliveRunnable);
            this.mainHandler = null;
            this.keepAliveRunnable = null;
        } catch (Exception ex) {
        }
    }

    /**
     * The keep-alive loop stops and both listeners are detached before the device disconnects, so
     * teardown events do not re-enter the failure handling.
     */
    public void disconnect() {
        stopKeepAliveLoop();
        DeviceManager.getInstance().setListener(null);
        RequestManager.getInstance().setFailureListener(null);
        DeviceManager.getInstance().disconnect();
    }

    @Override
    public void onDeviceChanged(ClimaDevice config) {

    }

    /**
     * This reflects RequestManager's shared state, not this screen's flags.
     */
    public boolean isConnected() {
        return RequestManager.getInstance().isConnected();
    }

    /**
     * True only when connected over the BLE or socket transport.
     */
    public boolean isConnectedLocally() {
        return isConnected() && (RequestManager.getInstance().isBleTransport() || RequestManager.getInstance().isSocketTransport());
    }

    /**
     * The dialog is posted to the main thread so this can be called from a discovery callback. If
     * Bluetooth is still off, it asks the system to enable it and waits for onActivityResult; if
     * it is already on, it calls reconnect directly.
     */
    protected void showBluetoothEnableDialog() {
        ThreadUtils.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessageDialog(ConnectionActivity.this, getString(R.string.turn_on_bluetooth), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean enabled = ConnectionUtils.isBluetoothEnabled();
                        if (!enabled) {
                            bluetoothEnablePending = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);
                            return;
                        }
                        reconnect();
                    }
                });
            }
        });
    }

    public ClimaDevice getTarget() {
        return target;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the Bluetooth request is refused, bluetoothEnablePending stays set and the screen
        // closes once the dialog is acknowledged. If it is accepted, the flag is cleared and
        // connect runs again.
        if (requestCode == REQUEST_BLUETOOTH_ENABLE) {
            if (resultCode != RESULT_OK) {
                DialogUtils.showMessageDialog(this, getString(R.string.bluetooth_needed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                        finish();
                    }
                });
                return;
            }
            bluetoothEnablePending = false;
            connect(target);
        }

        // For location settings, only the current location state is checked, not resultCode.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (LocationUtils.isLocationEnabled(this)) {
                locationPending = false;
                connect(target);
            } else {
                DialogUtils.showMessageDialog(this, getString(R.string.enable_location), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onLinkFailed() {
    }

    @Override
    public void onLinkReady() {
    }

    /**
     * This hook gets the transport type of a failure, either from RequestManager once a link is
     * ready or from the keep-alive error path.
     */
    @Override
    public void onFailure(DeviceManager.ConnectionType connectionType) {
    }

    /**
     * This mirrors onResume: the receiver, the keep-alive loop and keep-screen-on all end here.
     */
    @Override
    protected void onPause() {
        unregisterStatusReceiver();
        stopKeepAliveLoop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * A single listener serves every keep-alive send. A successful reply only reaches
     * handleResult, which does nothing.
     */
    private DeviceManager.ResultListener keepAliveCallback = new DeviceManager.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean result) {
            handleResult(result);
        }

        @Override
        public void onError(PairingRequest code, Failure data) {
            // The active transport is mapped to a type: BLE gives BLUETOOTH, socket gives WIFI,
            // and anything else gives CLOUD. It is reported before disconnecting.
            DeviceManager.ConnectionType connectionType = RequestManager.getInstance().isBleTransport() ? DeviceManager.ConnectionType.BLUETOOTH :
                    RequestManager.getInstance().isSocketTransport() ? DeviceManager.ConnectionType.WIFI : DeviceManager.ConnectionType.CLOUD;

            ConnectionActivity.this.onFailure(connectionType);
            disconnect();
        }

        public void handleResult(Boolean result) {

        }
    };

    /**
     * Any push broadcast received while resumed marks push as registered and shows a confirmation
     * toast.
     */
    public void onStatusReceived(Intent intent) {
        com.obtalor.olimpia.service.DeviceRepository.setPushRegistered(getApplicationContext(), true);
        Toast.makeText(this, getText(R.string.ws_register_success), Toast.LENGTH_LONG).show();
    }

    /**
     * A grant continues the connect flow. A denial in any of the three cases shows a message whose
     * button disconnects and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DialogInterface.OnClickListener onClickListener;
        String message;

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty grantResults counts as a denial, as when the request was interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationSettings();
                return;
            }

            message = getString(R.string.enable_location);
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect();
                    finish();
                }
            };
            DialogUtils.showMessageDialog(this, message, onClickListener);
            return;
        }

        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            if (PermissionUtils.allGranted(grantResults)) {
                blePermissionPending = false;
                connect(target);
                return;
            }

            message = getString(R.string.ble_permissions_needed);
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect();
                    finish();
                }
            };
            DialogUtils.showMessageDialog(this, message, onClickListener);
            return;
        }

        if (requestCode == REQUEST_WIFI_PERMISSIONS) {
            // This checks the held permission rather than grantResults, since the requested set
            // may contain more than fine location.
            if (PermissionUtils.hasFineLocationPermission(this)) {
                requestLocationSettings();
                return;
            }

            message = getString(R.string.enable_location);
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect();
                    finish();
                }
            };

            DialogUtils.showMessageDialog(this, message, onClickListener);
        }
    }

    /**
     * The keep-alive loop is restarted in case a non-BLE link survived the pause, and push
     * broadcasts are heard only while resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startKeepAliveLoop();

        registerStatusReceiver();
    }

}
