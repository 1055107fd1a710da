/*
 * The type passed tells which kind of link was lost.
 */
package protocol;

import app.bytes.DeviceManager;

/**
 * Told when a transport loses its link.
 */
public interface StatusListener {
    void onStatus(DeviceManager.ConnectionType type);
}
