/*
 * Holds one property value of a machine as Gson maps it from JSON: ids linking it to a machine and
 * a property, the value text, a transmitted flag, the nested Property and a tlv string. Only the
 * tlv string has a getter, and toString prints all seven fields.
 */
package model;

import com.google.gson.annotations.SerializedName;

import listing.ItemData;

public class Feature extends ItemData {

    @SerializedName("id")
    private long featureId;
    @SerializedName("idMachine")
    private long machineId;
    @SerializedName("idProperty")
    private long propertyId;
    @SerializedName("value")
    private String value;
    @SerializedName("transmitted")
    private boolean transmitted;
    @SerializedName("property")
    private Property property;
    @SerializedName("tlv")
    private String tlvResponse;

    public String getTlvResponse() {
        return tlvResponse;
    }

    @Override
    public String toString() {
        return "Feature{" +
                "mId=" + featureId +
                ", mIdMachine=" + machineId +
                ", mIdProperty=" + propertyId +
                ", mValue='" + value + '\'' +
                ", mHasBeenTransmitted=" + transmitted +
                ", mProperty=" + property +
                ", mTlvResponse='" + tlvResponse + '\'' +
                '}';
    }
}
