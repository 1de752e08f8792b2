package com.daldatro.daldatro.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;

import fr.zalteno.locatme.internal.AppLog;

/**
 * Description : BleDeviceScanner
 * <p>
 * Scan BLE devices
 * </p>
 */
public class BleDeviceScanner {

    /**
     * Check if device's type is BLE
     */
   public boolean isBLEDevice(BluetoothDevice device) {
        // Dual-mode devices support both classic and LE, so they count as BLE. Classic-only and
        // unknown types return false.
        int deviceType = device.getType();
        if (BluetoothDevice.DEVICE_TYPE_LE == deviceType || BluetoothDevice.DEVICE_TYPE_DUAL == deviceType) {
            return true;
        }
        return false;
    }

    /**
     * Check if bluetooth is on or off, then start the BLE scan
     */
    public void scanBleDevice(final ScanCallback leScanCallback, final BluetoothLeScanner btScanner, final BluetoothAdapter mBluetoothAdapter, final Activity activity){
        if (mBluetoothAdapter != null) {
            // When Bluetooth is off, only the enable request is sent. The caller has to call again
            // after the user turns Bluetooth on.
            if (!mBluetoothAdapter.isEnabled()) {
                AppLog.d("BleDeviceScanner", "Bluetooth is off." );
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
            } else {
                AppLog.d("BleDeviceScanner", "Bluetooth is on." );
                // If the scanner or the callback is null, the scan is skipped without notice.
                if (btScanner != null && leScanCallback != null) {
                    btScanner.startScan(leScanCallback);
                }
            }
        }else{
            AppLog.d("BleDeviceScanner", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth." );
        }
    }

    /**
     * Stop the BLE scan and unregister the bluetooth receiver
     */
    public Boolean stopScanBleAndBluetooth(ScanCallback leScanCallback, BluetoothLeScanner btScanner, Boolean mRegistered, BroadcastReceiver mReceiver, Activity activity) {
        // stop the BLE scan if it exists
        if (btScanner != null && leScanCallback != null) {
            btScanner.stopScan(leScanCallback);
        }
        // unregister bluetooth callback if it exists
        if (mRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // mRegistered guards this call.
            activity.unregisterReceiver(mReceiver);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            // The Boolean parameter is passed by value, so the caller must store the returned flag
            // to see this change.
            mRegistered = false;
        }
        // Return the updated mRegistered attribute
        return mRegistered;
    }
}
