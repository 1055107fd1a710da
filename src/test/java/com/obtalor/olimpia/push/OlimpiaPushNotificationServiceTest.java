/*
 * Drives OlimpiaPushNotificationService under Robolectric with intents shaped like incoming
 * messages. It checks what an alarm push does depending on whether the app is in the background or
 * in front. Before each test, two units are added to DeviceRepository, the kitchen unit is
 * selected, and one topic per unit is subscribed. push looks up the unit name in the repository,
 * so it relies on that setup. In the background, a push marks the bell, posts one notification on
 * a channel, and a tap on it opens DetailActivity on the pushed unit. In front, with a local
 * CloudServer, the push shows the alarm on the open control screen and posts nothing.
 */
package com.obtalor.olimpia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.idle;
import static testing.Helpers.register;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.channel.RequestManager;
import app.model.ClimaDevice;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.DetailActivity;
import stubs.cloud.CloudServer;
import stubs.unit.ClimateUnit;

@RunWith(RobolectricTestRunner.class)
public class OlimpiaPushNotificationServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The serial and name are reused by the setup, by the pushes, and by the checks on the
     * notification title and the detail screen.
     */
    private final ClimateUnit unit = new ClimateUnit("100234", "Soggiorno");
    /**
     * Kept in a field so that closeDetail can tear down whichever activity a test built.
     */
    private ActivityController<DetailActivity> detail;

    @Before
    public void installUnits() {
        ClimaDevice kitchen = new ClimaDevice("C4:7F:51:00:11:11", "100111", "Cucina", -60);
        DeviceRepository.getInstance().addDevice(kitchen);
        DeviceRepository.getInstance().addDevice(new ClimaDevice("C4:7F:51:00:12:34", unit.serial, unit.name, -60));
        // The kitchen unit is selected, so the background push concerns a unit other than the
        // selected one.
        DeviceRepository.getInstance().selectDevice(kitchen);
        // as the installation does once the unit is on the cloud
        FirebaseMessaging.getInstance().subscribeToTopic("U_100111_AND");
        FirebaseMessaging.getInstance().subscribeToTopic("U_" + unit.serial + "_AND");
    }

    @After
    public void closeDetail() {
        // The null check covers tests that never open the detail screen.
        if (detail != null)
            detail.pause().stop().destroy();
    }

    @Test
    public void pushInTheBackgroundMarksTheBellAndPostsANotificationThatOpensTheUnit() {
        // With the process reported as cached, the service sees the app as not in front.
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        push(unit.serial, "12");

        // The flag is read through the context, so it does not depend on the repository instance.
        assertTrue(DeviceRepository.isAlarmEnabled(context));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // targetSdk 34: without a channel Android drops it
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Allarme su Soggiorno", shadowOf(notification).getContentTitle().toString());
        assertEquals("Allarme 12: ", shadowOf(notification).getContentText().toString());

        try {
            // Sends the PendingIntent as a tap would. Any failure to send is turned into a test
            // failure.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Robolectric records the started activity instead of launching it, so the activity is
        // built here from that very intent.
        Intent tapped = shadowOf(context).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), tapped.getComponent().getClassName());
        detail = Robolectric.buildActivity(DetailActivity.class, tapped).setup();
        idle();
        // The screen shows "Soggiorno" and not the selected kitchen unit, so the tap opened the
        // unit the push named.
        assertEquals("Soggiorno", ((TextView) detail.get().findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void pushInFrontShowsTheAlarmOnTheControlScreen() throws Exception {
        // start returns the running server, so machines can be added to it right away.
        CloudServer cloud = new CloudServer().start(context);
        try {
            // the unit is on and reached through the cloud: Bluetooth off, its Wi-Fi not the phone's
            unit.state[0] |= (byte) 0x80;
            ClimaDevice device = DeviceRepository.getInstance().findDeviceBySerial(unit.serial);
            // The id the cloud assigns is stored both on the device and in the repository. The
            // user saved next is the one registered for this unit.
            device.setMachineId(cloud.addMachine(unit));
            DeviceRepository.getInstance().setDeviceMachineId(device, device.getMachineId());
            DeviceRepository.getInstance().saveUser(register(unit));
            DeviceRepository.getInstance().selectDevice(device);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
            // Now reported in front, so the pushes below should update the screen and post
            // nothing.
            appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

            detail = Robolectric.buildActivity(DetailActivity.class).setup();
            // Polls every 100 ms until RequestManager reports a connection, so the alarm check
            // starts from a connected screen.
            await(Duration.ofMillis(100), () -> RequestManager.getInstance().isConnected());
            View alarm = detail.get().findViewById(R.id.detail_error_alarm);
            // The alarm view is hidden before the push, so VISIBLE afterwards can only come from
            // the push.
            assertEquals(View.GONE, alarm.getVisibility());

            push(unit.serial, "12");
            idle();

            assertEquals(View.VISIBLE, alarm.getVisibility());
            assertFalse(detail.get().findViewById(R.id.detail_power_button).isEnabled());

            // an alarm of a unit not shown marks the bell
            ImageView bell = detail.get().findViewById(R.id.detail_notification_button);
            assertEquals(R.drawable.ic_action_notification_disable, shadowOf(bell.getDrawable()).getCreatedFromResId());
            // This push is for the kitchen unit, not the one on screen. It must only switch the
            // bell from the disabled drawable to the enabled one.
            push("100111", "7");
            idle();
            assertEquals(R.drawable.ic_action_notification, shadowOf(bell.getDrawable()).getCreatedFromResId());
            // in front, nothing is posted
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            cloud.stop();
        }
    }

    @Test
    public void newTokenIsTakenFromTheInstanceId() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "f9Xk2:APA91b");
        Robolectric.buildService(OlimpiaPushNotificationService.class, token).create().startCommand(0, 1);

        // The service's first log line under its tag shows that the token intent was handled.
        assertEquals("Refreshed token", ShadowLog.getLogsForTag("OlimpiaPushNotificationService").get(0).msg);
    }

    /** A push as the messaging library hands it to the service: the data as string extras. */
    private void push(String serial, String alarm) {
        // The from extra names the same topic the setup subscribed to, so serial decides which
        // unit the push is for.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/U_" + serial + "_AND")
                .putExtra("alarm", alarm)
                .putExtra("name", DeviceRepository.getInstance().findDeviceBySerial(serial).getName())
                .putExtra("serial", serial);
        // create followed by startCommand runs the service as for one delivered message. Each push
        // builds a fresh service.
        Robolectric.buildService(OlimpiaPushNotificationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Sets the importance of the app's own process as ActivityManager reports it.
     */
    private void appIs(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = importance;
        // The process list is replaced by this single entry, which is what the service's
        // foreground check reads.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
