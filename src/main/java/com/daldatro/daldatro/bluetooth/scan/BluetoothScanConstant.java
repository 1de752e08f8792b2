package com.daldatro.daldatro.bluetooth.scan;

/**
 * Description : BluetoothScanConstant
 * <p>
 * Define constants for bluetooth scanning
 * </p>
 */
public class BluetoothScanConstant {

    public final static int REQUEST_ENABLE_BT = 1;
    /**
     * This has the same value as REQUEST_ENABLE_BT. The two arrive in different result callbacks.
     */
    public final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
}
