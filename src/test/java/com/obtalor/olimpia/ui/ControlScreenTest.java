/*
 * Drives the unit's control screen end to end under Robolectric. Setup grants location and
 * Bluetooth permissions, switches Bluetooth and location on, joins the phone to the unit's network
 * and stores one unit in DeviceRepository. Most tests then start the TcpFront with reach before
 * open builds DetailActivity. Assertions go both ways: they read the unit's state bytes, which the
 * screen's commands change, and the screen's views and window colour, which the unit's replies
 * change, with await holding each test until one side has caught up. The last three tests drive
 * the fan and flap widgets alone, without the activity, and teardown takes down the screen, the
 * shared link and the front in that order.
 */
package com.obtalor.olimpia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.bound;
import static testing.Helpers.freshGattManager;
import static testing.Helpers.idle;
import static testing.Helpers.onWifi;
import static testing.Helpers.register;
import static testing.Helpers.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.Duration;

import app.bytes.ModeResources;
import app.channel.RequestManager;
import app.model.ClimaDevice;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;
import com.obtalor.olimpia.widget.FanButtonWidget;
import com.obtalor.olimpia.widget.FlapButtonWidget;

import java.time.Duration;

import model.MachineSlot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

/**
 * The control screen against the stand-in unit over Wi-Fi: the phone is on the unit's network, so
 * DeviceManager.discover picks TCP to the stored address, 127.0.0.1:2000.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /**
     * The Robolectric application; its shadow grants permissions and records the popup windows the
     * tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The unit that setup stores and the fronts serve; tests write its state bytes directly to
     * model changes made at the unit, and read them to check what the screen sent.
     */
    private final ClimateUnit unit = new ClimateUnit("123456", "Soggiorno");
    /**
     * Null until reach runs, so stopUnit stops it only when set; reach overwrites it, so a test
     * that reaches twice stops the old front first.
     */
    private TcpFront tcp;
    /**
     * Kept so stopUnit can pause, stop and destroy the activity; a test that destroys it itself
     * sets this to null so teardown does not repeat it.
     */
    private ActivityController<DetailActivity> controller;
    private DetailActivity activity;

    @Before
    public void hostOnTheUnitsWifi() throws Exception {
        // All four permissions, the adapter and location services are in place before any test
        // opens the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The same network name is given to unit.ssid below;
        // screenLeftWhileWaitingForBluetoothStaysLeft moves to another network to break that
        // match.
        onWifi(app, "OlimpiaNet");
        // Gives ANDROID_ID a fixed value, so every run sees the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d4e1a7b36");

        unit.ssid = "OlimpiaNet";
        unit.state[0] = (byte) 0x80;   // on, cooling, fan MAX, setpoint 21.0, room 23.5
        // state[5] holds the mode and state[6] the fan speed: the tests read 0 in them after
        // heating and low are picked.
        unit.state[5] = 1;
        unit.state[6] = 2;
        // Stored before any test adds another, so it is the first entry of the device list that
        // storeOnCloud and the resume test read with get(0).
        DeviceRepository.getInstance().addDevice(stored(unit));
    }

    @After
    public void stopUnit() throws Exception {
        // Teardown order: the screen, then the link held by the RequestManager singleton, then the
        // TCP front; controller is null when open never ran or a test already destroyed the
        // activity.
        if (controller != null) controller.pause().stop().destroy();
        RequestManager.getInstance().disconnect();
        if (tcp != null) tcp.stop();
    }

    private static ClimaDevice stored(ClimateUnit unit) {
        // The address is a fixed prefix plus the serial from index 4 on, so "123456" gives
        // C4:7F:51:00:12:56 and "654321" gives C4:7F:51:00:12:21; serial, name, network and IP
        // address are copied from the unit.
        ClimaDevice device = new ClimaDevice("C4:7F:51:00:12:" + unit.serial.substring(4), unit.serial, unit.name, -60);
        device.setSsid(unit.ssid);
        device.setIpAddress(unit.address);
        return device;
    }

    private void open() {
        // setup() creates, starts and resumes the activity, and connecting begins from there, so
        // tests that need the unit in reach call reach first.
        controller = Robolectric.buildActivity(DetailActivity.class).setup();
        activity = controller.get();
    }

    /** The unit's front on 127.0.0.1:2000, once the front stopped before has let the port go. */
    private void reach(ClimateUnit reachable) throws Exception {
        tcp = bound(() -> new TcpFront(reachable).start());
    }

    /** Opens the screen with the unit in reach, until it shows the unit's state. */
    private void openConnected() throws Exception {
        reach(unit);
        open();
        // Waits for both a link and a filled label for the unit's power state: the power-on text
        // when bit 0x80 of state[0] is set, otherwise the power-off text, so tests that start with
        // the unit off wait on the off label.
        await(() -> activity.isConnected() && !text((unit.state[0] & 0x80) != 0 ? R.id.detail_power_button_text : R.id.detail_power_off_text).isEmpty());
    }

    /** Until the window takes the colour of the mode, which the unit's state event brings. */
    private void awaitMode(ClimaDevice.Mode mode) throws InterruptedException {
        // The colour resource is resolved to an int once, so the wait compares plain ints.
        int color = ContextCompat.getColor(activity, ModeResources.getModeColor(mode));
        await(() -> activity.getWindow().getStatusBarColor() == color);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Idles after the click so the work it posts runs before the test's next step.
        activity.findViewById(id).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // Idles first so a dialog posted by the last action is showing before ShadowAlertDialog is
        // asked for the latest one.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectsPairsAndShowsTheUnitsState() throws Exception {
        openConnected();

        // The network match makes the link a socket one, not Bluetooth or cloud.
        assertTrue(RequestManager.getInstance().isSocketTransport());
        assertEquals("Soggiorno", text(R.id.device_name));
        assertTrue(visible(R.id.detail_content_panel));
        assertFalse(visible(R.id.detail_power_off));
        assertFalse(visible(R.id.detail_error_alarm));
        // first run in a US locale: Fahrenheit, converted by LevelTable (room 23.5 °C, setpoint 21 °C)
        assertEquals("Temperatura ambiente: 73 °F", text(R.id.detail_power_button_text));
        // Setpoint 21 °C shows as 70 °F (21 × 9/5 + 32 = 69.8), with the unit letter in its own
        // label.
        assertEquals("70", text(R.id.temperatureText));
        assertEquals("F", text(R.id.temperatureLabel));
        awaitMode(ClimaDevice.Mode.COOLING);
    }

    @Test
    public void plusButtonSendsTheNewSetpointASecondLater() throws Exception {
        openConnected();
        click(R.id.temperatureIncrease);

        // The new value reaches the unit about a second after the click, so it is awaited rather
        // than read at once; state[1] must still be 0.
        await(() -> unit.state[2] == (byte) 220);
        assertEquals(0, unit.state[1]);
    }

    @Test
    public void bottomBarSetsModeAndFanSpeed() throws Exception {
        openConnected();
        click(R.id.num_7f090087);      // the current mode: shows the modes
        click(R.id.num_7f0901c8);      // heating
        await(() -> unit.state[5] == 0);

        // Opens the fan choices, then picks low; the status bar check after it shows the screen
        // followed the mode change too, not only the unit.
        click(R.id.fan_button);
        click(R.id.low_mode);
        await(() -> unit.state[6] == 0);
        awaitMode(ClimaDevice.Mode.HEATING);
    }

    @Test
    public void flapButtonTogglesTheUnitsSwing() throws Exception {
        openConnected();
        click(R.id.flap_button);

        // Both sides are awaited: the unit's state[7] turning 1, and the flap button turning
        // selected on screen.
        await(() -> unit.state[7] == 1);
        await(() -> activity.findViewById(R.id.flap_button).isSelected());
    }

    @Test
    public void powerDialogTurnsTheUnitOffAndOpensTheScheduler() throws Exception {
        openConnected();
        click(R.id.detail_power_button);
        // The power dialog puts the scheduler on the positive button and cancel on the neutral
        // one; the negative button turns the unit off.
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.detail_power_dialog_scheduler), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.global_cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // Power off clears bit 0x80 of state[0], and the screen then swaps the content panel for
        // the power-off panel.
        await(() -> (unit.state[0] & 0x80) == 0);
        await(() -> visible(R.id.detail_power_off) && !visible(R.id.detail_content_panel));

        // Second round: the positive button starts SchedulerActivity, seen through the shadow's
        // next started intent.
        click(R.id.detail_power_button);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SchedulerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offUnitShowsTheRoomTemperatureItReads() throws Exception {
        // Starts with the unit off, so openConnected waits on the power-off label.
        unit.state[0] = 0;
        openConnected();
        assertEquals("Temperatura ambiente: 73 °F", text(R.id.detail_power_off_text));

        unit.state[4] = (byte) 200;    // the room cools to 20.0
        click(R.id.detail_power_off_text);
        // Clicking the off label reads the room again: 200 tenths is 20.0 °C, shown as 68 °F (20 ×
        // 9/5 + 32).
        await(() -> text(R.id.detail_power_off_text).equals("Temperatura ambiente: 68 °F"));
    }

    @Test
    public void roomTemperatureReadBeforeTheUnitsStateIsShown() throws Exception {
        unit.state[0] = 0;
        openConnected();
        activity.getTarget().setStatusSnapshot(null);   // as a reconnect leaves it until the unit's state comes
        unit.state[4] = (byte) 200;

        click(R.id.detail_power_off_text);
        // With no snapshot held, the click must still read and show the new room temperature.
        waitFor(() -> text(R.id.detail_power_off_text).equals("Temperatura ambiente: 68 °F"));
    }

    @Test
    public void refreshShowsWhatChangedOnTheUnit() throws Exception {
        openConnected();
        unit.state[5] = 0;             // switched to heating at the unit
        // The refresh button makes the screen read the changed mode byte, which the heating colour
        // then shows.
        click(R.id.detail_refresh_button);

        awaitMode(ClimaDevice.Mode.HEATING);
    }

    @Test
    public void scheduleButtonNeedsTheLink() throws Exception {
        openConnected();
        unit.state[5] = 0;
        // With a link, the schedule button also brings the unit's new state, as the heating colour
        // shows.
        click(R.id.detail_schedule_button);
        awaitMode(ClimaDevice.Mode.HEATING);

        // Without a link the same button shows a failure dialog instead.
        activity.disconnect();
        click(R.id.detail_schedule_button);
        assertEquals(activity.getString(R.string.device_result_hud_failed), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void pickingTheOtherUnitSwitchesToIt() throws Exception {
        ClimateUnit other = new ClimateUnit("654321", "Camera");
        other.ssid = unit.ssid;
        other.state[0] = (byte) 0x80;  // on, heating
        other.state[5] = 0;
        // Added after the first unit, so it is the second stored device, the one at position 1 in
        // the picker.
        DeviceRepository.getInstance().addDevice(stored(other));
        openConnected();
        // the phone moves next to the other unit, which answers at the same address
        tcp.stop();
        reach(other);

        click(R.id.device_name);
        // The picker is a popup whose content is a ListView; clicking position 1 selects the
        // second stored device.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(null, 1, 1);

        awaitMode(ClimaDevice.Mode.HEATING);
        assertEquals("Camera", text(R.id.device_name));
        // The selection is kept in DeviceRepository, not only shown.
        assertEquals("654321", DeviceRepository.getInstance().getSelectedDevice().getSerialNumber());
    }

    @Test
    public void droppedLinkIsReportedAndReconnected() throws Exception {
        openConnected();
        // Stopping the front drops the socket, which the screen reports with a dialog.
        tcp.stop();

        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = dialog();
        assertEquals(activity.getString(R.string.detail_dropped_connection), shadowOf(dialog).getMessage().toString());
        unit.state[5] = 0;             // switched to heating meanwhile
        // The unit changes and the front returns before the positive button reconnects, so the
        // heating colour proves the new link reached the unit.
        reach(unit);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        awaitMode(ClimaDevice.Mode.HEATING);
    }

    @Test
    public void unreachableUnitOffersReconnectSettingsAndExit() throws Exception {
        // No front is started, so the connection fails and the screen shows its dialog.
        open();
        await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = dialog();

        assertEquals(activity.getString(R.string.detail_dialog_title), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.global_appsettings), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative button finishes the activity.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenLeftWhileWaitingForBluetoothStaysLeft() throws Exception {
        CloudServer cloud = new CloudServer().start(app);
        try {
            storeOnCloud(cloud);
            // Away from the unit's network and with Bluetooth off, the link goes through the cloud
            // server.
            onWifi(app, "AltraRete");  // away from the unit: the cloud reaches it
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            freshGattManager(app);
            open();
            await(() -> activity.isConnected());
            assertTrue(RequestManager.getInstance().isCloudTransport());

            // Bluetooth comes on; within the 10 s before the screen tries it, the user leaves
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            idle();
            // The activity is destroyed here and controller nulled so teardown skips it; 11 s of
            // looper time passes the 10 s before the screen would try Bluetooth.
            activity.onBackPressed();
            controller.pause().stop().destroy();
            controller = null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // long enough for a Bluetooth scan, the cloud fallback and its delayed connect
            for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(10))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Nothing started after the user left may leave RequestManager connected.
            assertFalse(RequestManager.getInstance().isConnected());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void resumeTakesTheNameAndAddressFromTheCloud() throws Exception {
        CloudServer cloud = new CloudServer().start(app);
        try {
            storeOnCloud(cloud);
            DeviceRepository repository = DeviceRepository.getInstance();
            // The stored device still carries the old name; the screen has to take the new one
            // from the cloud when it resumes.
            unit.name = "Cucina";      // renamed from another phone

            openConnected();
            assertEquals("Cucina", text(R.id.device_name));
            // The new name is also written back into the repository's first device.
            assertEquals("Cucina", ((ClimaDevice) repository.getDeviceList().get(0)).getName());
        } finally {
            cloud.stop();
        }
    }

    /** The unit on the cloud stand-in, this phone's user registered and the stored unit given its cloud slot. */
    private void storeOnCloud(CloudServer cloud) throws Exception {
        // The unit goes on the server, register returns its slot, which is saved as the user and
        // set as the first stored device's machine id.
        cloud.addMachine(unit);
        MachineSlot slot = register(unit);
        DeviceRepository repository = DeviceRepository.getInstance();
        repository.saveUser(slot);
        repository.setDeviceMachineId((ClimaDevice) repository.getDeviceList().get(0), slot.getSlot());
    }

    @Test
    public void fanButtonTakesTheFanModeBeforeItHasAListener() {
        // Passes when nothing throws: FAN mode is set on a widget with no listener and the looper
        // is drained.
        new FanButtonWidget(app, null).setOperatingMode(ClimaDevice.Mode.FAN);
        idle();
    }

    @Test
    public void fanIconShowsAgainWhenCollapsedAfterLeavingFanMode() {
        FanButtonWidget fan = new FanButtonWidget(app, null);
        fan.setFanMode(ClimaDevice.FanSpeed.LOW);
        fan.setOperatingMode(ClimaDevice.Mode.FAN);
        View icon = fan.findViewById(R.id.fan_button);
        // Clicking the icon in FAN mode expands the fan; a second of looper time lets that finish.
        icon.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        fan.setOperatingMode(ClimaDevice.Mode.COOLING);
        fan.collapseFan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After leaving FAN mode and collapsing, another second must bring the icon's alpha back
        // to 1.
        assertEquals(1f, icon.getAlpha(), 0.001);
    }

    @Test
    public void flapButtonDisabledWhileItWaitsStaysDisabled() {
        FlapButtonWidget flap = new FlapButtonWidget(app, null);
        View button = flap.findViewById(R.id.flap_button);
        // The first click starts a wait; disabling during it and letting 3 s pass must keep the
        // button disabled, so the second click changes nothing and the flap stays FIXED.
        button.performClick();
        flap.setFlapButtonEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        button.performClick();
        assertEquals(ClimaDevice.SwingMode.FIXED, flap.getFlapMode());
    }
}
