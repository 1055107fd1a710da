package model;

import com.google.gson.annotations.SerializedName;

import listing.ItemData;

public class Property2 extends ItemData {

    @SerializedName("id")
    private long propertyId;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;

    @Override
    public String toString() {
        // Prints as "Property" rather than "Property2", with labels that differ from the JSON
        // keys.
        return "Property{" +
                "mId=" + propertyId +
                ", mName='" + name + '\'' +
                ", mType='" + type + '\'' +
                '}';
    }
}
