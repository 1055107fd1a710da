/*
 * Maps one property from JSON by the keys id, name and type, and prints the three values in
 * toString.
 */
package model;

import com.google.gson.annotations.SerializedName;

import listing.ItemData;

public class Property extends ItemData {

    /**
     * Read into a long, so ids beyond the int range still fit.
     */
    @SerializedName("id")
    private long propertyId;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;

    @Override
    public String toString() {
        // The labels differ from the JSON keys.
        return "Property{" +
                "mId=" + propertyId +
                ", mName='" + name + '\'' +
                ", mType='" + type + '\'' +
                '}';
    }
}
