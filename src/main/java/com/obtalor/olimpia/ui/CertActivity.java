/*
 * Drives a connection test against one stored climate device and shows the result as three labels:
 * Wi-Fi ping, Bluetooth and data. onResume checks that Bluetooth and Wi-Fi are on, installs
 * failure and adapter callbacks, then starts resumeConnection and a once-a-second ping loop. After
 * onLinkReady, a chain of listeners runs: requestSchedule, then setMode COOLING, then
 * setTemperature, keepAlive and a name poll that repeats every second. onDeviceChanged alternates
 * the setpoint between 17 and 18 and raises the data error when the device reports a value other
 * than the last one sent. Any failing step sets bluetoothError, disconnects and reconnects;
 * refreshStatus redraws the labels on the main thread from the shared flags.
 */
package com.obtalor.olimpia.ui;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.bluetooth.GattManager;
import app.bytes.ConnectionUtils;
import app.bytes.DeviceManager;
import app.bytes.LevelTable;
import app.bytes.PingUtils;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import protocol.PairingRequest;

import failures.Failure;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.ui.installation.InstallationActivity;
import com.obtalor.olimpia.ui.settings.SettingsActivity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

public class CertActivity extends BaseActivity {

    protected final static String TAG = CertActivity.class.getSimpleName();

    /**
     * Request codes for the system prompts launched from onResume and matched in onActivityResult;
     * they must stay distinct from each other and from the settings request code 1.
     */
    protected static int bluetoothRequestCode = 2000;
    protected static int wifiRequestCode = 3000;

    private DeviceRepository deviceRepository = DeviceRepository.getInstance();

    /**
     * Device under test, chosen in onCreate; resumeConnection hands it to DeviceManager.setConfig
     * and clears its status snapshot before each connect.
     */
    private ClimaDevice device;

    private List devices;
    /**
     * Separate handlers let onStop clear every pending setup step and delayed connect at once,
     * while the ping handler only has pingRunnable removed.
     */
    private Handler uiHandler;
    private Handler pingHandler;
    private Handler connectHandler;

    private Runnable pingRunnable;

    /**
     * Set by any failing callback and cleared by successful ones; refreshStatus reads it together
     * with dataError and pingOk.
     */
    private boolean bluetoothError;
    private boolean dataError;

    /**
     * paused stops pingRunnable from rescheduling and blocks reconnects from the failure listener;
     * connecting makes resumeConnection ignore calls while an attempt is pending.
     */
    private boolean paused;
    private boolean connecting;

    /**
     * currentTemp is the last target reported by the device. lastTemp is the last setpoint this
     * screen sent; 0 means none has been sent yet.
     */
    private float currentTemp = 17F;
    private float lastTemp;

    /**
     * Written by the background ping thread and read by refreshStatus on the main thread.
     */
    private boolean pingOk;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so that view inflation on this screen goes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Registered in resumeConnection before each connect, so every outcome of connectDefault
     * arrives here.
     */
    private DeviceManager.StateListener connectionListener = new DeviceManager.StateListener() {

        @Override
        public void onLinkFailed() {

            Log.d(TAG, "onConnectionError");
            // connecting must be cleared before resumeConnection below, or its guard would return
            // and no retry would start.
            connecting = false;
            bluetoothError = true;

            refreshStatus();
            // Closes a request link that is still open so the retry starts from a disconnected
            // state.
            if (RequestManager.getInstance().isConnected())
                RequestManager.getInstance().disconnect();

            resumeConnection();
        }

        @Override
        public void onLinkReady() {
            Log.d(TAG, "onConnectionSuccess");
            refreshStatus();

            bluetoothError = false;
            dataError = false;
            connecting = false;

            // Waits 2 s after the link is ready before the first command; the schedule result goes
            // to coolingListener, which starts the command chain.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceManager.getInstance().requestSchedule(coolingListener);
                }
            }, 2 * 1000);
        }

        @Override
        public void onDeviceChanged(ClimaDevice device) {
            Log.d(TAG, "onClimaUpdated");
            bluetoothError = false;
            dataError = false;
            // Reads the target from the activity's device snapshot, not from the callback
            // parameter, and overwrites currentTemp, so the delayed setTemperature in
            // temperatureListener sends the latest reported value.
            currentTemp = (float) CertActivity.this.device.getStatusSnapshot().getTargetTemp();

            // Example: the first report is 17 with lastTemp 0, so no error and 18 is sent. If the
            // next report is 18, it matches and 17 is sent. If it still reads 17, then 17 differs
            // from 18 and dataError is set.
            if (lastTemp != 0 && lastTemp != currentTemp) {
                dataError = true;
            }
            // Always requests the other of 17 and 18, so each report should reflect a change.
            if (currentTemp == 17F) {
                lastTemp = 18F;
            } else {
                lastTemp = 17F;
            }
            DeviceManager.getInstance().setTemperature(lastTemp, setpointListener);
            refreshStatus();
        }

    };

    /**
     * Second step of the chain: once the schedule request succeeds, switches the device to cooling
     * mode.
     */
    private DeviceManager.ResultListener coolingListener = new DeviceManager.ResultListener<Boolean>() {

        @Override
        public void onResult(Boolean rs) {
            DeviceManager.getInstance().setMode(ClimaDevice.Mode.COOLING, temperatureListener);
            bluetoothError = false;

            refreshStatus();
        }

        @Override
        public void onError(PairingRequest pairingRequest, Failure failure) {
            // All four result listeners handle errors the same way. resumeConnection drops the
            // call if an attempt is already pending.
            bluetoothError = true;
            refreshStatus();
            DeviceManager.getInstance().disconnect();
            resumeConnection();
        }
    };

    /**
     * Third step: after cooling mode is set, waits 1 s, then sends the setpoint, a keep-alive and
     * the first name request.
     */
    private DeviceManager.ResultListener temperatureListener = new DeviceManager.ResultListener<Boolean>() {

        @Override
        public void onResult(Boolean rs) {
            bluetoothError = false;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceManager.getInstance().setTemperature(CertActivity.this.currentTemp, setpointListener);
                    DeviceManager.getInstance().keepAlive();
                    DeviceManager.getInstance().getName(statusListener);
                }
            }, 1000);
            refreshStatus();
        }

        @Override
        public void onError(PairingRequest pairingRequest, Failure failure) {
            bluetoothError = true;
            refreshStatus();
            DeviceManager.getInstance().disconnect();
            resumeConnection();
        }
    };

    /**
     * Each successful name read schedules the next one 1 s later. The loop lasts until a request
     * fails or onStop clears uiHandler, and each reply keeps the Bluetooth label at ok.
     */
    private DeviceManager.ResultListener statusListener = new DeviceManager.ResultListener<String>() {

        @Override
        public void onResult(String rs) {
            bluetoothError = false;

            refreshStatus();

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceManager.getInstance().getName(statusListener);
                }
            }, 1000);

        }

        @Override
        public void onError(PairingRequest pairingRequest, Failure failure) {
            bluetoothError = true;
            refreshStatus();
            DeviceManager.getInstance().disconnect();
            resumeConnection();
        }
    };

    /**
     * Receives the result of both setpoint writes: the one in temperatureListener and the
     * alternating one in onDeviceChanged.
     */
    private DeviceManager.ResultListener setpointListener = new DeviceManager.ResultListener<Boolean>() {
        @Override
        public void onResult(Boolean rs) {
            bluetoothError = false;
            refreshStatus();
        }

        @Override
        public void onError(PairingRequest pairingRequest, Failure failure) {
            bluetoothError = true;
            refreshStatus();
            DeviceManager.getInstance().disconnect();
            resumeConnection();
        }
    };

    /**
     * Restarts the link from a clean state. connecting is cleared only in onLinkFailed, onLinkReady and
     * onStop, so calls made while an attempt is pending are ignored.
     */
    private void resumeConnection() {
        Log.d(TAG, "resumeDeviceConnection");

        if (connecting) {
            Log.d(TAG, "already connecting");
            return;
        }
        connecting = true;

        // With the snapshot cleared, refreshStatus skips the temperature label until the device
        // reports again.
        DeviceManager.getInstance().setConfig(device);
        device.setStatusSnapshot(null);
        // Drops commands still queued for the previous link so that they are not sent on the new
        // one.
        RequestManager.getInstance().clearRequests();

        DeviceManager.getInstance().disconnect();
        DeviceManager.getInstance().setListener(connectionListener);

        // Connects 1 s after the disconnect. Posting on connectHandler lets onStop cancel an
        // attempt that has not started yet.
        connectHandler.postDelayed(new Runnable() {
            public void run() {
                DeviceManager.getInstance().connectDefault(CertActivity.this);
            }
        }, 1000);
    }

    private void openInstallation() {
        Intent i = new Intent(this, InstallationActivity.class);
        startActivity(i);
        // Finishing keeps Back from returning to a screen that has no device to test.
        finish();
    }

    private void startPingLoop() {
        // Schedules the next ping 1 s from now; pingRunnable calls this again itself, which forms
        // the loop.
        pingHandler.postDelayed(pingRunnable, 1 * 1000);
    }

    private void stopPingLoop() {
        try {
            // Removes only a pending run. A ping thread that has already started still finishes
            // and calls refreshStatus.
            pingHandler.removeCallbacks(pingRunnable);
        } catch (Exception e) {
        }
    }

    private void refreshStatus() {
        // Called from callbacks and from the ping thread, so all view work is posted to the main
        // thread. The background turns red if any of the three checks fails, for example Data:
        // error alone is enough.
        ThreadUtils.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {

                if (device.getStatusSnapshot() != null) {
                    // Skipped while the snapshot is null, which is the case from resumeConnection
                    // until the device reports again. The raw target is converted through
                    // LevelTable before it is shown.
                    double temp = LevelTable.resolveLevel(CertActivity.this, device.getStatusSnapshot().getTargetTemp());
                    TextView tempLabel = findViewById(R.id.temp_label);
                    tempLabel.setText("Temp: " + temp + "°");
                }

                boolean error = false;

                TextView wifiLabel = findViewById(R.id.wifi_label);

                if (pingOk) {
                    wifiLabel.setText("Wifi: ping ok");
                } else {
                    wifiLabel.setText("Wifi: ping error");
                    error = true;
                }

                TextView bluetoothLabel = findViewById(R.id.bluetooth_label);

                if (bluetoothError) {
                    bluetoothLabel.setText("Bluetooth: error");
                    error = true;
                } else {
                    bluetoothLabel.setText("Bluetooth: ok");
                }

                TextView dataLabel = findViewById(R.id.temperatures_label);

                if (dataError) {
                    dataLabel.setText("Data: error");
                    error = true;
                } else {
                    dataLabel.setText("Data: ok");
                }

                View v = findViewById(R.id.main_layout);
                int color = error ? Color.RED : getResources().getColor(R.color.colorPrimaryDark);
                v.setBackgroundColor(color);

            }
        });
    }


    public void openSettings() {
        // Removes the failure listener so that link drops while settings are open do not trigger
        // reconnects; onResume installs it again on return.
        RequestManager.getInstance().setFailureListener(null);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These requests come from the enable prompts shown in onResume.
        if (requestCode == bluetoothRequestCode) {
            // onResume runs after this and calls resumeConnection again; connecting is already
            // true by then, so that second call returns early.
            if (resultCode == RESULT_OK)
                resumeConnection();
            else
                DialogUtils.showAlert(this, "devi abilitare il bluetooth", null);
        } else if (requestCode == wifiRequestCode) {
            // The wireless settings screen returns no result, so Wi-Fi itself is checked.
            if (ConnectionUtils.isWifiConnected(this))
                resumeConnection();
            else
                DialogUtils.showAlert(this, "devi abilitare il wifi", null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);
        // Keeps the display on while the test runs unattended.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With no stored devices the screen cannot run, so it hands over to installation before
        // any handler is created.
        devices = deviceRepository.getDeviceList();

        if (devices.isEmpty()) {
            openInstallation();
            return;
        }

        // A device passed in the intent is resolved against the repository. Otherwise the selected
        // device is used, falling back to the first in the list.
        if (getIntent() != null && getIntent().getExtras() != null) {
            ClimaDevice tmp = (ClimaDevice) getIntent().getSerializableExtra("Extra-device");
            device = deviceRepository.findDevice(tmp);
        } else {
            device = deviceRepository.getSelectedDevice();
            if (device == null) {
                device = (ClimaDevice) devices.get(0);
            }
        }

        uiHandler = new Handler();
        connectHandler = new Handler();
        pingHandler = new Handler();

        // The ping runs on a new thread each time to keep the network call off the main thread.
        // The runnable reschedules itself whatever the result, unless the screen is paused.
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pingOk = PingUtils.ping(device.getIpAddress());
                            if (pingOk)
                                Log.d(TAG, "ping success");
                            else
                                Log.d(TAG, "ping error");

                            refreshStatus();
                        } catch (Exception e) {
                        }
                    }
                }).start();

                if (!paused)
                    startPingLoop();
            }
        };

        findViewById(R.id.open_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }


    @Override
    protected void onPause() {
        // Removes the pending ping before the flag is set; a run that is already in progress sees
        // paused and does not reschedule.
        stopPingLoop();
        paused = true;
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Checks run in order (Bluetooth, then Wi-Fi), and each one returns early. The dialog
        // button opens the matching system prompt, and the outcome arrives in onActivityResult.
        if (!GattManager.getInstance().isBluetoothEnabled()) {

            DialogUtils.showAlert(this, "Devi abilitare il bluetooth", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, bluetoothRequestCode);
                }
            });
            return;
        }

        if (!ConnectionUtils.isWifiConnected(this)) {

            DialogUtils.showAlert(this, "Devi abilitare il wifi e connetterti alla stessa rete del clima", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent wirelessSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivityForResult(wirelessSettings, wifiRequestCode);
                }
            });

            return;
        }

        // The link's failure listener reconnects only while the screen is in the foreground; after
        // onPause it just marks the error.
        RequestManager.getInstance().setFailureListener(new RequestManager.FailureListener() {
            @Override
            public void onFailure(DeviceManager.ConnectionType type) {
                Log.d(TAG, "disconnected!");
                bluetoothError = true;
                if (!paused)
                    resumeConnection();
            }
        });

        // Adapter off marks the error and drops the link; adapter on reconnects at once.
        GattManager.getInstance().setStateCallback(new GattManager.StateCallback() {
            @Override
            public void onAdapterOff() {
                Log.d(TAG, "onPeripheralOff");
                bluetoothError = true;
                refreshStatus();
                RequestManager.getInstance().disconnect();
            }

            @Override
            public void onAdapterOn() {
                Log.d(TAG, "onPeripheralOn");
                resumeConnection();
            }
        });

        // Starts the link and the ping loop only after both radios passed the checks above.
        resumeConnection();
        startPingLoop();

    }

    @Override
    protected void onStop() {
        // Callbacks are removed first, so the disconnect below cannot lead to a reconnect from
        // them.
        GattManager.getInstance().setStateCallback(null);
        RequestManager.getInstance().setFailureListener(null);

        DeviceManager.getInstance().disconnect();
        stopPingLoop();
        // Drop the pending setup steps, name poll and delayed connect; onResume starts them again.
        uiHandler.removeCallbacksAndMessages(null);
        connectHandler.removeCallbacksAndMessages(null);
        // Cleared so that the next onResume's resumeConnection is not rejected by a stale pending
        // flag.
        connecting = false;
        paused = true;
        super.onStop();
    }


}
