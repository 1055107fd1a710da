/*
 * Holds what the app knows about one climate unit, mostly through plain getters and setters:
 * Bluetooth address, serial number, name, signal strength, network details, pin, certificate and
 * signature, the latest decoded state, and version and type numbers. Identity rests only on the
 * Bluetooth address, which the constructor sets and equals compares. Nested enums give the numeric
 * codes for mode, fan speed and swing that StateSnapshot decodes from its bytes. The setpoint
 * methods give the allowed target range for a mode and protocol version.
 */
package app.model;

import java.security.cert.Certificate;

import climate.StateSnapshot;
import listing.ItemData;

public class ClimaDevice extends ItemData {
    private Certificate certificate;
    // The unit's firmware number; the field keeps the name that stored devices carry.
    private int channel;
    // The Bluetooth address; the field keeps the name that stored devices carry.
    private String serial;
    private boolean lastDeviceUsed;
    // The unit's serial number; the field keeps the name that stored devices carry.
    private String macAddress;
    private String ssid;
    private String ipAddress;
    private StateSnapshot statusSnapshot;
    // The cloud machine id; the field keeps the name that stored devices carry.
    private Integer firmwareVersion;
    private byte[] signature;
    private String pin;
    private String name;
    private int rssi;
    private int protocolVersion;
    private int type;
    private String location;

    /**
     * The first argument is stored in serial and the second in macAddress, and the getters swap
     * them back: getBluetoothAddress returns the first and getSerialNumber the second. Every other
     * field keeps its default until a setter runs.
     */
    public ClimaDevice(String bluetoothAddress, String serialNumber, String name, int rssi) {
        this.macAddress = serialNumber;
        this.serial = bluetoothAddress;
        this.name = name;
        this.rssi = rssi;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatusSnapshot(StateSnapshot statusSnapshot) {
        this.statusSnapshot = statusSnapshot;
    }

    public void setMachineId(Integer machineId) {
        this.firmwareVersion = machineId;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isLastDeviceUsed() {
        return lastDeviceUsed;
    }

    public void setLastDeviceUsed(boolean lastDeviceUsed) {
        this.lastDeviceUsed = lastDeviceUsed;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public int getFirmwareNumber() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSerialNumber() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public StateSnapshot getStatusSnapshot() {
        return statusSnapshot;
    }

    public byte[] getSignature() {
        return signature;
    }

    public String getBluetoothAddress() {
        return serial;
    }

    public Integer getMachineId() {
        return firmwareVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Clima{" +
                "mRSSI=" + rssi +
                ", mSerial='" + serial + '\'' +
                ", mMacAddress='" + macAddress + '\'' +
                ", mName='" + name + '\'' +
                ", mPin='" + pin + '\'' +
                ", mIpAddress='" + ipAddress + '\'' +
                ", mSSID='" + ssid + '\'' +
                ", mIsLastDeviceUsed=" + lastDeviceUsed +
                ", mStatusSnapshot=" + statusSnapshot +
                "}";
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setFirmwareNumber(int firmwareNumber) {
        this.channel = firmwareNumber;
    }

    /**
     * The upper bound is 30 for every mode and protocol version, unlike the minimum below.
     */
    public int getMaxSetpoint() {
        return 30;
    }


    /**
     * The codes 0 to 3 match the byte values that StateSnapshot.getMode maps; any other byte there
     * decodes as AUTO.
     */
    public enum Mode {
        HEATING(0), COOLING(1), DEHUMY(2), FAN(3), AUTO(4), OFF(5);
        final int value;

        Mode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 2 match StateSnapshot.getFanSpeed; any other byte decodes as AUTO.
     */
    public enum FanSpeed {
        LOW(0), MID(1), MAX(2), AUTO(3);
        int value;

        FanSpeed(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    public enum SwingMode {
        FIXED(0), SWING(1);
        int value;

        SwingMode(int value) {
            this.value = value;
        }

    }

    /**
     * A constant hash keeps devices that share a Bluetooth address, and so compare equal, on equal
     * hash codes as the equals contract requires; every device then lands in the same bucket of a
     * hash-based collection.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClimaDevice)) {
            return false;
        }
        // Equality depends only on the Bluetooth address; name, IP address and state are ignored, and subclasses
        // compare equal too.
        return ((ClimaDevice) obj).getBluetoothAddress().equals(this.serial);
    }

    // minimum setpoint for the given mode value
    public int getMinSetpoint(int mode){
        // Heating gets 18 whatever the protocol version; any other mode gets 15 when
        // protocolVersion is 0 and 16 otherwise. For example, mode 1 (COOLING) returns 15 with
        // protocolVersion 0 and 16 with protocolVersion 2, and mode 0 returns 18 in both cases.
        int min = 16;
        if ( mode == ClimaDevice.Mode.HEATING.getValue()){ min = 18;}
        else if ( this.protocolVersion == 0 ) { min = 15; }
        return min;

    }
}
