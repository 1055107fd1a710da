/*
 * Drives SchedulerActivity, opened with a ClimaDevice extra, against a ClimateUnit subclass that
 * TcpFront serves on the loopback address. The subclass starts from a preset week in its schedule
 * bytes, records every command number it runs, and can refuse one chosen command. Tests can
 * therefore check what the activity sent, in what order, and how it reacts to a refused load or
 * save. The helpers open the screen and wait for getSlots, then click views and run the looper.
 * They also drive TimePickerDialogs, read and close alerts, and rebuild the 98-byte week from the
 * slots for comparison with the unit's bytes.
 */
package com.obtalor.olimpia.ui.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.await;
import static testing.Helpers.idle;
import static testing.Helpers.onWifi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import app.bytes.DeviceManager;
import app.bytes.ModeResources;
import app.bytes.ScheduleUtils;
import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.widget.SchedulerGraphWidget;
import model.SchedulerDay;
import model.SchedulerZone;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;
import util.DisplayUtils;

/** The weekly scheduler as the control screen opens it, on the stand-in unit over local Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest {

    /**
     * A subclass defined at the end of the file, which adds command recording and refusal to
     * ClimateUnit.
     */
    private final Unit unit = new Unit();
    private TcpFront front;
    private ActivityController<SchedulerActivity> controller;
    private SchedulerActivity activity;

    @Before
    public void unitOnHomeWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        onWifi(app, "Home");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a5a5a5a5a5a5a5a");
        // Sets the 24-hour format, so times read "06:30" and "18:00" in the assertions.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        DeviceRepository.getInstance().enableUofs(app);

        // Monday 06:30-08:15 in mode 1 at 21.5 and 18:00-22:00 in mode 3; Tuesday 07:00-09:00 in mode 0 at 19.0
        unit.zone(0, 0, 390, 495, 1, 215);
        unit.zone(0, 1, 1080, 1320, 3, 200);
        unit.zone(1, 0, 420, 540, 0, 190);
        // The front starts after the zones are written, so the first read of the week already
        // holds them.
        front = new TcpFront(unit).start();
    }

    @After
    public void closeAndStop() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        // DeviceManager is a singleton, so its connection is ended here before the front it talks
        // to is stopped.
        DeviceManager.getInstance().disconnect();
        front.stop();
    }

    @Test
    public void weekLoadsWithItsProgress() throws Exception {
        openWeek();

        // The first dialog ever shown is the load progress, and it must no longer be showing once
        // the week has arrived.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.scheduler_load), shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        // Command 0x58 must have reached the unit, and the week rebuilt from getSlots must equal
        // the unit's 98 bytes.
        assertTrue(unit.commands.contains(0x58));
        assertArrayEquals(unit.schedule, week(activity.getSlots()));
    }

    @Test
    public void chosenDayShowsOnTheGraphAndTheCards() throws Exception {
        openWeek();

        // Monday is day 0, the day shown after loading.
        assertEquals("Lunedì", text(R.id.scheduler_title));
        View first = activity.findViewById(R.id.scheduler_slot_1);
        assertEquals("Dalle 06:30", text(first, R.id.scheduler_start_time));
        assertEquals("Alle 08:15", text(first, R.id.scheduler_end_time));
        // The first zone's 215 tenths, which is 21.5, must show as "22°".
        assertEquals("22°", text(first, R.id.scheduler_temperature));
        ImageView mode = first.findViewById(R.id.scheduler_mode);
        assertEquals(ModeResources.getFanIcon(1), shadowOf(mode.getDrawable()).getCreatedFromResId());
        View second = activity.findViewById(R.id.scheduler_slot_2);
        assertEquals("Dalle 18:00", text(second, R.id.scheduler_start_time));
        // The second zone was written with mode 3 and 200 tenths, yet its card must show the
        // target_temperature text rather than a degree value.
        assertEquals(activity.getString(R.string.target_temperature), text(second, R.id.scheduler_temperature));

        // the axis, then one bar a zone, each where its start falls on the 24 hours
        SchedulerGraphWidget graph = activity.findViewById(R.id.scheduler_graph);
        // Drawing onto a real bitmap canvas lets ShadowCanvas record every rectangle the widget
        // draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Rectangle 0 is the axis; rectangles 1 and 2 are Monday's two zones.
        assertEquals(3, drawn.getRectPaintHistoryCount());
        float padding = DisplayUtils.dpToPx(activity, 30);
        float day = graph.getWidth() - 2 * padding;
        // The bar's left edge minus the padding, divided by the drawable width, gives the fraction
        // of the day. That is 390 / 1440 ≈ 0.271 for 06:30 and 1080 / 1440 = 0.75 for 18:00, each
        // within 0.001.
        assertEquals(390 / 1440f, (drawn.getDrawnRect(1).left - padding) / day, 0.001);
        assertEquals(1080 / 1440f, (drawn.getDrawnRect(2).left - padding) / day, 0.001);
    }

    @Test
    public void pickingAnotherDayShowsIt() throws Exception {
        openWeek();

        // Tuesday is day 1. Its single zone fills card 1, and card 2 shows its empty view.
        click(activity.findViewById(R.id.scheduleTuesdayText));

        assertEquals(1, activity.getSelectedDay());
        assertEquals("Martedì", text(R.id.scheduler_title));
        assertEquals("Dalle 07:00", text(activity.findViewById(R.id.scheduler_slot_1), R.id.scheduler_start_time));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduler_slot_2).findViewById(R.id.scheduler_slot_empty).getVisibility());
    }

    @Test
    public void zonesAreEditedWithTheTimePickers() throws Exception {
        openWeek();
        // Clicking the first card opens the zone editor, whose title names the day.
        click(activity.findViewById(R.id.scheduler_slot_card_1));
        assertEquals("Lunedì", text(R.id.toolbarTitle));
        View first = activity.findViewById(R.id.schedulerWidgetStart);
        View second = activity.findViewById(R.id.schedulerWidgetEnd);
        View save = activity.findViewById(R.id.saveSchedulerButton);

        // Saving these two picks must be refused with schedule_time_error. closeMessage reads that
        // message and closes the alert.
        pick(first.findViewById(R.id.num_7f0901c0), 6, 0);
        pick(second.findViewById(R.id.num_7f0901c3), 17, 0);
        click(save);
        assertEquals(activity.getString(R.string.schedule_time_error), closeMessage());

        // With 07:00 on the second widget's num_7f0901c0, the save is refused with
        // schedule_overlap_error instead.
        pick(second.findViewById(R.id.num_7f0901c0), 7, 0);
        click(save);
        assertEquals(activity.getString(R.string.schedule_overlap_error), closeMessage());

        // a zone may start where the other ends, whatever the milliseconds of the two picks
        TimePickerDialog secondStart = picker(second.findViewById(R.id.num_7f0901c0), 12, 0);
        TimePickerDialog firstEnd = picker(first.findViewById(R.id.num_7f0901c3), 12, 0);
        // Waits until the clock is within the first 100 ms of a second, then confirms the two
        // pickers 5 ms apart. Both confirmations fall in the same second, with the second one a
        // few milliseconds later.
        while (System.currentTimeMillis() % 1000 > 100)
            Thread.sleep(1);
        secondStart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(5);
        firstEnd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(save);

        // A successful save returns to SchedulerFragment. Both zones share 12:00, and the bottom
        // button now reads action_save.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings_details_frame) instanceof SchedulerFragment);
        assertEquals("Alle 12:00", text(activity.findViewById(R.id.scheduler_slot_1), R.id.scheduler_end_time));
        assertEquals("Dalle 12:00", text(activity.findViewById(R.id.scheduler_slot_2), R.id.scheduler_start_time));
        assertEquals("Alle 17:00", text(activity.findViewById(R.id.scheduler_slot_2), R.id.scheduler_end_time));
        assertEquals(activity.getString(R.string.action_save), text(R.id.btn_back_scheduler));
    }

    @Test
    public void zoneEndingBeforeItsStartIsRefusedWhenTheWeekWasReadTheDayBefore() throws Exception {
        openWeek();
        SchedulerZone monday = activity.getSlots().get(0).getFirstZone();
        // Moving the zone's start date back by 24 * 3600 * 1000 ms, one day, imitates a week read
        // the day before. The pick below must still be refused.
        monday.setStartDate(new Date(monday.getStartDate().getTime() - 24 * 3600 * 1000L));
        click(activity.findViewById(R.id.scheduler_slot_card_1));

        pick(activity.findViewById(R.id.schedulerWidgetStart).findViewById(R.id.num_7f0901c3), 6, 0);
        click(activity.findViewById(R.id.saveSchedulerButton));
        assertEquals(activity.getString(R.string.schedule_time_error), closeMessage());
    }

    @Test
    public void dayIsCopiedOntoTheChosenDays() throws Exception {
        openWeek();
        click(activity.findViewById(R.id.scheduler_slot_copy));
        // The copy screen's text must name the source day.
        assertTrue(text(R.id.copySchedulerText).contains("Lunedì"));

        // Days 2 and 4 are ticked. Thursday is toggled on and off inside the helper, so day 3 must
        // stay empty and day 1 must keep the loaded bytes 14..27.
        copyMondayOnto(2, 4);

        Map<Integer, SchedulerDay> slots = activity.getSlots();
        assertArrayEquals(slots.get(0).toBytes(), slots.get(2).toBytes());
        assertArrayEquals(slots.get(0).toBytes(), slots.get(4).toBytes());
        assertArrayEquals(Arrays.copyOfRange(unit.schedule, 14, 28), slots.get(1).toBytes());
        assertArrayEquals(ScheduleUtils.emptyBytes14(), slots.get(3).toBytes());
        assertEquals(activity.getString(R.string.action_save), text(R.id.btn_back_scheduler));
    }

    @Test
    public void savingSendsTheClockAndThenTheWeek() throws Exception {
        openWeek();
        click(activity.findViewById(R.id.scheduler_slot_copy));
        copyMondayOnto(6);
        // Cleared after loading and copying, so only the commands the save sends are recorded.
        unit.commands.clear();

        // With edits pending, btn_back_scheduler asks with scheduler_alert, and the positive
        // button then saves.
        click(activity.findViewById(R.id.btn_back_scheduler));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scheduler_alert), shadowOf(ask).getMessage());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        await(activity::isFinishing);

        // Exactly two commands must be sent, 0x56 followed by 0x59, and nothing else.
        assertEquals(Arrays.asList(0x56, 0x59), unit.commands);
        assertArrayEquals(week(activity.getSlots()), unit.schedule);
        // Monday's 14 bytes, copied onto Sunday (day 6), fill bytes 84..97 of the 98-byte week.
        assertArrayEquals(Arrays.copyOfRange(unit.schedule, 0, 14), Arrays.copyOfRange(unit.schedule, 84, 98));
        long now = System.currentTimeMillis();
        // The unit's clock must match local time in milliseconds, that is UTC now plus the zone
        // offset, within one minute.
        assertEquals(now + TimeZone.getDefault().getOffset(now), unit.clock, 60000);
    }

    @Test
    public void discardingSendsNothing() throws Exception {
        openWeek();
        // A copy of the unit's week, kept so that any write to it would show.
        byte[] before = unit.schedule.clone();
        click(activity.findViewById(R.id.scheduler_slot_copy));
        copyMondayOnto(6);
        unit.commands.clear();

        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scheduler_alert), shadowOf(ask).getMessage());
        // The negative button leaves without sending: no command reaches the unit and its week
        // stays as before.
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));

        assertTrue(activity.isFinishing());
        assertTrue(unit.commands.isEmpty());
        assertArrayEquals(before, unit.schedule);
    }

    @Test
    public void loadErrorShowsItsMessageAndLeaves() throws Exception {
        // The unit answers command 0x58 with its refusal bytes, so the load fails.
        unit.refused = 0x58;
        open();
        // Waits for an alert that is not the progress dialog, which is itself an AlertDialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals(activity.getString(R.string.scheduler_sync_error), closeMessage());
        assertTrue(activity.isFinishing());
        // The load progress, the first dialog shown, must be closed as well.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void saveErrorShowsItsMessageAndKeepsTheEdits() throws Exception {
        // Refusing only 0x59 lets the load succeed but makes the save fail.
        unit.refused = 0x59;
        openWeek();
        byte[] before = unit.schedule.clone();
        click(activity.findViewById(R.id.scheduler_slot_copy));
        copyMondayOnto(6);

        click(activity.findViewById(R.id.btn_back_scheduler));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits until the command has been sent and an alert other than the progress dialog is
        // showing.
        await(() -> unit.commands.contains(0x59) && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals(activity.getString(R.string.scheduler_save_error), closeMessage());
        assertFalse(activity.isFinishing());
        // The activity stays open with its edits still pending, and the unit's week is unchanged.
        assertTrue(activity.hasChanges());
        assertArrayEquals(before, unit.schedule);
    }

    /** Starts the scheduler with the intent the control screen's openScheduler builds. */
    private void open() {
        // The device carries the unit's serial and name, the "Home" SSID from setUp and the
        // loopback address. It is added to DeviceRepository before the activity reads the
        // "extra-clima" extra.
        ClimaDevice device = new ClimaDevice("C4:7F:51:00:12:34", unit.serial, unit.name, 0);
        device.setSsid("Home");
        device.setIpAddress("127.0.0.1");
        DeviceRepository.getInstance().addDevice(device);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra-clima", device);
        intent.putExtras(bundle);
        controller = Robolectric.buildActivity(SchedulerActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openWeek() throws InterruptedException {
        open();
        // getSlots stays null until the week has been read; idle then runs the UI updates that
        // were posted.
        await(() -> activity.getSlots() != null);
        idle();
    }

    /** In the copy screen: ticks the days, ticks Thursday on and off again, and copies. */
    private void copyMondayOnto(int... days) {
        // Day boxes sit at even child indexes of the first row, at day * 2, so child 6 is day 3,
        // Thursday. It is clicked twice, so it ends unticked.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.daysWidget)).getChildAt(0);
        for (int day : days)
            click(row.getChildAt(day * 2));
        click(row.getChildAt(6));
        click(row.getChildAt(6));
        click(activity.findViewById(R.id.copySchedulerButton));
    }

    private void pick(View time, int hour, int minute) {
        click(picker(time, hour, minute).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private TimePickerDialog picker(View time, int hour, int minute) {
        click(time);
        // Clicking the time view opens a TimePickerDialog, which becomes the newest dialog.
        // updateTime sets the time without confirming it, so callers choose when to press the
        // positive button.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        return picker;
    }

    private String closeMessage() {
        // Reads the newest alert's message and closes the alert with its positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return message;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // Every click is followed by a looper run, so the dialogs and fragment changes it causes
        // are in place before the next step.
        view.performClick();
        idle();
    }

    private static byte[] week(Map<Integer, SchedulerDay> slots) {
        // Writes 14 bytes per day for days 0..6, giving the same 98-byte layout as unit.schedule.
        // Every day must be present in slots, or this throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int day = 0; day < 7; day++)
            out.write(slots.get(day).toBytes(), 0, 14);
        return out.toByteArray();
    }

    /** The stand-in unit, noting the commands it runs; it refuses the one command it is told to. */
    private static class Unit extends ClimateUnit {
        /**
         * Commands may be recorded on a thread other than the test's. The list is therefore
         * copy-on-write and refused is volatile, so each write is visible to the test's polling.
         */
        final List<Integer> commands = new CopyOnWriteArrayList<>();
        volatile int refused;

        Unit() {
            super("100234", "Living room");
        }

        /**
         * Packs one zone into 7 bytes, low byte first: start minute, end minute, mode, then
         * temperature in tenths. Day 0, zone 0 with 390..495, mode 1 and 215 gives 0x86 0x01 0xEF
         * 0x01 0x01 0xD7 0x00 at offset 0. In general, zone i of day d lands at d * 14 + i * 7.
         */
        void zone(int day, int index, int start, int end, int mode, int tenths) {
            byte[] zone = {(byte) start, (byte) (start >> 8), (byte) end, (byte) (end >> 8), (byte) mode, (byte) tenths, (byte) (tenths >> 8)};
            System.arraycopy(zone, 0, schedule, day * 14 + index * 7, 7);
        }

        @Override
        public synchronized byte[] command(int cmd, byte[] in) {
            // Every command is noted, refused ones too. A refused command returns the bytes 1, 0
            // instead of reaching ClimateUnit.
            commands.add(cmd);
            return cmd == refused ? new byte[]{1, 0} : super.command(cmd, in);
        }
    }
}
