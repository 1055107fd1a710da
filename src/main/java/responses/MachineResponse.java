/*
 * Exposes the returned Machine through one public field, null until assigned.
 */
package responses;

import model.Machine;

/**
 * Reply of GET machine/{id}.
 */
public class MachineResponse {
    public Machine machine;
}
