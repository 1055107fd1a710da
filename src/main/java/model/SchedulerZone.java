/*
 * Models one schedule zone as a mode, a start and end Date and a temperature, and packs it into
 * seven bytes for SchedulerDay. The layout is start time in bytes 0 to 1, end time in bytes 2 to
 * 3, mode in byte 4 and temperature times ten in bytes 5 to 6. copy duplicates the Dates, while
 * the setters store whatever reference they are given.
 */
package model;

import app.bytes.ByteUtils;
import app.bytes.ScheduleUtils;

import java.util.Date;

import listing.ItemData;

public class SchedulerZone extends ItemData {

	private int mode;
    private Date startDate;
    private Date endDate;
	private double temperature;

    /**
     * Leaves both dates null, so toBytes returns the empty block until both are set.
     */
    public SchedulerZone() {
    }


    public SchedulerZone(int mode, Date startDate, Date endDate, double temperature) {
		this.mode = mode;
		this.startDate = startDate;
        this.endDate = endDate;
        this.temperature = temperature;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getMode() {
		return mode;
	}

	public byte[] toBytes() {

		byte[] bytes = new byte[7];

		// With either date missing, the whole zone encodes as empty and its mode and temperature
		// are dropped.
		if (startDate == null || endDate == null) {
			return ScheduleUtils.emptyBytes7();
		}

		byte[] startTime = ByteUtils.intToBytesLE(ScheduleUtils.dateToMinutes(startDate), 2);
		byte[] endTime = ByteUtils.intToBytesLE(ScheduleUtils.dateToMinutes(endDate), 2);
		byte[] modeByte = ByteUtils.intToBytesLE(mode, 1);
		// Scaling by ten and casting truncates toward zero, so 21.5 becomes 215 and 19.99 becomes
		// 199.
		byte[] temperatureByte = ByteUtils.intToBytesLE((int) (temperature * 10), 2);

		System.arraycopy(startTime, 0, bytes, 0, 2);
		System.arraycopy(endTime, 0, bytes, 2, 2);
		System.arraycopy(modeByte, 0, bytes, 4, 1);
		System.arraycopy(temperatureByte, 0, bytes, 5, 2);

		return bytes;
	}

    public Date getStartDate() {
		return startDate;
	}

	public double getTemperature() {
		return temperature;
	}

	/**
	 * Dates match when both are null or both are equal; a date on one side only makes the zones
	 * unequal, and mode and temperature must then match exactly.
	 */
	public boolean equals(Object other) {

		if (!(other instanceof SchedulerZone)) {
			return false;
		}

		SchedulerZone that = ((SchedulerZone) other);

		if (startDate != null && that.getStartDate() != null) {
			if (!startDate.equals(that.getStartDate())) {
				return false;
			}
		} else if ((startDate == null && that.getStartDate() != null)
                || (startDate != null && that.getStartDate() == null)) {

			return false;
		}

        if (endDate != null && that.getEndDate() != null) {
            if (!endDate.equals(that.getEndDate())) {
                return false;
            }
        } else if ((endDate == null && that.getEndDate() != null)
                || (endDate != null && that.getEndDate() == null)) {

            return false;
        }

        return (mode == that.getMode() && temperature == that.getTemperature());

	}

    public SchedulerZone copy() {

        // Date is mutable, so new instances keep changes to the copy's dates from reaching this
        // zone.
        Date startDateCopy = (startDate != null) ? new Date(startDate.getTime()) : null;
        Date endDateCopy = (endDate != null) ? new Date(endDate.getTime()) : null;

        return new SchedulerZone(mode, startDateCopy, endDateCopy, temperature);
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

	public void setMode(int mode) {
		this.mode = mode;
	}


    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

    public String toString() {
        return "SchedulerZone{" +
                "mMode=" + mode +
                ", mStartDate=" + startDate +
                ", mEndDate=" + endDate +
                ", mTemperature=" + temperature +
                '}';
	}

}
