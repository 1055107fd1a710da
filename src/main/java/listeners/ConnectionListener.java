/*
 * The interface an activity must implement to host DevicePopup, which casts the activity to it.
 */
package listeners;

import app.model.ClimaDevice;

/**
 * Told which stored unit the user picked.
 */
public interface ConnectionListener {
    void onDeviceSelected(ClimaDevice device);
}
