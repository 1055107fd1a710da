/*
 * Runs a Wi-Fi onboarding screen as a chain of asynchronous requests on the shared RequestManager,
 * where each response listener enqueues the next step. Before the form can be used,
 * checkPermissions requires fine-location permission and enabled location, and retries itself
 * through onRequestPermissionsResult and onActivityResult. All steps share connectionInfo, the
 * device record taken from the hosting InstallationActivity, and host, the ConnectionActivity the
 * fragment is attached to. After the link is switched, the host callbacks onLinkReady,
 * onLinkFailed, onDisconnected and onWifiLost carry the flow on or abort it.
 */
package wifisetup;

import R.BoolResultCommand;
import R.TextAckCommand;
import R.TextCommandWithFlag;
import R.TimedTextCommand;
import R.TrimmedAsciiCommand;
import R.TrimmedStringCommand;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import api.ResponseCallback;

import app.bytes.ByteUtils;
import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.bytes.LocationUtils;
import app.bytes.PermissionUtils;
import app.bytes.TextFieldHelper;

import app.channel.RequestManager;

import app.crypto.SecurityHelper;

import app.model.ClimaDevice;

import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import model.MachineSlot;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;
import com.obtalor.olimpia.ui.ConnectionActivity;
import com.obtalor.olimpia.ui.installation.InstallationActivity;
import com.obtalor.olimpia.widget.WiFiStrengthWidget;
import com.google.firebase.messaging.FirebaseMessaging;

import base.BaseFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.cert.X509Certificate;

/**
 * Sends Wi-Fi credentials to the device over the current link, then reconnects to it over Wi-Fi.
 * Each step starts from the previous step's response listener: register with the API, send the
 * SSID, send the password, ask for the address, reconnect, and check the serial number. Failures reset the
 * stored device record and bring back the form.
 */
public class WifiSetupFragment extends BaseFragment {
    private static final String TAG = "b";
    /**
     * Assigned in onAttach by casting the context, so attaching to any activity that is not a
     * ConnectionActivity throws ClassCastException.
     */
    protected ConnectionActivity host;
    /**
     * Read in onViewCreated and used by every step for the registration inputs, the record updates
     * and the resets on failure.
     */
    private ClimaDevice connectionInfo;
    private MachineApiClient apiClient = MachineApiClient.getInstance();
    private DeviceRepository storeService = DeviceRepository.getInstance();
    /**
     * True while the step chain runs. It blocks back navigation in onInstallationBackPressed and is cleared
     * by the form case of showState.
     */
    protected boolean configuring;
    private Animation blinkAnimation;
    private WiFiStrengthWidget signalWidget;
    /**
     * Receives the results of the getSetpoint query made in updateSignalStrength. An error hides
     * the signal row instead of showing a stale value.
     */
    private DeviceManager.ResultListener signalListener = new DeviceManager.ResultListener() {
        @Override
        public void onResult(Object result) {
            // The result is cast to Integer, so any other result type throws here.
            showSignal((Integer) result);
        }

        @Override
        public void onError(PairingRequest request, Failure error) {
            getView().findViewById(R.id.signalLayout).setVisibility(View.GONE);
        }

        public void showSignal(Integer result) {
            signalWidget.setSignalStrength(result);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wifi_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loaded here because showState(2) starts this animation and needs it ready before the
        // first click.
        blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        connectionInfo = this.getConnection();

        final EditText ssidField = view.findViewById(R.id.input_ssid);
        final EditText passwordField = view.findViewById(R.id.input_password);
        signalWidget = view.findViewById(R.id.signal_layout);

        view.findViewById(R.id.connect_wifi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                String ssid = ssidField.getText().toString();
                String password = passwordField.getText().toString();

                // The empty check runs on the raw text, so an SSID of only spaces passes it and
                // reaches configureWifi as an empty string after trimming.
                if (ssid.isEmpty()) {
                    DialogUtils.showAlert(getActivity(), getString(R.string.error_empty), null);
                } else {
                    // The progress view is shown first, and configureWifi may switch straight back
                    // to the form when its checks fail.
                    showState(2);
                    TextFieldHelper.hideKeyboard(ssidField);
                    TextFieldHelper.hideKeyboard(passwordField);
                    configureWifi(ssid.trim(), password.trim());
                }
            }
        });

        TextFieldHelper.showKeyboard(ssidField);
        // The host is registered as the request failure listener while this screen is up.
        // onDisconnected and onInstallationBackPressed drop it again.
        RequestManager.getInstance().setFailureListener(host);
        checkPermissions();
    }

    /**
     * The phone must be on Wi-Fi, and its current SSID must equal the trimmed input exactly. With
     * the phone on "Home" and "home" typed, the equals check fails, so the error alert shows and
     * the form returns.
     */
    private void configureWifi(final String ssid, final String password) {
        if (!ConnectionUtils.isWifiConnected(getActivity())) {
            DialogUtils.showAlert(getActivity(), getString(R.string.error_no_wifi), null);
            showState(1);
        } else if (!ConnectionUtils.getCurrentSsid(getActivity()).equals(ssid)) {
            DialogUtils.showAlert(getActivity(), getString(R.string.error_same_wifi), null);
            showState(1);
        } else {
            Log.d(TAG, "start configuring wifi");
            // Set before registration starts so that back presses are blocked for the whole chain.
            configuring = true;
            registerDevice(ssid, password);
        }
    }

    private void connectWifi() {
        Log.d(TAG, "connecting to wifi");

        // Asks the device for its address after the password step. The reply is a string, and a
        // blank reply means the device has no address.
        PairingRequest request = new TimedTextCommand();

        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                handleIpAddress((String) result);
            }

            public void handleIpAddress(String result) {
                // A reply of only whitespace counts as blank, so the record is reset and the
                // no-address state is shown.
                if (result.trim().isEmpty()) {
                    storeService.resetDevice(connectionInfo);
                    showNoIpError();
                } else {
                    connectOverWifi(result);
                }
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse responseBlock, Failure error) {
                // The record is reset before the reply is inspected. When the first data byte of
                // the response block is 3, the no-address state is shown instead of the generic
                // Wi-Fi alert, which requires a non-null block with at least one byte.
                storeService.resetDevice(connectionInfo);
                if (responseBlock.getData()[0] == 3) {
                    showNoIpError();
                } else {
                    DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "error connecting to wifi");
                            showState(1);
                        }
                    });
                }
            }

            @Override
            public void onTimeout(PairingRequest request) {
                storeService.resetDevice(connectionInfo);
                DialogUtils.showAlert(getActivity(), getString(R.string.error_timeout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "error connecting to wifi (timeout)");
                        showState(1);
                    }
                });
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * Drops the current link and reopens Bluetooth with the stored record. showState(1) returns
     * the form and clears configuring.
     */
    private void connectBluetooth() {
        Log.d(TAG, "connecting via bluetooth");
        host.disconnect();
        host.setShowProgress(true);
        host.connectBluetooth(connectionInfo);
        showState(1);
    }

    /**
     * result is the address the device reported.
     */
    private void connectOverWifi(String result) {
        Log.d(TAG, "connecting to " + result);
        host.disconnect();

        // A fresh ClimaDevice is built for the Wi-Fi link, and connectionInfo is left untouched.
        // The address is written to the stored record only once verifyConnection has matched the
        // serial number.
        ClimaDevice device = new ClimaDevice(connectionInfo.getBluetoothAddress(), connectionInfo.getSerialNumber(), connectionInfo.getName(), connectionInfo.getRssi());
        device.setIpAddress(result);
        device.setSsid(ConnectionUtils.getCurrentSsid(getActivity()));
        // Progress is hidden here but set to true on the Bluetooth path.
        host.setShowProgress(false);
        host.connectWifi(device);
    }

    private void registerDevice(final String ssid, final String password) {
        SecurityHelper security = new SecurityHelper();

        // The token is the hashed Android ID in hex followed by the serial number's bytes in hex, so
        // it depends on both this phone and this device.
        String userToken = ByteUtils.toHexString(security.sha256Truncate8(security.getAndroidId(getActivity()).getBytes()));

        // The signature bytes are sent to the API as a hex string.
        String signature = ByteUtils.toHexString(connectionInfo.getSignature());

        // The cast requires the stored certificate to be an X509Certificate, which is then sent in
        // PEM form.
        String certificate = security.certToPem((X509Certificate) connectionInfo.getCertificate());

        String serialNumber = connectionInfo.getSerialNumber();

        userToken += ByteUtils.toHexString(serialNumber.getBytes());

        // On success, the returned MachineSlot is saved and its slot becomes the device's machine
        // id, and only then does the SSID step start. On failure, the message and code are ignored
        // and the generic API error is shown.
        apiClient.registerUser(userToken, serialNumber, signature, certificate, connectionInfo.getPin(), connectionInfo.getName(), connectionInfo.getProtocolVersion(), new ResponseCallback() {
            @Override
            public void onSuccess(Object object) {
                saveMachine((MachineSlot) object);
            }

            @Override
            public void onError(String message, Integer code) {
                showConnectError();
            }

            public void saveMachine(MachineSlot machine) {
                storeService.saveUser(machine);
                storeService.setDeviceMachineId(connectionInfo, machine.getSlot());
                setSsid(ssid, password);
            }
        });
    }

    private void showConnectError() {
        // Resets the record before the alert so that the form the user returns to starts from an
        // empty device record.
        storeService.resetDevice(connectionInfo);
        DialogUtils.showAlert(getActivity(), getString(R.string.error_on_api), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showState(1);
            }
        });
    }

    /**
     * The dialog and which arguments are unused and exist only to match the alert's click-listener
     * shape.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // request code 5: location settings
        startActivityForResult(intent, 5);
    }

    /**
     * Each gate returns early and is re-entered from a callback. A missing permission resumes
     * through onRequestPermissionsResult with code 4, and disabled location resumes through
     * onActivityResult with code 5.
     */
    private void checkPermissions() {

        if (!PermissionUtils.hasFineLocationPermission(requireContext())) {
            // request code 4: location permission
            requestPermissions(PermissionUtils.getRequiredPermissions(), 4);
            return;
        }

        if (!LocationUtils.isLocationEnabled(requireContext())) {
            DialogUtils.showAlert(requireActivity(),
                    getString(R.string.error_on_location_disabled),
                    (dialog, which) -> openLocationSettings(dialog, which));
            return;
        }

        // The first device query returns a Boolean. Only when it is true is a second query sent,
        // whose string reply is shown as the device's current Wi-Fi.
        PairingRequest request = new BoolResultCommand();

        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                handleWifiStatus((Boolean) result);
            }

            public void handleWifiStatus(Boolean result) {

                if (result) {
                    PairingRequest request = new TrimmedAsciiCommand();

                    request.setResponseListener(new PairingRequest.ResponseListener() {
                        @Override
                        public void onResponse(Object result) {
                            showSsid((String) result);
                        }

                        public void showSsid(final String result) {
                            // The label update is posted to the main thread, so it stays valid
                            // whatever thread delivers the response.
                            ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    TextView label = getView().findViewById(R.id.current_label);
                                    label.setText(getString(R.string.prompt_current_wifi, result.trim()));
                                    label.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                    RequestManager.getInstance().enqueue(request);
                }
            }
        });

        // The SSID field is pre-filled with the phone's own network before either device query is
        // sent, independent of the device's reply.
        if (ConnectionUtils.isWifiConnected(getActivity())) {
            ((EditText) getView().findViewById(R.id.input_ssid)).setText(ConnectionUtils.getCurrentSsid(getActivity()));
        }

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * ipAddress is the address the Wi-Fi link was opened to. It is stored as the device's IP address
     * only when the reported serial number matches.
     */
    private void verifyConnection(final String ipAddress) {
        // The reply is compared against the stored serial number to confirm that the Wi-Fi link
        // reached the same device.
        PairingRequest request = new TrimmedStringCommand();

        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                handleMac((String) result);
            }

            public void handleMac(String result) {
                // Case-insensitive, so a difference in letter case between the reply and the
                // stored serial number does not count as a mismatch.
                if (result.equalsIgnoreCase(connectionInfo.getSerialNumber())) {
                    storeService.setDeviceIpAddress(connectionInfo, ipAddress);
                    // Topic name has the form U_<serial>_AND.
                    FirebaseMessaging.getInstance().subscribeToTopic("U_" + connectionInfo.getSerialNumber() + "_AND");
                    showInstallDialog();
                } else {
                    // On a mismatch the record is reset only when the alert is dismissed, and the
                    // flow then falls back to Bluetooth.
                    DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            storeService.resetDevice(connectionInfo);
                            connectBluetooth();
                        }
                    });
                }
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse responseBlock, Failure error) {
                // Error and timeout both show the same alert and, once it is dismissed, reset the
                // record and return to Bluetooth.
                DialogUtils.showAlert(getActivity(), getString(R.string.error_connecting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeService.resetDevice(connectionInfo);
                        connectBluetooth();
                    }
                });
            }

            @Override
            public void onTimeout(PairingRequest request) {
                DialogUtils.showAlert(getActivity(), getString(R.string.error_connecting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        storeService.resetDevice(connectionInfo);
                        connectBluetooth();
                    }
                });
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    /**
     * result carries the password text from the form.
     */
    private void setPassword(final String result) {
        Log.d(TAG, "setting password");

        PairingRequest request = new TextCommandWithFlag(result);

        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                handleResult((Boolean) result);
            }

            // The Boolean value is ignored, so any reply moves on to the address request.
            public void handleResult(Boolean result) {
                connectWifi();
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse responseBlock, Failure error) {
                Log.d(TAG, "error setting password");
                // The record is reset before the alert appears, not after it is dismissed, unlike
                // the failure handling in verifyConnection.
                storeService.resetDevice(connectionInfo);
                DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showState(1);
                    }
                });
            }

            @Override
            public void onTimeout(PairingRequest request) {
                Log.d(TAG, "error setting password (timeout)");
                storeService.resetDevice(connectionInfo);
                DialogUtils.showAlert(getActivity(), getString(R.string.error_timeout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showState(1);
                    }
                });
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    private void setSsid(final String ssid, final String password) {
        // The SSID request is the first device step after the API registration succeeds.
        PairingRequest request = new TextAckCommand(ssid);

        request.setResponseListener(new PairingRequest.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                handleResult((Boolean) result);
            }

            public void handleResult(Boolean result) {
                // The SSID is stored with setDeviceSsid before the password is sent.
                storeService.setDeviceSsid(connectionInfo, ssid);
                setPassword(password);
            }
        });

        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest request, PairingResponse responseBlock, Failure error) {
                // The error and timeout handlers differ only in the message shown and what is
                // logged. Both reset immediately and return to the form on dismissal.
                storeService.resetDevice(connectionInfo);
                DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "error setting ssid");
                        showState(1);
                    }
                });
            }

            @Override
            public void onTimeout(PairingRequest request) {
                storeService.resetDevice(connectionInfo);
                DialogUtils.showAlert(getActivity(), getString(R.string.error_timeout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "error setting ssid (timeout)");
                        showState(1);
                    }
                });
            }
        });

        RequestManager.getInstance().enqueue(request);
    }

    private void showNoIpError() {
        Log.d(TAG, "error connecting to wifi, no ip found");
        // The no-address state stays on screen for 2000 ms before the form returns. The
        // no-argument Handler posts to the looper of the thread that calls this method.
        showState(3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showState(1);
            }
        }, 2000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The signal readout is refreshed each time the fragment returns to the foreground.
        updateSignalStrength();
    }

    private void updateSignalStrength() {
        // The row is shown and the query sent only when DeviceManager reports connectionInfo as
        // registered. Otherwise the row keeps its current visibility.
        if (DeviceManager.getInstance().isRegistered(connectionInfo)) {
            getView().findViewById(R.id.signalLayout).setVisibility(View.VISIBLE);
            DeviceManager.getInstance().getSetpoint(signalListener);
        }
    }

    @Override
    public void onWifiLost() {
        DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.setShowProgress(true);
                // As in onLinkFailed, configuring is cleared before onBackPressed so that the back
                // press is not blocked.
                configuring = false;
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onDisconnected(DeviceManager.ConnectionType connectionType) {
        // The failure listener is dropped first, even when no alert follows.
        RequestManager.getInstance().setFailureListener(null);

        // No alert is shown while the fragment is being removed. Dismissing the alert closes the
        // whole activity rather than returning to the form.
        if (!isRemoving()) {
            // An alert is shown only when the link that dropped is the one in use: Bluetooth under
            // the BLE transport, Wi-Fi under the socket transport.
            if ((RequestManager.getInstance().isBleTransport() && connectionType == DeviceManager.ConnectionType.BLUETOOTH)
                    || (RequestManager.getInstance().isSocketTransport() && connectionType == DeviceManager.ConnectionType.WIFI)) {
                Log.e(TAG, "disconnected");
                DialogUtils.showAlert(getActivity(), getString(R.string.error_disconnect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
            }
        }
    }

    @Override
    public void onConnecting() {
        //no op
    }

    @Override
    public void onError(String error) {
        //no op
    }

    @Override
    public void onLinkFailed() {
        // Under the socket transport, the record is reset and Bluetooth is reopened. Otherwise
        // configuring is cleared and the user leaves the screen.
        if (RequestManager.getInstance().isSocketTransport()) {
            DialogUtils.showAlert(getActivity(), getString(R.string.error_connecting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    storeService.resetDevice(connectionInfo);
                    connectBluetooth();
                }
            });
        } else {
            DialogUtils.showAlert(getActivity(), getString(R.string.error_on_wifi), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    host.setShowProgress(true);
                    // Cleared before onBackPressed, so onInstallationBackPressed lets the back press through.
                    configuring = false;
                    getActivity().onBackPressed();
                }
            });
        }
    }

    // state 1: form, 2: connecting, 3: no ip error
    private void showState(int state) {
        // The views are looked up on every call, so this must run while the fragment still has a
        // view.
        View formLayout = getView().findViewById(R.id.form_layout);
        View progressLayout = getView().findViewById(R.id.progress_layout);
        ImageView progressImage = getView().findViewById(R.id.error_icon);
        TextView progressText = getView().findViewById(R.id.error_text);
        // Any value other than 2 or 3 falls to the form case, so showState(1) and showState(0)
        // behave the same.
        switch (state) {
            case 2:
                formLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressImage.setImageResource(R.drawable.connection);
                // State 2 starts the blink animation, and both state 3 and the form case clear it.
                progressImage.startAnimation(blinkAnimation);
                progressText.setText(getString(R.string.prompt_connecting));
                getView().findViewById(R.id.signalLayout).setVisibility(View.GONE);
                break;
            case 3:
                formLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                progressImage.setImageResource(R.drawable.error);
                progressImage.clearAnimation();
                progressText.setText(getString(R.string.error_no_ip));
                getView().findViewById(R.id.signalLayout).setVisibility(View.GONE);
                break;
            default:
                // Returning to the form ends the chain, so configuring is cleared here and the
                // signal readout is refreshed.
                configuring = false;
                formLayout.setVisibility(View.VISIBLE);
                progressImage.clearAnimation();
                progressLayout.setVisibility(View.GONE);
                updateSignalStrength();
                break;
        }
    }

    protected void showInstallDialog() {
        // Confirming calls finishInstallation, which requires the activity to be an
        // InstallationActivity.
        DialogUtils.showAlert(getActivity(), getString(R.string.prompt_setup_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InstallationActivity) getActivity()).finishInstallation();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled. When the permission is granted, checkPermissions runs
        // again for the next gate, and when it is refused, the screen is left.
        if (requestCode == 4) {
            if (PermissionUtils.hasFineLocationPermission(requireContext())) {
                checkPermissions();
            } else {
                requireActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 5 with location now enabled retries the checks. Any other request code, or
        // location still off, leaves the screen.
        if (requestCode == 5 && LocationUtils.isLocationEnabled(requireContext())) {
            checkPermissions();
        } else {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public boolean onInstallationBackPressed() {
        // The failure listener is released only when leaving is allowed. While configuring, false
        // is returned and the listener stays registered.
        if (!configuring) RequestManager.getInstance().setFailureListener(null);
        return !configuring;
    }

    @Override
    public void onLinkReady() {
        // Re-registers the host, since onDisconnected cleared the listener when the previous link
        // dropped.
        RequestManager.getInstance().setFailureListener(host);
        if (RequestManager.getInstance().isSocketTransport()) {
            // Only under the socket transport does the new link's IP address go to the serial number check.
            verifyConnection(host.getTarget().getIpAddress());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (ConnectionActivity) context;
    }

    /**
     * Requires the activity to be an InstallationActivity. It is read once in onViewCreated.
     */
    protected ClimaDevice getConnection() {
        return ((InstallationActivity) getActivity()).getDevice();
    }

}
