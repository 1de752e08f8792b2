/*
 * Request codes shared by the scan helpers; both are 1.
 */
package fr.daldatro.daldatro.bluetooth.scan;

public class BluetoothScanConstant {

    public static final int REQUEST_ENABLE_BT = 1;
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
}
