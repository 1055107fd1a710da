/*
 * Drives a single BLE central link: register() fetches the adapter and installs the ACL and
 * adapter-state receivers, connect() or connectByAddress() opens the link, discoverServices()
 * follows a successful connect, and enableNotification() and writeCharacteristic() act on the
 * discovered characteristics. Each request stores its listener in a field, and the answer arrives
 * later from gattCallback, a watchdog thread or a teardown. The gatt handle and the listener
 * fields are touched by caller threads, the Bluetooth callback thread, the receivers and the
 * watchdogs. disconnect(), ACL broadcasts and STATE_DISCONNECTED all end the link, and the last
 * two fail every pending operation.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import logging.Logger;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one GATT connection for the whole app. Each pending operation is tracked by a single
 * callback field, and clearing that field marks the operation as finished. Results from async
 * paths run on a fresh thread.
 */
public class GattManager {

    /**
     * Non-null only while a connect is pending. The success handler, the watchdog and both
     * teardown paths each clear it before reporting, and a path that finds it already null reports
     * nothing.
     */
    protected ConnectCallback connectCallback;
    /**
     * Set through setDisconnectCallback and cleared by the teardown that fires it, so it reports
     * one disconnect and must be set again for the next link.
     */
    protected DisconnectCallback disconnectCallback;
    /**
     * Non-null only while a discovery is pending; it is cleared by onServicesDiscovered, the
     * discovery watchdog or a teardown.
     */
    protected ServiceCallback serviceCallback;
    /**
     * Null until register() runs, and still null after it on a device without Bluetooth.
     */
    protected BluetoothAdapter adapter;
    /**
     * Both receivers are registered by register() on the Context passed there.
     */
    protected BroadcastReceiver stateReceiver;
    protected BroadcastReceiver aclReceiver;
    /**
     * The one pending write; a new write replaces it, and a teardown fails it.
     */
    protected WriteCallback writeCallback;
    /**
     * The single live handle, null when no link is held. Every teardown closes it before setting
     * it to null, and gattCallback compares incoming handles against it.
     */
    protected BluetoothGatt gatt;
    /**
     * Receives only the final adapter ON and OFF changes; no path clears it.
     */
    protected StateCallback stateCallback;
    /**
     * Created by the first getInstance() call and never reset in this class.
     */
    protected static GattManager instance;
    public static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Descriptor that enableNotification and disableNotification look up on a characteristic and
     * write to switch the peer's notifications on or off.
     */
    public static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Single listener for changes on every characteristic. Only enableNotification and
     * disableNotification change it, never a teardown.
     */
    protected NotifyCallback notifyCallback;
    /**
     * Set to the wall-clock time at the start of each connect() call.
     */
    protected AtomicLong connectStartTime = new AtomicLong();
    protected static final String TAG = "f";
    /**
     * Lets register() add the two receivers at most once per instance.
     */
    protected boolean receiversRegistered = false;

    /**
     * Both methods are always invoked on a thread this class starts, never on the caller's thread.
     */
    public interface ConnectCallback{
        public void onConnected();
        public void onConnectFailed();
    }

    /**
     * Called from stateReceiver's onReceive, which runs on the main thread for a receiver
     * registered without a Handler.
     */
    public interface StateCallback{
        public void onAdapterOff();
        public void onAdapterOn();
    }

    /**
     * Gets the characteristic object and the value array taken from it when the change arrived, on
     * a new thread.
     */
    public interface NotifyCallback{
        public void onValueChanged(BluetoothGattCharacteristic characteristic,
                                   byte[] data);
    }

    /**
     * Fired by disconnect() when no gatt is held, and by the ACL and STATE_DISCONNECTED teardowns.
     */
    public interface DisconnectCallback{
        public void onDisconnected();
    }

    /**
     * onWriteSuccess needs GATT_SUCCESS in onCharacteristicWrite. No link, a refused write or a
     * teardown gives onWriteFailed.
     */
    public interface WriteCallback{
        public void onWriteSuccess();
        public void onWriteFailed();
    }

    /**
     * onServicesFailed comes from no link, a refused request, the 12 s watchdog or a teardown.
     */
    public interface ServiceCallback{
        public void onServicesFailed();
        public void onServicesDiscovered();
    }

    /**
     * Private, so getInstance() is the only way to get a manager.
     */
    private GattManager(){

    }

    /**
     * Lazy creation with no locking; the first caller creates the shared instance.
     */
    public static GattManager getInstance(){
        if (instance == null) {
            instance = new GattManager();
        }
        return instance;
    }

    /**
     * connectCallback is stored before connectGatt so onConnectionStateChange can find it.
     * autoConnect is false, so this is a direct connect attempt.
     */
    public void connect(final Context context, final BluetoothDevice device,
                        final ConnectCallback callback){
        Logger.log(TAG, "connectToDevice: " + device.getAddress());
        connectStartTime.set(System.currentTimeMillis());
        // A link still held is released first, so its handle is not lost.
        if (gatt != null)
            disconnect();
        connectCallback = callback;
        // gattCallback serves every handle this class opens, so events from a replaced handle
        // still reach it and are filtered by handle in onConnectionStateChange.
        gatt = device.connectGatt(context,false,gattCallback);
        // When connectGatt returns null, the failure is reported on a new thread and
        // connectCallback is cleared. The watchdog below still starts but stops on its first
        // check, because connectCallback is already null.
        if (gatt == null){
            // With gatt null here, disconnect() closes nothing and only notifies the disconnect
            // listener, if one is set, on its own thread.
            disconnect();
            connectCallback = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The parameter is used rather than the field, so the report still reaches the
                    // caller after connectCallback was cleared.
                    callback.onConnectFailed();
                }
            }).start();
        }

        // next check if we have connected ok
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The watchdog polls every 200 ms for up to 12000 ms, which is 60 checks. Any path
                // that clears connectCallback (success, disconnect or ACL teardown) ends it early.
                long timer = 0;
                while (timer < 12000){
                    try {
                        // An interrupt only ends the sleep early and the timer still adds 200, so
                        // the total wait can be shorter than 12 s.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {

                    }
                    timer += 200;
                    if (connectCallback == null){
                        Logger.log(TAG, "connection ok, exit");
                        return;
                    }
                }
                // connection was not established, fail
                if(connectCallback != null) {
                    Logger.log(TAG, "connection timeout");
                    // Cleared before teardown, so a late STATE_CONNECTED or disconnect event
                    // cannot report this attempt a second time.
                    connectCallback = null;
                    // With a handle held, disconnect() reports nothing, so the watchdog's own
                    // report below is the only one.
                    disconnect();

                    try
                    {
                        // disconnect() has usually nulled gatt by now; any exception here,
                        // including that case, is swallowed.
                        gatt.close();
                    }catch(Exception ex){

                    }
                    gatt = null;
                    // Reported on yet another thread, so onConnectFailed never runs on the
                    // watchdog thread itself.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the callback given to this connect() call, captured when the
                            // watchdog started.
                            callback.onConnectFailed();
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * Needs register() to have run first, because adapter is only assigned there.
     */
    public void connectByAddress(final Context context, final String address,
                                 final ConnectCallback callback){
        // checkBluetoothAddress accepts only upper-case hex, so lower-case input is normalised
        // first. An invalid address and a null device both fail asynchronously, the same way
        // connect() does.
        if(BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())){
            // getRemoteDevice makes a device object from the address alone, without contacting it,
            // so the device need not be in range for this call.
            BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase());
            if(device != null){
                connect(context, device, callback);
            }else{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnectFailed();
                    }
                }).start();
            }
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFailed();
                }
            }).start();
        }
    }

    /**
     * notifyCallback is dropped even if the descriptor write below never happens. Returns true
     * only when the CCCD write was started; it returns false when the descriptor is absent.
     */
    public boolean disableNotification(BluetoothGattCharacteristic characteristic) {
        notifyCallback = null;
        if (gatt == null || characteristic == null)
            return false;
        // This only switches local delivery; the descriptor write below is what tells the peer to
        // stop.
        gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null){
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // gattCallback has no onDescriptorWrite, so this return value, meaning the write was
            // queued, is the only result.
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * With no gatt, the disconnect listener is notified on a new thread. The listener is re-read
     * there, so clearing it in the meantime suppresses the call. With a live gatt, this method
     * itself reports nothing.
     */
    public void disconnect(){
        if(gatt == null){
            if(disconnectCallback != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DisconnectCallback callback = disconnectCallback;
                        if(callback != null) {
                            callback.onDisconnected();
                        }
                    }
                }).start();
            }
            return;
        }

        // Disconnect comes before close, and each runs in its own try, so a throw from the first
        // still lets the handle be released.
        try {
            gatt.disconnect();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        try {
            // A closed handle cannot be reused, so the field is dropped and the next connect()
            // creates a new one.
            gatt.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // With the field null, a later STATE_DISCONNECTED for the closed handle passes the
        // stale-handle check and still fails the pending callbacks.
        gatt = null;
    }

    /**
     * A missing gatt fails synchronously on the caller's thread. A refused or timed-out discovery
     * fails on a new thread.
     */
    public void discoverServices(final ServiceCallback callback){
        if(gatt == null){
            Logger.log(TAG, "discoverServices mBluetoothGatt is null");
            callback.onServicesFailed();
            return;
        }

        // Stored before the request, because onServicesDiscovered can arrive on the callback
        // thread before discoverServices returns.
        serviceCallback = callback;

        // A refusal is reported once, and no watchdog is started for it.
        if(!gatt.discoverServices()){
            Logger.log(TAG, "cannot discover services");
            // Cleared before the report, so a stray onServicesDiscovered cannot also report
            // success.
            serviceCallback = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onServicesFailed();
                    }
                }
            }).start();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                long timer = 0;
                // Same 60 × 200 ms watchdog as connect(). onServicesDiscovered or a teardown
                // clears serviceCallback to stop it.
                while (timer < 12000){
                    try {
                        // As in connect(), an interrupt only shortens the wait, and each pass
                        // still counts 200 ms.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    timer += 200;
                    if (serviceCallback == null){
                        Logger.log(TAG, "services ok, exit");
                        return;
                    }
                }
                if(serviceCallback != null) {
                    Logger.log(TAG, "services timeout service discovery");
                    // Cleared first, so a late onServicesDiscovered finds nothing to report.
                    serviceCallback = null;
                    // A discovery timeout also tears down the whole connection.
                    disconnect();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) {
                                callback.onServicesFailed();
                            }
                        }
                    }).start();
                }
            }
        }).start();
    }

    /**
     * notifyCallback is installed before the descriptor write, so a change that arrives right
     * after enabling is still delivered. Only one notify listener exists; a later call replaces it
     * for every characteristic.
     */
    public boolean enableNotification(BluetoothGattCharacteristic characteristic, NotifyCallback callback) {
        // The old listener is removed first, so with no gatt none is left installed.
        notifyCallback = null;
        if (gatt == null)
            return false;
        notifyCallback = callback;
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor != null){
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // true means the write was queued, not that the peer accepted it. A false from a
            // missing descriptor still leaves notifyCallback and local delivery set.
            return gatt.writeDescriptor(descriptor);
        }
        return false;
    }

    /**
     * Null with no link, and also when the service is not among those discovered, so it gives
     * results only after onServicesDiscovered.
     */
    public BluetoothGattService getService(UUID uuid) {
        if (gatt != null) {
            return gatt.getService(uuid);
        }
        return null;
    }

    /**
     * True as soon as connectGatt returns a handle, even before STATE_CONNECTED arrives.
     */
    public boolean isConnected(){
        return gatt != null;
    }

    /**
     * Needs register() to have set adapter.
     */
    public boolean isBluetoothEnabled(){
        return adapter.isEnabled();
    }

    public void setDisconnectCallback(DisconnectCallback callback){
        // Replaces any earlier listener; passing null stops disconnect reports.
        disconnectCallback = callback;
    }

    public void setStateCallback(StateCallback callback){
        stateCallback = callback;
    }

    /**
     * adapter is obtained here, so register() must run before connectByAddress or
     * isBluetoothEnabled.
     */
    public void register(Context context){
        // A second call does nothing, even with another Context, so the receivers stay tied to the
        // first Context.
        if(receiversRegistered){
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        aclReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log(TAG, "action received: " + action);
                // Only the current gatt's device tears it down; another device's ACL events are
                // ignored.
                BluetoothGatt current = gatt;
                // When no gatt is held the device check is skipped, so an ACL event from any
                // device fails whatever callbacks are pending.
                if (current != null && !current.getDevice().equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)))
                    return;
                // Both actions count as a teardown; a requested disconnect is handled the same as
                // one already done.
                if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ||
                        BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
                    try
                    {
                        // Closing and clearing happen on the receiver's thread before the callback
                        // thread starts, so isConnected() is already false when the listeners run.
                        gatt.close();
                    }catch(Exception ex){

                    }
                    gatt = null;
                    // Pending callbacks fail in a fixed order: connect, disconnect, services,
                    // write. Each is cleared before it is invoked, so a second teardown event
                    // cannot fire it again. notifyCallback is left in place.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectCallback connect = connectCallback;
                            if(connect != null) {
                                connectCallback = null;
                                connect.onConnectFailed();
                            }
                            DisconnectCallback disconnected = disconnectCallback;
                            if(disconnected != null) {
                                disconnectCallback = null;
                                disconnected.onDisconnected();
                            }
                            ServiceCallback services = serviceCallback;
                            if(services != null) {
                                serviceCallback = null;
                                services.onServicesFailed();
                            }
                            WriteCallback write = writeCallback;
                            if (write != null) {
                                writeCallback = null;
                                write.onWriteFailed();
                            }
                        }
                    }).start();
                }
            }
        };

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.log(TAG, "broadcast onReceive action: " + action);
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which matches no case. Transitional states are
                    // ignored and only the final ON or OFF is forwarded.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        // The field is copied into a local first, so a concurrent
                        // setStateCallback(null) cannot lead to a call on null.
                        case BluetoothAdapter.STATE_ON: {
                            StateCallback callback = stateCallback;
                            if(callback != null) {
                                callback.onAdapterOn();
                            }
                            break;
                        }
                        case BluetoothAdapter.STATE_OFF: {
                            StateCallback callback = stateCallback;
                            if(callback != null) {
                                callback.onAdapterOff();
                            }
                            break;
                        }
                    }
                }
            }
        };
        // Each filter admits exactly the actions its receiver checks for.
        IntentFilter aclFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        context.registerReceiver(aclReceiver, aclFilter);
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Set only after both registrations, so if registerReceiver throws, a later call runs
        // register() again.
        receiversRegistered = true;
    }

    /**
     * Only one write is tracked at a time; a new call replaces the pending callback. A null
     * characteristic or no gatt fails synchronously, while a refused write fails on a new thread.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] data,
                                    final WriteCallback callback){
        // The replaced callback is dropped without being notified, so a write still in flight ends
        // silently for its caller.
        writeCallback = null;
        if (characteristic == null || gatt == null){
            callback.onWriteFailed();
            return;
        }
        // Stored before the write, because onCharacteristicWrite can arrive on the callback thread
        // before writeCharacteristic returns.
        writeCallback = callback;
        // writeCharacteristic sends the characteristic's stored value, so the value must be set
        // before the call.
        characteristic.setValue(data);
        // false means the stack would not queue the write, as happens while another GATT operation
        // is still outstanding.
        if(!gatt.writeCharacteristic(characteristic)) {
            writeCallback = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailed();
                }
            }).start();
        }
    }

    /**
     * Its methods run on a Bluetooth binder thread, and each hands the user callbacks to a new
     * thread, so listeners never block that thread.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.log(TAG, "onConnectionStateChange: status: " + status);
            Logger.log(TAG, "onConnectionStateChange: newState: " + newState);
            // Success needs both GATT_SUCCESS and STATE_CONNECTED. Any other pairing that is not a
            // disconnect is only logged, and the connect watchdog then times out.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log(TAG, "GATT_SUCCESS & STATE_CONNECTED");
                // Checked here and again on the new thread, because the watchdog or a teardown may
                // clear it in between. Whichever path clears it first is the one that reports.
                if(connectCallback != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectCallback callback = connectCallback;
                            if(callback != null) {
                                connectCallback = null;
                                callback.onConnected();
                            }
                        }
                    }).start();
                }
            } else if (status == 19 /* connection terminated by the remote side */ ||
                    newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log(TAG, "STATE_DISCONNECTED");
                // A late event of an earlier, already replaced handle leaves the current link be.
                if (GattManager.this.gatt != null && gatt != GattManager.this.gatt)
                    return;
                // If gatt is already null, as after disconnect(), close throws
                // NullPointerException, which the empty catch absorbs.
                try
                {
                    // The field is closed and cleared, which makes isConnected() false right
                    // away.
                    GattManager.this.gatt.close();
                }catch(Exception ex){

                }
                GattManager.this.gatt = null;
                // Mirrors the ACL receiver, so when both teardowns arrive, the first reports each
                // listener and the second finds the fields null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectCallback connect = connectCallback;
                        if(connect != null) {
                            connectCallback = null;
                            connect.onConnectFailed();
                        }
                        DisconnectCallback disconnected = disconnectCallback;
                        if(disconnected != null) {
                            disconnectCallback = null;
                            disconnected.onDisconnected();
                        }
                        ServiceCallback services = serviceCallback;
                        if(services != null) {
                            serviceCallback = null;
                            services.onServicesFailed();
                        }
                        WriteCallback write = writeCallback;
                        if (write != null) {
                            writeCallback = null;
                            write.onWriteFailed();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.log(TAG, "onServicesDiscovered " + status);
            // status is only logged; any status completes discovery through onServicesDiscovered.
            if(serviceCallback != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read on the new thread, so a watchdog timeout in between means no
                        // success is reported.
                        ServiceCallback callback = serviceCallback;
                        if(callback != null) {
                            serviceCallback = null;
                            callback.onServicesDiscovered();
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, final int status) {
            Logger.log(TAG, "onCharacteristicWrite " + status + " ch: " +
                    characteristic.getUuid().toString());
            // The callback is captured and cleared on the callback thread before the new thread
            // starts. A write issued in between therefore keeps its own callback.
            final WriteCallback callback = writeCallback;
            if(callback != null){
                writeCallback = null;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // status selects the outcome: only GATT_SUCCESS gives onWriteSuccess.
                        if (callback != null){
                            if(status != BluetoothGatt.GATT_SUCCESS) {
                                callback.onWriteFailed();
                            }else{
                                callback.onWriteSuccess();
                            }
                        }
                    }
                }).start();
            }
        }

        // Reads are only logged; this class offers no read method, so no caller waits on them.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
            Logger.log(TAG, "onCharacteristicRead " + status + " ch: " +
                    characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Logger.log(TAG, "onCharacteristicChanged " + characteristic.getUuid().toString());
            // notifyCallback stays set, so every change on any characteristic goes to it until
            // disable or replacement. The value is taken here, before the next change replaces it.
            final byte[] value = characteristic.getValue();
            // Checked here and again on the worker thread, so a listener removed in between is not
            // called.
            if(notifyCallback != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NotifyCallback callback = notifyCallback;
                        if(callback != null) {
                            callback.onValueChanged(characteristic, value);
                        }
                    }
                }).start();
            }
        }
    };
}
