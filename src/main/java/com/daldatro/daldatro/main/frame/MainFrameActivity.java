/*
 * Shows the signed-in user's tracked devices in a horizontal RecyclerView, with a popup above the
 * selected item that shows the device's last known place on a Google map or, once a scan hears the
 * device, a radar view driven by RSSI. Each resume checks permissions and Bluetooth, then
 * getDevicesList posts the stored credentials to the device-list service and fills bleDeviceList
 * and BleListSingleton. After the list is laid out, a layout listener opens the first item's
 * popup, calls infoTextOnPopWindow and starts the BLE and classic scans, whose hits reach
 * deviceMatched. showPopupWindow rebinds the name, address and dateLabel fields to the new popup's
 * views, so it must run before infoTextOnPopWindow and before any scan callback writes into them.
 * latitude and longitude are shared with onMapReady, and onStop and onDestroy stop the scans and
 * track whether mReceiver is registered through isRegistered.
 */
package com.daldatro.daldatro.main.frame;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.NoDeviceActivity;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Settings.SettingsActivity;
import com.daldatro.daldatro.Utils.DrawActionBarUtil;
import com.daldatro.daldatro.Utils.PermissionRequestUtils;
import com.daldatro.daldatro.Utils.SdkInitialUtil;
import com.daldatro.daldatro.add.device.ScanBLEActivity;
import com.daldatro.daldatro.bluetooth.scan.BleDevice;
import com.daldatro.daldatro.bluetooth.scan.BleDeviceScanner;
import com.daldatro.daldatro.bluetooth.scan.BleListSingleton;
import com.daldatro.daldatro.bluetooth.scan.BluetoothScanConstant;
import com.daldatro.daldatro.bluetooth.scan.BluetoothScanner;
import com.daldatro.daldatro.devicePopupMenu.CustomPopupwindowListAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import fr.zalteno.locatme.internal.AppLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainFrameActivity class
 *
 * @see AppCompatActivity
 * @see OnMapReadyCallback
 */
@SuppressWarnings("ALL")
public class MainFrameActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Runs the classic discovery; scanBluetooth returns the new registration state of mReceiver,
     * which is stored back into isRegistered.
     */
    private final BluetoothScanner bluetoothScanner = new BluetoothScanner();
    /**
     * List of the user's devices
     */
    public List<BleDevice> bleDeviceList = new ArrayList<>();
    /**
     * PopWindow
     */
    public PopupWindow mPopWindow;
    /**
     * Container
     */
    RelativeLayout rl;
    /**
     * LinearLayoutManager
     */
    LinearLayoutManager llm;
    /**
     * RelativeLayout fragContainer
     */
    RelativeLayout fragContainer;
    /**
     * Listener that shows the first device's popup once the list is laid out
     */
    private ViewTreeObserver.OnGlobalLayoutListener firstItemLayoutListener;
    /**
     * BluetoothLeScanner
     */
    public BluetoothLeScanner btScanner;
    /**
     * Interface to the tools for device discovery
     */
    public BluetoothAdapter bleAdapter;
    /**
     * Interface to the Bluetooth GATT for device discovery
     */
    public BluetoothManager btManager;
    /**
     * Default Bluetooth adapter used for the classic discovery
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * Device whose MAC address scan hits are compared against. It stays null until
     * infoTextOnPopWindow takes a device whose latitude is not the literal unknoWn, and
     * deviceMatched ignores every hit until then.
     */
    BleDevice originDevice;
    /**
     * Rebuilt on each successful load from the singleton's list.
     */
    private RecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();
    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();
    private final SdkInitialUtil sdkInitialUtil = new SdkInitialUtil();
    private final MainFrameView mainFrameView = new MainFrameView();
    private final MainFrameModel mainFrameModel = new MainFrameModel();
    private final BleDeviceScanner bleDeviceScanner = new BleDeviceScanner();
    private SupportMapFragment mapFragment;
    private TextView name;
    private TextView address;
    private TextView dateLabel;
    private ListView listView;
    private ImageButton changeMapTypeBtn;
    private ImageView radarView;
    private String email;
    /**
     * Coordinates read by onMapReady; they must be assigned before getMapAsync is called, because
     * the callback reads the fields as they are at that moment.
     */
    private Double latitude;
    private Double longitude;
    private ProgressDialog pDialog;
    private ImageButton scrollNext;
    private ImageButton scrollPrevious;
    private Circle circle;
    private Circle centerCircle;
    /**
     * Picks the map type for the next press of the layer button; it flips after each press, so
     * presses alternate between satellite and normal.
     */
    private Boolean isTypeSatellite;
    public GoogleMap mMap;
    /**
     * Items of the popup menu
     */
    private ArrayList<String> listItems = new ArrayList<>();
    /**
     * Image resource ids of the popup menu
     */
    private ArrayList<Integer> listImages = new ArrayList<>();
    /**
     * 0 means the popup's menu list is expanded; any other value, reset to 999, means collapsed,
     * so the next button press expands it.
     */
    private Integer tag = 999;
    /**
     * Natural height of the popup content, measured in showPopupWindow and used in every vertical
     * offset of the popup.
     */
    private Integer popHeight;
    private Button button;
    private ImageView downArrow;
    /**
     * Formatted date of the selected device; restored into the address field when the BLE scan
     * reports the device lost.
     */
    private String dateLabelText;
    /**
     * Selection flag per list position, filled with false for each device after a load and toggled
     * by item taps.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Whether mReceiver is currently registered; passed into and returned from each scan start and
     * stop helper.
     */
    private Boolean isRegistered;
    /**
     * Callback of the BLE scan
     */
    public ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only named devices that bleDeviceScanner classifies as BLE are forwarded; mReceiver
            // forwards the named ones it does not classify as BLE, so each device reaches
            // deviceMatched by one path.
            if (result.getDevice().getName() != null) {
                if (bleDeviceScanner.isBLEDevice(result.getDevice())) {
                    deviceMatched(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());
                }
            }
            // Only a lost match changes the screen; the other callback types fall through with no
            // action.
            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    break;
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    break;
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    // Puts the map back in place of the radar. address and dateLabel belong to the
                    // popup bound by the last showPopupWindow call.
                    address.setText(dateLabelText);
                    mapFragment.getView().setVisibility(View.VISIBLE);
                    changeMapTypeBtn.setVisibility(View.VISIBLE);
                    radarView.setVisibility(View.INVISIBLE);
                    dateLabel.setVisibility(View.VISIBLE);
                    break;

                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives classic discovery broadcasts; registration and unregistration go through the
     * scanner helpers, which keep isRegistered current.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI travels as a short extra; Short.MIN_VALUE is returned when it is missing
                // and is widened to int.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device.getName() != null) {
                    // Inverse of the BLE callback's test, so a device already handled by the LE
                    // scan is not forwarded twice.
                    if (!bleDeviceScanner.isBLEDevice(device)) {
                        deviceMatched(device.getName(), device.getAddress(), rssi);
                    }
                }
            }
        }
    };
    /**
     * Initial all view invisible
     */
    private void viewInvisible() {
        // Called at the end of onCreate and on a failed load; a successful load shows the list
        // and, for a located first device, the map again.
        scrollPrevious.setVisibility(View.INVISIBLE);
        scrollNext.setVisibility(View.INVISIBLE);
        radarView.setVisibility(View.INVISIBLE);
        mapFragment.getView().setVisibility(View.INVISIBLE);
        changeMapTypeBtn.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maine_frame);

        this.sdkInitialUtil.initLocatmeSDK(this.getApplicationContext());
        // This activity is passed as listener, and onClick handles the refresh, settings and
        // add_new_device ids alongside the scroll and layer buttons.
        this.drawActionBarUtil.drawActionBar(this, R.layout.custom_actionbar_main_frame, R.array.mainFrameActionBar, this);
        // Sent later as the email parameter of the device-list request.
        this.email = SaveSharedPreference.getUserName(MainFrameActivity.this);

        //add click listener of the scroll buttons
        this.scrollPrevious = (ImageButton) findViewById(R.id.move_to_pre);
        this.scrollNext = (ImageButton) findViewById(R.id.move_to_next);
        this.scrollPrevious.setOnClickListener(this);
        this.scrollNext.setOnClickListener(this);

        this.radarView = (ImageView) findViewById(R.id.radarView);
        this.mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        this.changeMapTypeBtn = (ImageButton) findViewById(R.id.layer_button);
        this.changeMapTypeBtn.setOnClickListener(this);
        // Starts true, so the first press of the layer button selects satellite.
        this.isTypeSatellite = true;
        this.isRegistered = false;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Same manager as linearLayoutManager, kept in a field for the scroll listener and the
        // first-item layout listener.
        llm = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Tap handler: a tap on a selected item clears its flag, and a tap on another item clears
        // every flag, re-masks the laid-out items and flags the tapped one. In both branches the
        // tapped view ends selected with its mask hidden, then its popup is rebuilt and filled.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            view.setSelected(selectedItems.get(position, false));
            if (selectedItems.get(position, false)) {
                selectedItems.put(position, false);
                view.setSelected(false);
            } else {
                // findViewByPosition returns null for positions that are not laid out, hence the
                // null check; only visible holders are re-masked.
                for (int i = 0; i < recyclerView.getLayoutManager().getItemCount(); i++) {
                    selectedItems.put(i, false);
                    View holder = recyclerView.getLayoutManager().findViewByPosition(i);
                    if (holder != null) {
                        holder.setSelected(false);
                        holder.findViewById(R.id.blue_mask).setVisibility(View.VISIBLE);
                    }
                }
                selectedItems.put(position, true);
            }
            view.setSelected(true);
            recyclerView.getLayoutManager().findViewByPosition(position).findViewById(R.id.blue_mask).setVisibility(View.INVISIBLE);

            // The old popup is dismissed first so only one is open. showPopupWindow rebinds name,
            // address and dateLabel, which infoTextOnPopWindow then writes, so this order is
            // required.
            dismissPopupWindow();
            showPopupWindow(recyclerView.getLayoutManager().findViewByPosition(position), bleDeviceList.get(position).getmMacAddress(), bleDeviceList.get(position).getmImageUrl(),
                    bleDeviceList.get(position).getmDeviceName(), bleDeviceList.get(position).getmStatut());
            try {
                infoTextOnPopWindow(position);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }));

        // Recomputes the arrow buttons when scrolling changes state. The last two checks decide
        // the result: previous is visible only if the list can scroll left (-1), next only if it
        // can scroll right (1).
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (llm.findLastCompletelyVisibleItemPosition() == bleDeviceList.size() - 1) {
                    // Last Item is completely visible
                    scrollNext.setVisibility(View.INVISIBLE);
                    if (recyclerView.canScrollHorizontally(-1)) {
                        scrollPrevious.setVisibility(View.VISIBLE);
                    }
                }

                if (llm.findFirstCompletelyVisibleItemPosition() == 0) {
                    // first Item Is completely visible
                    scrollPrevious.setVisibility(View.INVISIBLE);
                    if (recyclerView.canScrollHorizontally(1)) {
                        scrollNext.setVisibility(View.VISIBLE);
                    }
                }

                if (recyclerView.canScrollHorizontally(-1)) {
                    scrollPrevious.setVisibility(View.VISIBLE);
                } else {
                    scrollPrevious.setVisibility(View.INVISIBLE);
                }

                if (recyclerView.canScrollHorizontally(1)) {
                    scrollNext.setVisibility(View.VISIBLE);
                } else {
                    scrollNext.setVisibility(View.INVISIBLE);
                }

            }
        });

        // A null adapter means the phone has no Bluetooth; then btScanner and mBluetoothAdapter
        // stay null and every Bluetooth branch only logs.
        this.btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        this.bleAdapter = btManager.getAdapter();
        if (this.bleAdapter != null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // This may be null while Bluetooth is off; onResume fetches the scanner again once
            // Bluetooth is on.
            btScanner = bleAdapter.getBluetoothLeScanner();
        } else {
            AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
        }

        fragContainer = (RelativeLayout) findViewById(R.id.llFragmentContainer);


        // Container created in code; deviceMatched uses its id as the target of the RadarFragment
        // transaction, so the id must be set before any match.
        rl = new RelativeLayout(this);
        rl.setId(12345);

        fragContainer.addView(rl);
        // Everything starts hidden until a load succeeds.
        viewInvisible();
    }

    /**
     * Dismiss the Pop-up
     */
    public void dismissPopupWindow() {
        // The null check lets lifecycle methods and click handlers call this before any popup
        // exists.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    /**
     * The location information obtained from the pop-displays
     *
     * @param position
     */
    private void infoTextOnPopWindow(int position) throws ParseException {
        // Fills the current popup for one device and chooses among three cases by its latitude
        // string: the literal unknoWn hides the map and alerts, a non-zero number requests the map
        // and geocodes an address, and zero hides the map with an unknown date. changeDateFormat
        // can throw ParseException, which propagates to the caller.
        this.dateLabelText = this.mainFrameModel.changeDateFormat(this.bleDeviceList.get(position).getmDate(), this);
        this.dateLabel.setVisibility(View.VISIBLE);

        // Circles from the previous device are removed before new ones are drawn in onMapReady.
        if (circle != null) {
            circle.remove();
        }

        if (centerCircle != null) {
            centerCircle.remove();
        }

        // Resets the menu state so the new popup's button expands the list on its first press.
        this.tag = 999;

        // These defaults stay in place only in the unknoWn branch, where no map request is made.
        this.latitude = 48.856614;
        this.longitude = 2.3522219000000177;
        // The pattern has no special characters, so this matches only when the whole string equals
        // unknoWn.
        if (this.bleDeviceList.get(position).getmLatitude().matches("unknoWn")) {
            this.mapFragment.getView().setVisibility(View.INVISIBLE);
            this.changeMapTypeBtn.setVisibility(View.INVISIBLE);
            this.dateLabel.setText(getResources().getString(R.string.unknown));
            this.address.setText(getResources().getString(R.string.unknown));

            this.name.setText(this.bleDeviceList.get(position).getmDeviceName());
            AppController.getInstance().alert("", getResources().getString(R.string.alert_warning), MainFrameActivity.this);
        } else {
            // Any other non-numeric string makes parseDouble throw NumberFormatException, which
            // this method does not catch.
            this.latitude = Double.parseDouble(this.bleDeviceList.get(position).getmLatitude());
            this.longitude = Double.parseDouble(this.bleDeviceList.get(position).getmLongitude());
            // A latitude of exactly 0, for example from the string 0.0, is treated as no position
            // and takes the else branch.
            if (this.latitude != 0 && !Objects.equals(this.latitude.toString(), "")) {
                // onMapReady reads latitude and longitude when the map is ready, so both must be
                // set above this call.
                this.mapFragment.getMapAsync(this);
                this.mainFrameModel.geocoding(String.valueOf(this.latitude), String.valueOf(this.longitude), MainFrameActivity.this,
                        retString -> {
                            // The literal string null means no address was found; the field keeps
                            // its previous text.
                            if (!"null".equals(retString)) {
                                this.address.setText(retString);
                            }
                        });

                this.dateLabel.setText(getResources().getString(R.string.seen_the) + this.dateLabelText);
                this.name.setText(this.bleDeviceList.get(position).getmDeviceName());

                // Looked up by the same index as bleDeviceList, since getDevicesList publishes
                // that list to the singleton; scan hits are matched against this device.
                this.originDevice = BleListSingleton.instance.getBleDeviceList().get(position);
                this.radarView.setVisibility(View.INVISIBLE);
                this.mapFragment.getView().setVisibility(View.VISIBLE);
                this.changeMapTypeBtn.setVisibility(View.VISIBLE);
            } else {
                this.mapFragment.getView().setVisibility(View.INVISIBLE);
                this.changeMapTypeBtn.setVisibility(View.INVISIBLE);
                this.dateLabel.setText(getResources().getString(R.string.unknown));
                this.originDevice = BleListSingleton.instance.getBleDeviceList().get(position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        switch (v.getId()) {
            // A running LE scan is stopped before reloading, because a successful load starts the
            // scans again.
            case R.id.refresh:
                dismissPopupWindow();
                if (this.bleAdapter != null) {
                    if (!this.bleAdapter.isEnabled()) {
                        AppLog.d("MainFrameActivity", "Bluetooth is off.");
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Asks the user to enable Bluetooth instead of reloading; the reload
                        // happens in onResume after returning with Bluetooth on.
                        startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
                    } else {
                        AppLog.d("MainFrameActivity", "Bluetooth is on.");
                        if (this.btScanner != null) {
                            this.btScanner.stopScan(this.bleScanCallback);
                        }
                        getDevicesList();
                    }
                } else {
                    AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
                }
                break;
            case R.id.layer_button:
                // Chooses the type from the flag and then flips it, so successive presses
                // alternate.
                this.mMap.setMapType(this.isTypeSatellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                this.isTypeSatellite = !isTypeSatellite;
                break;
            case R.id.settings:
                dismissPopupWindow();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.add_new_device:
                dismissPopupWindow();
                startActivity(new Intent(this, ScanBLEActivity.class));
                break;
            // Scrolls by one item past the last visible one. For example, with 5 devices and
            // positions 0 to 2 visible, it scrolls to position 3. Positions are read before the
            // scroll is laid out, so the previous-arrow check below still sees the old first
            // position.
            case R.id.move_to_next:
                if (linearLayoutManager.findLastVisibleItemPosition() == this.bleDeviceList.size() - 1) {
                    scrollNext.setVisibility(View.INVISIBLE);
                } else {
                    scrollNext.setVisibility(View.VISIBLE);
                    recyclerView.getLayoutManager().scrollToPosition(linearLayoutManager.findLastVisibleItemPosition() + 1);
                }

                if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    scrollPrevious.setVisibility(View.INVISIBLE);
                } else {
                    scrollPrevious.setVisibility(View.VISIBLE);
                }
                break;
            // Mirror of the next button: with positions 3 to 5 visible it scrolls to position 2,
            // and it hides the previous arrow when position 0 is already visible.
            case R.id.move_to_pre:
                if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    scrollPrevious.setVisibility(View.INVISIBLE);
                } else {
                    scrollPrevious.setVisibility(View.VISIBLE);
                    recyclerView.getLayoutManager().scrollToPosition(linearLayoutManager.findFirstVisibleItemPosition() - 1);
                }

                if (linearLayoutManager.findLastVisibleItemPosition() == this.bleDeviceList.size() - 1) {
                    scrollNext.setVisibility(View.INVISIBLE);
                } else {
                    scrollNext.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Display Pop-up window
     *
     * @param anchor
     * @param macAddress
     */

    public void showPopupWindow(View anchor, String macAddress, String deviceImageUrl,
                                final String deviceName, final String statut) {
        // A new popup is inflated on every call, and the activity's view fields are rebound to it,
        // so writes from infoTextOnPopWindow and the scan callbacks go to the newest popup. The
        // third constructor argument makes it focusable.
        View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_layout, null);

        mPopWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Measuring with 0 for both dimensions is an unspecified measure spec, giving the
        // content's natural height for popHeight.
        view.measure(0, 0);
        // A transparent background drawable is set so that outside touches can dismiss the popup.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopWindow.setOutsideTouchable(true);

        this.name = (TextView) view.findViewById(R.id.name);
        this.address = (TextView) view.findViewById(R.id.address_rssi);
        this.dateLabel = (TextView) view.findViewById(R.id.date);
        this.button = (Button) view.findViewById(R.id.button);
        this.listView = (ListView) view.findViewById(R.id.popup_list_view);
        this.downArrow = (ImageView) view.findViewById(R.id.triangle);


        // Both lists are emptied before menuEvent fills listItems for this device.
        if (this.listItems.size() > 0) {
            this.listImages.removeAll(this.listImages);
            this.listItems.removeAll(this.listItems);
        }
        this.mainFrameView.menuEvent(macAddress, deviceImageUrl, deviceName, this, this.listView,
                this.listItems, this.mPopWindow, this.bleScanCallback, this.btScanner);

        // Get height of the popDrawable
        this.popHeight = view.getMeasuredHeight();
        // Toggles the menu list and moves the popup to fit. With recyclerView height 200 and
        // popHeight 300, collapsing puts it at y -500, or -500 plus dateLabel height while the
        // radar shows. Expanding uses -200-300-300-150 = -950, minus dateLabel height while the
        // radar is hidden.
        this.button.setOnClickListener(v -> {
            if (this.tag == 0) {
                this.tag = 999;
                this.button.setBackgroundResource(R.drawable.btn_arrow_top);
                this.listView.setVisibility(View.GONE);
                if (radarView.getVisibility() == View.VISIBLE) {
                    mPopWindow.update(anchor, 0, -this.recyclerView.getHeight() - popHeight + dateLabel.getHeight(), -1, -2);
                } else {
                    mPopWindow.update(anchor, 0, -this.recyclerView.getHeight() - popHeight, -1, -2);
                }
            } else {
                this.listItems.clear();
                this.listImages.clear();
                // showMenu returns the entries for the device's status and replaces the listItems
                // reference.
                this.listItems = this.mainFrameView.showMenu(statut, this.listItems, MainFrameActivity.this);

                // One image resource id is added for each entry of menu_imgs, so listImages has
                // that array's length whatever the number of menu items.
                for (int x = 0; x < this.getResources().getIntArray(R.array.menu_imgs).length; x++) {
                    this.listImages.add(this.getResources().obtainTypedArray(R.array.menu_imgs).getResourceId(x, 0));
                }



                CustomPopupwindowListAdapter adapter = new CustomPopupwindowListAdapter(MainFrameActivity.this, this.listItems, this.listImages);
                this.listView.setAdapter(adapter);
                this.listView.setVisibility(View.VISIBLE);

                if (radarView.getVisibility() == View.VISIBLE) {
                    mPopWindow.update(anchor, 0, -this.recyclerView.getHeight() - popHeight - popHeight - popHeight / 2, -1, -2);
                } else {
                    mPopWindow.update(anchor, 0, -this.recyclerView.getHeight() - popHeight - popHeight - popHeight / 2 - dateLabel.getHeight(), -1, -2);
                }

                this.tag = 0;
                this.button.setBackgroundResource(R.drawable.btn_arrow_down);
            }
        });
        // Places the popup's arrow image relative to the tapped item.
        this.mainFrameView.autoAdjustArrowPos(view, anchor, this.downArrow);
        // A negative y offset lifts the popup above the anchor by its own height plus the list
        // height, so it sits over the map rather than covering the items.
        mPopWindow.showAsDropDown(anchor, 0, -popHeight - recyclerView.getHeight());
    }
    /**
     * finish progressBar
     */
    private void dismissProgressDialog() {
        // The isShowing check makes repeated calls, such as onDestroy after a completed load, do
        // nothing.
        if (this.pDialog != null && this.pDialog.isShowing()) {
            this.pDialog.dismiss();
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Draws circles around the location of the device
     * and moves the camera to it.
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        // Uses the coordinates current when the callback fires; if another item is selected before
        // the map is ready, the newer coordinates are drawn. A 100 m translucent halo and an 8 m
        // dark dot with a white 20 px stroke mark the spot, and the camera moves there at zoom 17.
        final LatLng myLatLng = new LatLng(this.latitude, this.longitude);
        //  define CircleOptions
        CircleOptions circleOptions = new CircleOptions()
                .center(myLatLng)
                .radius(100d) // In meters
                .strokeWidth(0f)
                .fillColor(Color.argb(100, 145, 181, 217))
                .clickable(false);
        CircleOptions centerCircleOptions = new CircleOptions()
                .center(myLatLng)
                .radius(8d) // In meters
                .strokeWidth(20f)
                .strokeColor(Color.argb(255, 255, 255, 255))
                .fillColor(Color.argb(255, 1, 73, 140))
                .clickable(false);
        // Kept in fields so infoTextOnPopWindow and deviceMatched can remove them later.
        circle = this.mMap.addCircle(circleOptions);
        centerCircle = this.mMap.addCircle(centerCircleOptions);
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 17.0f));
    }

    /**
     * Request the data
     */
    public void getDevicesList() {
        // Clears the list and the map, posts the saved email and password as JSON, and updates the
        // screen from the reply. An empty result opens NoDeviceActivity; otherwise the list is
        // published, bound and shown, and a layout listener opens the first popup and starts the
        // scans. Failures hide the views and show an alert.
        this.bleDeviceList.clear();
        if (this.mMap != null) {
            this.mMap.clear();
        }

        // Tag used to cancel the request
        String tag_json_obj = "json_obj_req_get_device_list";
        // Post parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put(getResources().getString(R.string.KEY_EMAIL), this.email);
        params.put(getResources().getString(R.string.KEY_PASSWORD), SaveSharedPreference.getPassword(MainFrameActivity.this));

        // Showing progress dialog before creating webservice
        if (this.pDialog != null) {
            // Cancels the dialog from an earlier load so repeated refreshes do not stack dialogs.
            this.pDialog.cancel();
        }
        this.pDialog = new ProgressDialog(this);
        this.pDialog.setMessage(getResources().getString(R.string.loading));
        this.pDialog.setCanceledOnTouchOutside(false);
        // A dialog is not shown for an activity that is already finishing.
        if (!this.isFinishing()) {
            this.pDialog.show();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(getResources().getString(R.string.DEVICE_LIST_URL),
                new JSONObject(params),
                response -> {
                    //Update UI....
                    dismissProgressDialog();
                    try {
                        // Each element of devices is itself an array read by position: name, MAC,
                        // date, latitude, longitude, owner, image path (prefixed with
                        // IMAGE_HOST_URL) and status. A shorter row throws JSONException, leaving
                        // the rows parsed so far in the list while the steps below are skipped.
                        JSONArray jsonArray = response.getJSONArray("devices");
                        System.out.println("JSONArray devices list -> " + jsonArray.toString());
                        for (int x = 0; x < jsonArray.length(); x++) {
                            String deviceName = jsonArray.getJSONArray(x).get(0).toString();
                            String macAddress = jsonArray.getJSONArray(x).get(1).toString();
                            String date = jsonArray.getJSONArray(x).get(2).toString();
                            String latitude = jsonArray.getJSONArray(x).get(3).toString();
                            String longitude = jsonArray.getJSONArray(x).get(4).toString();
                            String owner = jsonArray.getJSONArray(x).get(5).toString();
                            String imageUrl = getResources().getString(R.string.IMAGE_HOST_URL) + jsonArray.getJSONArray(x).get(6).toString();
                            String statut = jsonArray.getJSONArray(x).get(7).toString();

                            this.bleDeviceList.add(new BleDevice(deviceName, macAddress, date, latitude, longitude, owner, imageUrl, statut));
                        }

                        if (this.bleDeviceList.isEmpty()) {
                            this.mapFragment.getView().setVisibility(View.INVISIBLE);
                            this.changeMapTypeBtn.setVisibility(View.INVISIBLE);
                            // No registered devices: the map is hidden and a separate screen is
                            // opened.
                            startActivity(new Intent(this, NoDeviceActivity.class));
                        } else {
                            // Published so the adapter and the originDevice lookup in
                            // infoTextOnPopWindow read the same devices by index.
                            BleListSingleton.instance.setBleDeviceList(this.bleDeviceList);
                            this.adapter = new RecyclerAdapter(this, BleListSingleton.instance.getBleDeviceList());
                            recyclerView.setAdapter(adapter);
                            recyclerView.refreshDrawableState();

                            //  Get lat & lon of the first item
                            if (this.bleDeviceList.get(0).getmLatitude().matches("unknoWn")) {
                                this.mapFragment.getView().setVisibility(View.INVISIBLE);
                                this.changeMapTypeBtn.setVisibility(View.INVISIBLE);

                                for (int i = 0; i < BleListSingleton.instance.getBleDeviceList().size(); i++) {
                                    this.selectedItems.append(i, false);
                                }
                            } else {

                                this.latitude = Double.parseDouble(this.bleDeviceList.get(0).getmLatitude());
                                this.longitude = Double.parseDouble(this.bleDeviceList.get(0).getmLongitude());
                                // Requests the map for the first device; onMapReady reads the
                                // coordinates set just above.
                                this.mapFragment.getMapAsync(this);
                                this.mapFragment.getView().setVisibility(View.VISIBLE);
                                this.changeMapTypeBtn.setVisibility(View.VISIBLE);

                                for (int i = 0; i < BleListSingleton.instance.getBleDeviceList().size(); i++) {
                                    this.selectedItems.append(i, false);
                                }
                            }
                            this.recyclerView.setVisibility(View.VISIBLE);
                            //display Popwindow of the first item**************
                            View firstView = recyclerView.getLayoutManager().findViewByPosition(0);
                            // Adding an observer using getViewTreeObserver helps us
                            // wait for the items to be laid out before showing the popup of the first item
                            final int[] i = {0};
                            if (!this.isFinishing()) {
                                // The previous load's listener is replaced, so one listener runs.
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this.firstItemLayoutListener);
                                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                        this.firstItemLayoutListener = () -> {
                                            i[0]++;
                                            System.out.println("tllm.findLastVisibleItemPosition() = " + (this.llm.findLastCompletelyVisibleItemPosition() + 1));
                                            if (i[0] == (this.llm.findLastCompletelyVisibleItemPosition() + 1)
                                                    && this.llm.findFirstCompletelyVisibleItemPosition() == 0) {
                                                this.showPopupWindow(this.llm.findViewByPosition(0),
                                                        this.bleDeviceList.get(0).getmMacAddress(), this.bleDeviceList.get(0).getmImageUrl(),
                                                        this.bleDeviceList.get(0).getmDeviceName(), this.bleDeviceList.get(0).getmStatut());
                                                //display distance & location
                                                try {
                                                    // Runs after showPopupWindow so the popup's views
                                                    // are bound, and before the scans so originDevice is
                                                    // already set when hits arrive.
                                                    this.infoTextOnPopWindow(0);
                                                    //Launch receiving Bluetooth device
                                                    if(this.bleScanCallback != null){
                                                        this.bleDeviceScanner.scanBleDevice(bleScanCallback, btScanner, bleAdapter, this);
                                                    }
                                                    // Classic discovery starts only after the LE scan,
                                                    // and the returned flag records whether mReceiver is
                                                    // now registered.
                                                    this.isRegistered = this.bluetoothScanner.scanBluetooth(this.mBluetoothAdapter,
                                                            this.isRegistered, this.mReceiver, this);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Runs on every layout pass: the next arrow is shown
                                            // whenever there are more items than those fully
                                            // visible.
                                            if (recyclerView.getLayoutManager().getItemCount() > (this.llm.findLastCompletelyVisibleItemPosition() + 1)) {
                                                this.scrollNext.setVisibility(View.VISIBLE);
                                            }
                                            // On every layout pass where checkPermission returns
                                            // true, the popup is dismissed.
                                            if (this.permissionRequestUtils.checkPermission(this)) {
                                                this.dismissPopupWindow();
                                            }
                                        });
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged; the list and map keep whatever state the
                        // steps above reached.
                        Log.e("JSONException", e.getLocalizedMessage());
                    }
                    //to cancel the request
                    this.gestionRequestVolley.cancelPendingRequests(tag_json_obj);
                }, error -> {
            //Update UI....
            this.pDialog.cancel();
            // A 401 reply gets its own message; any other status, or no network response at all
            // such as a timeout, gets the generic failure message.
            this.viewInvisible();
            String message;
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 401:
                        message = getResources().getString(R.string.list_401);
                        break;
                    default:
                        message = getResources().getString(R.string.alert_request_failed);
                        break;
                }
            } else {
                message = getResources().getString(R.string.alert_request_failed);
            }
            AppController.getInstance().alert(getResources().getString(R.string.error), message, MainFrameActivity.this);
            //to cancel the request
            this.gestionRequestVolley.cancelPendingRequests(tag_json_obj);
        }) {
            //Set headers of request
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Every request carries the key from resources and a JSON content type.
                params.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // One retry with multiplier 1.0: the first attempt waits 20000 ms, and the retry's timeout
        // grows by 20000 × 1.0, to 40000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        this.gestionRequestVolley.addToRequestQueue(jsonObjReq, tag_json_obj, getApplicationContext());
    }

    /**
     * If finds the wanted Device by MacAddress, add
     * the radar fragment and display the radar
     *
     * @param device_name
     * @param macAddress
     * @param rssi
     */
    private void deviceMatched(String device_name, String macAddress, int rssi) {
        // Hits that arrive before any device is selected are ignored. A match is an exact,
        // case-sensitive comparison of the MAC strings. Each matching hit commits a new
        // RadarFragment into rl, hides the map and its outer circle, and hands the RSSI to
        // showRadar.
        if (null == originDevice) {
            System.out.println("null == originDevice");
            return;
        }

        if (null != device_name) {

            if (macAddress.equals(originDevice.getmMacAddress())) {
                this.mapFragment.getView().setVisibility(View.INVISIBLE);
                this.changeMapTypeBtn.setVisibility(View.INVISIBLE);

                RadarFragment radarFragment = new RadarFragment();
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // state has been saved, where commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .replace(rl.getId(), radarFragment, "someTag1")
                        .commitAllowingStateLoss();

                radarView.setVisibility(View.VISIBLE);
                if (this.circle != null) {
                    this.circle.remove();
                }
                this.mainFrameView.showRadar(MainFrameActivity.this, rssi, this.mapFragment, this.changeMapTypeBtn,
                        this.radarView, this.address, this.dateLabelText, this.dateLabel);
            }
        }
    }

    /**
     * This method is used to replace the default behavior of the physical back button.
     * <p>
     * Puts the activity to the background but maintain the stack intact.
     * Similar to press the home button on the Android device
     */
    @Override
    public void onBackPressed() {
        // The task moves to the background rather than finishing this activity, so the list and
        // the popup state are kept.
        moveTaskToBack(true);
    }

    /**
     * Checks the permissions and Bluetooth, then reloads the devices.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list reloads each time the user returns from Settings or
        // from adding a device.
        this.permissionRequestUtils.checkPermission(MainFrameActivity.this);

        this.permissionRequestUtils.isGpsEnable(MainFrameActivity.this);

        if (this.bleAdapter != null) {
            if (!this.bleAdapter.isEnabled()) {
                AppLog.d("MainFrameActivity", "Bluetooth is off.");
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
            } else {
                AppLog.d("MainFrameActivity", "Bluetooth is on.");
                // Bluetooth may have been turned on since onCreate, when the scanner was null.
                this.btScanner = this.bleAdapter.getBluetoothLeScanner();
                if (this.btScanner != null) {
                    this.btScanner.stopScan(this.bleScanCallback);
                }
                getDevicesList();
            }
        } else {
            AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
        }
    }

    /**
     * Dismisses the popup when paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The popup is tied to the window, so it is closed whenever the activity leaves the
        // foreground.
        dismissPopupWindow();
    }

    /**
     * Dismisses the popup and stops the scans.
     */
    @Override
    public void onStop() {
        super.onStop();
        dismissPopupWindow();

        if (this.bleAdapter != null) {
            if (!this.bleAdapter.isEnabled()) {
                AppLog.d("MainFrameActivity", "Bluetooth is off.");
            } else {
                AppLog.d("MainFrameActivity", "Bluetooth is on.");
                if (this.btScanner != null) {
                    // Scans stop only when Bluetooth is on and a scanner exists; the helper
                    // returns the receiver's new registration state.
                    this.isRegistered = this.bleDeviceScanner.stopScanBleAndBluetooth(this.bleScanCallback, this.btScanner,
                            this.isRegistered, this.mReceiver, this);
                }
            }
        } else {
            AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
        }
    }

    /**
     * Dismisses the dialogs and stops the scans.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissPopupWindow();
        // Both the popup and any loading dialog are closed before the scans stop, using the same
        // guarded stop as onStop.
        dismissProgressDialog();
        if (this.bleAdapter != null) {
            if (!this.bleAdapter.isEnabled()) {
                AppLog.d("MainFrameActivity", "Bluetooth is off.");
            } else {
                AppLog.d("MainFrameActivity", "Bluetooth is on.");
                if (this.btScanner != null) {
                    this.isRegistered = this.bleDeviceScanner.stopScanBleAndBluetooth(this.bleScanCallback, this.btScanner,
                            this.isRegistered, this.mReceiver, this);
                }
            }
        } else {
            AppLog.d("MainFrameActivity", "BluetoothAdapter is null on this mobile phone, so this mobile doesn't support to scan bluetooth.");
        }
    }
}
