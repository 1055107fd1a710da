/*
 * Runs a Bluetooth LE scan and forwards each device reported with rssi of at least -94 to a
 * ScanListener, using BluetoothLeScanner on Android 6.0 and above and the older startLeScan
 * otherwise. A restart timer on a main-thread Handler follows one tracked address: each report of
 * that address, or of any device while none is tracked, pushes the restart 4500 ms into the
 * future. When the timer fires, the scan stops, the tracked address is cleared and scanning
 * resumes 650 ms later unless stopDiscovery ran in between. lock guards the tracked address and
 * the restart; cancelled and scanning are flags shared by start, stop and the restart. Start and
 * stop are reported to the listener on new threads.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import java.util.Map;
import java.util.Set;

public class BleScanner {
    protected static final String TAG = "e";

    protected BluetoothAdapter adapter;

    /**
     * Both callbacks are created once and reused, so stopScan and stopLeScan get the same instance
     * that the scan was started with.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    protected ScanCallback scanCallback;

    /**
     * Set by stopDiscovery and cleared by startDiscovery and the restart; the delayed resume reads
     * it to decide whether to scan again.
     */
    protected boolean cancelled;
    protected boolean scanning;
    protected Handler handler;
    //保证只启动一次清除定时器
    protected Runnable restartRunnable;
    protected ScanListener listener;
    protected Object lock = new Object();
    /**
     * Address that drives the restart timer; null means the next accepted device claims it.
     */
    protected String lastAddress;

    public interface ScanListener {
        void onDeviceFound(String address, String name, int rssi, byte[] scanRecord);

        void onDiscoveryStarted();

        void onDiscoveryStopped();
    }

    public BleScanner(ScanListener listener) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;

        // Posting to the main looper means restartRunnable and its delayed resume both run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());

        // Restart cycle: forget the last address, stop scanning, then after 650 ms resume only if
        // no stopDiscovery came in between. cancelled is cleared either way.
        restartRunnable = new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {
                    // Clearing the address lets the first device seen after the restart claim the
                    // timer again.
                    lastAddress = null;
                    stopDiscovery();
                    // stopDiscovery just set cancelled; clearing it here keeps this internal stop
                    // from blocking the resume below.
                    cancelled = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A stopDiscovery call during the 650 ms gap sets cancelled, so the
                            // scan stays stopped.
                            if (!cancelled)
                                BleScanner.this.startDiscovery();
                            cancelled = false;
                        }
                    }, 650);
                }
            }
        };
    }

    public boolean isScanning() {
        return scanning;
    }


    //判断map 中是否存在address
    public boolean containsAddress(String address, Map devs) {
        // Keys are compared with case-sensitive equals, unlike the case-insensitive check in
        // handleScanResult; every key must be a String or the loop throws ClassCastException.
        Set<String> keys = devs.keySet();
        for (String key : keys) {
            if (key.equals(address)) {
                return true;
            }
        }
        return false;
    }

    //蓝牙扫描到设备后处理过程
    protected void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Logger.log(TAG, "onScanResult: " + device.getAddress() + " " + device.getName());

        //如果扫描到的设备rssi小于-94，则不连接

        if (rssi < -94) {
            // Example: a report at -94 passes on, while one at -95 stops here and never reaches
            // the listener.
            Logger.log(TAG, "rssi to low");
            return;
        }


        // Only the tracked address, compared ignoring case, or the first device while none is
        // tracked reschedules the restart. Example: A is seen first and claims the timer; B is
        // reported later but does not delay it; once A stops appearing, the restart fires 4500 ms
        // after A's last report.
        synchronized (lock) {
            if (lastAddress == null || lastAddress.equalsIgnoreCase(device.getAddress())) {
                scheduleRestart();
                lastAddress = device.getAddress();
            }
        }
        // Called on the scan callback thread, outside the lock.
        if (listener != null)
            listener.onDeviceFound(device.getAddress(), device.getName(), rssi, scanRecord);
    }

    //启动扫描
    public void startDiscovery() {
        Logger.log(TAG, "start discovery");
        cancelled = false;
        scanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            // Balanced power mode, a callback for every matching advertisement, and a match after
            // a single advertisement.
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
            ScanSettings scanSettings = builder.build();
            if (scanCallback == null) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };
            }
            // A null filter list applies no filtering, so every advertising device is reported.
            adapter.getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);
        } else {
            if (leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        handleScanResult(device, rssi, scanRecord);
                    }
                };
            }
            adapter.startLeScan(leScanCallback);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDiscoveryStarted();
            }
        }).start();
    }

    //扫描防止抖动重新扫描
    protected void scheduleRestart() {
        // Removing the pending run first keeps at most one restartRunnable queued; each call moves
        // its deadline to 4500 ms from now.
        cancelRestart();
        handler.postDelayed(restartRunnable, 4500);
    }

    //停止扫描
    public void stopDiscovery() {
        Logger.log(TAG, "cancel discovery");
        // cancelled is set before the scan stops so that a resume already posted by
        // restartRunnable does not start scanning again.
        cancelled = true;
        scanning = false;
        cancelRestart();
        // Exceptions from stopping the scan are swallowed, and the listener is still told that
        // discovery stopped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (scanCallback != null)
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                if (leScanCallback != null)
                    adapter.stopLeScan(leScanCallback);
            }
        } catch (Exception e) {
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onDiscoveryStopped();
            }
        }).start();
    }

    protected void cancelRestart() {
        try {
            // Removes only a queued restartRunnable; a 650 ms resume it has already posted stays
            // queued and is held back only by cancelled.
            handler.removeCallbacks(restartRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
