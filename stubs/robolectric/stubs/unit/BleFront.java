/*
 * Stand-in for the climate unit's Bluetooth LE link, inside the Robolectric host through
 * its Bluetooth shadows. It advertises at its address with the scan record SelectDeviceFragment
 * reads ([len][FF][serial, 8 ASCII][27][44]), which the LE scanner shadow hands to every scan; it
 * takes the GATT connection the app opens to that address, offers the ServiceUuids service (write
 * and notify characteristics) to discovery, and carries UnitLink frames: each write is one frame
 * in, each frame out is one notification (20 bytes at most), sent once the app has enabled them.
 */
package stubs.unit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

import app.bluetooth.GattManager;
import app.channel.ServiceUuids;

public class BleFront {

    private final ClimateUnit unit;
    private final String address;

    public BleFront(ClimateUnit unit, String address) {
        this.unit = unit;
        this.address = address;
    }

    public BleFront start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(unit.name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] record = new byte[12];
        record[0] = 11;
        record[1] = (byte) 0xFF;
        byte[] serial = unit.serial.getBytes();
        System.arraycopy(serial, 0, record, 2, Math.min(8, serial.length));
        record[10] = 27;
        record[11] = 44;
        // Every scan reports a fixed signal strength of -60 dBm and a timestamp of 0, while a real
        // scan reports the values it measured for each advertisement.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0));
        return this;
    }

    /** One GATT connection of the app: a fresh link, answered on its own thread in order. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(ServiceUuids.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(ServiceUuids.writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(ServiceUuids.notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(GattManager.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(config);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        UnitLink link = new UnitLink(unit);
        ExecutorService out = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "unit-ble");
            thread.setDaemon(true);
            return thread;
        });
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // a link that the app closes itself reports nothing, as after BluetoothGatt.close()
                if (newState == BluetoothProfile.STATE_CONNECTED)
                    app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (!characteristic.getUuid().equals(write.getUuid()))
                    return;
                byte[] frame = characteristic.getValue().clone();
                out.execute(() -> {
                    for (byte[] reply : link.receive(frame)) {
                        if (!shadow.isConnected() || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                            return;
                        // the app reads the value later, on a thread of its own: each frame has its own copy
                        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(notify.getUuid(), notify.getProperties(), 0);
                        value.setValue(reply);
                        app.onCharacteristicChanged(gatt, value);
                        // and its turn before the next
                        try {
                            // Notifications are always 40 ms apart, while on a real link their
                            // timing follows the connection interval the radios agreed on.
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                });
            }
        });
        // connected once connectGatt has returned the handle to the app
        Thread connect = new Thread(() -> {
            try {
                // The connection always succeeds after a fixed 50 ms; a real connection attempt
                // can time out or report a failure status instead.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(address);
        }, "unit-ble-connect");
        connect.setDaemon(true);
        connect.start();
    }
}
