/*
 * Static check of whether a location provider is available.
 */
package fr.daldatro.daldatro;

import android.content.Context;
import android.location.LocationManager;

import fr.daldatro.daldatro.exception.ContextNullException;

public class GPSEnableChecker {
    public static final boolean isGpsEnable(Context context) {
        if (context == null)
            throw new ContextNullException();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS or the network provider is enabled, so network-only location
        // counts as enabled. A null context throws ContextNullException.
        return gps || network;
    }
}
