/*
 * Runs two device searches side by side when the screen opens: a BLE scan through
 * BluetoothLeScanner, stopped by a delayed Handler task after SCAN_PERIOD, and a classic discovery
 * whose ACTION_FOUND broadcasts reach mReceiver. Both paths keep only devices that have a name and
 * an RSSI of at least -65, and pass them to deviceScannedList. That method drops repeats by MAC
 * address and rebuilds the list adapter. Tapping a row sends the stored user email and the
 * device's address and name to GetCategoryRequest. When Bluetooth is off, the user is asked to
 * enable it, and onActivityResult recreates the screen so onCreate starts both searches; onDestroy
 * undoes whatever was started.
 */
package com.daldatro.daldatro.add.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Utils.DrawActionBarUtil;
import com.daldatro.daldatro.Utils.PermissionRequestUtils;
import com.daldatro.daldatro.bluetooth.scan.BleDevice;
import com.daldatro.daldatro.bluetooth.scan.BleDeviceScannedListVIewAdapter;

import fr.zalteno.locatme.internal.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : ScanBLEActivity
 * <p>
 * Scan BLE and BlueTooth devices to display them and let the user choose one of them
 * </p>
 */
public class ScanBLEActivity extends AppCompatActivity {
    /**
     * Request code for both enable-Bluetooth prompts; onActivityResult only reacts to results
     * carrying this code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 30 seconds.
    private static final long SCAN_PERIOD = 30000L;
    /**
     * Devices in order of first sighting; a row's position in the list view is its index here,
     * which the click listener relies on.
     */
    private List<BleDevice> listItems = new ArrayList<>();
    /**
     * Drawable ids handed to the adapter together with listItems; deviceScannedList appends to it
     * on every call.
     */
    private ArrayList<Integer> listImages = new ArrayList<>();
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Created in onCreate on the main thread; it carries the delayed stop task, and onDestroy
     * clears it.
     */
    private Handler mHandler;
    private TextView textView ;
    /**
     * User name read from SaveSharedPreference in onCreate and sent with every category request.
     */
    private String email;
    /**
     * Last sighted name and address; both scan callbacks overwrite them just before calling
     * deviceScannedList.
     */
    private String deviceName ;
    private String deviceAddress ;
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();
    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();
    /**
     * Performs the category lookup when a row is tapped.
     */
    private final GetCategoryRequest getCategoryRequest = new GetCategoryRequest();

    //BLE etat du scan
    private boolean mScanning;
    // Whether mReceiver is registered, so onDestroy unregisters it once.
    private boolean isRegistered = false;

    //BLE declaration
    BluetoothLeScanner btScanner ;
    /**
     * Set in onCreate; btAdapter is null on phones without Bluetooth, and every later use of
     * btScanner sits inside a btAdapter null check.
     */
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;

    //callback scan result
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Keeps only named devices at -65 dBm or stronger: a device at -60 is listed, one at
            // -70 is dropped, and an unnamed device is skipped however close it is.
            if (result.getDevice().getName() != null && result.getRssi()>= -65) {
                deviceName = result.getDevice().getName();
                deviceAddress = result.getDevice().getAddress();
                deviceScannedList(deviceName, deviceAddress);
                System.out.println("BLE = " + result.getDevice().getName() + ", rssi = " + result.getRssi());
            }
        }
    };

    //bluetooth detected
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onCreate admits only ACTION_FOUND, so other broadcasts are
            // not expected here.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI extra falls back to Short.MIN_VALUE (-32768), which fails the -65
                // check below, so such devices are never listed.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // Same threshold as the BLE callback, so both searches list devices in the same
                // range.
                if ( device.getName()!=null && rssi>= -65) {
                        deviceName = device.getName();
                        deviceAddress = device.getAddress();
                        deviceScannedList(deviceName, deviceAddress);
                        System.out.println("bluetooth = " + device.getName() + ", rssi = " + rssi);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_ble);

        listView = (ListView) findViewById(R.id.BleListView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_scan_ble);
        // Hidden until scanLeDevice actually starts a BLE scan.
        progressBar.setVisibility(View.INVISIBLE);
        textView = (TextView) findViewById(R.id.header);

        //get varaible of activity
        email = SaveSharedPreference.getUserName(ScanBLEActivity.this);

        drawActionBarUtil.actionBarWithTitle(ScanBLEActivity.this, R.layout.custom_actionbar, R.id.back, null, R.id.title_text, getResources().getString(R.string.device_in_range));
        /**
         * Scan Bluetooth and Ble Devices
         * **/
        //ble
        //check if ble is supported or not
        mHandler = new Handler();
        // The BLE side goes through BluetoothManager, while the classic side below uses
        // BluetoothAdapter.getDefaultAdapter separately.
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        if(btAdapter != null){
            btScanner = btAdapter.getBluetoothLeScanner();
            // No scan starts in this branch; if the user enables Bluetooth, onActivityResult
            // recreates the screen and this check then passes.
            if (!btAdapter.isEnabled()) {
                AppLog.d("ScanBLEActivity", "Bluetooth is off.");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }else {
                AppLog.d("ScanBLEActivity", "Bluetooth is on.");
                // Starts the BLE scan and schedules its stop in a single call.
                scanLeDevice(true);
            }
        }else {
            AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
        }

        //BT
        //check if bt is supported ot not
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means no Bluetooth support, so only an error alert is shown and no
        // discovery runs.
        if(mBluetoothAdapter== null){
            AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.not_support_bluetooth), ScanBLEActivity.this);
        }else{
            // Handles Bluetooth being off the same way as the BLE branch: ask to enable and rely
            // on the recreate.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }else {
                //start scan bluetooth
                IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                // The receiver is registered before startDiscovery so that no ACTION_FOUND
                // broadcast is missed; the flag lets onDestroy unregister it.
                registerReceiver(mReceiver, intentFilter);
                isRegistered = true;
                // Results arrive asynchronously through mReceiver, not as a return value.
                mBluetoothAdapter.startDiscovery();
                System.out.println("registerReceiver");
            }
        }

    }

    /**
     * update listView by adding ScanBleDevice object in list
     */
    private void deviceScannedList(String deviceName, String deviceAddress) {

        // BleDevice equality is by MAC address, so a device sighted by both searches, or again
        // later under another name, is added only once.
        final BleDevice bleDevice = new BleDevice(deviceName, deviceAddress);
        if (!listItems.contains(bleDevice)) {
            listItems.add(bleDevice);
        }

        // The loop runs listItems.size() + 1 times per call; for example, with 3 devices listed it
        // appends 4 ids.
        for (int i = 0; i <= listItems.size(); i++) {
            listImages.add(R.drawable.arrow_blue);
        }

        // Each call builds a new adapter over the same listItems list and sets the listener again,
        // so the list view redraws with its current contents.
        BleDeviceScannedListVIewAdapter adapter = new BleDeviceScannedListVIewAdapter(this, listItems, listImages);
        listView.setAdapter(adapter);

        // The position indexes listItems directly; this holds because the adapter's getItem
        // returns listItems.get(position).
        listView.setOnItemClickListener((parent, view, position, id) -> getCategoryRequest.getCategory(ScanBLEActivity.this, email, listItems.get(position).getmMacAddress(), listItems.get(position).getmDeviceName()));
    }


    /**
     * Scan la bluetooth pendant une periode cf SCAN_PERIOD
     */

    private void scanLeDevice(final boolean enable) {

        // With true, schedules the stop task and then starts the scan; with false, stops the scan
        // at once.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                mScanning = false;
                //Scan BLE and Bluetooth
                if (btAdapter != null) {
                    if (!btAdapter.isEnabled()) {
                        AppLog.d("ScanBLEActivity", "Bluetooth is off.");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        AppLog.d("ScanBLEActivity", "Bluetooth is on.");
                        btScanner.stopScan(leScanCallback);
                    }
                } else {
                    AppLog.d("ScanBLEActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
                }
                // The progress bar and header are reset whichever branch ran above.
                progressBar.setVisibility(View.INVISIBLE);
                textView.setText (getResources().getString(R.string.device_scanned));
            }, SCAN_PERIOD);

            //Scan BLE and Bluetooth
           if (  btAdapter != null) {
                    // The stop task is already posted at this point, so even when Bluetooth is off
                    // it still runs after 30 s and resets the UI.
                    if (!btAdapter.isEnabled()) {
                        AppLog.d("ScanBLEActivity", "Bluetooth is off.");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }else {
                        AppLog.d("ScanBLEActivity", "Bluetooth is on.");
                        // Set before startScan; onActivityResult and onDestroy read it to tell
                        // whether a BLE scan is live.
                        mScanning = true;
                        btScanner.startScan(leScanCallback);
                        // The progress bar is shown only once a scan has really started.
                        progressBar.setVisibility(View.VISIBLE);
                        textView.setText (getResources().getString(R.string.scan_in_progress));

                    }
                }else {
                    AppLog.d("ScanBLEActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
                }
        } else {
            // Stops at once, with the same Bluetooth checks and UI reset as the delayed task.
            mScanning = false;
            //Scan BLE and Bluetooth
            if (btAdapter != null) {
                    if (!btAdapter.isEnabled()) {
                        AppLog.d("ScanBLEActivity", "Bluetooth is off.");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }else {
                        AppLog.d("ScanBLEActivity", "Bluetooth is on.");
                        btScanner.stopScan(leScanCallback);

                    }
               }else {
                    AppLog.d("ScanBLEActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
                }
            progressBar.setVisibility(View.INVISIBLE);
            textView.setText (getResources().getString(R.string.device_scanned));

            }

        }

    @Override
    protected void onResume() {
        // Runs PermissionRequestUtils every time the screen returns to the foreground, not only on
        // first creation.
        super.onResume();
        //demander la permission
        permissionRequestUtils.checkPermission(ScanBLEActivity.this);
    }

    /**
     * Once the user has turned Bluetooth on, the screen starts again so that both scans start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts only on a successful enable while no BLE scan is running; a cancelled prompt
        // (RESULT_CANCELED) leaves the screen idle with no scan.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && !mScanning) {
            // recreate runs onCreate again, which now finds Bluetooth on and starts both searches.
            recreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending stop task so it cannot touch the views after destruction.
        mHandler.removeCallbacksAndMessages(null);

            if (btAdapter != null) {
                if (!btAdapter.isEnabled()) {
                    AppLog.d("ScanBLEActivity", "Bluetooth is off.");
                } else {
                    AppLog.d("ScanBLEActivity", "Bluetooth is on.");
                    // Once the 30 s task has run, mScanning is false and stopScan is skipped here.
                    if (mScanning == true) {
                        btScanner.stopScan(leScanCallback);
                        System.out.println("btScanner stopScan");
                    }
                }
            }else {
                AppLog.d("ScanBLEActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
            }
            // Classic discovery runs until the screen is left, whether or not the BLE scan has
            // ended.
            if (isRegistered) {
                unregisterReceiver(mReceiver);
                // Discovery is cancelled only when the receiver was registered, because only that
                // path started it.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                isRegistered = false;
            }

        }

}
