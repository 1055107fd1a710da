package base;

import androidx.fragment.app.Fragment;

import app.bytes.DeviceManager;

/**
 * Base of the app's screens inside an activity. The activities forward their connection events
 * and back presses to the fragment shown through these hooks; each does nothing unless a screen
 * overrides it, and the back hooks let the activity go back.
 */
public class BaseFragment extends Fragment {

    public void onStartScan() {
    }

    public void onPinStepRequested() {
    }

    public void onDisconnected(DeviceManager.ConnectionType type) {
    }

    public void onReconnect() {
    }

    public void onReady() {
    }

    public void onFailed() {
    }

    public void onFailure(DeviceManager.ConnectionType type) {
    }

    public void onBluetoothEnableRequested() {
    }

    public boolean onBackPressed2() {
        return true;
    }

    public boolean canGoBack() {
        return true;
    }

    public boolean onBackPressed() {
        return true;
    }

    public void onConnected() {
    }

    public void onConnectionFailed() {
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

    public void setupViews() {
    }
}
