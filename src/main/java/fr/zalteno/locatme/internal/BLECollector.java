/*
 * Performs a timed Bluetooth Low Energy scan and reports the devices seen as a JSON array under
 * "ble.devices". collect() clears the set, starts the scan with the shared callback and schedules
 * a one-shot timer task. The callback adds devices to the set; the timer task stops the scan,
 * serializes the set and reports it. Both sides lock on the collector instance around the set,
 * since the scan callback and the timer run on separate threads.
 */
package fr.zalteno.locatme.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import fr.zalteno.locatme.config.Config;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLECollector extends Collector {
    Set<BluetoothCollector.Device> mCollectedDevices = new HashSet<BluetoothCollector.Device>();
    BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            BluetoothCollector.Device device = new BluetoothCollector.Device();
            device.bluetoothDevice = bluetoothDevice;
            /* Short.MIN_VALUE means the RSSI is unknown. */
            device.rssi = rssi == Short.MIN_VALUE ? null : rssi;

            // Unless the spec sets "eliminateDevicesWithoutName" to false, devices with a null or
            // empty name are dropped.
            if (mEliminateDevicesWithoutName && (device.bluetoothDevice.getName() == null ||
                    device.bluetoothDevice.getName().length() == 0)) {
                return;
            }

            synchronized (BLECollector.this) {
                mCollectedDevices.add(device);
            }
        }
    };
    private boolean mEliminateDevicesWithoutName;
    private Timer mTimer;
    private long collectFrequence;


    BLECollector(Delegate delegate, JSONObject spec) {
        super(delegate, spec);

        mEliminateDevicesWithoutName = spec.optBoolean("eliminateDevicesWithoutName", true);
        // Used as the scan duration in milliseconds; when the key is absent optLong gives 0, and
        // the timer task is scheduled with no delay.
        collectFrequence=spec.optLong("frequency");
        System.out.println("collectFrequence"+collectFrequence);
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            /* No bluetooth support. */
            this.collected("ble.devices", new JSONArray());
            return;
        }

        // A disabled adapter is only logged; the scan is still started.
        if (!adapter.isEnabled()) {
            /* Bluetooth disabled. */
            AppLog.d(Config.TAG, "Bluetooth disabled");
        }


        /* Request device discover and collect discovered devices. */

        // Each scan reports only its own finds.
        synchronized (this) {
            mCollectedDevices.clear();
        }

        adapter.startLeScan(mCallback);

        // Each collect() creates its own Timer thread, which runs the single task below once.
        mTimer = new Timer("blescan");
        final Timer timer = mTimer;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stopping the scan before the set is read ends the scan window ahead of
                // serialization.
                adapter.stopLeScan(mCallback);

                JSONArray devices = new JSONArray();

                synchronized (BLECollector.this) {
                    for (BluetoothCollector.Device device: mCollectedDevices) {
                        try {
                            devices.put(device.toJSON());
                        } catch (JSONException e) {
                            AppLog.e(Config.TAG, "Could not serialize device", e);
                        }
                    }
                }

                BLECollector.this.collected("ble.devices", devices);
                // Ends this scan's timer thread, not a later scan's.
                timer.cancel();
            }
        }, collectFrequence);
    }
}
