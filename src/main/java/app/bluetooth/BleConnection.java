/*
 * Carries framed messages over a Bluetooth LE GATT link, with every GATT operation going through
 * the GattManager singleton. connect connects to the endpoint's host as the device address,
 * discovers services, resolves the write and notify characteristics by UUID, enables
 * notifications, waits 150 ms and reports success. send encodes a FeatureSpec, writes it to the
 * write characteristic and blocks until the write callback or a 2-second timer releases it. Each
 * notification is fed to the parser, and a parsed message goes to the TlvCallback. The
 * characteristic fields are filled by connect and used by send, startReading and stopReading, so
 * connect has to succeed before the others work.
 */
package app.bluetooth;

import protocol.ConnectResult;
import protocol.Endpoint;
import protocol.FeatureSpec;
import protocol.FrameParser;
import protocol.FrameCodec;
import protocol.StatusListener;
import protocol.TlvCallback;
import protocol.Transport;

import app.bytes.ByteUtils;
import app.bytes.DeviceManager;
import app.channel.CcFrameBuffer;

import logging.Logger;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BleConnection implements Transport {
    protected static final String TAG = "b";

    /**
     * UUID strings, parsed with UUID.fromString only once services have been discovered.
     */
    protected String writeUuid;
    protected String notifyUuid;
    protected String serviceUuid;

    /**
     * Both stay null until onServicesDiscovered resolves them; a service without a matching UUID
     * leaves the field null.
     */
    protected BluetoothGattCharacteristic notifyCharacteristic;
    protected BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Collects the bytes of one notification; onDataReceived clears it before each one.
     */
    protected FrameParser tlvParser;
    protected FrameCodec encoder;
    /**
     * Receives parsed messages and CC errors; set it through setCallback before notifications
     * start, because onDataReceived calls it without a null check.
     */
    protected TlvCallback listener;

    public BleConnection(FrameParser parser, FrameCodec encoder, String serviceUuid, String writeUuid, String notifyUuid) {
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
        this.tlvParser = parser;
        this.encoder = encoder;
    }

    @Override
    public boolean isConnected() {
        return GattManager.getInstance().isConnected();
    }

    @Override
    public void connect(final Context context, Endpoint endpoint, final ConnectResult result) {
        Logger.log(TAG, "connect");
        // The endpoint's host string is used as the Bluetooth device address.
        GattManager.getInstance().connectByAddress(context, endpoint.getHost(), new GattManager.ConnectCallback() {
            @Override
            public void onConnected() {
                // Service discovery starts only from the connected callback, so the service lookup
                // below runs on a live link.
                GattManager.getInstance().discoverServices(new GattManager.ServiceCallback() {
                    @Override
                    public void onServicesDiscovered() {
                        BluetoothGattService service = GattManager.getInstance().getService(UUID.fromString(serviceUuid));
                        // Any exception while resolving characteristics or starting notifications
                        // tears the link down, reports failure and skips onSuccess. A null service
                        // fails here with a NullPointerException.
                        try {
                            writeCharacteristic = service.getCharacteristic(UUID.fromString(writeUuid));
                            notifyCharacteristic = service.getCharacteristic(UUID.fromString(notifyUuid));
                            startReading();
                        } catch (Exception e) {
                            e.printStackTrace();
                            disconnect();
                            result.onFailure();
                            return;
                        }
                        // Success is reported after a 150 ms pause; an interrupted sleep is
                        // ignored and onSuccess still runs.
                        try {
                            Thread.sleep(150);
                        } catch (Exception e) {
                        }
                        result.onSuccess();
                    }

                    @Override
                    public void onServicesFailed() {
                        // Unlike onConnectFailed, a discovery failure reports failure without
                        // calling disconnect.
                        result.onFailure();
                    }
                });
            }

            @Override
            public void onConnectFailed() {
                disconnect();
                result.onFailure();
            }

        });
    }

    @Override
    public void setStatusListener(final StatusListener listener) {
        // Each call replaces the disconnect callback held by the singleton; with a null listener
        // the installed callback does nothing.
        GattManager.getInstance().setDisconnectCallback(new GattManager.DisconnectCallback() {
            @Override
            public void onDisconnected() {
                if (listener != null)
                    listener.onStatus(DeviceManager.ConnectionType.BLUETOOTH);
            }
        });
    }

    @Override
    public void init(Context context) {
        GattManager.getInstance().register(context);
    }

    @Override
    public void setEncoder(FrameCodec encoder) {
        // A new encoder or parser applies from the next send or the next notification.
        this.encoder = encoder;
    }

    @Override
    public void setParser(FrameParser parser) {
        this.tlvParser = parser;
    }

    @Override
    public void disconnect() {
        Logger.log(TAG, "disconnect");
        // Notifications are disabled before the GATT link itself is dropped.
        stopReading();
        GattManager.getInstance().disconnect();
    }

    @Override
    public void setCallback(TlvCallback listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void send(final FeatureSpec spec) throws IOException {
        try {
            Logger.log(TAG, "sending TLV: " + spec.toString());
            byte[] tlv = encoder.encode(spec);
            Logger.log(TAG, "sending data: " + ByteUtils.toHexString(tlv));
            // The latch is released by whichever comes first: write success, write failure or the
            // timeout thread; the one-element array lets the callback set the flag from inside the
            // anonymous class.
            final CountDownLatch latch = new CountDownLatch(1);
            final boolean[] written = new boolean[1];
            // Watchdog: sleeps 2000 ms and releases the latch only if it is still pending.
            // Example: the write is never confirmed, so after 2 s written[0] is still false and
            // send throws IOException; after a success the thread wakes and does nothing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2 * 1000);
                        if (latch.getCount() > 0) {
                            Logger.log(TAG, "characteristic write timeout");
                            latch.countDown();
                        }
                    } catch (InterruptedException e) {

                    }
                }
            }).start();
            GattManager.getInstance().writeCharacteristic(writeCharacteristic, tlv, new GattManager.WriteCallback() {
                @Override
                public void onWriteFailed() {
                    Logger.log(TAG, "Error sending TLV: " + spec.toString());
                    latch.countDown();
                }

                @Override
                public void onWriteSuccess() {
                    Logger.log(TAG, "TLV sent: " + spec.toString());
                    written[0] = true;
                    latch.countDown();
                }
            });
            // A failed or timed-out write, and any exception thrown here, including an
            // interrupted await, become IOException.
            latch.await();
            if (!written[0])
                throw new IOException();
        } catch (Exception e) {
            // The caught exception is dropped; callers get an IOException with no cause.
            throw new IOException();
        }
    }


    protected void onDataReceived(byte[] data) {
        // Bytes left over from earlier notifications are discarded, so parse only sees this
        // notification's bytes.
        tlvParser.clear();
        Logger.log(TAG, "Data received: " + ByteUtils.toHexString(data));
        for (int i = 0; i < data.length; i++) {
            tlvParser.append(data[i]);
        }

        final FeatureSpec tlv = tlvParser.parse();
        if (tlv != null) {
            Logger.log(TAG, "TLV received: " + tlv.toString());
            // Each message is handed to the listener on its own new thread, which keeps the GATT
            // callback from blocking, but two messages may reach the listener in either order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(tlv);
                }
            }).start();
        } else if (tlvParser instanceof CcFrameBuffer) {
            // The CC error check applies only to CcFrameBuffer parsers, and only when no packet was
            // produced.
            if (((CcFrameBuffer) tlvParser).isCcError()) {
                // Unlike onReceived, onCcError runs directly on the notification thread.
                listener.onCcError();
            }
        }
    }

    public void startReading() throws IOException {
        Logger.log(TAG, "startReading");
        // Inside connect this IOException lands in the catch there, which disconnects and reports
        // failure.
        if (!GattManager.getInstance().isConnected())
            throw new IOException();

        // Every value change on the notify characteristic is routed to onDataReceived.
        GattManager.getInstance().enableNotification(notifyCharacteristic, new GattManager.NotifyCallback() {
            @Override
            public void onValueChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
                onDataReceived(data);
            }
        });
    }

    public void stopReading() {
        Logger.log(TAG, "stopReading");
        GattManager.getInstance().disableNotification(notifyCharacteristic);
    }
}
