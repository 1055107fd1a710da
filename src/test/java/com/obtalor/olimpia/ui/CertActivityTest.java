/*
 * Opens CertActivity on a simulated unit reached through a fake Bluetooth front and a connected
 * Wi-Fi, and checks its field test end to end. Before building the activity, open sets a fixed
 * Android id, turns Bluetooth on, resets the GATT manager and reports Wi-Fi as connected. It then
 * starts a BleFront at a fixed address and adds a matching device with a loopback IP to the
 * repository. The first test waits until the chain has cycled the setpoint and every status line
 * reads ok, then opens the settings. The second stops the activity before its delayed connect and
 * checks that it connects only after coming back.
 */
package com.obtalor.olimpia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.freshGattManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import app.channel.RequestManager;
import app.model.ClimaDevice;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;

@RunWith(RobolectricTestRunner.class)
public class CertActivityTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CD";

    private static ActivityController<CertActivity> open(ClimateUnit unit) {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed Android id, so anything the app derives from it is the same on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fresh GATT manager, so state left by an earlier test does not carry over.
        freshGattManager(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The front is started before the activity is built, so the unit is already reachable at
        // ADDRESS.
        new BleFront(unit, ADDRESS).start();
        ClimaDevice device = new ClimaDevice(ADDRESS, unit.serial, unit.name, -60);
        device.setIpAddress("127.0.0.1");
        DeviceRepository.getInstance().addDevice(device);

        // The activity receives the device through the "Extra-device" extra.
        Intent intent = new Intent(context, CertActivity.class).putExtra("Extra-device", device);
        return Robolectric.buildActivity(CertActivity.class, intent).setup();
    }

    @Test
    public void fieldTestConnectsRunsItsChainShowsEachLineAndOpensTheSettings() throws Exception {
        ClimateUnit unit = new ClimateUnit("10023457", "Studio");
        ActivityController<CertActivity> controller = open(unit);
        CertActivity activity = controller.get();
        // the chain puts the unit in cooling, then the setpoint goes back and forth between 17 and 18
        Set<Integer> setpoints = new HashSet<>();
        // Polls every 100 ms. Setpoints are collected only while state[5] is 1.
        await(Duration.ofMillis(100), () -> {
            if (unit.state[5] == 1)
                setpoints.add(unit.state[2] & 0xFF);
            // each line shows the state of the last check, a report crossing a setpoint on its way included
            return setpoints.contains(170) && setpoints.contains(180) && text(activity, R.id.wifi_label).equals("Wifi: ping ok")
                    && text(activity, R.id.bluetooth_label).equals("Bluetooth: ok") && text(activity, R.id.temperatures_label).equals("Data: ok");
        });

        assertTrue(text(activity, R.id.temp_label).startsWith("Temp: "));
        // Once every check passes, the main layout's background is colorPrimaryDark.
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark),
                ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());

        activity.findViewById(R.id.open_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        // the requests of its loop still queued are no business of the tests after it
        RequestManager.getInstance().clearRequests();
    }

    @Test
    public void stoppedBeforeItsDelayedConnectItConnectsOnlyOnceResumed() throws Exception {
        List<Integer> commands = new CopyOnWriteArrayList<>();
        // This subclass records the number of each command the unit receives, so the test can see
        // when the chain reaches a given command.
        ActivityController<CertActivity> controller = open(new ClimateUnit("10023457", "Studio") {
            @Override
            public synchronized byte[] command(int cmd, byte[] in) {
                commands.add(cmd);
                return super.command(cmd, in);
            }
        });
        // Stopped right after setup, before the delayed connect has fired.
        controller.pause().stop();
        long end = System.currentTimeMillis() + 3000;
        // Gives any delayed connect three seconds of wall time to fire while the activity is
        // stopped.
        await(Duration.ofMillis(100), () -> System.currentTimeMillis() > end);
        assertFalse(RequestManager.getInstance().isConnected());

        // back in front, it connects and runs its chain up to the name poll
        controller.restart().resume();
        // Seeing command 0x04 shows that the connect and the steps of the chain before it ran
        // after resume.
        await(Duration.ofMillis(100), () -> commands.contains(0x04));
        controller.pause().stop();
        RequestManager.getInstance().clearRequests();
    }

    /**
     * Returns the current text of the TextView with the given id.
     */
    private static String text(CertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
