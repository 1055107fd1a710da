/*
 * Tests BLE scanning and GATT linking under Robolectric against a BleFront that serves a
 * ClimateUnit at ADDRESS. setUp clears the GattManager singleton, turns the adapter on and starts
 * the front. tearDown disconnects the shared RequestManager. Callback outcomes land in the shared
 * results list, and each test blocks in waitFor until the expected count is reached before reading
 * them by index. The link helper builds a BleConnection for a chosen service UUID, so a failed
 * service lookup and the filtering of disconnect broadcasts can be checked on a real connect.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.send;
import static testing.Helpers.waitFor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import R.PlainTextCommand;
import app.channel.FrameBuffer;
import app.channel.PacketEncoder;
import app.channel.RequestManager;
import app.channel.ServiceUuids;
import protocol.ConnectResult;
import protocol.FeatureSpec;
import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The scan and the GATT link against the stand-in unit's BLE front, as the app's scanner and
 * transport drive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleLinkTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * The name "Studio" and the serial given here are what the scan and the name request must
     * return.
     */
    private final ClimateUnit unit = new ClimateUnit("10023456", "Studio");
    /**
     * Copy-on-write, so callbacks can add entries while waitFor keeps reading the size.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // A fresh GattManager per test keeps callbacks set by an earlier test from reaching this
        // one.
        GattManager.instance = null;
        // Marks the adapter enabled, so the scanner and the link see Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BleFront(unit, ADDRESS).start();
    }

    @After
    public void tearDown() {
        // RequestManager is a singleton, so the link opened in requestIsAnsweredOverGatt must be
        // closed here or it would reach the next test.
        RequestManager.getInstance().disconnect();
    }

    @Test
    public void scanFindsTheUnitWithItsSerialAndMarkers() throws Exception {
        BleScanner scanner = new BleScanner(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(String address, String name, int rssi, byte[] scanRecord) {
                results.add(address);
                results.add(name);
                results.add(scanRecord);
            }

            @Override
            public void onDiscoveryStarted() {
            }

            @Override
            public void onDiscoveryStopped() {
            }
        });
        scanner.startDiscovery();
        // Three entries mean one device callback has run: address, name and record, in that order.
        waitFor(() -> results.size() == 3);
        scanner.stopDiscovery();

        assertEquals(ADDRESS, results.get(0));
        assertEquals("Studio", results.get(1));
        byte[] record = (byte[]) results.get(2);
        // Bytes 2 up to 10 of the record are the eight serial characters, and bytes 10 and 11 are
        // the two marker values checked next.
        assertEquals("10023456", new String(Arrays.copyOfRange(record, 2, 10)));
        assertArrayEquals(new byte[]{27, 44}, Arrays.copyOfRange(record, 10, 12));
    }

    @Test
    public void scanStartsAgainAfterTheRestartPause() {
        // ScanListenerAdapter lets the test override only onDeviceFound.
        BleScanner scanner = new BleScanner(new ScanListenerAdapter() {
            @Override
            public void onDeviceFound(String address, String name, int rssi, byte[] scanRecord) {
                results.add(address);
            }
        });
        scanner.startDiscovery();
        waitFor(() -> results.size() == 1);
        // Moves the main looper's clock forward 4500 + 650 = 5150 ms, which the test treats as
        // past the restart pause, so the scanner must be scanning again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500 + 650));
        assertTrue(scanner.isScanning());
        scanner.stopDiscovery();
    }

    /** A BLE link of the app's own making, to the unit's service or another; results gets true or false. */
    private BleConnection link(String service) {
        // Only the service UUID varies; write and notify stay the unit's own, so a wrong service
        // is the only way the connect can fail.
        BleConnection link = new BleConnection(new FrameBuffer(), new PacketEncoder(), service, ServiceUuids.writeUuid, ServiceUuids.notifyUuid);
        link.init(RuntimeEnvironment.getApplication());
        link.connect(RuntimeEnvironment.getApplication(), new BleEndpoint(ADDRESS), new ConnectResult() {
            @Override
            public void onSuccess() {
                results.add(true);
            }

            @Override
            public void onFailure() {
                results.add(false);
            }
        });
        // results is empty before the connect, so index 0 holds this link's true or false.
        waitFor(() -> results.size() == 1);
        return link;
    }

    @Test
    public void missingServiceLeavesNoLinkOpen() {
        // A random UUID never matches the unit's service, so the connect must report false.
        BleConnection link = link(UUID.randomUUID().toString());
        assertEquals(false, results.get(0));
        // Besides reporting the failure, the link must not be left connected.
        assertFalse(link.isConnected());
    }

    @Test
    public void otherDevicesDisconnectLeavesTheLinkUp() {
        BleConnection link = link(ServiceUuids.serviceUuid);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Sends the ACL-disconnected broadcast for a different device; idle runs the receivers
        // posted to the main looper before the check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        // The link has to compare the broadcast's device with its own and stay up.
        assertTrue(link.isConnected());
    }

    @Test
    public void failedWriteIsNotReportedAsSent() {
        BleConnection link = new BleConnection(new FrameBuffer(), new PacketEncoder(), ServiceUuids.serviceUuid, ServiceUuids.writeUuid, ServiceUuids.notifyUuid);
        // This link was never init'd or connected, so the send cannot have gone out and must throw
        // IOException.
        assertThrows(IOException.class, () -> link.send(new FeatureSpec(new byte[]{0x20}, new byte[]{0}, null)));
    }

    @Test
    public void quickNotificationsKeepTheirOwnValues() {
        GattManager manager = GattManager.getInstance();
        // Records the first byte of each notification the manager passes on.
        manager.notifyCallback = (characteristic, data) -> results.add(data[0]);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(ServiceUuids.notifyUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // One characteristic object is reused and set to 1, then to 2, with a callback after each;
        // the test passes only if each delivery carries the value from its own callback.
        notify.setValue(new byte[]{1});
        manager.gattCallback.onCharacteristicChanged(null, notify);
        notify.setValue(new byte[]{2});
        manager.gattCallback.onCharacteristicChanged(null, notify);
        waitFor(() -> results.size() == 2);
        // Order is not checked; both values must simply be present.
        assertTrue(results.contains((byte) 1) && results.contains((byte) 2));
    }

    @Test
    public void requestIsAnsweredOverGatt() throws Exception {
        RequestManager manager = RequestManager.getInstance();
        // Selects the BLE transport before connect.
        manager.initBleTransport();
        final AtomicBoolean linked = new AtomicBoolean();
        manager.connect(RuntimeEnvironment.getApplication(), new BleEndpoint(ADDRESS), new RequestManager.ConnectCallback() {
            @Override
            public void onConnectFailed() {
                // the wait below fails
            }

            @Override
            public void onConnected() {
                linked.set(true);
            }
        });
        waitFor(linked::get);

        // Sends a plain text request through the GATT link; its reply is added to results.
        send(new PlainTextCommand(), results);
        waitFor(() -> results.size() == 1);

        // The reply is the name the unit was created with.
        assertEquals("Studio", results.get(0));
    }
}
