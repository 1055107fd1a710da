/*
 * Reports which runtime permissions the Bluetooth scan flow needs and whether they are held,
 * branching on SDK_INT.
 */
package app.bytes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {


    public static String[] getRequiredPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        // From API 31 (S) both coarse and fine location are requested; below that, only fine
        // location.
        String[] permissions = (sdk >= Build.VERSION_CODES.S) ? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION} : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        return permissions;
    }



    /**
     * APIs 21 and 22 give NONE. API 31 and above give BLE_SCAN. APIs 23 to 30 give LOCATION.
     */
    public static PermissionLevel getLocationPermissionLevel() {
        PermissionLevel level;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.M) {
            level = PermissionLevel.NONE;
        } else if (sdk > Build.VERSION_CODES.R) {
            level = PermissionLevel.BLE_SCAN;
        } else {
            level = PermissionLevel.LOCATION;
        }
        return level;
    }


    /**
     * Follows the same bands as getLocationPermissionLevel. Below M it is always true; above R it
     * needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; in between it needs fine location.
     */
    public static boolean hasScanPermission(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        return (sdk < Build.VERSION_CODES.M) ? true : (sdk > Build.VERSION_CODES.R) ? (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) : ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }





    /**
     * Only API 21 skips the check. API 22, though also below M, still calls checkSelfPermission.
     */
    public static boolean hasFineLocationPermission(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        return (sdk == Build.VERSION_CODES.LOLLIPOP) ? true : ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Below S the method returns true without checking; from S on, BLUETOOTH_CONNECT must be
     * granted.
     */
    public static boolean hasBluetoothConnectPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first result that is not granted. An empty array yields true.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }



    public enum PermissionLevel {
        NONE,
        LOCATION,
        BLE_SCAN
    }

}
