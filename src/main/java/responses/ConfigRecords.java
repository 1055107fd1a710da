/*
 * Nothing in these classes sets the fields, so each stays 0 or null unless filled from the reply.
 */
package responses;

/**
 * Reply of POST user: the user record the cloud made for this phone.
 */
public class ConfigRecords {
    private ConfigRecord user;

    public ConfigRecord getUser() {
        return user;
    }

    /**
     * The nested record reached through getUser; it is read-only as well.
     */
    public static class ConfigRecord {
        private int machineId;
        private int slot;
        private String label;
        private String code;

        public int getMachineId() {
            return machineId;
        }

        public int getSlot() {
            return slot;
        }

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }
    }
}
