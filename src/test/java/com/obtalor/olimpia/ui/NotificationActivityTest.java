/*
 * Checks the alarm list against a cloud server started before and stopped after each test. With a
 * registered unit the list shows alarms newest first, ten per page with a load button in the
 * footer; a refresh goes back to the first page, and alarms count as new until the list has been
 * seen once. With no unit in the cloud a dialog says so and the activity finishes. rows counts
 * only the wrapped adapter, so the footer never counts.
 */
package com.obtalor.olimpia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Helpers.await;
import static testing.Helpers.idle;
import static testing.Helpers.register;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import stubs.cloud.CloudServer;
import stubs.unit.ClimateUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ClimateUnit unit = new ClimateUnit("100234", "Soggiorno");
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer().start(context);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void bellListsTheAlarmsPageByPageAndClearsTheMark() {
        int machineId = cloud.addMachine(unit);
        // Twelve alarms, numbered 1 to 12, for the unit's cloud machine.
        for (int alarm = 1; alarm <= 12; alarm++)
            cloud.addNotification(machineId, alarm);
        // the unit as the installation stores it once it is registered in the cloud
        ClimaDevice device = new ClimaDevice("C4:7F:51:00:12:34", unit.serial, unit.name, -60);
        // The device gets the same machine id and register gives the user, so the activity can
        // query the alarms.
        device.setMachineId(machineId);
        DeviceRepository.getInstance().addDevice(device);
        DeviceRepository.getInstance().saveUser(register(unit));
        // Set so the test can check that opening the list clears the flag.
        DeviceRepository.setAlarmEnabled(context, true);

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The first page holds 10 of the 12, so the footer sits at adapter position 10.
        await(() -> rows(list) == 10);
        View footer = list.getAdapter().getView(10, null, list);

        // newest first, each row new since the list was never seen
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Soggiorno", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Allarme 12: ", ((TextView) row.findViewById(R.id.text_alarm)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.status).getVisibility());
        assertFalse(DeviceRepository.isAlarmEnabled(context));
        assertEquals(View.VISIBLE, footer.getVisibility());

        footer.findViewById(R.id.load_button).performClick();
        // Load fetches the remaining 2 (10 + 2 = 12), and the footer hides with nothing left to
        // load.
        await(() -> rows(list) == 12);
        assertEquals(View.INVISIBLE, footer.getVisibility());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        await(() -> rows(list) == 10);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // seen once: opened again, the same alarms are no longer new
        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView seen = again.findViewById(R.id.list_view);
        await(() -> rows(seen) == 10);
        // The top row's status mark is now invisible.
        assertEquals(View.INVISIBLE, seen.getAdapter().getView(0, null, seen).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void withNoUnitInTheCloudItSaysSoAndLeaves() {
        // installed on the home Wi-Fi, but never registered in the cloud
        ClimaDevice device = new ClimaDevice("C4:7F:51:00:12:34", unit.serial, unit.name, -60);
        device.setSsid("home");
        device.setIpAddress("192.168.1.20");
        DeviceRepository.getInstance().addDevice(device);

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        idle();
        // The activity shows register_required in an AlertDialog, and its positive button finishes
        // the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(R.string.register_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static int rows(ListView list) {
        // The footer makes the list's adapter a HeaderViewListAdapter; counting the wrapped
        // adapter leaves the footer out.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }
}
