/*
 * Drives SettingsActivity under Robolectric through its top-level pages (main list, about link,
 * units list and a unit's menu) with list taps, dialog buttons and back presses, then checks
 * titles, list sizes, started intents and results. The static helpers are package-visible so
 * UnitSettingsTest reuses them, and those that trigger work end with idle() so the next assertion
 * sees the settled screen. Data crosses pages and activities through the DeviceRepository
 * singleton, which a test fills before it opens the activity.
 */
package com.obtalor.olimpia.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.installation.InstallationActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings pages that need no unit: driven by taps and back, as the account button opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup() runs the whole create-to-resume lifecycle, and the idle() after it lets work posted
     * during startup finish before the first assertion.
     */
    static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The click passes a null view and id 0, so only the zero-based position reaches the list's
     * listener; position 0 on the main list is the units page.
     */
    static void tap(Activity activity, int list, int position) {
        ListView view = activity.findViewById(list);
        view.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Every page writes its name into the same header view, so one lookup tells which page is
     * showing.
     */
    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.settings_title)).getText().toString();
    }

    /**
     * Reads the most recently built dialog; if none has been built yet, getLatestAlertDialog
     * returns null and this throws.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The button is a DialogInterface.BUTTON_* constant; idling after the click lets the dismissal
     * and any follow-up dialog appear before the caller checks message().
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void mainPageListsUnitsAboutAndTemperatureUnitWithTheAppVersion() {
        SettingsActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view);

        // Exactly three rows in this order; a new row shifts every position that tap() callers
        // rely on.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.profiles_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.about_label), list.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.temperature_selection), list.getAdapter().getItem(2));
        assertEquals(activity.getString(R.string.slug_label, "1.0"), ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals(activity.getString(R.string.more_label), title(activity));
    }

    /**
     * First tap: nothing resolves the view intent, so a not_found dialog shows and no activity
     * starts; registering a resolver then makes the second tap start it.
     */
    @Test
    public void aboutOpensTheAppLinkOrSaysItCannot() {
        SettingsActivity activity = open();
        tap(activity, R.id.list_view, 1);
        assertEquals(activity.getString(R.string.not_found), message());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The registered intent must carry the same action and URI as the one the activity builds,
        // or the package manager still finds no match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        tap(activity, R.id.list_view, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void unitsPageListsStoredUnitsAddsOneThroughTheInstallationAndOpensAUnitsMenu() {
        DeviceRepository repository = DeviceRepository.getInstance();
        // Stored before open() so the units page lists exactly one row.
        repository.addDevice(new ClimaDevice("00:11:22:AA:BB:01", "10000001", "Kitchen", -60));
        SettingsActivity activity = open();
        tap(activity, R.id.list_view, 0);
        assertEquals(activity.getString(R.string.profiles_title), title(activity));
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());

        // the installation, opened from here, stores the new unit and hands it back
        activity.findViewById(R.id.add_profile_button).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallationActivity.class.getName(), install.getComponent().getClassName());
        assertTrue(install.getBooleanExtra("Extra-from-settings", false));
        // Building from the captured intent gives the installation the same extras settings sent
        // it.
        InstallationActivity installation = Robolectric.buildActivity(InstallationActivity.class, install).setup().get();
        ClimaDevice added = new ClimaDevice("00:11:22:AA:BB:02", "10000002", "Studio", -60);
        repository.addDevice(added);
        installation.setDevice(added);
        installation.finishInstallation();
        // Advancing the main looper's clock by two seconds lets any delayed work from
        // finishInstallation run; before that the installation is not yet finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(installation.isFinishing());
        // The result is handed back by hand with the installation's own code and intent; settings
        // then selects the added unit and finishes itself.
        shadowOf(activity).receiveResult(install, shadowOf(installation).getResultCode(), shadowOf(installation).getResultIntent());
        idle();
        assertEquals(added, repository.getSelectedDevice());
        assertTrue(activity.isFinishing());

        // the list again, now with both units: the second opens its menu
        activity = open();
        tap(activity, R.id.list_view, 0);
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
        // Position 1 is the second stored unit, so its menu is titled "Studio" and has four
        // options.
        tap(activity, R.id.list_view, 1);
        assertEquals("Studio", title(activity));
        assertEquals(added, activity.getTarget());
        assertEquals(4, ((ListView) activity.findViewById(R.id.options_list)).getAdapter().getCount());
    }

    /**
     * Pages stack main, units, unit menu; each back pops one page, and only a back on the main
     * page finishes with RESULT_OK.
     */
    @Test
    public void backWalksThePagesAndLeavesFromTheLast() {
        DeviceRepository.getInstance().addDevice(new ClimaDevice("00:11:22:AA:BB:01", "10000001", "Kitchen", -60));
        SettingsActivity activity = open();
        tap(activity, R.id.list_view, 0);
        tap(activity, R.id.list_view, 0);
        assertEquals("Kitchen", title(activity));

        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.profiles_title), title(activity));
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.more_label), title(activity));
        assertFalse(activity.isFinishing());
        // No idle() here: finish() marks the activity as finishing at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
