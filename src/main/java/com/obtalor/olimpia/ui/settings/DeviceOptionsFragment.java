/*
 * Shows options for the device targeted by SettingsActivity: its firmware version and a sync
 * action, a mute-notifications checkbox, removal, and an advanced-service screen. When the view is
 * created it reads the target and loads the firmware number, asking the device for it if
 * connected. onResume turns on disconnect-on-pause, sets the activity as the failure listener and,
 * when connected, copies the device's mute flag into the checkbox. A sync asks the server for the
 * latest firmware; if that version is newer, an update command goes to the device, after which the
 * page disconnects and returns to device selection. Each path that leaves the page turns off
 * disconnect-on-pause first.
 */
package com.obtalor.olimpia.ui.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;
import base.BaseFragment;
import api.ResponseCallback;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;
import com.obtalor.olimpia.ui.advanced.AdvancedServiceActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import R.FlagResultCommand;
import R.IntDataCommand;
import R.ResultCodeCommand;
import failures.Failure;
import model.MachineSlot;
import protocol.PairingRequest;
import protocol.PairingResponse;
import responses.FirmwareResponse;

public class DeviceOptionsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private DeviceRepository deviceService = DeviceRepository.getInstance();
    private MachineApiClient apiClient = MachineApiClient.getInstance();

    /**
     * Set in onAttach; every handler uses it to reach the connection and navigation controls.
     */
    private SettingsActivity settingsActivity;
    /**
     * Read from the activity in onViewCreated; loadSettings changes its firmware number in place.
     */
    private ClimaDevice device;

    /**
     * Created on each sync and dismissed by both branches of syncCallback.
     */
    private ProgressDialog progressDialog;

    /**
     * The change listener is attached only after refreshCheckBox's request ends. Because of that,
     * setting the loaded value does not call onCheckedChanged, so no mute command is sent back.
     */
    private AppCompatCheckBox notificationsCheckBox;

    /**
     * The network check runs before the registration check. If either fails, an alert is shown and
     * the method returns before the progress dialog appears or any request is made.
     */
    private void syncDevice() {
        if (!ConnectionUtils.isNetworkAvailable(getContext())) {
            DialogUtils.showAlert(getActivity(), getString(R.string.internet_error), null);
            return;
        }

        if (!DeviceManager.getInstance().isRegistered(device)) {
            DialogUtils.showAlert(getActivity(), getString(R.string.device_not_registered), null);
            return;
        }

        progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.syncing));

        // The server request uses the user slot found for the device's machine id.
        MachineSlot user = deviceService.findUser(device.getMachineId());

        // check for device updates
        apiClient.getFirmware(user, syncCallback);
    }

    /**
     * Callback passed to getFirmware. On both success and error it dismisses the dialog opened in
     * syncDevice before showing the outcome.
     */
    private ResponseCallback<FirmwareResponse.FirmwareInfo> syncCallback = new ResponseCallback<FirmwareResponse.FirmwareInfo>() {
        @Override
        public void onSuccess(final FirmwareResponse.FirmwareInfo info) {
            progressDialog.dismiss();

            // An update is offered only when the server version is strictly greater than the
            // stored firmware number. For example, version 5 against 4 prompts, but 4 against 4
            // reports already latest.
            if (info.version > device.getFirmwareNumber()) {
                DialogUtils.showConfirm(
                        getActivity(),
                        getString(R.string.update_available), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Only the positive button starts the update, and it sends the
                                    // server's version number to the device.
                                    startFirmwareUpdate(info.version);
                                }
                            }
                        });
            } else {
                DialogUtils.showAlert(getActivity(), getString(R.string.already_on_latest), null);
            }
        }

        @Override
        public void onError(String message, Integer level) {
            progressDialog.dismiss();
            DialogUtils.showAlert(getActivity(), getString(R.string.sync_error), null);
        }
    };

    /**
     * The button is only made visible and filled when the firmware number is positive; otherwise it keeps
     * whatever visibility the layout gives it.
     */
    private void showFirmwareVersion() {
        TextView currentDeviceButton = (TextView) getView().findViewById(R.id.current_profile_button);

        if (device.getFirmwareNumber() > 0) {
            currentDeviceButton.setVisibility(View.VISIBLE);
            // The number is formatted through the firmware_version string resource.
            currentDeviceButton.setText(getString(R.string.firmware_version, device.getFirmwareNumber()));
        }
    }

    private void loadSettings() {
        // Without a connection the stored firmware number is shown as it is, with no device query.
        if (!settingsActivity.isConnected()) {
            showFirmwareVersion();
            return;
        }

        // ResultCodeCommand reads the device's firmware number, which is handed to the response
        // listener as an Integer.
        PairingRequest request = new ResultCodeCommand();
        request.setResponseListener(new PairingRequest.ResponseListener<Integer>() {
            @Override
            public void onResponse(Integer firmwareNumber) {
                // check to see if we need to update database record
                if (firmwareNumber != device.getFirmwareNumber()) {
                    // The in-memory device and the repository are updated together so both hold
                    // the firmware number just read.
                    device.setFirmwareNumber(firmwareNumber);
                    deviceService.setDeviceFirmwareNumber(device, firmwareNumber);
                }

                // Every outcome (result, error or cancel) ends in showFirmwareVersion, so the label
                // is refreshed even when the query fails.
                showFirmwareVersion();
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {
                showFirmwareVersion();
            }

            @Override
            public void onTimeout(PairingRequest request) {
                showFirmwareVersion();
            }
        });

        // Queued on the shared RequestManager; the listeners fire when the device answers, returns
        // an error or times out.
        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Reads the device's mute flag with FlagResultCommand and copies it into the checkbox. On a
     * response, an error or a timeout the fragment is attached as the listener, so later user
     * toggles are forwarded even if the read failed.
     */
    private void refreshCheckBox() {
        PairingRequest request = new FlagResultCommand();
        request.setResponseListener(new PairingRequest.ResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                notificationsCheckBox.setChecked(result);
                notificationsCheckBox.setOnCheckedChangeListener(DeviceOptionsFragment.this);
            }
        });
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {
                notificationsCheckBox.setOnCheckedChangeListener(DeviceOptionsFragment.this);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                notificationsCheckBox.setOnCheckedChangeListener(DeviceOptionsFragment.this);
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Removal takes two dialogs. Confirming clears the failure listener and passes null to
     * setLocked. Only after the user acknowledges the second alert is the push topic dropped, the
     * device removed from the repository and the page sent back to device selection.
     */
    private void confirmRemoveDevice() {
        DialogUtils.showConfirm(getActivity(),
                getString(R.string.forget_device),
                getString(R.string.ok),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // With the listener cleared first, connection failures during removal
                            // no longer reach the activity.
                            RequestManager.getInstance().setFailureListener(null);
                            DeviceManager.getInstance().setLocked(null);

                            DialogUtils.showAlert(getActivity(), getString(R.string.device_removed), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disconnect-on-pause is turned off before navigating, so a
                                    // pause after this no longer disconnects.
                                    settingsActivity.setDisconnectOnPause(false);

                                    // The same "U_" + serial + "_AND" string is used when a profile
                                    // is deleted from SettingsMenuFragment.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("U_" + device.getSerialNumber() + "_AND");

                                    deviceService.removeDevice(device);

                                    // back to device selection menu
                                    settingsActivity.navigateBackTo(SettingsActivity.SettingsPage.SELECT_DEVICE);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Called after a firmware update is accepted, to close the link and leave this page.
     */
    private void goToDeviceSelection() {
        // Disconnect-on-pause must be off before disconnecting and navigating, as both can pause this
        // page.
        settingsActivity.setDisconnectOnPause(false);
        settingsActivity.disconnect();

        // back to device selection menu
        settingsActivity.navigateBackTo(SettingsActivity.SettingsPage.SELECT_DEVICE);
    }

    private void startFirmwareUpdate(int version) {
        // IntDataCommand carries the target firmware version to the device.
        PairingRequest request = new IntDataCommand(version);

        request.setResponseListener(new PairingRequest.ResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                // Any response, whatever its Boolean value, leads to device selection.
                goToDeviceSelection();
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {
                // An error or a timeout shows the same update_error alert and leaves the page
                // open.
                DialogUtils.showAlert(getActivity(), getString(R.string.update_error), null);
            }

            @Override
            public void onTimeout(PairingRequest request) {
                DialogUtils.showAlert(getActivity(), getString(R.string.update_error), null);
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Passed to setMute on each toggle. A success needs no work because the checkbox already shows
     * the new state.
     */
    private DeviceManager.ResultListener toggleCallback = new DeviceManager.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean result) {
        }

        @Override
        public void onError(PairingRequest request, Failure error) {
            // revert the checkbox without triggering the listener again
            notificationsCheckBox.setOnCheckedChangeListener(null);
            // Flips the current state back; for example, a failed switch to checked returns the
            // box to unchecked.
            notificationsCheckBox.setChecked(!notificationsCheckBox.isChecked());
            notificationsCheckBox.setOnCheckedChangeListener(DeviceOptionsFragment.this);
        }
    };



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The target must be set on the activity before this page is pushed; DeviceListFragment
        // sets it on a row tap.
        device = ((SettingsActivity) getActivity()).getTarget();
        notificationsCheckBox = (AppCompatCheckBox) view.findViewById(R.id.notify_checkbox);

        view.findViewById(R.id.advanced_options_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turned off before the advanced screen starts and pauses this page.
                settingsActivity.setDisconnectOnPause(false);
                Intent intent = new Intent(getActivity(), AdvancedServiceActivity.class);
                intent.putExtra("Extra-clima", device);
                // The device goes along as the Extra-clima extra, and 1000 is the code that
                // onActivityResult matches.
                startActivityForResult(intent, 1000);
            }
        });

        view.findViewById(R.id.remove_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemoveDevice();
            }
        });

        view.findViewById(R.id.sync_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncDevice();
            }
        });

        // Runs last because loadSettings reads the device assigned above.
        loadSettings();
    }


    /*
     --- Fragment & Connection lifecycle callbacks ---
     */
    @Override
    public boolean onBackPressed() {
        // A back press from this page does not lead to the disconnect that happens on pause.
        settingsActivity.setDisconnectOnPause(false);
        return true;
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onFailure(DeviceManager.ConnectionType connectionType) {
        // The failure is moved onto the main thread before the alert is shown. Dismissing the
        // alert disconnects and finishes the activity.
        ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(getActivity(), getString(R.string.connection_lost), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingsActivity.disconnect();
                        getActivity().finish();
                    }
                });
            }
        });
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            // Only a result whose back-key extra is true passes a back press on to the activity; a
            // null intent is ignored.
            if (data != null && data.getBooleanExtra("back-key", false)) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsActivity = (SettingsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        return inflater.inflate(R.layout.device_options, parent, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume turns disconnect-on-pause back on and puts the activity back as failure
        // listener, after any step that cleared it.
        settingsActivity.setDisconnectOnPause(true);
        RequestManager.getInstance().setFailureListener(settingsActivity);

        if (settingsActivity.isConnected()) {
            // The mute flag is read only while connected; otherwise the checkbox keeps its layout
            // state and gets no change listener.
            refreshCheckBox();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each user toggle sends the new mute state to the device, and toggleCallback reverts the
        // box if that fails.
        DeviceManager.getInstance().setMute(isChecked, toggleCallback);
    }
}
