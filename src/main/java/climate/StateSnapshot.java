/*
 * Wraps one unit's raw state bytes and decodes them again on each getter call, without caching.
 * Byte 0 packs flags: bit 7 is power, bits 1 to 6 the timer and bit 0 the lock. Bytes 1-2 and 3-4
 * hold target and room temperature times ten, and bytes 5, 6 and 7 hold the mode, fan and swing
 * codes. The getters that reach byte 7 need at least eight bytes, while getAlarmCode checks the
 * length first.
 */
package climate;

import protocol.FeatureSpec;

import app.bytes.ByteUtils;
import app.model.ClimaDevice;

import java.io.Serializable;
import java.util.Arrays;

public class StateSnapshot implements Serializable {

    public static int BASE_TEMP = 97;
    private byte[] data;

    private StateSnapshot(byte[] data) {
        this.data = data;
    }

    /**
     * Uses the array from getPayload directly as the backing data; the constructor does not copy
     * it.
     */
    public static StateSnapshot fromSource(FeatureSpec spec) {
        return new StateSnapshot(spec.getPayload());
    }

    /**
     * Example: data[0] = 0x8B (binary 1000 1011) masks to 0x0B, which is 11, and shifts to a timer
     * of 5; the same byte also reports power on and locked.
     */
    public int getTimerValue() {
        // & 127 to discard the highest bit
        // >> 1 to move to right, discarding values that aren't necessary
        return (byte) (data[0] & 127) >> 1;
    }

    // the two bytes hold the value multiplied by 10
    public double getTargetTemp() {
        byte[] ret = Arrays.copyOfRange(data, 1 , 3);
        // A short of 215 yields 21.5; the byte order is whatever ByteUtils.bytesToShort applies.
        return ((double)ByteUtils.bytesToShort(ret)) / 10;
    }

    public ClimaDevice.FanSpeed getFanSpeed() {
        switch (data[6]) {
            case 0:
                return ClimaDevice.FanSpeed.LOW;
            case 1:
                return ClimaDevice.FanSpeed.MID;
            case 2:
                return ClimaDevice.FanSpeed.MAX;
            default:
                return ClimaDevice.FanSpeed.AUTO;
        }
    }

    public ClimaDevice.SwingMode getSwingMode() {
        return (data[7] == 0) ? ClimaDevice.SwingMode.FIXED : ClimaDevice.SwingMode.SWING;
    }

    public ClimaDevice.Mode getMode() {
        switch (data[5]) {
            case 0:
                return ClimaDevice.Mode.HEATING;
            case 1:
                return ClimaDevice.Mode.COOLING;
            case 2:
                return ClimaDevice.Mode.DEHUMY;
            case 3:
                return ClimaDevice.Mode.FAN;
            default:
                return ClimaDevice.Mode.AUTO;
        }
    }

    public double getRoomTemp() {
        byte[] ret = Arrays.copyOfRange(data, 3 , 5);
        return ((double)ByteUtils.bytesToShort(ret)) / 10;
    }

    public boolean isPowerOn() {
        // checks the highest bit
        return (((int) data[0] & 128) >> 7) == 1;
    }

    /**
     * The alarm code, in a byte after the eight above; 0 (no alarm) when the event has none.
     */
    public int getAlarmCode() {
        return data.length > 8 ? data[8] & 0xFF : 0;
    }

    public boolean isLocked() {
        // checks the lowest bit
        return (((int) data[0] & 1)) == 1;
    }

    @Override
    public String toString() {
        return "ClimaStateEvent{" +
                "mSnapshot=" + Arrays.toString(data) +
                "mode=" + getMode().toString() +
                "}";
    }
}
