/*
 * Tests a stored unit's menu against a ClimateUnit reached over Bluetooth LE through BleFront,
 * plus a CloudServer and a TcpFront where a test needs them. In the menu, positions 0 to 3 open
 * rename, the scheduler, Wi-Fi setup and the options page. setUp turns Bluetooth on, starts the
 * BLE front at ADDRESS and stores a ClimaDevice whose PIN matches the unit; tearDown drops the
 * link and stops any cloud. Replies arrive asynchronously, so tests poll with await, then read the
 * unit's own fields to confirm what was written over the link.
 */
package com.obtalor.olimpia.ui.settings;

import static com.obtalor.olimpia.ui.settings.SettingsTest.message;
import static com.obtalor.olimpia.ui.settings.SettingsTest.press;
import static com.obtalor.olimpia.ui.settings.SettingsTest.open;
import static com.obtalor.olimpia.ui.settings.SettingsTest.tap;
import static com.obtalor.olimpia.ui.settings.SettingsTest.title;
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.bytes.DeviceManager;
import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.DetailActivity;
import com.obtalor.olimpia.ui.advanced.AdvancedServiceActivity;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import model.MachineSlot;
import stubs.cloud.CloudServer;
import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;
import testing.Helpers;

/**
 * A stored unit's menu and options against the stand-in unit, reached over Bluetooth LE.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {

    /**
     * Shared by BleFront and the stored device, so the app connects to the front this test
     * started.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Compared literally against FirebaseMessaging's topic set to see whether the app subscribed
     * or unsubscribed.
     */
    private static final String TOPIC = "U_10023456_AND";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh unit whose fields it may
     * preset before opening the menu.
     */
    private final ClimateUnit unit = new ClimateUnit("10023456", "Studio");
    private ClimaDevice device;
    /**
     * Null unless the test started a cloud; tearDown checks before stopping it.
     */
    private CloudServer cloud;

    @Before
    public void setUp() {
        onBluetooth(app);
        new BleFront(unit, ADDRESS).start();
        // as the installation stores it, with the PIN and the unit's signature of the PIN check
        device = new ClimaDevice(ADDRESS, unit.serial, unit.name, -60);
        device.setPin(unit.pin);
        device.setSignature(new byte[]{1, 2, 3});
        DeviceRepository.getInstance().addDevice(device);
    }

    @After
    public void tearDown() {
        // DeviceManager is a singleton, so its link outlives the activity; disconnecting keeps one
        // test's connection out of the next.
        DeviceManager.getInstance().disconnect();
        if (cloud != null)
            cloud.stop();
    }

    /** The unit's machine on the cloud stand-in, with this phone's user stored as Wi-Fi setup stores it. */
    private int register() throws Exception {
        // The stored IP is the loopback address, so the app reaches servers bound on this machine.
        // The returned slot lets callers check later that the user was removed or kept.
        cloud = bound(() -> new CloudServer().start(app));
        cloud.addMachine(unit);
        MachineSlot user = Helpers.register(unit);
        DeviceRepository repository = DeviceRepository.getInstance();
        repository.saveUser(user);
        repository.setDeviceMachineId(device, user.getSlot());
        repository.setDeviceSsid(device, "home");
        repository.setDeviceIpAddress(device, "127.0.0.1");
        // Subscribing here lets removal tests observe that the app drops the topic.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
        return user.getSlot();
    }

    /**
     * Returns false rather than throwing while no dialog exists, so it can be polled inside await;
     * String.valueOf turns a null message into "null" instead of failing.
     */
    private static boolean dialogSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private SettingsActivity openOptions() throws Exception {
        return options(openMenu());
    }

    /** From the unit's menu to its options, once the unit's firmware is read. */
    private static SettingsActivity options(SettingsActivity activity) throws Exception {
        // Checks for both a non-null view and VISIBLE, since findViewById returns null until the
        // options page is inflated.
        tap(activity, R.id.options_list, 3);
        await(() -> activity.findViewById(R.id.current_profile_button) != null
                && activity.findViewById(R.id.current_profile_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    private SettingsActivity openMenu() {
        // The first tap opens the units page; the second opens the only stored unit's menu.
        SettingsActivity activity = open();
        tap(activity, R.id.list_view, 0);
        tap(activity, R.id.list_view, 0);
        return activity;
    }

    @Test
    public void menuItemConnectsFirstThenOpensTheScheduler() throws Exception {
        SettingsActivity activity = openMenu();
        // The scheduler starts only after the BLE connection completes, hence the wait for a
        // started activity; no dialog may appear on the way.
        tap(activity, R.id.options_list, 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent scheduler = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        assertEquals(device, scheduler.getSerializableExtra("extra-clima"));
        assertTrue(activity.isConnected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuChangesTheUnitsNameOnTheUnitAndInTheStore() throws Exception {
        SettingsActivity activity = openMenu();
        // Rename waits for its page title, then the confirm is awaited by the menu title changing;
        // both the unit and the stored copy must carry the new name.
        tap(activity, R.id.options_list, 0);
        await(() -> title(activity).equals(activity.getString(R.string.options_change_name)));

        ((EditText) activity.findViewById(R.id.codeInput)).setText("Sala");
        activity.findViewById(R.id.confirm).performClick();
        await(() -> title(activity).equals("Sala"));

        assertEquals("Sala", unit.name);
        assertEquals("Sala", DeviceRepository.getInstance().findDevice(device).getName());
    }

    @Test
    public void optionsShowTheFirmwareReadAndSetTheMuteFlagAndOpenTheServiceMenu() throws Exception {
        // Preset so the options page must read them from the unit: the checkbox turns checked only
        // once mute is read, and firmware 3 is also written back to the store.
        unit.firmware = 3;
        unit.mute = true;
        SettingsActivity activity = openMenu();
        tap(activity, R.id.options_list, 3);
        await(() -> activity.findViewById(R.id.notify_checkbox) != null && ((CheckBox) activity.findViewById(R.id.notify_checkbox)).isChecked());

        TextView firmware = activity.findViewById(R.id.current_profile_button);
        assertEquals(activity.getString(R.string.firmware_version, 3), firmware.getText().toString());
        assertEquals(3, DeviceRepository.getInstance().findDevice(device).getFirmwareNumber());

        // Unchecking sends the flag to the unit; the wait ends when the unit's mute turns false.
        activity.findViewById(R.id.notify_checkbox).performClick();
        await(() -> !unit.mute);

        activity.findViewById(R.id.advanced_options_button).performClick();
        Intent service = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedServiceActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(device, service.getSerializableExtra("Extra-clima"));
    }

    @Test
    public void optionsCheckTheCloudForNewerFirmwareAndStartTheUpdateOnceConfirmed() throws Exception {
        // register() gives the device a cloud slot; with the unit at 3 and the cloud offering 5,
        // the sync button offers an update, and confirming installs 5, returns to the units page
        // and drops the link.
        register();
        unit.firmware = 3;
        cloud.firmware = 5;
        SettingsActivity activity = openOptions();

        activity.findViewById(R.id.sync_profile_button).performClick();
        await(() -> dialogSays(activity.getString(R.string.update_available)));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> title(activity).equals(activity.getString(R.string.profiles_title)));

        assertEquals(5, unit.firmware);
        assertFalse(activity.isConnected());
    }

    @Test
    public void optionsForgetTheUnitOnceConfirmed() throws Exception {
        // No register(): forgetting needs no cloud, only the topic subscribed beforehand so its
        // removal shows.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
        SettingsActivity activity = openOptions();

        activity.findViewById(R.id.remove_profile_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.forget_device), message());
        // Two dialogs in a row: confirming forget_device, then acknowledging device_removed, after
        // which the units page shows and the device is gone from the store.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.device_removed), message());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.profiles_title), title(activity));
        assertNull(DeviceRepository.getInstance().findDevice(device));
        assertFalse(FirebaseMessaging.getInstance().topics.contains(TOPIC));
    }

    @Test
    public void menuDeletesTheProfileOnceConfirmed() throws Exception {
        // Deletion starts from the menu page's button; the confirm text is formatted with the
        // unit's name "Studio", and afterwards the list is empty, the user slot is gone and the
        // topic is dropped.
        int slot = register();
        SettingsActivity activity = openMenu();

        activity.findViewById(R.id.delete_profile_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.remove_profile_text, "Studio"), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.profile_removed), message());
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.profiles_title), title(activity));
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
        assertNull(DeviceRepository.getInstance().findUser(slot));
        assertFalse(FirebaseMessaging.getInstance().topics.contains(TOPIC));
    }

    @Test
    public void bluetoothOffIsPromptedAndTheItemRunsOnceItIsOn() throws Exception {
        // Disabled before opening, so the scheduler item prompts instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SettingsActivity activity = openMenu();
        tap(activity, R.id.options_list, 1);
        await(() -> dialogSays(activity.getString(R.string.turn_on_bluetooth)));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // The adapter must be on before the RESULT_OK arrives, since the pending item then runs
        // again and reaches the scheduler.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SchedulerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemWhoseUnitCannotBePairedEndsInConnectionLost() throws Exception {
        // With this flag false the pairing fails, so the item ends in a connection_lost dialog
        // with nothing started and no link left.
        unit.certifiedByCa = false;
        SettingsActivity activity = openMenu();
        tap(activity, R.id.options_list, 1);
        await(() -> dialogSays(activity.getString(R.string.connection_lost)));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isConnected());
    }

    @Test
    public void menuConfiguresTheUnitsWifiOverBluetooth() throws Exception {
        // The cloud offers firmware 5 to a unit at 3, which the sync check at the end relies on;
        // the TCP front is stopped in finally because tearDown only stops the cloud.
        cloud = bound(() -> new CloudServer().start(app));
        cloud.addMachine(unit);
        unit.firmware = 3;
        cloud.firmware = 5;
        TcpFront tcp = bound(() -> new TcpFront(unit).start());
        try {
            // A connected Wi-Fi network with SSID "home" is what the setup page prefills into its
            // SSID field.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            WifiInfo home = ShadowWifiInfo.newInstance();
            shadowOf(home).setSSID("home");
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(home);
            SettingsActivity activity = openMenu();
            tap(activity, R.id.options_list, 2);
            await(() -> title(activity).equals(activity.getString(R.string.configure_option_text)));

            assertEquals("home", ((EditText) activity.findViewById(R.id.input_ssid)).getText().toString());
            ((EditText) activity.findViewById(R.id.input_password)).setText("secret");
            activity.findViewById(R.id.connect_wifi_button).performClick();
            // A back press while setup runs leaves the page in place; the success dialog then
            // returns to the unit's menu, titled "Studio".
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.configure_option_text), title(activity));
            await(() -> dialogSays(activity.getString(R.string.prompt_setup_success)));
            press(DialogInterface.BUTTON_POSITIVE);

            assertEquals("Studio", title(activity));
            // The unit received the credentials over Bluetooth, and the stored device now carries
            // SSID, loopback IP, a machine id with a stored user, and the topic.
            assertEquals("home", unit.ssid);
            assertEquals("secret", unit.password);
            ClimaDevice stored = DeviceRepository.getInstance().findDevice(device);
            assertEquals("home", stored.getSsid());
            assertEquals("127.0.0.1", stored.getIpAddress());
            assertNotNull(DeviceRepository.getInstance().findUser(stored.getMachineId()));
            assertTrue(FirebaseMessaging.getInstance().topics.contains(TOPIC));

            // the unit's pages go on with the stored unit, its cloud slot included
            options(activity).findViewById(R.id.sync_profile_button).performClick();
            await(() -> dialogSays(activity.getString(R.string.update_available)));
        } finally {
            tcp.stop();
        }
    }

    @Test
    public void wifiPageLeavesSettingsWhenTheUnitsLinkDrops() throws Exception {
        onWifi(app, "home");
        SettingsActivity activity = openMenu();
        tap(activity, R.id.options_list, 2);
        await(() -> title(activity).equals(activity.getString(R.string.configure_option_text)));

        // Called directly to report a dropped Bluetooth link; the error dialog shows at once,
        // without waiting, and confirming it finishes settings.
        activity.onFailure(DeviceManager.ConnectionType.BLUETOOTH);
        assertTrue(dialogSays(activity.getString(R.string.error_disconnect)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void temperatureUnitPageChangesHowTheControlScreenShowsTemperatures() throws Exception {
        DeviceRepository.getInstance().enableUofs(app);
        // The control screen is built first so settings is opened from its account button as a
        // user would, with the intent it actually sends.
        ActivityController<DetailActivity> control = Robolectric.buildActivity(DetailActivity.class).setup();
        DetailActivity detail = control.get();
        // the unit's room temperature is 23.5: 24 in Celsius, 73 on the Fahrenheit table
        await(() -> shownTemperature(detail).equals(temperature(detail, "24", R.string.global_celsius)));

        detail.findViewById(R.id.detail_button_account).performClick();
        Intent settings = shadowOf(detail).getNextStartedActivity();
        // Pausing and stopping the control screen models leaving it, so restart().resume() later
        // re-reads the chosen unit.
        control.pause().stop();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        tap(activity, R.id.list_view, 2);
        assertEquals(activity.getString(R.string.temperature_selection), title(activity));
        // The temperature page's list is the first child of the details frame; item 1 is the one
        // that switches the display to Fahrenheit.
        ListView units = (ListView) ((ViewGroup) activity.findViewById(R.id.settings_details_frame)).getChildAt(0);
        units.performItemClick(null, 1, 0);
        activity.onBackPressed();
        idle();
        // The first back returns to the main page, the second finishes settings; its result code
        // is then delivered to the control screen by hand.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        shadowOf(detail).receiveResult(settings, shadowOf(activity).getResultCode(), null);
        control.restart().resume();
        await(() -> shownTemperature(detail).equals(temperature(detail, "73", R.string.global_fahrenheit)));
    }

    /**
     * The room temperature is shown in this view's text.
     */
    private static String shownTemperature(DetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.detail_power_off_text)).getText().toString();
    }

    /**
     * Builds the expected text with the screen's own format string, and Html.fromHtml strips its
     * markup so it compares with the plain shown text.
     */
    private static String temperature(DetailActivity detail, String value, int unit) {
        return Html.fromHtml(detail.getString(R.string.detail_set_temperature, value, detail.getString(unit))).toString();
    }
}
