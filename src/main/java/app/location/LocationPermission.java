/*
 * Reports how precisely the app may read location, based on its runtime permissions. Fine location
 * is checked first, so an app holding both permissions reports PRECISE. Coarse alone gives
 * APPROXIMATE, and neither gives NONE. The enum's declaration order puts PRECISE before
 * APPROXIMATE, so comparing ordinals does not rank precision.
 */
package app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class LocationPermission {

    private static boolean isPermissionGranted(Context context, String permission) {
        // ContextCompat covers older API levels, and any result other than PERMISSION_GRANTED
        // counts as not held.
        return ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED;
    }

    private static boolean hasFineLocation(Context context) {
        return isPermissionGranted(context, ACCESS_FINE_LOCATION);
    }


    private static boolean hasCoarseLocation(Context context) {
        return isPermissionGranted(context, ACCESS_COARSE_LOCATION);
    }

    public static PermissionLevel getPermissionLevel(Context context) {
        if (hasFineLocation(context)) {
            return PermissionLevel.PRECISE;
        }
        if (hasCoarseLocation(context)) {
            return PermissionLevel.APPROXIMATE;
        }
        return PermissionLevel.NONE;
    }

    public enum PermissionLevel {
        NONE,
        PRECISE,
        APPROXIMATE
    }
}
