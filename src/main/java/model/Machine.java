/*
 * Describes one machine as Gson maps it from JSON, with each field bound to the JSON key named in
 * its annotation: identity, pin, network address and port, position, hardware and firmware
 * versions, model, name and an alarm number. Only the IP address and name have getters.
 */
package model;

import com.google.gson.annotations.SerializedName;

import listing.ItemData;

public class Machine extends ItemData {

    @SerializedName(value = "id")
    private int machineId;
    @SerializedName(value = "serial")
    private String serial;
    @SerializedName(value = "pin")
    private String pin;
    @SerializedName(value = "ipAddress")
    private String ipAddress;
    @SerializedName(value = "port")
    private int port;
    @SerializedName(value = "latitude")
    private double latitude;
    @SerializedName(value = "longitude")
    private double longitude;
    @SerializedName(value = "hwVersion")
    private String hwVersion;
    @SerializedName(value = "fwVersion")
    private String fwVersion;
    @SerializedName(value = "model")
    private String model;
    @SerializedName(value = "name")
    private String name;
    @SerializedName(value = "alarm")
    private int alarm;

    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }

    /**
     * Prints every field except alarm; the serial is printed without quotes, unlike the other
     * strings.
     */
    @Override
    public String toString() {
        return "Machine{" +
                "mId=" + machineId +
                ", mSerial=" + serial +
                ", mPin='" + pin + '\'' +
                ", mIpAddress='" + ipAddress + '\'' +
                ", mPort=" + port +
                ", mLatitude=" + latitude +
                ", mLongitude=" + longitude +
                ", mHwVersion='" + hwVersion + '\'' +
                ", mFwVersion='" + fwVersion + '\'' +
                ", mModel='" + model + '\'' +
                ", mName='" + name + '\'' +
                '}';
    }
}
