/*
 * Helpers for weekly schedules kept as maps keyed 0 to 6, each day holding up to two zones. They
 * convert between minutes past midnight and Date in the default time zone. They also parse the
 * device's 98-byte schedule into such a map, where 7 bytes of 0xFF mark an unset zone.
 */
package app.bytes;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import model.SchedulerDay;
import model.SchedulerZone;

public abstract class ScheduleUtils {

	/**
	 * Compares keys 0 to 6 only; other keys are ignored. Two null maps count as equal, as do two
	 * missing days.
	 */
	public static boolean sameSchedule(Map<Integer,SchedulerDay> s1, Map<Integer,SchedulerDay> s2) {
		if (s1 == null || s2 == null)
			return s1 == s2;
		for (int i = 0; i < 7; i++) {
			if (!Objects.equals(s1.get(i), s2.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Always returns keys 0 to 6. A missing day becomes a null entry, and other days are copied
	 * through copy(). days must not be null.
	 */
	public static Map<Integer, SchedulerDay> copySchedule(Map<Integer, SchedulerDay> days) {
		Map<Integer, SchedulerDay> result = new HashMap<Integer, SchedulerDay>();
		for (int i = 0; i < 7; i++) {
			SchedulerDay day1 = days.get(i);
			SchedulerDay day2 = day1 == null ? null : day1.copy();
			result.put(i, day2);
		}
		return result;
	}	
	
	/**
	 * Keeps today's date and the current seconds, and sets only the hour and minute. For example,
	 * 450 gives h=7 and m=30, which is 07:30.
	 */
	public static Date minutesToDate(int minutes) {
		Calendar result = Calendar.getInstance();
		int h = minutes / 60;
		int m = minutes - h * 60;
		result.set(Calendar.HOUR_OF_DAY, h);
		result.set(Calendar.MINUTE, m);
		return result.getTime();
	}

	
	/**
	 * Inverse of minutesToDate: 07:30 gives 7*60+30 = 450. Seconds and the date are ignored.
	 */
	public static int dateToMinutes(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}	
	
	public static byte[] emptyBytes14() {
		byte[] result = new byte[14];
		Arrays.fill(result, (byte) -1);
		return result;
	}

	public static byte[] emptyBytes7() {
		byte[] result = new byte[7];
		Arrays.fill(result, (byte) -1);
		return result;
	}	

	public static boolean isSetBytes(byte[] bytes) {
		// Compares against 7 bytes of 0xFF. Any other content, or any other length, counts as set.
		return !Arrays.equals(bytes, emptyBytes7());
	}

	// 14 zones of 7 bytes, two per day: start (2), end (2), mode (1), temperature in tenths (2).
	// A zone filled with 0xFF is unset.
	public static Map<Integer, SchedulerDay> parseSchedule(byte[] bytes) {
		Map<Integer, SchedulerDay> schedule = new HashMap<Integer, SchedulerDay>();
		SchedulerDay day = null;
		
		// Zones 2d and 2d+1 belong to day d. For example, i=5 is day 2's second zone, at bytes 35
		// to 41. Input shorter than 98 bytes is zero-padded by copyOfRange, or makes it throw once
		// a zone starts past the end.
		for (int i = 0, len = 14; i < len; i++) {
			if (i % 2 == 0) {
				day = new SchedulerDay();
				schedule.put(i / 2, day);
			}
			
			SchedulerZone zone = null;
			if (isSetBytes(Arrays.copyOfRange(bytes, i * 7, i * 7 + 7))) {
				int start = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, i * 7, i * 7 + 2));
				int end = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, i * 7 + 2, i * 7 + 4));
				int mode = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, i * 7 + 4, i * 7 + 5));
				int temp = ByteUtils.bytesToIntLE(Arrays.copyOfRange(bytes, i * 7 + 5, i * 7 + 7));

				zone = new SchedulerZone();
				zone.setStartDate(ScheduleUtils.minutesToDate(start));
				zone.setEndDate(ScheduleUtils.minutesToDate(end));
				zone.setMode(mode);
				// The temperature is stored in tenths: 215 becomes 21.5.
				zone.setTemperature(temp / 10.);
			}
			
			if (i % 2 == 0) {
				day.setFirstZone(zone);
			}
			else {
				day.setSecondZone(zone);
			}
		}
		return schedule;
	}

}
