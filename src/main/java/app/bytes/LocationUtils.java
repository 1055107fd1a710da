/*
 * Tells whether device location is switched on, using LocationManagerCompat so that older API
 * levels get an answer too.
 */
package app.bytes;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public abstract class LocationUtils {

    public static boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }
}
