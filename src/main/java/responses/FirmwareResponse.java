/*
 * Nests the firmware version as an int inside FirmwareInfo, reached through firmware.
 */
package responses;

/**
 * Reply of GET firmware: the newest firmware version.
 */
public class FirmwareResponse {
    public FirmwareInfo firmware;

    public static class FirmwareInfo {
        public int version;
    }
}
