/*
 * Loads the user's saved devices from a server with a Volley JSON request and shows them in a
 * horizontal RecyclerView. A popup is anchored over the selected item with its name, street
 * address and last-seen date, and a Google Map draws a circle at the device's stored coordinates.
 * Once the first layout shows item 0 fully, a BLE scan and a classic Bluetooth discovery start. A
 * result whose MAC address equals originDevice hides the map and shows a RadarFragment and radar
 * image driven by the RSSI. Callbacks share bleDeviceList, originDevice, latitude/longitude (read
 * later by onMapReady), circle, tag and the popup's views, which each showPopupWindow call
 * replaces. onResume starts each load, and onStop and onDestroy stop both scans.
 */
package fr.daldatro.daldatro.main.frame;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.NoDeviceActivity;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;
import fr.daldatro.daldatro.Settings.SettingsActivity;
import fr.daldatro.daldatro.Utils.DrawActionBarUtil;
import fr.daldatro.daldatro.Utils.PermissionRequestUtils;
import fr.daldatro.daldatro.Utils.SdkInitialUtil;
import fr.daldatro.daldatro.add.device.ScanBLEActivity;
import fr.daldatro.daldatro.bluetooth.scan.BleDevice;
import fr.daldatro.daldatro.bluetooth.scan.BleDeviceScanner;
import fr.daldatro.daldatro.bluetooth.scan.BleListSingleton;
import fr.daldatro.daldatro.bluetooth.scan.BluetoothScanConstant;
import fr.daldatro.daldatro.bluetooth.scan.BluetoothScanner;
import fr.daldatro.daldatro.devicePopupMenu.CustomPopupwindowListAdapter;
import fr.zalteno.locatme.internal.AppLog;

import java.io.IOException;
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
 * Main frame of the app. Including RecyclerView and popup window
 *
 * Initializes the RecyclerView and interactions with it. Popups the popup window.
 *
 */

public class MainFrameActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Queues the device-list request and cancels it by its tag "json_obj_req_get_device_list" once
     * a response or error is handled.
     */
    private GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    private DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();

    private PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();

    private SdkInitialUtil sdkInitialUtil = new SdkInitialUtil();

    private MainFrameView mainFrameView = new MainFrameView();

    private MainFrameModel mainFrameModel = new MainFrameModel();

    private BleDeviceScanner bleDeviceScanner = new BleDeviceScanner();

    private BluetoothScanner bluetoothScanner = new BluetoothScanner();

    /**
     * Obtained from the system service in onCreate; its adapter supplies the LE scanner.
     */
    public BluetoothManager btManager;

    public BluetoothAdapter bleAdapter;

    /**
     * Null while Bluetooth is off, so every use is null-checked, and onResume fetches it again.
     */
    public BluetoothLeScanner btScanner;

    /**
     * Default adapter used for classic discovery, whose results arrive through mReceiver.
     */
    public BluetoothAdapter mBluetoothAdapter;

    /**
     * Menu labels for the popup's ListView, filled by mainFrameView.showMenu and emptied in
     * showPopupWindow.
     */
    private ArrayList<String> listItems = new ArrayList<>();

    /**
     * Drawable resource IDs matching listItems, appended each time the popup menu opens.
     */
    private ArrayList<Integer> listImages = new ArrayList<>();

    /**
     * Coordinates that onMapReady centres on; they must be set before getMapAsync is called.
     */
    private Double latitude;

    private Double longitude;

    /**
     * Popup menu state: 0 means the menu list is open, 999 means it is closed.
     */
    private Integer tag = 999;

    /**
     * Measured height of the popup layout, used to push the popup above the list.
     */
    private Integer popHeight;

    /**
     * Circle most recently added by onMapReady; removed before another device or the radar is
     * shown.
     */
    private Circle circle;

    public GoogleMap mMap;

    public List<BleDevice> bleDeviceList = new ArrayList<>();

    private ImageButton changeMapTypeBtn;

    private ImageButton scrollNext;

    private ImageButton scrollPrevious;

    private String email;

    private ImageView downArrow;

    private SupportMapFragment mapFragment;

    private Button button;

    private ListView listView;

    /**
     * Map type applied by the next layer-button click; it starts true, so the first click switches
     * to satellite.
     */
    private Boolean isTypeSatellite;

    private ProgressDialog pDialog;

    /**
     * Whether mReceiver is registered, as returned by the scan and stop helpers.
     */
    private Boolean isRegistered;

    /**
     * Views of the popup currently shown; null until showPopupWindow first runs.
     */
    private TextView name;

    private TextView address;

    private TextView dateLabel;

    private ImageView radarView;

    /**
     * Formatted last-seen date of the selected device; restored into address when a scan match is
     * lost.
     */
    private String dateLabelText;

    /**
     * Same object as the RecyclerView's layout manager, assigned in onCreate.
     */
    LinearLayoutManager llm;

    /**
     * Selection flag per adapter position; every entry is reset to false on each load.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public PopupWindow mPopWindow;

    private RecyclerAdapter adapter;

    private RecyclerView recyclerView;

    RelativeLayout fragContainer;

    /**
     * Kept so the next load can remove this listener before adding a fresh one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener firstItemLayoutListener;

    /**
     * Container created in onCreate with id 12345; each RadarFragment is placed into it.
     */
    RelativeLayout rl;

    /**
     * Device whose MAC address scan results are compared against; null until infoTextOnPopWindow
     * sets it, so earlier matches are ignored.
     */
    BleDevice originDevice;

    /**
     * Called by both the LE callback and the discovery receiver. Only the MAC address is compared,
     * but a null name also prevents a match. macAddress must be non-null because equals is called
     * on it.
     */
    private void deviceMatched(String name, String macAddress, int rssi) {
        if (null != originDevice) {
            System.out.println("device name : " + name + " -> " + macAddress);
            System.out.println("originDevice name : " + originDevice.getmDeviceName() + " -> " + originDevice.getmMacAddress());
            if (null != name && macAddress.equals(originDevice.getmMacAddress())) {
                System.out.println("Bingo device name : " + name + " -> " + macAddress);
                System.out.println("Bingo originDevice name : " + originDevice.getmDeviceName() + " -> " + originDevice.getmMacAddress());
                mapFragment.getView().setVisibility(View.INVISIBLE);
                changeMapTypeBtn.setVisibility(View.INVISIBLE);
                RadarFragment radarFragment = new RadarFragment();
                // Called from scan callbacks, which can arrive after the activity state is saved.
                // commitAllowingStateLoss avoids the IllegalStateException that commit() would
                // throw then. Each match replaces the RadarFragment in rl.
                this.getSupportFragmentManager().beginTransaction().replace(rl.getId(), radarFragment, "someTag1").commitAllowingStateLoss();
                radarView.setVisibility(View.VISIBLE);
                // The circle is removed so that no stale circle stays behind when the map is shown
                // again; onMapReady adds a new one.
                if (null != circle) {
                    circle.remove();
                }
                // The RSSI and the views are passed to mainFrameView.showRadar, which sets up the
                // radar display.
                mainFrameView.showRadar(rssi, mapFragment, changeMapTypeBtn, radarView, address, dateLabelText, dateLabel);
            }
        } else {
            System.out.println("null == originDevice");
        }
    }

    /**
     * Public because menuEvent and the scan helpers receive it. A result is checked against
     * originDevice only when the device has a name and bleDeviceScanner classes it as BLE.
     */
    public ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            boolean isBleDevice = false;
            if (result.getDevice().getName() != null) {
                isBleDevice = bleDeviceScanner.isBLEDevice(result.getDevice());
                if (isBleDevice) {
                    System.out.println("BLE = " + result.getDevice().getName() + ", rssi = " + result.getRssi());
                    deviceMatched(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());
                }
            }
            // Runs for any CALLBACK_TYPE_MATCH_LOST result, whether or not that device matched. It
            // undoes deviceMatched by showing the map, layer button and date, hiding the radar and
            // writing the date back into address.
            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    address.setText(dateLabelText);
                    mapFragment.getView().setVisibility(View.VISIBLE);
                    changeMapTypeBtn.setVisibility(View.VISIBLE);
                    radarView.setVisibility(View.INVISIBLE);
                    dateLabel.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receiver for classic discovery. It forwards only named devices that are not BLE, so BLE
     * devices are handled only by bleScanCallback.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE (-32768) is used when the intent has no RSSI extra.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
                if (null != device.getName()) {
                    boolean isBleDevice = bleDeviceScanner.isBLEDevice(device);
                    if (!isBleDevice) {
                        System.out.println("bluetooth = " + device.getName() + ", rssi = " + rssi);
                        deviceMatched(device.getName(), device.getAddress(), rssi);
                    }
                }
            }
        }
    };

    /**
     * Fills the current popup for list position i and picks the map or the unknown-location view.
     * Parse and IO exceptions from the date and address helpers go to the caller.
     */
    private void infoTextOnPopWindow(final int i) throws ParseException, IOException {
        String date = bleDeviceList.get(i).getmDate();
        dateLabelText = mainFrameModel.changeDateFormat(date);
        dateLabel.setVisibility(View.VISIBLE);
        if (null != circle) {
            circle.remove();
        }
        // A new device starts with the popup menu closed.
        tag = 999;
        // These defaults stay in place when the device has no stored coordinates; the map is
        // hidden in that case.
        latitude = 48.856614;
        longitude = 2.3522219000000177;
        // The server marks a missing location with the literal "unkown". In this branch
        // originDevice is left unchanged.
        if (bleDeviceList.get(i).getmLatitude().matches("unkown")) {
            mapFragment.getView().setVisibility(View.INVISIBLE);
            changeMapTypeBtn.setVisibility(View.INVISIBLE);
            dateLabel.setText("Unknown");
            address.setText("Unknown");
            name.setText(bleDeviceList.get(i).getmDeviceName());
            AppController.getInstance().alert("", getResources().getString(R.string.alert_warning), this);
        } else {
            // parseDouble throws NumberFormatException for any other non-numeric text.
            latitude = Double.parseDouble(bleDeviceList.get(i).getmLatitude());
            longitude = Double.parseDouble(bleDeviceList.get(i).getmLongitude());
            // A latitude of exactly 0 is treated as having no location: the map is hidden and the
            // date shows "Unknown", but originDevice is still set.
            if (latitude != 0 && !Objects.equals(latitude.toString(), "")) {
                // The fields above are set first because onMapReady reads them when the map is
                // ready.
                mapFragment.getMapAsync(this);
                String streetAddress = mainFrameModel.coordinateToAddress(latitude, longitude, this);
                address.setText(streetAddress);
                dateLabel.setText("Seen the " + dateLabelText);
                name.setText(bleDeviceList.get(i).getmDeviceName());
                // Taken from the singleton list, which onDeviceListResponse filled with this same
                // bleDeviceList.
                originDevice = BleListSingleton.instance.getBleDeviceList().get(i);
                radarView.setVisibility(View.INVISIBLE);
                mapFragment.getView().setVisibility(View.VISIBLE);
                changeMapTypeBtn.setVisibility(View.VISIBLE);
            } else {
                mapFragment.getView().setVisibility(View.INVISIBLE);
                changeMapTypeBtn.setVisibility(View.INVISIBLE);
                dateLabel.setText("Unknown");
                originDevice = BleListSingleton.instance.getBleDeviceList().get(i);
            }
        }
    }

    /**
     * Hides the navigation arrows, map, layer button, radar and list. Used before any data has
     * loaded and after a failed request.
     */
    private void viewInvisible() {
        scrollPrevious.setVisibility(View.INVISIBLE);
        scrollNext.setVisibility(View.INVISIBLE);
        mapFragment.getView().setVisibility(View.INVISIBLE);
        changeMapTypeBtn.setVisibility(View.INVISIBLE);
        radarView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    public void dismissPopupWindow() {
        if (null != mPopWindow) {
            mPopWindow.dismiss();
        }
    }

    /**
     * Reloads the list: it clears the old list and map, shows a modal progress dialog, then posts
     * email and password as a JSON body. onDeviceListResponse or onDeviceListError handles the
     * reply.
     */
    public void getDevicesList() {
        // Cleared first because the response handler only appends.
        bleDeviceList.clear();
        if(null != mMap) {
            mMap.clear();
        }
        Map<String, String> params = new HashMap<>();
        params.put(getResources().getString(R.string.KEY_EMAIL), this.email);
        params.put(getResources().getString(R.string.KEY_PASSWORD), SaveSharedPreference.getPassword(this));
        // A dialog still open from an earlier load is cancelled before it is replaced.
        if (null != pDialog) {
            pDialog.cancel();
        }
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        JsonObjectRequest deviceListReq = new JsonObjectRequest(getResources().getString(R.string.DEVICE_LIST_URL), new JSONObject(params),
                this::onDeviceListResponse, this::onDeviceListError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };
        // Volley uses a 20000 ms timeout with one retry. The backoff multiplier of 1.0 grows the
        // timeout by itself, so the retry waits 40000 ms.
        deviceListReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

        // Adding request to request queue
        gestionRequestVolley.addToRequestQueue(deviceListReq, "json_obj_req_get_device_list", getApplicationContext());
    }

    /**
     * Toggles the popup's menu list and moves the popup so it still sits above the list. For
     * example, with a recyclerView height of 300, a popHeight of 200 and no radar, opening sets
     * yoff to -300-200-200-100-dateLabel height, and closing sets it back to -500.
     */
    void onPopupButtonClick(View v, String status, final View mView) {
        if (tag == 0) {
            tag = 999;
            button.setBackgroundResource(R.drawable.btn_arrow_top);
            listView.setVisibility(View.GONE);
            // With the radar visible the date label is hidden elsewhere, so the closed offset adds
            // its height back.
            if (radarView.getVisibility() == View.VISIBLE) {
                mPopWindow.update(v, 0, (-recyclerView.getHeight() - popHeight + dateLabel.getHeight()), -1, -2);
            } else {
                mPopWindow.update(v, 0, (-recyclerView.getHeight() - popHeight), -1, -2);
            }
        } else {
            listItems = mainFrameView.showMenu(status, listItems, this);
            // Icon IDs are read by index from R.array.menu_imgs and appended to listImages, which
            // is emptied only in showPopupWindow.
            for (int i = 0; i < getResources().getIntArray(R.array.menu_imgs).length; i++) {
                listImages.add(getResources().obtainTypedArray(R.array.menu_imgs).getResourceId(i, 0));
            }
            CustomPopupwindowListAdapter adapter = new CustomPopupwindowListAdapter(this, listItems, listImages);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            if (radarView.getVisibility() == View.VISIBLE) {
                mPopWindow.update(v, 0, -recyclerView.getHeight() - popHeight - popHeight - popHeight / 2, -1, -2);
            } else {
                mPopWindow.update(v, 0, -recyclerView.getHeight() - popHeight - popHeight - popHeight / 2 - dateLabel.getHeight(), -1, -2);
                System.out.println("listView VISIBLE");
            }

            // Marking the menu open makes the next click take the closing branch.
            tag = 0;
            button.setBackgroundResource(R.drawable.btn_arrow_down);
        }
    }

    /**
     * Parses "devices", where each entry is a positional JSON array: id, name, MAC, date,
     * latitude, longitude, image path (prefixed with a base URL) and status. The list is stored in
     * the singleton and bound to a new adapter. The first device decides the map's initial state,
     * and a layout listener opens its popup and starts the scans.
     */
    void onDeviceListResponse(JSONObject response) {
        pDialog.cancel();
        try {
            JSONArray jsonArray = response.getJSONArray("devices");
            AppLog.d("JSONArray", jsonArray.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                String id = jsonArray.getJSONArray(i).get(0).toString();
                String deviceName = jsonArray.getJSONArray(i).get(1).toString();
                String macAddress = jsonArray.getJSONArray(i).get(2).toString();
                String date = jsonArray.getJSONArray(i).get(3).toString();
                String latitude = jsonArray.getJSONArray(i).get(4).toString();
                String longitude = jsonArray.getJSONArray(i).get(5).toString();
                String imageUrl = "http://images.example" + jsonArray.getJSONArray(i).get(6).toString();
                String status = jsonArray.getJSONArray(i).get(7).toString();
                BleDevice bleDevice = new BleDevice(id, deviceName, macAddress, date, latitude, longitude, imageUrl, status);
                bleDeviceList.add(bleDevice);
            }
            // An empty list hides the map and opens NoDeviceActivity instead.
            if (bleDeviceList.isEmpty()) {
                mapFragment.getView().setVisibility(View.INVISIBLE);
                changeMapTypeBtn.setVisibility(View.INVISIBLE);
                startActivity(new Intent(this, NoDeviceActivity.class));
            } else {
                BleListSingleton.instance.setBleDeviceList(bleDeviceList);
                adapter = new RecyclerAdapter(MainFrameActivity.this, BleListSingleton.instance.getBleDeviceList());
                recyclerView.setAdapter(adapter);
                recyclerView.refreshDrawableState();
                if (bleDeviceList.get(0).getmLatitude().matches("unkown")) {
                    mapFragment.getView().setVisibility(View.INVISIBLE);
                    changeMapTypeBtn.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < BleListSingleton.instance.getBleDeviceList().size(); i++) {
                        selectedItems.append(i, false);
                    }
                } else {
                    // Coordinates are taken from device 0, matching the popup that the layout
                    // listener opens for item 0.
                    latitude = Double.parseDouble(bleDeviceList.get(0).getmLatitude());
                    longitude = Double.parseDouble(bleDeviceList.get(0).getmLongitude());
                    mapFragment.getMapAsync(this);
                    mapFragment.getView().setVisibility(View.VISIBLE);
                    changeMapTypeBtn.setVisibility(View.VISIBLE);
                    for (int i = 0; i < BleListSingleton.instance.getBleDeviceList().size(); i++) {
                        selectedItems.append(i, false);
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.getLayoutManager().findViewByPosition(0);
                final int[] counter = {0};
                // The previous load's listener is removed, and this one runs on every layout pass.
                // The popup and scans start on the pass where the count equals the number of fully
                // visible items with item 0 first. The counter only grows, so this matches rarely
                // once layouts stop changing the visible range.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(firstItemLayoutListener);
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(firstItemLayoutListener = () -> {
                    counter[0]++;
                    System.out.println("tllm.findLastVisibleItemPosition() = " + (llm.findLastCompletelyVisibleItemPosition() + 1));
                    if (counter[0] == llm.findLastCompletelyVisibleItemPosition() + 1 && llm.findFirstCompletelyVisibleItemPosition() == 0) {
                        showPopupWindow(llm.findViewByPosition(0),
                                bleDeviceList.get(0).getmMacAddress(),
                                bleDeviceList.get(0).getmImageUrl(),
                                bleDeviceList.get(0).getmDeviceName(),
                                bleDeviceList.get(0).getmStatut()
                        );
                        try {
                            infoTextOnPopWindow(0);
                            // Scans start only here, after originDevice has been set by
                            // infoTextOnPopWindow(0).
                            bleDeviceScanner.scanBleDevice(bleScanCallback, btScanner, bleAdapter, this);
                            isRegistered = bluetoothScanner.scanBluetooth(mBluetoothAdapter, isRegistered, mReceiver, this);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The next arrow is shown when items lie beyond the last fully visible one:
                    // with 5 items and position 2 last fully visible, 5 > 3 shows it.
                    if (recyclerView.getLayoutManager().getItemCount() > llm.findLastCompletelyVisibleItemPosition() + 1) {
                        scrollNext.setVisibility(View.VISIBLE);
                    }
                    // When permissionRequestUtils.checkPermission returns true, the popup is
                    // dismissed on this layout pass.
                    if (permissionRequestUtils.checkPermission(this)) {
                        dismissPopupWindow();
                    }
                });
            }
        } catch (JSONException e) {
            // On malformed JSON the dialog is already cancelled, but the list, adapter and
            // listener are left as they were.
            Log.e("JSONException", e.getLocalizedMessage());
        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req_get_device_list");
    }

    /**
     * Chooses the alert text. A 401 with a body shows the server's "msg" field extracted by
     * trimMessage. Any other status, or no response at all as with a timeout, shows
     * alert_request_failed. A 401 without a body shows an empty message.
     */
    void onDeviceListError(VolleyError error) {
        pDialog.cancel();
        viewInvisible();
        String msg = "";
        if (null != error.networkResponse) {
            if (null != error.networkResponse.data) {
                msg = AppController.getInstance().trimMessage(new String(error.networkResponse.data), "msg");
            }
            if (error.networkResponse.statusCode != 401) {
                msg = getResources().getString(R.string.alert_request_failed);
            }
        } else {
            msg = getResources().getString(R.string.alert_request_failed);
        }
        AppController.getInstance().alert("Error", msg, this);
        gestionRequestVolley.cancelPendingRequests("json_obj_req_get_device_list");
    }



    /**
     * Handles a tap on an item. If the item was not selected, every position is deselected and
     * each attached item view gets its blue mask, and then the tapped one is marked. The tapped
     * view always ends selected with its mask hidden, and the popup is rebuilt for it.
     */
    void onItemClick(View v, int position) throws IOException, ParseException {
        v.setSelected(selectedItems.get(position, false));
        if (selectedItems.get(position, false)) {
            selectedItems.put(position, false);
            v.setSelected(false);
        } else {
            // findViewByPosition returns null for views not currently laid out, so only attached
            // items are updated here.
            for (int i = 0; i < recyclerView.getLayoutManager().getItemCount(); i++) {
                selectedItems.put(i, false);
                View itemView = recyclerView.getLayoutManager().findViewByPosition(i);
                if (null != itemView) {
                    itemView.setSelected(false);
                    itemView.findViewById(R.id.blue_mask).setVisibility(View.VISIBLE);
                }
            }
            selectedItems.put(position, true);
        }
        v.setSelected(true);
        recyclerView.getLayoutManager().findViewByPosition(position).findViewById(R.id.blue_mask).setVisibility(View.INVISIBLE);
        // showPopupWindow builds a new PopupWindow and overwrites mPopWindow, so the old one is
        // dismissed first to keep only one on screen.
        dismissPopupWindow();
        showPopupWindow(recyclerView.getLayoutManager().findViewByPosition(position),
                bleDeviceList.get(position).getmMacAddress(),
                bleDeviceList.get(position).getmImageUrl(),
                bleDeviceList.get(position).getmDeviceName(),
                bleDeviceList.get(position).getmStatut()
        );
        // Runs after showPopupWindow because it writes into the popup's new name, address and date
        // views.
        infoTextOnPopWindow(position);
    }

    @Override
    public void onBackPressed() {
        // The task goes to the background instead of finishing, so the activity and its state
        // remain.
        moveTaskToBack(true);
    }

    /**
     * Handles the layer, scroll-arrow, add, settings and refresh buttons. For the arrows,
     * positions are read before scrolling, so visibility reflects the state before the scroll.
     */
    @Override
    public void onClick(View v) {
        LinearLayoutManager tllm = (LinearLayoutManager) recyclerView.getLayoutManager();
        switch (v.getId()) {
            case R.id.layer_button:
                // Applies the flag and then flips it, so clicks alternate satellite, normal,
                // satellite.
                mMap.setMapType(isTypeSatellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                isTypeSatellite = !isTypeSatellite;
                break;
            case R.id.move_to_pre:
                if (tllm.findFirstVisibleItemPosition() == 0) {
                    scrollPrevious.setVisibility(View.INVISIBLE);
                } else {
                    scrollPrevious.setVisibility(View.VISIBLE);
                    // Scrolls one position back: with item 2 first visible, position 1 is brought
                    // into view.
                    recyclerView.getLayoutManager().scrollToPosition(tllm.findFirstVisibleItemPosition() - 1);
                }
                if (tllm.findLastVisibleItemPosition() == bleDeviceList.size() - 1) {
                    scrollNext.setVisibility(View.INVISIBLE);
                } else {
                    scrollNext.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.move_to_next:
                if (tllm.findLastVisibleItemPosition() == bleDeviceList.size() - 1) {
                    scrollNext.setVisibility(View.INVISIBLE);
                } else {
                    scrollNext.setVisibility(View.VISIBLE);
                    recyclerView.getLayoutManager().scrollToPosition(tllm.findLastVisibleItemPosition() + 1);
                }
                if (tllm.findFirstVisibleItemPosition() == 0) {
                    scrollPrevious.setVisibility(View.INVISIBLE);
                } else {
                    scrollPrevious.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.add_new_device:
                dismissPopupWindow();
                startActivity(new Intent(this, ScanBLEActivity.class));
                break;
            case R.id.settings:
                dismissPopupWindow();
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.refresh:
                dismissPopupWindow();
                // The BLE scan is stopped before reloading because originDevice and the list are
                // about to be replaced. The scanner is null while Bluetooth is off.
                if (null != btScanner) {
                    btScanner.stopScan(bleScanCallback);
                }
                getDevicesList();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up views, the horizontal list with its tap and scroll listeners, Bluetooth handles and
     * the radar container, then hides everything until onResume loads the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maine_frame);
        // The SDK is initialised before the action bar is drawn and any view is used.
        sdkInitialUtil.initLocatmeSDK(getApplicationContext());
        // This activity is passed as the click listener, so the action-bar buttons reach onClick.
        drawActionBarUtil.drawActionBar(this, R.layout.custom_actionbar_main_frame, R.array.mainFrameActionBar, this);
        email = SaveSharedPreference.getUserName(this);
        scrollPrevious = (ImageButton) findViewById(R.id.move_to_pre);
        scrollNext = (ImageButton) findViewById(R.id.move_to_next);
        scrollPrevious.setOnClickListener(this);
        scrollNext.setOnClickListener(this);
        radarView = (ImageView) findViewById(R.id.radarView);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        changeMapTypeBtn = (ImageButton) findViewById(R.id.layer_button);
        changeMapTypeBtn.setOnClickListener(this);
        isTypeSatellite = true;
        isRegistered = false;
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The same instance is kept in llm for the layout and scroll listeners.
        llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            try {
                onItemClick(view, position);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }));
        // On each scroll-state change, the last two if/else blocks set both arrows from
        // canScrollHorizontally and override whatever the first two blocks chose. -1 tests
        // scrolling toward the start and 1 toward the end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(llm.findLastCompletelyVisibleItemPosition() == bleDeviceList.size() - 1) {
                    scrollNext.setVisibility(View.INVISIBLE);
                    if (recyclerView.canScrollHorizontally(-1)) {
                        scrollPrevious.setVisibility(View.VISIBLE);
                    }
                }
                if( llm.findFirstCompletelyVisibleItemPosition() == 0) {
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
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bleAdapter = btManager.getAdapter();
        // Null when Bluetooth is off; onResume asks for it again.
        btScanner = bleAdapter.getBluetoothLeScanner();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        fragContainer = (RelativeLayout)findViewById(R.id.llFragmentContainer);
        rl = new RelativeLayout(this);//creates rl in java
        // rl.getId() is the container id later given to replace() in deviceMatched.
        rl.setId(12345);
        fragContainer.addView(rl);//add it to the existing container
        viewInvisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissPopupWindow();
        // Stops the LE scan and, if registered, the discovery receiver, and keeps the returned
        // registration flag.
        isRegistered = bleDeviceScanner.stopScanBleAndBluetooth(bleScanCallback, btScanner, isRegistered, mReceiver, this);
        System.out.println("MainFrame stopScan");
    }

    /**
     * Stores the map and draws a 200 m circle at the current latitude/longitude at zoom 15.
     * Because the fields are read when the callback runs, the latest coordinates set before then
     * are used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng currentPosition = new LatLng(latitude, longitude);
        CircleOptions circleOptions = new CircleOptions()
                .center(currentPosition)
                .radius(200) // In meters
                .strokeWidth(10)
                .strokeColor(Color.argb(250, 149, 211, 234))
                .fillColor(Color.argb(150, 38, 83, 140))
                .clickable(false);
        circle = mMap.addCircle(circleOptions);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is closed when the activity pauses; the next load from onResume creates a new
        // one.
        dismissPopupWindow();
    }

    @Override
    protected void onResume() {
        // Each resume reloads the device list unless Bluetooth must first be enabled. The results
        // of the permission and GPS checks are not used here.
        super.onResume();
        permissionRequestUtils.checkPermission(this);
        permissionRequestUtils.isGpsEnable(this);
        // If Bluetooth is off, enabling is requested and the list is not loaded during this
        // resume.
        if (null != bleAdapter && !bleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BluetoothScanConstant.REQUEST_ENABLE_BT);
        } else {
            // Bluetooth may have been turned on since onCreate, when the scanner was null.
            btScanner = bleAdapter.getBluetoothLeScanner();
            if (null != btScanner) {
                // Any running LE scan is stopped before the reload restarts it from the layout
                // listener.
                btScanner.stopScan(bleScanCallback);
            }
            getDevicesList();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissPopupWindow();
        // Scans stop when the activity is no longer visible; they restart only after the next
        // load.
        isRegistered = bleDeviceScanner.stopScanBleAndBluetooth(bleScanCallback, btScanner, isRegistered, mReceiver, this);
    }

    /**
     * Builds a new focusable popup for one device and rebinds the name, address, date, button and
     * list fields to its views. It wires the menu through mainFrameView.menuEvent and shows the
     * popup above the list, anchored to the item's view.
     */
    public void showPopupWindow(final View anchorView, final String macAddress, final String imageUrl, final String deviceName, final String status) {
        final View popUpView = LayoutInflater.from(this).inflate(R.layout.popupwindow_layout, null);

        mPopWindow = new PopupWindow(popUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // Measuring with unspecified specs gives popHeight before the popup is shown.
        popUpView.measure(0, 0);

        // A background together with setOutsideTouchable lets touches outside the popup dismiss
        // it.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopWindow.setOutsideTouchable(true);
        name = (TextView) popUpView.findViewById(R.id.name);
        address = (TextView) popUpView.findViewById(R.id.address_rssi);
        dateLabel = (TextView) popUpView.findViewById(R.id.date);
        button = (Button) popUpView.findViewById(R.id.button);
        listView = (ListView) popUpView.findViewById(R.id.popup_list_view);
        downArrow = (ImageView) popUpView.findViewById(R.id.triangle);
        if (listItems.size() > 0) {
            // removeAll on the list itself empties it, clearing the previous device's menu.
            listImages.removeAll(listImages);
            listItems.removeAll(listItems);
        }
        // The scan callback and scanner are passed so that menu actions can act on the running LE
        // scan.
        mainFrameView.menuEvent(macAddress, imageUrl, deviceName, this, listView, listItems, mPopWindow, bleScanCallback, btScanner);
        popHeight = popUpView.getMeasuredHeight();
        button.setOnClickListener(view -> onPopupButtonClick(anchorView, status, view));
        mainFrameView.autoAdjustArrowPos(popUpView, anchorView, downArrow);
        // A negative y offset lifts the popup above the anchor: with popHeight 200 and a list
        // height of 300, it is shown 500 pixels up from the anchor's bottom.
        mPopWindow.showAsDropDown(anchorView, 0, -popHeight - recyclerView.getHeight());
    }
}
