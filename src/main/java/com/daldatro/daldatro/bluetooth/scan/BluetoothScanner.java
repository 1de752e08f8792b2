/*
 * Starts classic Bluetooth discovery for a caller's activity and reports whether the receiver
 * ended up registered. With no adapter it shows an error alert; with Bluetooth off it asks the
 * user to enable it; otherwise it registers the receiver for ACTION_FOUND and then starts
 * discovery.
 */
package com.daldatro.daldatro.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.R;

/**
 * Description : BluetoothScanner
 * <p>
 * Scan Bluetooth devices and give back a status of bluetooth register
 * </p>
 */
public class BluetoothScanner {

    //Scan bluetooth devices
    public Boolean scanBluetooth (BluetoothAdapter mBluetoothAdapter,Boolean mRegistered, BroadcastReceiver mReceiver, Activity activity ){
        if(mBluetoothAdapter== null){
            AppController.getInstance().alert(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.not_support_bluetooth), activity);
        }else{
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result returns to the caller's onActivityResult under
                // BluetoothScanConstant.REQUEST_ENABLE_BT.
                activity.startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
            }else {
                //start scan bluetooth
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                activity.registerReceiver(mReceiver, intentFilter);
                // Java passes the Boolean by value, so the caller must store the returned value;
                // in the alert and enable paths the input comes back unchanged.
                mRegistered = true;
                mBluetoothAdapter.startDiscovery();
                System.out.println("registerReceiver");
            }
        }
        // Return the updated mRegistered attribute
        return mRegistered;
    }
}
