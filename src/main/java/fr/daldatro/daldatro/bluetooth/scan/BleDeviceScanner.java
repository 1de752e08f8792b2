/*
 * Helpers for an activity's scans: classifying a device by type, starting a BLE scan or prompting
 * to enable Bluetooth, and stopping both the BLE scan and classic discovery. The class keeps no
 * state; the receiver-registration flag is passed in and the updated value returned for the caller
 * to store.
 */
package fr.daldatro.daldatro.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;

public class BleDeviceScanner {

    public boolean isBLEDevice(BluetoothDevice device) {
        int type = device.getType();
        // True for DEVICE_TYPE_LE or a type value of 3; every other type gives false.
        if (type == BluetoothDevice.DEVICE_TYPE_LE || type == 3)
            return true;
        else
            return false;
    }



    /**
     * Starts the ble device scan, or asks the user to enable bluetooth first
     * @param scanCallback
     * @param btScanner
     * @param btAdapter
     * @param activity
     */
    public void scanBleDevice(final ScanCallback scanCallback, final BluetoothLeScanner btScanner,
                              BluetoothAdapter btAdapter, Activity activity) {
        // A null adapter skips the prompt and goes straight to startScan on btScanner.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer returns to the activity's onActivityResult under REQUEST_ENABLE_BT; no
            // scan starts in this branch.
            activity.startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
        } else {
            btScanner.startScan(scanCallback);
        }

    }

    public Boolean stopScanBleAndBluetooth(ScanCallback scanCallback, BluetoothLeScanner btScanner,
                                            Boolean mReceiver, BroadcastReceiver broadcastReceiver, Activity activity) {

        if(btScanner != null) {
            btScanner.stopScan(scanCallback);
        }
        // mReceiver must be non-null, since comparing it to true unboxes it.
        if(mReceiver == true) {
            activity.unregisterReceiver(broadcastReceiver);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            // Assigning the parameter does not change the caller's variable, so the caller must
            // keep the returned value.
            mReceiver = false;
        }
        return mReceiver;
    }

}
