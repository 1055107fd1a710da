/*
 * Empty start and stop callbacks, so subclasses implement only onDeviceFound.
 */
package app.bluetooth;

public abstract class ScanListenerAdapter implements BleScanner.ScanListener {
    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryStopped() {
    }
}
