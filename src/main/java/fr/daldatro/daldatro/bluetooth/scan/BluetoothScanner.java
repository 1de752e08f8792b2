/*
 * Starts classic Bluetooth discovery for an activity. With no adapter it shows an alert instead,
 * and when Bluetooth is off it asks the user to enable it. The caller passes its current
 * registration flag and must keep the returned value, which is set to true only when the receiver
 * is registered and discovery started.
 */
package fr.daldatro.daldatro.bluetooth.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import fr.daldatro.daldatro.AppController;

public class BluetoothScanner{

    public Boolean scanBluetooth(BluetoothAdapter bluetoothAdapter, Boolean mReceiver,
                              BroadcastReceiver broadcastReceiver, Activity activity) {

        if (bluetoothAdapter == null) {
            AppController.getInstance().alert("Error","Device doesn't support Bluetooth",activity);
        }
        else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Discovery does not start here, and the flag comes back unchanged.
                activity.startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
            }

            else {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // The receiver is registered before startDiscovery so found-device broadcasts from
                // this discovery reach it.
                activity.registerReceiver(broadcastReceiver, filter);
                mReceiver = true;
                bluetoothAdapter.startDiscovery();
                System.out.println("registerReceiver");
            }
        }
        return mReceiver;
    }

}
