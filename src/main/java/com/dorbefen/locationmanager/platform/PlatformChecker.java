/*
 * Checks whether device location is switched on, through a LocationManager cached once by prepare.
 */
package com.dorbefen.locationmanager.platform;

import android.content.Context;
import android.location.LocationManager;

/** Tells whether the device's location is on. */
public class PlatformChecker {
    private static LocationManager locationManager;

    public static void prepare(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * prepare must have run first; otherwise locationManager is still null and this call throws.
     */
    public static boolean isReady(Context context) {
        return locationManager.isLocationEnabled();
    }
}
