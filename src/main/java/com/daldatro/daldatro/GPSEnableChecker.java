/*
 * Static check for whether location can be obtained: true when either the GPS or the network
 * provider is enabled.
 */
package com.daldatro.daldatro;

import android.content.Context;
import android.location.LocationManager;

import com.daldatro.daldatro.exception.ContextNullException;

public class GPSEnableChecker {
    public static final boolean isGpsEnable(Context context) { //Static method for easy call
        // A null context fails here, before the system service is looked up.
        if (context == null) throw new ContextNullException();

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Example: GPS off and network on still gives true.
        return gpsEnabled || networkEnabled;
    }
}
