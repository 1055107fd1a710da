/*
 * poll repeats a looper action and a 10 ms sleep until a condition holds, failing once a
 * wall-clock limit passes; waitFor only runs due tasks, while await also moves the looper's clock.
 * The other helpers put the host in the state the app expects. bound retries a start that finds
 * its port taken, freshGattManager and onBluetooth rebuild the GATT singleton and grant what
 * scanning needs, and onWifi fakes the active network. send collects a request's outcome, and
 * register obtains a slot through MachineApiClient.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.BindException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import api.ResponseCallback;
import app.bluetooth.GattManager;
import app.channel.RequestManager;
import com.obtalor.olimpia.service.MachineApiClient;
import failures.Failure;
import model.MachineSlot;
import protocol.PairingRequest;
import protocol.PairingResponse;
import stubs.unit.ClimateUnit;

/** The waits and the host set-up that the tests share. */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Runs only tasks that are already due; the looper's clock does not move.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock standing still so that no timeout fires, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The wall-clock limit here is 30 s.
        poll(Helpers::idle, 30000, condition);
    }

    /** Runs the main looper, its clock keeping pace with the real one, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The 10 ms step equals poll's sleep per round.
        await(Duration.ofMillis(10), condition);
    }

    /** Runs the main looper, moving its clock by step every 10 ms, until the condition holds. */
    public static void await(Duration step, BooleanSupplier condition) {
        // The wall-clock limit here is 90 s.
        poll(() -> shadowOf(Looper.getMainLooper()).idleFor(step), 90000, condition);
    }

    private static void poll(Runnable looper, long limit, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + limit;
        // The condition is checked first, so one that already holds returns without running the
        // looper. The deadline is checked before each run, failing with "timed out".
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            looper.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Starts a stand-in on its fixed port, which another run on this machine may hold for a while. */
    public static <T> T bound(Callable<T> start) throws Exception {
        // Retries every 100 ms for up to 180 s. Only BindException is retried; other errors pass
        // straight through, and the last BindException is rethrown once time is up.
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(100)) {
            try {
                return start.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** The app's one GATT manager as a fresh process has it, on this test's adapter, not an earlier test's. */
    public static void freshGattManager(Context context) {
        // Clearing the static field makes getInstance build a new manager, which is then
        // registered with this context.
        ReflectionHelpers.setStaticField(GattManager.class, "instance", null);
        GattManager.getInstance().register(context);
    }

    /** The phone on this Wi-Fi network, its active one. */
    public static void onWifi(Context context, String ssid) {
        // Builds a connected Wi-Fi network and sets it both as the Wi-Fi entry and as the active
        // network.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is quoted, as Android reports the SSID of a network whose name decodes as
        // UTF-8.
        shadowOf(wifi).setSSID("\"" + ssid + "\"");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** Sends the request through the app's one RequestManager, its answer, failure or "timeout" added to results. */
    public static PairingRequest send(PairingRequest request, List<Object> results) {
        request.setResponseListener(results::add);
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest r, PairingResponse response, Failure failure) {
                // Only the failure is kept; the error response is dropped.
                results.add(failure);
            }

            @Override
            public void onTimeout(PairingRequest r) {
                results.add("timeout");
            }
        });
        RequestManager.getInstance().enqueue(request);
        return request;
    }

    /** The phone as the app finds it installed: Bluetooth and location on, scan and location allowed, its Android id. */
    public static void onBluetooth(Application app) {
        // The adapter is enabled before the GATT manager is rebuilt and registered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        freshGattManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
    }

    /** This phone's user of the unit, registered on the cloud stand-in. */
    public static MachineSlot register(ClimateUnit unit) {
        // A one-element array lets the callback hand the slot out.
        MachineSlot[] slot = new MachineSlot[1];
        MachineApiClient.getInstance().registerUser("user", unit.serial, "grant", "cert", unit.pin, unit.name, 1,
                new ResponseCallback<MachineSlot>() {
                    @Override
                    public void onSuccess(MachineSlot value) {
                        slot[0] = value;
                    }

                    @Override
                    public void onError(String message, Integer code) {
                        fail("registration refused: " + code);
                    }
                });
        await(() -> slot[0] != null);
        return slot[0];
    }
}
