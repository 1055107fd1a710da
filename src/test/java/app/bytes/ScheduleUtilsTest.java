/*
 * Checks ScheduleUtils' weekly schedule codec. A 98-byte week of empty slots with one zone written
 * in is parsed into days and zones, read back as minutes and degrees, and re-encoded byte for
 * byte. It also shows that sameSchedule treats a week that was never loaded, or one missing a day,
 * as different.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import model.SchedulerDay;
import model.SchedulerZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleUtilsTest {

    @Test
    public void weekBytesReadAndWrittenBack() {
        // 98 bytes are 14 slots of 7; parseSchedule yields 7 days, so each day owns two slots, 14
        // bytes.
        byte[] week = new byte[98];
        for (int i = 0; i < 14; i++) {
            // Every slot starts as the empty pattern, so only the slot written below parses as a
            // zone.
            System.arraycopy(ScheduleUtils.emptyBytes7(), 0, week, i * 7, 7);
        }
        // day 2, first zone: 06:30-08:15, mode 1, 21.5 degrees
        byte[] zone = {(byte) 0x86, 0x01, (byte) 0xEF, 0x01, 0x01, (byte) 0xD7, 0x00};
        // Offset 28 is day 2 times 14 bytes, the first slot of day 2.
        System.arraycopy(zone, 0, week, 28, 7);

        Map<Integer, SchedulerDay> schedule = ScheduleUtils.parseSchedule(week);

        assertEquals(7, schedule.size());
        SchedulerZone first = schedule.get(2).getFirstZone();
        // 390 minutes is 6 × 60 + 30, and 495 is 8 × 60 + 15.
        assertEquals(390, ScheduleUtils.dateToMinutes(first.getStartDate()));
        assertEquals(495, ScheduleUtils.dateToMinutes(first.getEndDate()));
        assertEquals(21.5, first.getTemperature(), 0.001);
        // Day 2's second slot is still empty and parses to no zone, as does all of day 0.
        assertNull(schedule.get(2).getSecondZone());
        assertNull(schedule.get(0).getFirstZone());
        byte[] expected = new byte[14];
        System.arraycopy(week, 28, expected, 0, 14);
        // toBytes must give back day 2's 14 bytes exactly, the empty second slot included.
        assertArrayEquals(expected, schedule.get(2).toBytes());
        // the resource package linked by aapt is loaded
        assertEquals("Olimpia", RuntimeEnvironment.getApplication().getString(com.obtalor.olimpia.R.string.app_name));
    }

    @Test
    public void weekNotLoadedOrMissingADayIsNotTheSame() {
        byte[] empty = new byte[98];
        // -1 sets every byte to 0xFF.
        Arrays.fill(empty, (byte) -1);
        Map<Integer, SchedulerDay> week = ScheduleUtils.parseSchedule(empty);
        // Working on a copy leaves week whole when day 3 is removed.
        Map<Integer, SchedulerDay> partial = ScheduleUtils.copySchedule(week);
        partial.remove(3);

        // No schedule and a loaded one differ, and so does a week missing one day.
        assertFalse(ScheduleUtils.sameSchedule(null, week));
        assertFalse(ScheduleUtils.sameSchedule(partial, week));
    }
}
