/*
 * Lists nearby Bluetooth devices and lets the user pick one. Two scans run at once: a 30-second
 * BLE scan through leScanCallback and a classic discovery through mReceiver. Both keep only named
 * devices with a signal of at least -65 dBm and pass them to deviceScannedList, which skips
 * repeated MAC addresses and rebuilds the list view. Tapping a row sends the stored user email,
 * with that device's address and name, to getCategory. If Bluetooth is off, onCreate asks the user
 * to enable it, and a successful answer recreates the screen so onCreate runs the scans again.
 */
package fr.daldatro.daldatro.add.device;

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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;
import fr.daldatro.daldatro.Utils.DrawActionBarUtil;
import fr.daldatro.daldatro.Utils.PermissionRequestUtils;
import fr.daldatro.daldatro.bluetooth.scan.BleDevice;
import fr.daldatro.daldatro.bluetooth.scan.BleDeviceScannedListVIewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ScanBLEActivity extends AppCompatActivity {
    /**
     * Request code for the enable-Bluetooth prompt, checked in onActivityResult; both prompts in
     * onCreate use it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Delay in milliseconds before the stop task posted by scanLeDevice ends the BLE scan.
     */
    private static final long SCAN_PERIOD = 30000; // scan for 30 seconds

    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    BluetoothLeScanner btScanner;

    /**
     * Devices in the order they were first accepted; contains relies on BleDevice.equals, so each
     * MAC address appears once.
     */
    private List<BleDevice> listItems = new ArrayList<BleDevice>();
    private ArrayList<Integer>  listImages = new ArrayList<Integer>();
    private ListView listView;
    private ProgressBar progressBar;
    private TextView textView;
    /**
     * True from startScan until the timeout task or scanLeDevice(false) stops the scan; onDestroy
     * and onActivityResult read it.
     */
    private boolean mScanning;
    // Whether mReceiver is registered, so onDestroy unregisters it once.
    private boolean isRegistered = false;
    /**
     * Created in onCreate on the main thread, so the timeout task runs there and can update views.
     */
    private Handler mHandler;
    private String email;
    /**
     * Name and address of the latest accepted device, written by both the BLE and the classic
     * callback.
     */
    private String deviceName;
    private String deviceAddress;
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();
    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();
    private final GetCategoryRequest getCategoryRequest = new GetCategoryRequest();


    /**
     * Method allows to display list of device scanned in a listView
     * @param deviceName
     * @param deviceAddress
     */
    private void deviceScannedList(String deviceName, final String deviceAddress) {
        // A new BleDevice equals any listed one with the same address, so a device seen again,
        // even under another name, is not added twice and keeps its first name.
        BleDevice bleDevice = new BleDevice(deviceName, deviceAddress);

        if(!listItems.contains(bleDevice))
            listItems.add(bleDevice);

        for(int i = 0 ; i <= listItems.size() ; i++)
            listImages.add(R.drawable.arrow_blue);

        // A fresh adapter is built on every accepted result, so the view always shows the whole
        // current list.
        BleDeviceScannedListVIewAdapter adapter = new BleDeviceScannedListVIewAdapter(ScanBLEActivity.this,
                listItems,listImages);
        listView.setAdapter(adapter);
        // The position indexes listItems directly because the adapter shows that same list in the
        // same order.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            getCategoryRequest.getCategory(ScanBLEActivity.this,email, listItems.get(position).getmMacAddress(),
                    listItems.get(position).getmDeviceName());
        });
    }

    /**
     * BLE device scan callback
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Unnamed devices and weak signals are skipped: an RSSI of -60 passes, -70 is dropped.
            if(result.getDevice().getName() != null && result.getRssi() >= -65 ) {
                deviceName = result.getDevice().getName();
                deviceAddress = result.getDevice().getAddress();

                deviceScannedList(deviceName,deviceAddress);
                System.out.println("BLE = " + result.getDevice().getName() + ", rssi = " + result.getRssi());
            }
        }
    };

    /**
     * Method which trigger the 30 seconds ble device scan
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        // The stop task is posted before the scan starts, so the scan ends itself 30000 ms later
        // unless onDestroy removes the task first.
        if (enable) {

            mHandler.postDelayed(() -> {
                mScanning = false;
                btScanner.stopScan(leScanCallback);
                progressBar.setVisibility(View.INVISIBLE);
                textView.setText("\n       Device scanned");
            }, SCAN_PERIOD);

            mScanning = true;
            btScanner.startScan(leScanCallback);
            progressBar.setVisibility(View.VISIBLE);
            textView.setText("\n       Scan in progress");

        } else {
            // Stopping at once does the same work as the timeout task.
            mScanning = false;
            btScanner.stopScan(leScanCallback);
            progressBar.setVisibility(View.INVISIBLE);
            textView.setText("\n       Device scanned");
        }
    }

    /** Receiver for classic bluetooth discovery results **/
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI extra gives Short.MIN_VALUE, which fails the -65 threshold below,
                // so such devices are never listed.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);


                // Same filter as the BLE callback, so both scans admit the same devices.
                if(device.getName() != null && rssi >= -65) {
                    deviceName = device.getName();
                    deviceAddress = device.getAddress();

                    deviceScannedList(deviceName, deviceAddress );
                    System.out.println("bluetooth = " + device.getName() + ", rssi = " + rssi);
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and the user email are set up before either scan starts, since results go straight
        // into listView and clicks use email.
        setContentView(R.layout.activity_scan_ble);
        listView = findViewById(R.id.BleListView);
        progressBar = findViewById(R.id.progressBar_scan_ble);
        progressBar.setVisibility(View.INVISIBLE);
        textView = findViewById(R.id.header);
        email = SaveSharedPreference.getUserName(this);

        drawActionBarUtil.actionBarWithTitle(this, R.layout.custom_actionbar, R.id.back,
                null, R.id.title_text, "Devices in range");

        // The handler must exist before scanLeDevice posts its timeout task.
        mHandler = new Handler();

        // start the BLE scan process
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();

        // When the adapter is off, the BLE scan is not started here; it starts only after the user
        // enables Bluetooth and the screen is recreated.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }else {
            System.out.println("scanLeDevice");
            scanLeDevice(true);
        }

        // start the classic bluetooth discovery
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Classic discovery uses the default adapter and registers the receiver only when
        // Bluetooth is already on, so isRegistered stays false otherwise.
        if (mBluetoothAdapter == null) {
            AppController.getInstance().alert("Error","Device doesn't support Bluetooth",ScanBLEActivity.this);
        }
        else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            else {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                registerReceiver(mReceiver, filter);
                isRegistered = true;
                mBluetoothAdapter.startDiscovery();
                System.out.println("registerReceiver");
            }
        }
    }

    /**
     * Once the user has turned Bluetooth on, the screen starts again so that both scans start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The recreate is skipped while a BLE scan is running, so an active scan keeps going.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && !mScanning) {
            recreate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout task keeps it from stopping the scanner and writing to
        // views after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // The BLE scan is stopped only while it is still running, that is, before the timeout
        // task has cleared mScanning. Classic discovery runs until the screen is left.
        if(mScanning == true) {
            btScanner.stopScan(leScanCallback);
            System.out.println("btScanner stopScan");
        }
        if (isRegistered) {
            unregisterReceiver(mReceiver);
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            isRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, the first one included.
        permissionRequestUtils.checkPermission(this);
    }
}
