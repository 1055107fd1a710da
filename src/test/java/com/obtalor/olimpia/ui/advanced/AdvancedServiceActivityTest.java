/*
 * Opens AdvancedServiceActivity with a ClimaDevice extra aimed at a ClimateUnit that TcpFront
 * serves on the loopback address, then drives it through its PIN screen and into its tabs. Each
 * test seeds the unit's settings or parameters and opens the activity. Most tests then wait until
 * RequestManager's stored sessions hold the unit's serial and enter the PIN. Rows are read through
 * the list adapters and alerts through Robolectric's dialog shadows. The helpers find views
 * through the fragment on R.id.screen, whose child fragments are the tabs in order, and every
 * interaction ends by running the main looper. tearDown closes the activity, then the
 * RequestManager connection, then the front.
 */
package com.obtalor.olimpia.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.bound;
import static testing.Helpers.idle;
import static testing.Helpers.onWifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtalor.olimpia.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui.settings.PinEntryFragment;
import app.ui.settings.TabbedPagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

/**
 * The service menu, started as the unit options page starts it, against the stand-in unit over
 * local Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedServiceActivityTest {

    /**
     * Used both for the phone's Wi-Fi in setUp and for the device's stored SSID in open, so the
     * two always match.
     */
    private static final String SSID = "Casa";
    /**
     * The one entry that opens the tabs; onlyTheServicePinOpensTheTabs checks that a four-digit
     * entry and a different eight-digit entry are both refused.
     */
    private static final String SERVICE_PIN = "01234567";

    /**
     * Shared with the front, which serves it. Tests change its settings map and parameters array,
     * the data the lists must show, before or while the activity runs.
     */
    private final ClimateUnit unit = new ClimateUnit("4711", "Salotto");
    private TcpFront front;
    /**
     * locks sets this to null after closing its own activity, and tearDown checks for null so that
     * activity is not closed twice.
     */
    private ActivityController<AdvancedServiceActivity> controller;
    private AdvancedServiceActivity activity;

    @Before
    public void setUp() throws Exception {
        front = bound(() -> new TcpFront(unit).start());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Bluetooth is switched off, so the only radio left on is Wi-Fi, which onWifi reports as
        // connected to SSID.
        BluetoothAdapter.getDefaultAdapter().disable();
        onWifi(app, SSID);
        // Pins the secure ANDROID_ID setting to one fixed value, so every run starts from the same
        // one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // the stored sessions, which the pairing adds to once it is confirmed, are this test's
        RequestManager.getInstance().getUserData().init(app);
    }

    @After
    public void tearDown() throws Exception {
        // If a test ran locks, its activity is already closed and controller is null. Otherwise
        // the activity is paused, stopped and destroyed before the connection it used is dropped.
        if (controller != null)
            controller.pause().stop().destroy();
        // RequestManager is a singleton shared by every test, so its connection is ended here,
        // before the front it talks to is stopped.
        RequestManager.getInstance().disconnect();
        front.stop();
    }

    @Test
    public void onlyTheServicePinOpensTheTabs() throws Exception {
        open(0);

        // Four digits is shorter than SERVICE_PIN's eight and draws the first expected message.
        // dialogMessage also dismisses that alert, so the next entry's alert is the newest one.
        enterPin("0123");
        assertEquals(activity.getString(2131755155), dialogMessage());
        // This entry has the right length but the wrong digits and draws a different message. The
        // PIN fragment must still be on R.id.screen afterwards.
        enterPin("76543210");
        assertEquals(activity.getString(2131755163), dialogMessage());
        assertTrue(screen() instanceof PinEntryFragment);

        enterPin(SERVICE_PIN);
        assertTrue(screen() instanceof TabbedPagerFragment);
    }

    @Test
    public void settingsTabListsTheUnitsSettingsAndRefreshesOnPull() throws Exception {
        // Seeded before the activity opens, so the first load of the settings tab shows exactly
        // these two rows, each as name then value.
        unit.settings.put("Ore di lavoro", "1200");
        unit.settings.put("Versione", "3.1");
        open(0);
        // Waits until RequestManager's user data holds a session for the target's serial, so the
        // tab's first load runs against a paired unit.
        await(this::paired);
        enterPin(SERVICE_PIN);

        // Tab 0 is the first child fragment of the tabbed screen. Its list fills asynchronously,
        // so the count is polled with await rather than read once.
        ListView list = list(0);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ore di lavoro 1200", row(list, 0));
        assertEquals("Versione 3.1", row(list, 1));

        // Added after the first load, so the row shows up only if the pull triggers a new read;
        // its expected position is 2.
        unit.settings.put("Allarmi", "2");
        // The list's parent is the SwipeRefreshLayout. pull asserts that the spinner shows and
        // then ends the spinner's animation itself.
        pull((SwipeRefreshLayout) list.getParent());
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Allarmi 2", row(list, 2));
    }

    @Test
    public void parametersTabListsTheUnitsParameters() throws Exception {
        // Index 1 is the second of the 48 parameters, so its row must show 30.
        unit.parameters[1] = 30;
        ListView list = openParameters();

        // The names come from a string array resource, indexed like the unit's parameters array.
        String[] names = activity.getResources().getStringArray(2130903046);
        assertEquals(names[1] + " 30", row(list, 1));
        // Row 47 is the last of the 48 and is never set by this test; row builds its view straight
        // from the adapter, so it is checked even if the ListView never laid it out.
        assertEquals(names[47] + " 0", row(list, 47));
    }

    @Test
    public void parameterValueOutsideItsRangeIsRefusedAndOneInsideIsSent() throws Exception {
        unit.parameters[1] = 30;
        ListView list = openParameters();

        // the second parameter runs from 25 to 45
        editParameter(list, 1, "46");
        // 46 is one above that range, so an alert must show and the unit must still hold 30, which
        // proves no value was sent.
        assertEquals(activity.getString(2131755154), dialogMessage());
        assertEquals(30, unit.parameters[1]);

        editParameter(list, 1, "44");
        // 44 lies inside 25..45. The wait needs both the unit's stored value and the row's text to
        // show 44, so it checks the send and the list refresh together.
        await(() -> unit.parameters[1] == 44 && row(list, 1).endsWith(" 44"));
    }

    @Test
    public void tabsLockAsTheUnitsProtocolSays() throws Exception {
        // 0: tabs and swipe; 1: neither; anything else: swipe only
        assertEquals("[true, true]", locks(0));
        assertEquals("[false, false]", locks(1));
        assertEquals("[false, true]", locks(2));
    }

    @Test
    public void lostUnitShowsTheErrorAndLeavesTheMenu() throws Exception {
        unit.settings.put("Versione", "3.1");
        open(0);
        await(this::paired);
        enterPin(SERVICE_PIN);
        await(() -> list(0).getAdapter().getCount() == 1);
        // Stopping the front while the menu is open cuts off the unit after the settings tab has
        // loaded once.
        front.stop();

        // The alert appears only once the activity notices the lost connection, so the test polls
        // for an exact AlertDialog with the connection_error message.
        await(() -> latestDialog() != null && activity.getString(R.string.connection_error).equals(message(latestDialog())));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Pressing the positive button must finish the activity with RESULT_CANCELED and a result
        // intent whose "back-key" extra is true.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("back-key", false));
    }

    /** Whether a tap on the second tab, and a swipe, reach it, for a unit of that protocol state. */
    private String locks(int protocolVersion) throws Exception {
        // This helper does not wait for pairing, because it measures only how the pager handles a
        // tap and a swipe.
        open(protocolVersion);
        enterPin(SERVICE_PIN);
        ViewPager pager = screen().getView().findViewById(2131296589);
        // The first boolean records whether a tap on the second tab's view moved the pager to page
        // 1.
        tap(tabs().getTabAt(1).view);
        boolean tapped = pager.getCurrentItem() == 1;
        // The pager returns to page 0 without animation, so the swipe starts from the first page
        // whatever the tap did.
        pager.setCurrentItem(0, false);
        // The finger moves 250 px to the left, the direction that brings in the next page.
        drag(pager, -250, 0);
        boolean swiped = pager.getCurrentItem() == 1;
        // Each call opens its own activity, so this one is closed and its connection dropped here,
        // letting the next call start fresh. Nulling controller makes tearDown skip it. For
        // example, locks(2) yields "[false, true]".
        controller.pause().stop().destroy();
        controller = null;
        RequestManager.getInstance().disconnect();
        return List.of(tapped, swiped).toString();
    }

    private void open(int protocolVersion) throws Exception {
        // Both identifiers are the serial 4711, matching the ClimateUnit the front serves.
        ClimaDevice device = new ClimaDevice("4711", "4711", "Salotto", 0);
        device.setSsid(SSID);
        device.setIpAddress("127.0.0.1");
        device.setProtocolVersion(protocolVersion);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvancedServiceActivity.class);
        intent.putExtra("Extra-clima", device);
        // setup() carries the activity through create, start and resume before any test touches
        // its views.
        controller = Robolectric.buildActivity(AdvancedServiceActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The parameters tab, behind the service PIN, once it lists the unit's 48 parameters. */
    private ListView openParameters() throws Exception {
        open(0);
        await(this::paired);
        enterPin(SERVICE_PIN);
        tap(tabs().getTabAt(1).view);
        ListView list = list(1);
        await(() -> list.getAdapter().getCount() == 48);
        return list;
    }

    private boolean paired() {
        // The session store is queried with the target serial's bytes in the platform default
        // charset.
        return RequestManager.getInstance().getUserData().hasSession(activity.getTarget().getSerialNumber().getBytes());
    }

    private void enterPin(String pin) {
        // The EditText's text is replaced, the second view is clicked, and then the looper runs,
        // so any alert the entry raises is already showing.
        EditText field = activity.findViewById(2131296489);
        field.setText(pin);
        activity.findViewById(2131296607).performClick();
        idle();
    }

    private void editParameter(ListView list, int position, String value) {
        // An item click with no row view must add a DialogFragment tagged "parameter-dialog" to
        // tab 1's child fragments.
        list.performItemClick(null, position, 0);
        idle();
        Fragment tab = tab(1);
        // This editor is an androidx AlertDialog, which latestDialog's exact class check ignores.
        // As a result, the alert raised by a refused value is still found as the newest one.
        Dialog dialog = ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag("parameter-dialog")).getDialog();
        ((EditText) dialog.findViewById(2131296593)).setText(value);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    private TabLayout tabs() {
        return screen().getView().findViewById(2131296716);
    }

    private Fragment tab(int position) {
        // Tabs are found by their position among the child fragments, so this relies on the
        // pager's fragments being kept in tab order.
        return screen().getChildFragmentManager().getFragments().get(position);
    }

    private ListView list(int position) {
        return tab(position).getView().findViewById(2131296515);
    }

    /** The row's two texts, as its binder shows them. */
    private static String row(ListView list, int position) {
        // Passing a null convertView makes the adapter inflate and bind a new row on every call.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text_name)).getText() + " " + ((TextView) row.findViewById(R.id.text_body)).getText();
    }

    private static Dialog latestDialog() {
        List<Dialog> shown = new ArrayList<>();
        // Only dialogs whose class is exactly android.app.AlertDialog and that are still showing
        // count. Subclasses such as ProgressDialog are skipped, and so is the androidx dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.getClass() == AlertDialog.class && dialog.isShowing())
                shown.add(dialog);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String message(Dialog dialog) {
        // String.valueOf turns a missing message into "null" instead of throwing, so the assertion
        // reports a plain mismatch.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** The message of the alert on top, which is then closed. */
    private static String dialogMessage() {
        Dialog dialog = latestDialog();
        assertNotNull("no alert shown", dialog);
        String message = message(dialog);
        // The alert is dismissed so that the next latestDialog call cannot return it again.
        dialog.dismiss();
        return message;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a down and an up event at (5, 5) inside the view, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** A finger moved across the view by dx, dy in small steps, from near its middle top. */
    private static void drag(View view, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        // The finger starts at the view's horizontal middle, 10 px below its top.
        float x = view.getWidth() / 2f, y = 10;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Makes ten moves, each covering a tenth of the distance, 10 ms apart. For dx -250 the
        // finger moves 25 px left per step and is 250 px left at step 10; the up event follows at
        // 110 ms.
        for (int step = 1; step <= 10; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10f, y + dy * step / 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One simulated second on the main looper lets scrolling and the spinner settle before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Pulls the list down until its spinner shows. A device tells the spinner that its animation
     * ended while drawing a frame, which Robolectric does not do: the test does it in its place.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        drag(layout, 0, 300);
        assertTrue(layout.isRefreshing());
        // Every child other than the list gets onAnimationEnd, called through reflection because
        // that method is protected on View.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (!(layout.getChildAt(i) instanceof ListView)) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(layout.getChildAt(i));
            }
    }
}
