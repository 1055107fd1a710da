/*
 * Records one event of a machine as Gson maps it from JSON: event and machine ids, an alarm
 * number, payload and response text, a name and a creation time. Only alarm, createdAt and name
 * are readable through getters.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import listing.ItemData;

public class MachineEvent extends ItemData {

    @SerializedName(value = "id")
    private int eventId;

    @SerializedName(value = "idMachine")
    private int machineId;

    @SerializedName(value = "alarm")
    private int alarm;

    @SerializedName(value = "payload")
    private String payload;

    @SerializedName(value = "response")
    private String response;

    @SerializedName(value = "name")
    private String name;

    /**
     * Gson builds this Date from the createdAt value, so the accepted text format depends on how
     * the Gson instance is configured.
     */
    @SerializedName(value = "createdAt")
    private java.util.Date createdAt;


    public int getAlarm() {
        return alarm;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }
}
