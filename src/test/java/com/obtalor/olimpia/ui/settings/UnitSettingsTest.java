package com.obtalor.olimpia.ui.settings;

import static com.obtalor.olimpia.ui.settings.SettingsTest.idle;
import static com.obtalor.olimpia.ui.settings.SettingsTest.open;
import static com.obtalor.olimpia.ui.settings.SettingsTest.tap;
import static com.obtalor.olimpia.ui.settings.SettingsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import app.bytes.DeviceManager;
import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;

/**
 * A stored unit's menu and options against the stand-in unit, reached over Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClimateUnit unit = new ClimateUnit("10023456", "Studio");
    private ClimaDevice device;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
        new BleFront(unit, ADDRESS).start();
        device = new ClimaDevice(ADDRESS, unit.serial, unit.name, -60);
        DeviceRepository.getInstance().addDevice(device);
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance().disconnect();
    }

    /** Main looper time runs no faster than real time, so that connection timeouts keep their meaning. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private SettingsActivity openMenu() {
        SettingsActivity activity = open();
        tap(activity, R.id.list_view, 0);
        tap(activity, R.id.list_view, 0);
        return activity;
    }

    @Test
    public void menuItemConnectsFirstThenOpensTheScheduler() throws Exception {
        SettingsActivity activity = openMenu();
        tap(activity, R.id.options_list, 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent scheduler = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        assertEquals(device, scheduler.getSerializableExtra("extra-clima"));
        assertTrue(activity.isConnected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
