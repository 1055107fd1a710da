/*
 * Per-device menu for the device targeted by SettingsActivity: rename, schedule, Wi-Fi
 * configuration, advanced options and profile deletion. A tap while disconnected stores its
 * position in pendingAction and starts a connection, over Bluetooth for Wi-Fi and over connectAll
 * otherwise. onLinkReady then runs the stored action through handleMenuSelection, and onLinkFailed
 * clears it. Wi-Fi setup needs a BLE link, so a link over another transport is dropped and
 * reopened over Bluetooth with pendingAction kept at 2. The activity's listeners are registered on
 * resume and cleared on pause.
 */
package com.obtalor.olimpia.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;
import base.BaseFragment;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;
import com.google.firebase.messaging.FirebaseMessaging;

public class SettingsMenuFragment extends BaseFragment {
    private SettingsActivity settingsActivity;
    private DeviceRepository deviceService = DeviceRepository.getInstance();

    private ClimaDevice device;
    /**
     * -1 means nothing is pending; any other value is a menu position, 0 to 3, to run once the
     * link is ready. Each open method resets it.
     */
    private int pendingAction = -1;


    /**
     * Asks for confirmation using the device's name. The repository's removal result picks the
     * message: on failure, device_removed_error with no callback; on success, the user for the
     * machine id is also removed and profile_removed is shown. Dismissing that alert drops the
     * push topic, clears the failure listener and goes back.
     */
    private void showDeleteDialog() {
        DialogUtils.showConfirm(getActivity(),
                getString(R.string.remove_profile_text, device.getName()),
                getString(R.string.ok),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DialogInterface.OnClickListener callback = null;
                            String message = getString(R.string.device_removed_error);

                            if (deviceService.removeDevice(device)) {
                                // A null machine id skips removing the user.
                                if (device.getMachineId() != null) {
                                    deviceService.removeUser(device.getMachineId());
                                }
                                message = getString(R.string.profile_removed);
                                callback = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        settingsActivity.setDisconnectOnPause(false);

                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("U_" + device.getSerialNumber() + "_AND");

                                        // stop connection callbacks
                                        RequestManager.getInstance().setFailureListener(null);

                                        getActivity().onBackPressed();
                                    }
                                };
                            }

                            DialogUtils.showAlert(getActivity(), message, callback);
                        }
                    }
                });
    }

    /**
     * Positions match the items array in onViewCreated. A value of -1, or any other unmatched
     * value, does nothing, which is how onLinkReady handles a run with no pending action.
     */
    private void handleMenuSelection(int pos) {
        switch (pos) {
            case 0: openChangeName();
                break;
            case 1: openScheduler();
                break;
            case 2: openWifiConfig();
                break;
            case 3: openAdvancedOptions();
                break;
        }
    }

    private void openAdvancedOptions() {
        pendingAction = -1;
        // Needs a local connection; without one, an out-of-range alert is shown and no page opens.
        if (!settingsActivity.isConnectedLocally()) {
            DialogUtils.showAlert(getActivity(), getString(R.string.out_of_range), null);
            return;
        }

        settingsActivity.setDisconnectOnPause(false);
        ((SettingsActivity) getActivity()).pushPage(SettingsActivity.SettingsPage.ADVANCED_OPTIONS);
    }

    private void openChangeName() {
        pendingAction = -1;
        if (!settingsActivity.isConnectedLocally()) {
            DialogUtils.showAlert(getActivity(), getString(R.string.out_of_range), null);
            return;
        }

        settingsActivity.setDisconnectOnPause(false);
        ((SettingsActivity) getActivity()).pushPage(SettingsActivity.SettingsPage.CHANGE_NAME);
    }

    /**
     * Unlike the other entries, this checks no connection; it hands the device to
     * SchedulerActivity under extra-clima.
     */
    private void openScheduler() {
        settingsActivity.setDisconnectOnPause(false);
        pendingAction = -1;

        Intent intent = new Intent(getActivity(), SchedulerActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("extra-clima", device);
        intent.putExtras(args);
        startActivity(intent);
    }

    private void openWifiConfig() {
        // The phone must be on Wi-Fi. If not, the pending action is cleared so that no later
        // onLinkReady runs it again.
        if (!ConnectionUtils.isWifiConnected(getActivity())) {
            pendingAction = -1;
            DialogUtils.showAlert(getActivity(), getString(R.string.wifi_error), null);
            return;
        }

        // When connected over a non-BLE transport, the device is reconnected over Bluetooth
        // before Wi-Fi setup is opened.
        if (settingsActivity.isConnected() && !RequestManager.getInstance().isBleTransport()) {
            startConnection();
            return;
        }

        settingsActivity.setDisconnectOnPause(false);
        // Cleared only on this path; the reconnect path above leaves pendingAction for
        // startConnection to set.
        pendingAction = -1;
        ((SettingsActivity) getActivity()).pushPage(SettingsActivity.SettingsPage.CONFIGURE_WIFI);
    }

    /**
     * The keep-alive loop is stopped and a failure listener installed before disconnecting. The
     * disconnect then triggers a Bluetooth reconnect to the same device, and pendingAction 2 makes
     * onLinkReady reopen Wi-Fi configuration.
     */
    private void startConnection() {
        settingsActivity.stopKeepAliveLoop();

        // This temporary listener replaces the activity's; onLinkReady puts the activity back
        // before the pending action runs.
        RequestManager.getInstance().setFailureListener(new RequestManager.FailureListener() {
            @Override
            public void onFailure(DeviceManager.ConnectionType connectionType) {
                // try to reconnect to requested device
                settingsActivity.connectBluetooth(device);
            }
        });

        // Set before disconnecting so the value is already in place when the reconnect completes.
        pendingAction = 2;
        DeviceManager.getInstance().disconnect();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the delete dialog and the connect calls use this target.
        device = ((SettingsActivity) getActivity()).getTarget();

        ListView menu = (ListView) view.findViewById(R.id.options_list);
        String items[] = {
                getString(R.string.options_change_name),
                getString(R.string.schedule_text),
                getString(R.string.configure_option_text),
                getString(R.string.advanced_options)
        };

        menu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.generic_list_row, R.id.name_label, items));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When not connected, the click only starts a connection; the action runs later
                // from onLinkReady.
                if (!settingsActivity.isConnected()) {
                    // remember the selection and handle it once connected
                    pendingAction = position;

                    // Position 2 connects over Bluetooth only, since openWifiConfig needs a BLE
                    // link; the other entries use connectAll.
                    if (position == 2) {
                        settingsActivity.connectBluetooth(device);
                    } else {
                        settingsActivity.connectAll(device);
                    }
                } else {
                    // When already connected, the chosen action runs right away.
                    handleMenuSelection(position);
                }
            }
        });

        view.findViewById(R.id.delete_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
    }


    /*
     --- Fragment & Connection lifecycle callbacks ---
     */
    @Override
    public boolean onBackPressed() {
        // Disconnect-on-pause is turned off and the connection closed before the default back handling
        // leaves the page.
        settingsActivity.setDisconnectOnPause(false);

        // Every back press from this menu closes the link before the base handling runs.
        settingsActivity.disconnect();
        return super.onBackPressed();
    }

    @Override
    public void onLinkFailed() {
        // The pending choice is dropped so a later onLinkReady does not run it.
        pendingAction = -1;
        // Disconnects only if the request manager still reports a connection.
        if (RequestManager.getInstance().isConnected()) {
            settingsActivity.disconnect();
        }

        ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // The alert has no callback, so the page stays open after it is dismissed.
                        DialogUtils.showAlert(getActivity(), getString(R.string.connection_lost), null);
                    }
                });
            }
        });
    }

    @Override
    public void onLinkReady() {
        // Puts the activity back as failure listener, replacing the one set by startConnection,
        // before the action runs.
        RequestManager.getInstance().setFailureListener(settingsActivity);
        // For example, tapping position 2 while disconnected stores 2; when connectBluetooth
        // succeeds, openWifiConfig runs here. With -1 nothing runs.
        handleMenuSelection(pendingAction);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onFailure(DeviceManager.ConnectionType connectionType) {
        ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(getActivity(), getString(R.string.connection_lost), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the alert is acknowledged, the link is closed and the settings
                        // activity finished.
                        settingsActivity.disconnect();
                        settingsActivity.finish();
                    }
                });
            }
        });
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onConnectionLost() {
        ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                // Only an alert is shown; pendingAction and the page stay as they are.
                DialogUtils.showAlert(getActivity(), getString(R.string.out_of_bluetooth_range), null);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsActivity = (SettingsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        return inflater.inflate(R.layout.settings_menu, parent, false);
    }

    @Override
    public void onPause() {
        // Listeners are cleared before the base pause, and they are registered again in onResume.
        settingsActivity.clearListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsActivity.registerListeners();
        // The title uses the device name; device is set in onViewCreated, which runs before
        // onResume.
        settingsActivity.setDisconnectOnPause(true);

        ((SettingsActivity) getActivity()).setTitle(device.getName());
    }
}
