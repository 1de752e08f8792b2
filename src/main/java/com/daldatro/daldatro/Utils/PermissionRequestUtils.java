package com.daldatro.daldatro.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GPSEnableChecker;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.bluetooth.scan.BluetoothScanConstant;

/**
 * Asks for the location and Bluetooth permissions the app needs, and tells the user when location
 * is off.
 */
public class PermissionRequestUtils {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN};

    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, BluetoothScanConstant.PERMISSION_REQUEST_COARSE_LOCATION);
    }

    /**
     * Asks again for the permissions when one is missing. Returns true when it had to ask.
     */
    public boolean checkPermission(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a location provider is on, and alerts the user when none is.
     */
    public boolean isGpsEnable(Activity activity) {
        boolean enabled = GPSEnableChecker.isGpsEnable(activity);
        if (!enabled) {
            AppController.getInstance().alert("", activity.getResources().getString(R.string.gps_disabled), activity);
        }
        return enabled;
    }
}
