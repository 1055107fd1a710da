/*
 * Set once in the constructor and only read afterwards; the value is a string whatever kind of
 * data the property holds.
 */
package request;

/**
 * A feature change for the cloud: machine, property and value.
 */
public class MachineRequest {

    private final int machineId;
    private final int propertyId;
    private final String value;

    public MachineRequest(int machineId, int propertyId, String value) {
        this.machineId = machineId;
        this.propertyId = propertyId;
        this.value = value;
    }

    public int getMachineId() {
        return machineId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public String getValue() {
        return value;
    }
}
