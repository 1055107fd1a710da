/*
 * Scans over BLE for units and lists each new one for the user to pick. A pick stores the device
 * on the host activity and starts a Bluetooth connection, and the activity's forwarded onLinkReady
 * then moves the wizard to CHECK_PIN. Scanning runs only while the fragment is resumed and the
 * permission is held, and it stops on pause or on a pick. Advertisements are filtered by two
 * marker bytes, and units already listed or already saved in DeviceRepository are skipped. Link
 * failures and reconnect prompts both disconnect, rescan and show a connection-error alert.
 */
package com.obtalor.olimpia.ui.installation;

import app.adapter.ProfileRowBinder;
import app.bluetooth.GattManager;
import app.bluetooth.BleScanner;
import app.bytes.PermissionUtils;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;

import base.BaseFragment;

import java.util.Arrays;
import java.util.List;

import listing.ItemAdapter;

public class SelectDeviceFragment extends BaseFragment {

    private BleScanner scanner;
    /**
     * Set in onAttach and used for the connection calls.
     */
    private InstallationActivity host;
    private DeviceRepository deviceService = DeviceRepository.getInstance();
    private ItemAdapter deviceAdapter;
    /**
     * Devices already stored, read once in onViewCreated; the scan filter checks membership with
     * ClimaDevice.equals.
     */
    private List savedDevices;
    private ClimaDevice selectedDevice;

    /**
     * Returns silently without permission or with Bluetooth off, and never restarts a scan that is
     * already running.
     */
    private void refreshScan() {
        if (!PermissionUtils.hasScanPermission(getActivity())) {
            return;
        }

        if (GattManager.getInstance().isBluetoothEnabled()) {
            if (!scanner.isScanning()) {
                scanner.startDiscovery();
            }
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanner = new BleScanner(scanListener);
        setupViews();

        savedDevices = deviceService.getDeviceList();

        ListView listView = (ListView) view.findViewById(R.id.lv_devices);
        deviceAdapter = new ItemAdapter(getActivity());
        listView.setAdapter(deviceAdapter);

        // Any open connection is closed, so a pick always starts from a fresh link.
        if (host.isConnected()) {
            host.disconnect();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning stops before connecting, and no further rows are added after a pick.
                scanner.stopDiscovery();
                selectedDevice = (ClimaDevice) ((ProfileRowBinder) deviceAdapter.getItem(position)).getData();
                ((InstallationActivity) getActivity()).setDevice(selectedDevice);
                host.connectBluetooth(selectedDevice);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_device_fragment, container, false);
    }

    /**
     * The scan needs its permission, which nothing asked for yet: asked here once, the scan starts
     * on the resume that follows the answer.
     */
    @Override
    public void setupViews() {
        // Fine location alone is asked at the LOCATION level; otherwise the Bluetooth scan and
        // connect permissions are asked as a pair, both with request code 1.
        if (!PermissionUtils.hasScanPermission(getActivity()))
            requestPermissions(PermissionUtils.getLocationPermissionLevel() == PermissionUtils.PermissionLevel.LOCATION
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                    : new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
    }

    /**
     * Reached through the activity's onLinkFailed and onReconnect. It disconnects, rescans and always
     * shows the connection-error alert.
     */
    @Override
    public void onLinkFailed() {
        // Only disconnects when the RequestManager reports a live link.
        if (RequestManager.getInstance().isConnected()) {
            host.disconnect();
        }
        refreshScan();
        ThreadUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(getActivity(), getString(R.string.connection_error), null);
            }
        });
    }

    @Override
    public void onLinkReady() {
        ((InstallationActivity) getActivity()).showStep(InstallationActivity.InstallStep.CHECK_PIN);
    }

    @Override
    public void onPause() {
        scanner.stopDiscovery();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshScan();
    }

    @Override
    public void onRefresh() {
        refreshScan();
    }

    @Override
    public void onErrorMessage(String errorMessage) {
        // Dismissing the alert finishes the whole installation activity.
        DialogUtils.showAlert(getActivity(), errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onReconnect() {
        onLinkFailed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        host = (InstallationActivity) context;
    }

    private BleScanner.ScanListener scanListener = new BleScanner.ScanListener() {
        @Override
        public void onDeviceFound(String macAddress, String name, int rssi, byte[] scanRecord) {


            // Any exception here, such as from a null record or one shorter than 2 bytes, is
            // printed and that advertisement is dropped.
            try {
                // Keeps raw bytes 2 to 11 as a 10-byte slice. A record shorter than 12 bytes is
                // padded with zeros, so it fails the marker check below.
                scanRecord = Arrays.copyOfRange(scanRecord, 2, 12);

                // Slice bytes 8 and 9, which are raw bytes 10 and 11, must hold the two marker
                // values for the unit to be listed.
                if (scanRecord[8] == 27 && scanRecord[9] == 44) {

                    byte[] qrCodeBytes = new byte[8];
                    for (int i = 0; i < qrCodeBytes.length; i++) {
                        qrCodeBytes[i] = scanRecord[i];
                    }

                    // The first 8 slice bytes become the code string in the platform default
                    // charset.
                    String qrCode = new String(qrCodeBytes);
                    ClimaDevice device = new ClimaDevice(macAddress, qrCode, name, rssi);

                    // A unit appears once, even though it keeps advertising, and saved units never
                    // appear.
                    if (!deviceAdapter.getDataList().contains(device) && !savedDevices.contains(device)) {
                        deviceAdapter.addItem(new ProfileRowBinder(device));
                        deviceAdapter.refreshOnUi(getActivity());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDiscoveryStarted() {
        }

        @Override
        public void onDiscoveryStopped() {

        }
    };

}
