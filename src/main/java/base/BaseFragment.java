/*
 * Gives every page a full set of hooks that do nothing, so an activity can forward connection
 * events and back presses to whichever page it shows without checking its type. A page overrides
 * only what it handles, and the activity reads the boolean of a back hook to decide whether to
 * leave.
 */
package base;

import androidx.fragment.app.Fragment;

import app.bytes.DeviceManager;

/**
 * A page of the installation, settings, scheduler and service screens. The activities hand their
 * connection events and back presses to the page they show; each hook does nothing unless the
 * page overrides it.
 */
public class BaseFragment extends Fragment {

    /** The connection failed for good. */
    public void onLinkFailed() {
    }

    /** Connected and paired. */
    public void onLinkReady() {
    }

    /**
     * Separate from the onDisconnected that takes no argument; neither calls the other, so a page
     * overrides the one its activity calls.
     */
    public void onDisconnected(DeviceManager.ConnectionType type) {
    }

    /** No way to reach the unit: Bluetooth is off, or the phone's Wi-Fi is lost. */
    public void onReconnect() {
        // By default this is handled like a lost Wi-Fi, so a page that overrides only onWifiLost
        // handles both.
        onWifiLost();
    }

    public void onFailure(DeviceManager.ConnectionType type) {
    }

    /** False swallows the back press: the installation then asks before leaving. */
    public boolean onInstallationBackPressed() {
        return false;
    }

    /** False swallows the back press. */
    public boolean canGoBack() {
        return true;
    }

    /** False swallows the back press. */
    public boolean onBackPressed() {
        return true;
    }

    public void onWifiLost() {
    }

    public void onConnecting() {
    }

    public void onError(String message) {
    }

    public void onConnectionLost() {
    }

    public void onMessage(String message) {
    }

    public void onErrorMessage(String message) {
    }

    public void onRefresh() {
    }

    public void onDisconnected() {
    }

    public void onAlert() {
    }

    public void onShown() {
    }

    public boolean isDismissible() {
        return true;
    }

    protected void setupViews() {
    }
}
