/*
 * Holds one day of a schedule as at most two zones and converts it to a fixed 14-byte block, seven
 * bytes per zone. A missing zone is written as ScheduleUtils.emptyBytes7, so the block keeps its
 * size whatever is set. copy duplicates both zones through SchedulerZone.copy, and equals compares
 * the days zone by zone.
 */
package model;

import app.bytes.ScheduleUtils;

import java.util.Arrays;

import listing.ItemData;

public class SchedulerDay extends ItemData {

	/**
	 * Index 0 is the first zone and index 1 the second; getZones returns this array itself, so
	 * writing into the returned array changes this day.
	 */
	private SchedulerZone[] zones = new SchedulerZone[2];

	/**
	 * From the zones to a byte array
	 */
	public byte[] toBytes() {

		// Two zones of seven bytes each: bytes 0 to 6 for the first zone and 7 to 13 for the
		// second.
		byte[] schedulerZones = new byte[14];

		byte[] zoneEmpty = ScheduleUtils.emptyBytes7();

		// If first zone is defined
		if (zones[0] != null) {
			// Copies seven bytes from the zone's encoding; a zone whose dates are unset also
			// yields an empty seven-byte block.
			System.arraycopy(zones[0].toBytes(), 0, schedulerZones, 0, 7);
		} else {
			System.arraycopy(zoneEmpty, 0, schedulerZones, 0, zoneEmpty.length);
		}

		// If second zone is defined
		if (zones[1] != null) {
			System.arraycopy(zones[1].toBytes(), 0, schedulerZones, 7, 7);
		} else {
			System.arraycopy(zoneEmpty, 0, schedulerZones, 7, zoneEmpty.length);
		}

		return schedulerZones;
	}

	public SchedulerZone getFirstZone() {
		return zones[0];
	}

	public SchedulerZone getSecondZone() {
		return zones[1];
	}


    public SchedulerZone[] getZones()  {
        return zones;
    }

    public SchedulerDay copy() {

        SchedulerDay copy = new SchedulerDay();

        // Each zone is copied through SchedulerZone.copy, so the copy shares no zone or Date
        // objects with this day and a null zone stays null.
        SchedulerZone firstZone = (getFirstZone() != null) ? getFirstZone().copy() : null;
        SchedulerZone secondZone = (getSecondZone() != null) ? getSecondZone().copy() : null;

        copy.setFirstZone(firstZone);
        copy.setSecondZone(secondZone);

        return copy;
    }

    /**
     * Two days are equal when, for each of the two slots, both zones are null or both are set and
     * SchedulerZone.equals holds; a zone on one side and null on the other makes them unequal.
     */
    public boolean equals(Object other) {

        if (!(other instanceof SchedulerDay)) {
            return false;
        }

        SchedulerDay  that = ((SchedulerDay) other);

        //If first zone is set
        if (getFirstZone() != null && that.getFirstZone() != null) {
            if (!getFirstZone().equals(that.getFirstZone())) {
                return false;
            }

        } else if ((getFirstZone() == null && that.getFirstZone() != null) || (getFirstZone() != null && that.getFirstZone() == null)) {
            return false;
        }

        //If second zone is set
        if (getSecondZone() != null && that.getSecondZone() != null) {
            if (!getSecondZone().equals(that.getSecondZone())) {
                return false;
            }

        } else if ((getSecondZone() == null && that.getSecondZone() != null) || (getSecondZone() != null && that.getSecondZone() == null)) {
            return false;
        }

		return true;
	}

	public void setFirstZone(SchedulerZone zone) {
		zones[0] = zone;
	}

	public void setSecondZone(SchedulerZone zone) {
		zones[1] = zone;
	}

	@Override
	public String toString() {
		return "SchedulerDay{" + "mDay=" + Arrays.toString(zones) + '}';
	}
}
