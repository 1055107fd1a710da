/*
 * Singleton front end that turns device operations into PairingRequest commands and queues them on
 * RequestManager, and that picks and opens a transport. Each command method attaches a response
 * listener and an error listener that forward to a caller's ResultListener. Six of them answer
 * success by issuing queryState, so their callback receives the state query's outcome instead of
 * their own. Connection work reads the shared config set by setConfig. discover chooses an
 * endpoint on a worker thread; connect registers a state-event listener, selects the transport
 * through handleConnection, opens the link and, except for an EmptyEndpoint, runs PairingFlow
 * before reporting readiness to the StateListener.
 */
package app.bytes;

import R.AckOneCommand;
import R.AckTrueCommand;
import R.AckTwoCommand;
import R.BoolFlagCommand;
import R.BoolPayloadCommand;
import R.ByteArgCommand;
import R.ByteParamCommand;
import R.IntResultCommand;
import R.PlainAckCommand;
import R.PlainConfirmCommand;
import R.PlainStatusCommand;
import R.PlainTextCommand;
import R.ShortPayloadCommand;
import R.TimedTenthsCommand;

import protocol.Endpoint;
import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import app.bluetooth.BleScanner;
import app.bluetooth.BleEndpoint;
import app.bluetooth.ScanListenerAdapter;
import app.channel.RequestManager;
import app.messages.TcpEndpoint;
import app.model.ClimaDevice;
import climate.StateSnapshot;
import connectivity.EmptyEndpoint;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManager {

    private static final String TAG = "e";
    /**
     * Set on the first getInstance call and reused afterwards; nothing in this class resets it.
     */
    private static DeviceManager instance;
    /**
     * Target for link and device events. Every use is null-checked, so once disconnect clears it,
     * later events are silently dropped.
     */
    private StateListener listener;
    /**
     * Shared device model. connect, connectDefault, discover and the cloud branch of
     * handleConnection dereference it, so setConfig must run first. State events write their
     * snapshot into whichever object is here when they arrive.
     */
    private ClimaDevice config;

    /**
     * Singleton.
     */
    private DeviceManager() {
        /* Intentionally empty. */
    }

    /**
     * Created lazily. The first call also initializes the BLE transport, so commands can be
     * queued before connect chooses a transport.
     */
    public static DeviceManager getInstance() {

        if (instance == null) {
            instance = new DeviceManager();
            RequestManager.getInstance().initBleTransport();
        }
        return instance;
    }

    /**
     * Invoked on discover's worker thread, not the caller's thread; the endpoint may be null.
     */
    public interface DiscoveryCallback {
        void onFound(Endpoint connection);
    }

    /**
     * Listed in discover's types argument to enable a step; a step whose type is absent is skipped
     * entirely.
     */
    public enum ConnectionType {
        WIFI,
        BLUETOOTH,
        CLOUD;
    }


    /**
     * The three notify helpers forward to callback only when it is non-null. The calling lambda
     * has already cast the value, so a response of the wrong type fails there even when there is
     * no callback.
     */
    private static void notifyInteger(ResultListener callback, Integer value) {
        if (callback != null) callback.onResult(value);
    }


    private static void notifyFlag(ResultListener callback, Boolean value) {
        if (callback != null) callback.onResult(value);
    }

    private static void notifyToggle(ResultListener callback, Boolean value) {
        if (callback != null) callback.onResult(value);
    }

    /**
     * Used raw everywhere here, so T is unchecked: onResult may get a Boolean, Double, Integer or
     * String depending on the command. The Failure passed to onError is null after a timeout and,
     * for setPower, getTemperature and getSetpoint, after any error.
     */
    public interface ResultListener<T> {
        void onResult(T val);

        void onError(PairingRequest request, Failure f);
    }


    /**
     * Only swaps the reference and leaves the active transport unchanged. The event listener
     * installed by connect reads this field at event time, so later snapshots go into the new
     * object.
     */
    public void setConfig(ClimaDevice c) {
        config = c;
    }


    /**
     * On acknowledgement the response is ignored and queryState runs with the same callback, so
     * the caller sees the state query's result. The error paths call callback without a null
     * check, so a null callback only works on success.
     */
    public void setTemperature(float t, final ResultListener callback) {
        // The cast binds before the multiply, so the value is rounded up to a whole degree and
        // then scaled to tenths: 21.3 gives ceil 22.0, cast 22, payload 220; 21.0 gives 210.
        int temp = (int) Math.ceil(t) * 10;
        PairingRequest cmd = new ShortPayloadCommand(temp);
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                // The Boolean cast runs even though handleResult ignores the value, so a
                // non-Boolean response throws here and queryState is never sent.
                handleResult((Boolean) object);
            }


            void handleResult(Boolean res) {
                queryState(callback);
            }
        });
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                // Timeouts carry no Failure, so the callback receives null.
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });
        // enqueueUnique is used here and in setFanSpeed, sendBasicCommand, refreshStatus and
        // keepAlive; every other command uses enqueue.
        RequestManager.getInstance().enqueueUnique(cmd);

    }


    /**
     * Follows the same chain as setTemperature. The (byte) cast keeps only the low eight bits of
     * getValue, so values above 127 arrive negative.
     */
    public void setFanSpeed(final ClimaDevice.FanSpeed fs, final ResultListener callback) {

        PairingRequest cmd = new ByteParamCommand((byte) fs.getValue());
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }


            void handleResult(Boolean res) {
                queryState(callback);
            }
        });
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });
        RequestManager.getInstance().enqueueUnique(cmd);


    }




    /**
     * Success is never reported because handleResult is empty; the callback only hears about
     * timeouts and errors, and both are null-guarded.
     */
    public void sendBasicCommand(final ResultListener callback) {
        PairingRequest cmd = new PlainConfirmCommand();
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }

            void handleResult(Boolean result) {
            }
        });
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, f);
            }
        });
        RequestManager.getInstance().enqueueUnique(cmd);
    }



    /**
     * Passes the command's own Boolean straight to callback instead of chaining queryState. Both
     * error paths report a null Failure, so f is not forwarded.
     */
    public void setPower(boolean on, final ResultListener callback) {
        PairingRequest cmd = new BoolPayloadCommand(on);
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }
        });
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }


            void handleResult(Boolean result) {
                if (callback != null)
                    callback.onResult(result);
            }
        });
        RequestManager.getInstance().enqueue(cmd);

    }

    /**
     * Like setPower, but the response goes through notifyToggle and onError forwards f.
     */
    public void setMute(boolean mute, final ResultListener callback) {
        PairingRequest cmd = new BoolFlagCommand(mute);
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, f);

            }
        });
        // The Boolean cast happens before the null check in notifyToggle.
        cmd.setResponseListener(value -> {
            DeviceManager.notifyToggle(callback, (Boolean) value);
        });

        RequestManager.getInstance().enqueue(cmd);

    }


    /**
     * Chains queryState like setTemperature; callback must be non-null for the error paths.
     */
    public void refreshStatus(final ResultListener callback) {

        PairingRequest cmd = new PlainStatusCommand();

        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }


            void handleResult(Boolean result) {
                queryState(callback);
            }

        });


        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });


        RequestManager.getInstance().enqueueUnique(cmd);
    }

    /**
     * Chains queryState after the mode byte is acknowledged. Mode values are narrowed to one byte
     * as in setFanSpeed, and the error paths need a non-null callback.
     */
    public void setMode(final ClimaDevice.Mode m, final ResultListener callback) {

        PairingRequest cmd = new ByteArgCommand((byte) m.getValue());
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }


            void handleResult(Boolean result) {
                queryState(callback);
            }

        });


        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });

        RequestManager.getInstance().enqueue(cmd);
    }


    /**
     * Final step of every chained setter. It forwards the Boolean response unchanged, and every
     * path tolerates a null callback, so a chain started with a null callback finishes quietly on
     * success.
     */
    public void queryState(final ResultListener callback) {

        PairingRequest cmd = new PlainAckCommand();

        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }

            void handleResult(Boolean res) {
                if (callback != null)
                    callback.onResult(res);

            }
        });

        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, f);

            }
        });
        RequestManager.getInstance().enqueue(cmd);
    }



    /**
     * Any endpoint that is neither a TcpEndpoint nor a BleEndpoint, such as the EmptyEndpoint
     * from discover, takes the cloud transport. That branch dereferences config.
     */
    public void handleConnection(Endpoint connection) {
        // Only picks the transport inside RequestManager; connect opens the link right afterwards.
        if (connection instanceof TcpEndpoint) {
            RequestManager.getInstance().initSocketTransport();
        } else if (connection instanceof BleEndpoint) {
            RequestManager.getInstance().initBleTransport();
        } else {
            RequestManager.getInstance().initCloudTransport(config.getMachineId());

        }
    }


    /**
     * The event listener is registered before the transport is chosen, so snapshots that arrive
     * while connecting already land in config. Each event overwrites config's snapshot and then
     * hands that same config object to listener.onDeviceChanged.
     */
    public void connect(final Context context, final Endpoint endpoint) {
        RequestManager.getInstance().setEventListener(new RequestManager.EventListener() {
            @Override
            public void onEvent(final StateSnapshot activeStatus) {
                config.setStatusSnapshot(activeStatus);
                        if (listener != null) listener.onDeviceChanged(config);

            }

        });
        handleConnection(endpoint);
        // onConnected means the transport is open, not that the device is ready. For every
        // endpoint except EmptyEndpoint, readiness waits for the pairing result.
        RequestManager.getInstance().connect(context, endpoint, new RequestManager.ConnectCallback() {
            @Override
            public void onConnectFailed() {
                if (listener != null) listener.onLinkFailed();
            }

            @Override
            public void onConnected() {

                // For an EmptyEndpoint, the working link is reported at once. Any other endpoint
                // falls back to the pairing flow.
                if (endpoint instanceof EmptyEndpoint) {

                    if (listener != null) listener.onLinkReady();
                } else {
                    // The device passed to onSuccess is not stored; config keeps pointing at the
                    // object that was handed to startDevicePairing.
                    PairingFlow.startDevicePairing(context, config, new PairingFlow.PairingCallback() {
                        @Override
                        public void onFailure() {
                            if (listener != null) listener.onLinkFailed();
                        }

                        @Override
                        public void onSuccess(ClimaDevice device) {
                            if (listener != null) listener.onLinkReady();
                        }
                    });
                }

            }
        });
    }


    /**
     * The Bluetooth endpoint is addressed by the device's Bluetooth address. config must be set.
     */
    public void connectDefault(Context context) {
        connect(context, new BleEndpoint(config.getBluetoothAddress()));
    }

    /**
     * Clears listener after asking RequestManager to disconnect, so link callbacks that arrive
     * later find no listener. The event listener registered in connect is not replaced here.
     */
    public void disconnect() {
        RequestManager.getInstance().disconnect();
        listener = null;
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and disconnect sets it back
     * to null.
     */
    public void setListener(StateListener callback) {
        listener = callback;
    }

    /**
     * Looks for a reachable endpoint on a background thread, trying Wi-Fi, then Bluetooth, then the cloud.
     * The callback receives null when nothing was found.
     */
    public void discover(final Context context, final List types, final DiscoveryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Can hold a fallback EmptyEndpoint from the Wi-Fi step, which is still delivered
                // at the end if the Bluetooth and cloud steps return nothing.
                Endpoint connection = null;
                // The Wi-Fi step needs an active Wi-Fi link and a device with both an SSID and an
                // IP address.
                if (ConnectionUtils.isWifiConnected(context) && isRegistered(config)) {
                    try {
                        // A matching SSID with WIFI allowed returns a TcpEndpoint on port 2000 at
                        // once. On a mismatch, an EmptyEndpoint fallback is recorded only when the
                        // device has a machine id and CLOUD is allowed. Any exception here is
                        // swallowed and discovery continues with Bluetooth.
                        if (ConnectionUtils.getCurrentSsid(context).equals(config.getSsid()) && types.contains(ConnectionType.WIFI)) {
                            connection = new TcpEndpoint(config.getIpAddress(), 2000);
                            callback.onFound(connection);
                            return;
                        } else if (hasDevice(config) && types.contains(ConnectionType.CLOUD)) {
                            connection = new EmptyEndpoint();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // In the Bluetooth step, each advertisement stores its address and name in names.
                // Afterwards scanner.containsAddress decides whether config's Bluetooth address
                // was seen.
                if (ConnectionUtils.isBluetoothEnabled() && types.contains(ConnectionType.BLUETOOTH)) {
                    Log.d(TAG, "start scanning BLE devices");
                    final Map<String, String> names = new HashMap<>();
                    final BleScanner scanner = new BleScanner(new ScanListenerAdapter() {
                        @Override
                        public void onDeviceFound(String address, String name, int rssi, byte[] broadcastData) {
                            names.put(address, name);
                        }
                    });
                    scanner.startDiscovery();
                    try {
                        // Blocks this worker thread for a fixed five-second scan window. An
                        // interrupt skips the address check and falls through to the cloud step.
                        Thread.sleep(5000);
                        scanner.stopDiscovery();
                        if (scanner.containsAddress(config.getBluetoothAddress(), names)) {
                            connection = new BleEndpoint(config.getBluetoothAddress());
                            callback.onFound(connection);
                            return;
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs on every exit, so stopDiscovery is called twice on the normal path
                        // and only here after an interrupt.
                        scanner.stopDiscovery();
                    }
                }
                // The cloud step needs any network, CLOUD allowed and a machine id; it returns a
                // fresh EmptyEndpoint.
                if (ConnectionUtils.isNetworkAvailable(context) && types.contains(ConnectionType.CLOUD)) {
                    if (hasDevice(config)) {
                        connection = new EmptyEndpoint();
                        callback.onFound(connection);
                        return;
                    }
                }
                // Reached when no step returned. For example, Wi-Fi on a different SSID records
                // the fallback EmptyEndpoint, the scan misses the device and no network is
                // available, so that fallback is delivered. With no fallback the callback gets
                // null.
                callback.onFound(connection);
            }


        }).start();

    }

    /**
     * Returns the command's Double response through callback; both error paths pass a null
     * Failure.
     */
    public void getTemperature(final ResultListener callback) {

        PairingRequest cmd = new TimedTenthsCommand();
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }
        });

        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object doubleObject) {
                handleDouble((Double) doubleObject);
            }

            void handleDouble(Double temp) {
                if (callback != null)
                    callback.onResult(temp);
            }
        });

        RequestManager.getInstance().enqueue(cmd);

    }

    /**
     * The Integer response goes through notifyInteger; errors and timeouts both report a null
     * Failure.
     */
    public void getSetpoint(final ResultListener callback) {
        PairingRequest cmd = new IntResultCommand();
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, null);
            }
        });
        cmd.setResponseListener(value -> {
            DeviceManager.notifyInteger(callback, (Integer) value);
        });
        RequestManager.getInstance().enqueue(cmd);

    }


    /**
     * discover requires this before offering an EmptyEndpoint, and the cloud branch of
     * handleConnection reads the same machine id.
     */
    public boolean hasDevice(ClimaDevice climaDevice) {
        return climaDevice != null && (climaDevice.getMachineId() != null);

    }

    /**
     * Gates discover's Wi-Fi step, which compares the SSID and builds the TcpEndpoint from the IP
     * address.
     */
    public boolean isRegistered(ClimaDevice climaDevice) {
        return climaDevice != null && (climaDevice.getSsid() != null && climaDevice.getIpAddress() != null);
    }


    /**
     * Chains queryState after AckTrueCommand is acknowledged, like setTemperature; the error paths
     * need a non-null callback.
     */
    public void requestInfo(final ResultListener callback) {
        PairingRequest cmd = new AckTrueCommand();
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }

            void handleResult(Boolean result) {
                queryState(callback);
            }
        });
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });
        RequestManager.getInstance().enqueue(cmd);
    }


    /**
     * Same chain as requestInfo, but with AckOneCommand.
     */
    public void requestSchedule(final ResultListener callback) {

        PairingRequest cmd = new AckOneCommand();

        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }

            void handleResult(Boolean result) {
                queryState(callback);
            }
        });


        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                callback.onError(pairingRequest, f);
            }
        });
        RequestManager.getInstance().enqueue(cmd);
    }


    /**
     * Receives connect's results: onLinkFailed when connecting or pairing fails, and onLinkReady
     * after an EmptyEndpoint connects or pairing succeeds. onDeviceChanged receives the shared
     * config after each state event.
     */
    public interface StateListener {

        void onLinkFailed();

        void onLinkReady();

        void onDeviceChanged(ClimaDevice climaDevice);


    }

    /**
     * Sends the same command as sendBasicCommand with every outcome discarded; it is also queued
     * with enqueueUnique.
     */
    public void keepAlive() {
        PairingRequest cmd = new PlainConfirmCommand();
        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object object) {
                handleResult((Boolean) object);
            }

            void handleResult(Boolean result) {
            }
        });
        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
            }
        });
        RequestManager.getInstance().enqueueUnique(cmd);
    }





    /**
     * Forwards the String response unchanged. The error paths forward f and tolerate a null
     * callback.
     */
    public void getName(final ResultListener callback) {

        PairingRequest cmd = new PlainTextCommand();

        cmd.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object stringObject) {
                handleString((String) stringObject);
            }

            void handleString(String res) {
                if (callback != null)
                    callback.onResult(res);
            }

        });


        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);
            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, f);
            }
        });
        RequestManager.getInstance().enqueue(cmd);
    }


    /**
     * Takes no value to send: it issues AckTwoCommand and forwards that command's Boolean response
     * through notifyFlag.
     */
    public void setLocked(final ResultListener callback) {


        PairingRequest cmd = new AckTwoCommand();

        cmd.setResponseListener(value -> {
            DeviceManager.notifyFlag(callback, (Boolean) value);
        });


        cmd.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onTimeout(PairingRequest pairingRequest) {
                if (callback != null)
                    callback.onError(pairingRequest, null);

            }

            @Override
            public void onError(PairingRequest pairingRequest, PairingResponse pairingResponse, Failure f) {
                if (callback != null)
                    callback.onError(pairingRequest, f);

            }
        });
        RequestManager.getInstance().enqueue(cmd);
    }





}
