/*
 * Drives InstallationActivity through its steps: the scan list, the PIN check, the name step and
 * the Wi-Fi steps. BleFront advertises the unit, and a TcpFront and a CloudServer start only in
 * tests that need them. Steps are recognised by the fragment class on R.id.screen, which
 * waitForStep polls. Alerts are matched by exact message and confirmed by clickAlert. The last
 * step finishes the activity and starts DetailActivity; waitForDetail takes that intent from the
 * queue of started activities so the stored ClimaDevice can be looked up in DeviceRepository.
 * tearDown disconnects the activity and stops only the servers the test started.
 */
package com.obtalor.olimpia.ui.installation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.bound;
import static testing.Helpers.onBluetooth;
import static testing.Helpers.idle;
import static testing.Helpers.onWifi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.DetailActivity;

import java.time.Duration;
import java.util.Arrays;

import app.model.ClimaDevice;
import stubs.cloud.CloudServer;
import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The installation wizard driven as a user does, against the stand-in unit (BLE, then Wi-Fi) and
 * the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationActivityTest {

    /**
     * The Bluetooth address the unit is advertised under; scanListsNewUnitsOnly advertises a
     * second unit at the next address.
     */
    private static final String ADDRESS = "C4:7F:51:00:12:34";
    /**
     * The serial the installed device must carry, which also appears in the push topic "U_" +
     * SERIAL + "_AND".
     */
    private static final String SERIAL = "10023456";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ClimateUnit unit = new ClimateUnit(SERIAL, "Salotto");
    /**
     * cloud and tcp stay null unless a test starts them, and tearDown checks for that before
     * stopping them.
     */
    private CloudServer cloud;
    private TcpFront tcp;
    private ActivityController<InstallationActivity> controller;
    private InstallationActivity activity;

    @Before
    public void setUp() throws Exception {
        onBluetooth(app);
        onWifi(app, "Casa");

        // Every test starts with the unit advertised over BLE; its TCP side exists only in tests
        // that start tcp.
        new BleFront(unit, ADDRESS).start();
    }

    @After
    public void tearDown() throws Exception {
        // activity is null only if a test failed before open; otherwise the activity's link to the
        // unit is closed.
        if (activity != null)
            activity.disconnect();
        if (tcp != null)
            tcp.stop();
        if (cloud != null)
            cloud.stop();
    }

    @Test
    public void scanListsNewUnitsOnly() throws Exception {
        // A second advertised unit that is already stored in DeviceRepository, so the scan sees
        // two units but must list only one.
        ClimateUnit stored = new ClimateUnit("10023457", "Camera");
        new BleFront(stored, "C4:7F:51:00:12:35").start();
        DeviceRepository.getInstance().addDevice(new ClimaDevice("C4:7F:51:00:12:35", "10023457", "Camera", -60));

        // a first run: the scan asks for its permission, and runs once it is granted
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // With both Bluetooth permissions denied, the activity must ask for BLUETOOTH_SCAN when it
        // starts.
        open();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // After the grant, a pause and resume reruns the scan, as when the user comes back from
        // the permission prompt.
        controller.pause().resume();
        ListView list = activity.findViewById(R.id.lv_devices);
        await(() -> list.getAdapter().getCount() == 1);

        // The single row must bind the new unit, checked by its serial.
        assertEquals(SERIAL, ((ClimaDevice) ((app.adapter.ProfileRowBinder) list.getAdapter().getItem(0)).getData()).getSerialNumber());
    }

    @Test
    public void pinIsRefusedWhenShortOrWrongAndCheckedWhenRight() throws Exception {
        open();
        pickUnit();

        // Four digits draws invalid_length_pin and a wrong eight-digit PIN draws wrong_pin_code.
        // Each alert is confirmed before the next entry.
        enterPin("1234");
        clickAlert(activity.getString(R.string.invalid_length_pin));
        enterPin("87654321");
        clickAlert(activity.getString(R.string.wrong_pin_code));
        // firmware is set just before the right PIN, so reading 7 back from the device shows the
        // number was taken from the unit during the check.
        unit.firmware = 7;
        enterPin(unit.pin);
        waitForStep(CodeEntryFragment.class);

        assertEquals(unit.pin, activity.getDevice().getPin());
        assertEquals(7, activity.getDevice().getFirmwareNumber());
    }

    @Test
    public void turningThePhoneKeepsTheStepAndTheUnit() throws Exception {
        open();
        pickUnit();
        // recreate destroys this instance and builds a new one, so activity must be read again
        // from the controller before it is used.
        controller.recreate();
        activity = controller.get();
        idle();
        // The step survives the rebuild, and the right PIN then completes with the device and its
        // PIN kept.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof PinCheckFragment);

        enterPin(unit.pin);
        waitForStep(CodeEntryFragment.class);
        assertEquals(unit.pin, activity.getDevice().getPin());
    }

    @Test
    public void typedNameIsSentAndKeptAndWifiCanBeLeftOut() throws Exception {
        unit.name = "OL01";
        open();
        pickUnit();
        enterPin(unit.pin);
        waitForStep(CodeEntryFragment.class);

        EditText name = activity.findViewById(R.id.codeInput);
        // The seven-character "Cucina1" draws dialog_code_length_text, while the six-letter
        // "Cucina" passes. The accepted name must reach both the unit and the activity's device.
        name.setText("Cucina1");
        activity.findViewById(R.id.confirm).performClick();
        clickAlert(activity.getString(R.string.dialog_code_length_text));
        name.setText("Cucina");
        activity.findViewById(R.id.confirm).performClick();
        waitForStep(WifiSetupFragment.class);
        assertEquals("Cucina", unit.name);
        assertEquals("Cucina", activity.getDevice().getName());

        // secondaryAction skips the Wi-Fi setup. After the alert is confirmed, the device must be
        // stored without an SSID and the control screen opened.
        activity.findViewById(R.id.secondaryAction).performClick();
        clickAlert(activity.getString(R.string.wifi_cancel_details_text));
        Intent detail = waitForDetail();
        ClimaDevice installed = DeviceRepository.getInstance().findDevice((ClimaDevice) detail.getSerializableExtra("Extra-device"));
        assertEquals("Cucina", installed.getName());
        assertNull(installed.getSsid());
    }

    @Test
    public void wholeInstallationFromEmptyListToControlScreen() throws Exception {
        // Only this test starts both the TCP front and the cloud; addMachine registers the unit
        // with the cloud before the wizard runs.
        tcp = bound(() -> new TcpFront(unit).start());
        cloud = bound(() -> new CloudServer().start(app));
        cloud.addMachine(unit);
        // an activity that finishes in onCreate goes no further
        assertTrue(Robolectric.buildActivity(DetailActivity.class).create().get().isFinishing());
        // The intent started by DetailActivity must be for InstallationActivity. Taking it off the
        // queue here leaves only the wizard's own starts for waitForDetail.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallationActivity.class.getName(), started.getComponent().getClassName());
        open();
        pickUnit();
        enterPin(unit.pin);
        // the unit's own name is kept
        waitForStep(WifiSetupFragment.class);
        assertEquals("Salotto", activity.getDevice().getName());

        // primaryAction leads on to wifisetup.WifiSetupFragment, a different class from the
        // WifiSetupFragment of this package.
        activity.findViewById(R.id.primaryAction).performClick();
        waitForStep(wifisetup.WifiSetupFragment.class);
        EditText ssid = activity.findViewById(R.id.input_ssid);
        // The SSID field is prefilled with "Casa", the network the phone was put on in setUp.
        assertEquals("Casa", ssid.getText().toString());
        ((EditText) activity.findViewById(R.id.input_password)).setText("segreta");
        activity.findViewById(R.id.connect_wifi_button).performClick();
        clickAlert(activity.getString(R.string.prompt_setup_success));
        Intent detail = waitForDetail();

        // The unit must hold the SSID and password that were typed. The stored device must carry
        // the serial, the loopback address and the SSID, have a user found by its machine id, and
        // have the topic "U_10023456_AND" subscribed.
        assertEquals("Casa", unit.ssid);
        assertEquals("segreta", unit.password);
        ClimaDevice installed = DeviceRepository.getInstance().findDevice((ClimaDevice) detail.getSerializableExtra("Extra-device"));
        assertEquals(SERIAL, installed.getSerialNumber());
        assertEquals("127.0.0.1", installed.getIpAddress());
        assertEquals("Casa", installed.getSsid());
        assertNotNull(DeviceRepository.getInstance().findUser(installed.getMachineId()));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("U_" + SERIAL + "_AND"));
    }

    @Test
    public void wifiLostWhileTheUnitJoinsItGoesBackAStep() throws Exception {
        // Only the cloud runs here, with no TCP front, and the phone's Wi-Fi info is cleared right
        // after the connect click.
        cloud = bound(() -> new CloudServer().start(app));
        cloud.addMachine(unit);
        open();
        pickUnit();
        enterPin(unit.pin);
        waitForStep(WifiSetupFragment.class);
        activity.findViewById(R.id.primaryAction).performClick();
        waitForStep(wifisetup.WifiSetupFragment.class);
        ((EditText) activity.findViewById(R.id.input_password)).setText("segreta");
        activity.findViewById(R.id.connect_wifi_button).performClick();
        // the phone leaves its network while the unit joins it
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        clickAlert(activity.getString(R.string.error_on_wifi));
        // After error_on_wifi, the wizard goes back from wifisetup.WifiSetupFragment to this
        // package's WifiSetupFragment.
        waitForStep(WifiSetupFragment.class);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        open();
        // The first back press only raises install_exit_message; the activity finishes only once
        // that alert's positive button is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickAlert(activity.getString(R.string.install_exit_message));
        assertTrue(activity.isFinishing());
    }

    private void open() {
        controller = Robolectric.buildActivity(InstallationActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity posted while starting, before the test looks at its views.
        idle();
    }

    private void pickUnit() throws Exception {
        ListView list = activity.findViewById(R.id.lv_devices);
        // The adapter may not be set yet, so it is checked for null before its count is read.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForStep(PinCheckFragment.class);
    }

    private void enterPin(String pin) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(pin);
        activity.findViewById(R.id.btn_continue).performClick();
    }

    /** Pairing runs on real threads: the clock goes at half pace, so a loaded machine still beats the app's time limits. */
    private void waitForStep(Class<? extends Fragment> step) throws Exception {
        await(Duration.ofMillis(5), () -> step.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.screen)));
    }

    /** Waits for the alert with this message and taps its positive button. */
    private void clickAlert(String message) throws Exception {
        // A one-slot array lets the lambda hand the matched dialog back out.
        AlertDialog[] shown = new AlertDialog[1];
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded explicitly. The dialog must
            // still be showing, and its message must match exactly.
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
                    && message.equals(shadowOf((AlertDialog) latest).getMessage().toString()))
                shown[0] = (AlertDialog) latest;
            return shown[0] != null;
        });
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent waitForDetail() throws Exception {
        // The helper waits for the activity to finish, then drains the queue of started activities
        // until a DetailActivity intent turns up. Any other intents are skipped and lost.
        await(activity::isFinishing);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (intent.getComponent().getClassName().equals(DetailActivity.class.getName()))
                return intent;
        throw new AssertionError("the control screen was not opened");
    }
}
