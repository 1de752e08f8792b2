/*
 * Runs the main frame under Robolectric against a local backend, started and stopped around each
 * test, whose seeded account holds 5 devices. The open helper waits for the first device's popup,
 * which only appears after the list has loaded. The row helper builds and binds adapter rows
 * directly, tapRow sends a real touch to the list, and openMenu toggles the popup menu. Through
 * these the tests check the list, the popup and map, the row marks, the status changes, and the
 * share, modify and remove actions. Status changes and removals are written to the server, so a
 * later open() in the same test sees them. The remaining tests cover Bluetooth and the radar, the
 * no-device screen, the foreground service and the category alert.
 */
package com.daldatro.daldatro.main.frame;

import static com.daldatro.daldatro.TestSupport.await;
import static com.daldatro.daldatro.TestSupport.awaitAlert;
import static com.daldatro.daldatro.TestSupport.confirm;
import static com.daldatro.daldatro.TestSupport.dialogText;
import static com.daldatro.daldatro.TestSupport.nextScreen;
import static com.daldatro.daldatro.TestSupport.readyDevice;
import static com.daldatro.daldatro.TestSupport.startServer;
import static com.daldatro.daldatro.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatro.daldatro.AppService;
import com.daldatro.daldatro.NoDeviceActivity;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Settings.SettingsActivity;
import com.daldatro.daldatro.add.device.AddNewDeviceActivity;
import com.daldatro.daldatro.add.device.ScanBLEActivity;
import com.daldatro.daldatro.add.device.alertCategoryActivity;
import com.daldatro.daldatro.devicePopupMenu.RemoveDevice;
import com.daldatro.daldatro.share.device.ShareDeviceActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

import backend.BackendServer;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The main frame against the stand-in server seeded with Ann's devices (src/test/resources/backend). */
@RunWith(RobolectricTestRunner.class)
public class MainFrameActivityTest {
    /**
     * The address of the first listed device, named "Keys". It is the device selected by default
     * and the one several menu actions act on.
     */
    static final String KEYS = "AA:00:00:00:00:01";
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fixes the default time zone, so the popup's formatted "seen" time is the same on every
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = startServer(null);
        app = RuntimeEnvironment.getApplication();
        readyDevice(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the main frame and waits for the popup of its first device. */
    static MainFrameActivity open() {
        MainFrameActivity activity = Robolectric.setupActivity(MainFrameActivity.class);
        // The popup is created only once the server's list has arrived, so waiting for it to show
        // also waits for the data.
        await(() -> activity.mPopWindow != null && activity.mPopWindow.isShowing());
        return activity;
    }

    static String popupText(MainFrameActivity activity, int id) {
        return ((TextView) activity.mPopWindow.getContentView().findViewById(id)).getText().toString();
    }

    /** The row the app's adapter makes for a position. */
    static View row(MainFrameActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
        // Creating a holder and binding it by hand gives the row for any position, even one that
        // is scrolled off screen, without relying on the layout.
        RecyclerAdapter.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    static void tapRow(MainFrameActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // The target row must be laid out before it can be touched, so the list is scrolled to it
        // and the looper idled first.
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View child = recyclerView.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the centre of the row, 50 ms apart, go through the list's own
        // touch handling the way a real tap would. The idle afterwards lets the selection update
        // the popup and the map.
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView openMenu(MainFrameActivity activity) {
        // The same button both opens and closes the menu list, as the popup-menu test shows by
        // clicking it twice.
        activity.mPopWindow.getContentView().findViewById(R.id.button).performClick();
        return activity.mPopWindow.getContentView().findViewById(R.id.popup_list_view);
    }

    @Test
    public void listsTheDevicesWithTheirMarksAndShowsTheFirstOnePopupAndMap() {
        MainFrameActivity activity = open();
        assertEquals(5, activity.bleDeviceList.size());
        assertEquals("Keys", popupText(activity, R.id.name));
        assertEquals("Seen the 2026-12-01 09:00", popupText(activity, R.id.date));
        await(() -> popupText(activity, R.id.address_rssi).equals("Place de l'Hôtel de Ville, 75004 Paris"));
        // Both circles drawn for the first device share its latitude, and the camera is centred on
        // that device's longitude.
        assertEquals(2, activity.mMap.getCircles().size());
        for (Circle circle : activity.mMap.getCircles()) {
            assertEquals(48.856614, circle.getCenter().latitude, 1e-9);
        }
        assertEquals(2.3522219, activity.mMap.getCameraPosition().target.longitude, 1e-9);

        // This is the row actually laid out on screen, whose picture loads from the server
        // asynchronously.
        ImageView image = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(0).findViewById(R.id.image);
        await(() -> image.getDrawable() != null);
        View keys = row(activity, 0), bag = row(activity, 1), phone = row(activity, 2), bike = row(activity, 4);
        // The seeded devices give each mark a case: the bike shows the oval, the bag shows the
        // lost mark, and the phone shows the stolen mark. The first device shows none of them.
        assertEquals(View.INVISIBLE, visibility(keys, R.id.oval));
        assertEquals(View.VISIBLE, visibility(bike, R.id.oval));
        assertEquals(View.INVISIBLE, visibility(keys, R.id.statut));
        assertEquals(View.INVISIBLE, visibility(keys, R.id.statut_stolen));
        assertEquals(View.VISIBLE, visibility(bag, R.id.statut));
        assertEquals(View.VISIBLE, visibility(phone, R.id.statut_stolen));
        // row 0's holder, recycled for another device, gets its mask back and no click listener
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        // One holder is bound to the selected row and then to another row, which checks that
        // binding resets what selection set: the blue mask comes back and no click listener is
        // left behind.
        RecyclerAdapter.ViewHolder holder = ((RecyclerAdapter) recyclerView.getAdapter()).onCreateViewHolder(recyclerView, 0);
        recyclerView.getAdapter().onBindViewHolder(holder, 0);
        recyclerView.getAdapter().onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, visibility(holder.itemView, R.id.blue_mask));
        assertFalse(holder.itemView.hasOnClickListeners());
    }

    @Test
    public void tappingARowShowsThatDeviceAndAnUnknownPositionWarns() {
        MainFrameActivity activity = open();
        tapRow(activity, 1);
        assertEquals("Bag", popupText(activity, R.id.name));
        // Selecting the bag moves the camera to its latitude once its address has been geocoded.
        await(() -> popupText(activity, R.id.address_rssi).equals("Champ de Mars, 75007 Paris"));
        assertEquals(48.8584, activity.mMap.getCameraPosition().target.latitude, 1e-9);

        // The watch has no known position, so the date and address show the unknown text, a
        // warning alert appears, and the map layer button is hidden.
        tapRow(activity, 3);
        assertEquals("Watch", popupText(activity, R.id.name));
        assertEquals(string(R.string.unknown), popupText(activity, R.id.date));
        assertEquals(string(R.string.unknown), popupText(activity, R.id.address_rssi));
        awaitAlert(string(R.string.alert_warning));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layer_button).getVisibility());
    }

    @Test
    public void anEmptyListOpensNoDeviceAndARefusedOneAlerts() {
        // This account has an empty list, which sends the app to the no-device screen.
        SaveSharedPreference.setUserName(app, "carl@example.com", "pass");
        MainFrameActivity activity = Robolectric.setupActivity(MainFrameActivity.class);
        await(() -> NoDeviceActivity.class.getName().equals(nextScreen(activity)));

        // The server refuses the list for this account, and the screen shows the list_401 alert
        // instead.
        SaveSharedPreference.setUserName(app, "zed@example.com", "pass");
        Robolectric.setupActivity(MainFrameActivity.class);
        awaitAlert(string(R.string.list_401));
    }

    @Test
    public void controlsScrollSwitchTheMapTypeAndOpenTheOtherScreens() {
        MainFrameActivity activity = open();
        LinearLayoutManager llm = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager();
        // The next and previous arrows scroll by whole rows, and the idle lets the scroll finish
        // before the layout manager is asked which rows are visible.
        activity.findViewById(R.id.move_to_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, llm.findLastVisibleItemPosition());
        activity.findViewById(R.id.move_to_pre).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, llm.findFirstVisibleItemPosition());

        // The layer button toggles the map between its satellite and normal types.
        activity.findViewById(R.id.layer_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.mMap.getMapType());
        activity.findViewById(R.id.layer_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.mMap.getMapType());

        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen(activity));
        bar.findViewById(R.id.add_new_device).performClick();
        assertEquals(ScanBLEActivity.class.getName(), nextScreen(activity));
        // The list is cleared before refresh so that await can see the reload. The refresh must
        // leave the number of global layout listeners unchanged, so reloading does not stack up
        // listeners.
        int layoutListeners = layoutListeners(activity);
        activity.bleDeviceList.clear();
        bar.findViewById(R.id.refresh).performClick();
        await(() -> activity.bleDeviceList.size() == 5);
        assertEquals(layoutListeners, layoutListeners(activity));
    }

    /** How many global layout listeners the list's view tree holds. */
    static int layoutListeners(MainFrameActivity activity) {
        // Reads a private field of ViewTreeObserver through Robolectric's ReflectionHelpers, so
        // this check depends on the framework keeping that field name.
        Object listeners = ReflectionHelpers.getField(activity.findViewById(R.id.recyclerView).getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void popupMenuRowsFollowTheStatusAndReportLostChangesIt() {
        MainFrameActivity activity = open();
        ListView menu = openMenu(activity);
        // The menu has 5 actions, and for a device in normal status its first row offers to report
        // it lost.
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals(string(R.string.lost), ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.textView)).getText().toString());
        openMenu(activity);
        // A second click on the button hides the list by setting it to GONE, and a third click
        // shows it again.
        assertEquals(View.GONE, menu.getVisibility());
        openMenu(activity);
        assertEquals(5, menu.getAdapter().getCount());

        menu.performItemClick(null, 0, 0);
        assertEquals(string(R.string.report_lost), dialogText(R.id.content));
        confirm();
        // The report needs a confirm in the dialog before it is sent, and then a second confirm on
        // the result alert, which returns to the main frame.
        awaitAlert(string(R.string.status_changed_to) + " " + string(R.string.lost_label));
        confirm();
        assertEquals(MainFrameActivity.class.getName(), nextScreen(activity));
        // A fresh open reloads from the server, so the lost mark on row 0 proves the status was
        // stored.
        assertEquals(View.VISIBLE, visibility(row(open(), 0), R.id.statut));
    }

    @Test
    public void cancelLostAndReportOrCancelStolenChangeTheStatus() {
        MainFrameActivity activity = open();
        tapRow(activity, 1);
        ListView menu = openMenu(activity);
        // The bag is already lost, so row 0 of its menu turns into the cancel action, which
        // restores the normal status.
        assertEquals("Cancel lost", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.textView)).getText().toString());
        menu.performItemClick(null, 0, 0);
        assertEquals(string(R.string.cancel_lost_status), dialogText(R.id.content));
        confirm();
        awaitAlert(string(R.string.status_changed_to) + " " + string(R.string.normal_label));
        confirm();

        activity = open();
        assertEquals(View.INVISIBLE, visibility(row(activity, 1), R.id.statut));
        tapRow(activity, 2);
        menu = openMenu(activity);
        // For the stolen phone, row 1 of the menu cancels the stolen status. For the first device
        // in normal status, the same row reports it stolen, as the next block shows.
        menu.performItemClick(null, 1, 1);
        assertEquals(string(R.string.cancel_stolen_status), dialogText(R.id.content));
        confirm();
        awaitAlert(string(R.string.status_changed_to) + " " + string(R.string.normal_label));
        confirm();

        activity = open();
        assertEquals(View.INVISIBLE, visibility(row(activity, 2), R.id.statut_stolen));
        menu = openMenu(activity);
        menu.performItemClick(null, 1, 1);
        assertEquals(string(R.string.report_stolen), dialogText(R.id.content));
        confirm();
        awaitAlert(string(R.string.status_changed_to) + " " + string(R.string.stolen_label));
        confirm();
        assertEquals(View.VISIBLE, visibility(row(open(), 0), R.id.statut_stolen));
    }

    @Test
    public void shareAndModifyOpenTheirScreensWithTheDevice() {
        MainFrameActivity activity = open();
        // Menu row 2 opens sharing for the selected device, and row 3 opens the add screen in
        // modify mode with the device's name, address and image URL.
        openMenu(activity).performItemClick(null, 2, 2);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareDeviceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(KEYS, share.getStringExtra("deviceAddress"));

        activity = open();
        openMenu(activity).performItemClick(null, 3, 3);
        Intent modify = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewDeviceActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals("modify", modify.getStringExtra("statut"));
        assertEquals("Keys", modify.getStringExtra("deviceName"));
        assertEquals(KEYS, modify.getStringExtra("deviceAddress"));
        assertEquals(string(R.string.IMAGE_HOST_URL) + "/images/" + KEYS, modify.getStringExtra("deviceImageUrl"));
    }

    @Test
    public void removeDeletesTheDeviceOrTellsWhyNot() {
        MainFrameActivity activity = open();
        // Menu row 4 removes the device after a confirm. After a successful removal the list drops
        // to 4, and the bag becomes the first device shown.
        openMenu(activity).performItemClick(null, 4, 4);
        assertEquals(string(R.string.remove_device), dialogText(R.id.content));
        confirm();
        assertEquals(string(R.string.success), awaitAlert(string(R.string.device_delete_201)));
        confirm();
        activity = open();
        assertEquals(4, activity.bleDeviceList.size());
        assertEquals("Bag", popupText(activity, R.id.name));

        tapRow(activity, 3);
        // Removing the watch is refused with the 401 alert. Calling RemoveDevice directly then
        // shows the other refusal messages: one for the address already removed above, and one
        // after switching to an account the server does not know.
        openMenu(activity).performItemClick(null, 4, 4);
        confirm();
        awaitAlert(string(R.string.device_delete_401));
        new RemoveDevice().removeDevice(KEYS, activity);
        awaitAlert(string(R.string.device_delete_401_cannot_delete));
        SaveSharedPreference.setUserName(app, "zed@example.com", "pass");
        new RemoveDevice().removeDevice("AA:00:00:00:00:03", activity);
        awaitAlert(string(R.string.device_delete_401_unknown));
    }

    @Test
    public void theSelectedDeviceSeenByBluetoothShowsTheRadar() {
        MainFrameActivity activity = open();
        // the geocoded address comes first, so that the radar's text is the last one written
        await(() -> !popupText(activity, R.id.address_rssi).isEmpty());
        // The main frame registers its own LE callback once Bluetooth is on, and the test feeds
        // that callback directly.
        assertTrue(shadowOf(activity.btScanner).getScanCallbacks().contains(activity.bleScanCallback));
        BluetoothDevice keys = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KEYS);
        shadowOf(keys).setName("Keys");
        shadowOf(keys).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // the scan is registered above; the Bluetooth stack hands it this result
        activity.bleScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(keys, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ImageView radar = activity.findViewById(R.id.radarView);
        assertEquals(View.VISIBLE, radar.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layer_button).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("someTag1") instanceof RadarFragment);
        assertEquals(R.drawable.radar_3, shadowOf(radar.getDrawable()).getCreatedFromResId());
        assertEquals(string(R.string.nearby), popupText(activity, R.id.address_rssi));

        BluetoothDevice classic = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KEYS);
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // A classic discovery at -80 for the same device changes the radar picture but must not
        // add a second RadarFragment.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -80));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.radar, shadowOf(radar.getDrawable()).getCreatedFromResId());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(added -> added instanceof RadarFragment).count());

        // A MATCH_LOST result brings the map back and hides the radar.
        activity.bleScanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, new ScanResult(keys, null, -90, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
        assertEquals(View.INVISIBLE, radar.getVisibility());
        // the radar fragments stay in the container above the map, so none may show a picture
        for (Fragment added : activity.getSupportFragmentManager().getFragments()) {
            if (added instanceof RadarFragment) {
                assertNull(((ImageView) added.getView().findViewById(R.id.radar_imageview)).getDrawable());
            }
        }
    }

    @Test
    public void bluetoothTurnedOnAfterTheStartScansAndLeavingWithItOffAsksNothing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off and BLE scanning not available in the background, no scanner can be
        // created, so the screen asks to enable Bluetooth with a plain start.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        ActivityController<MainFrameActivity> controller = Robolectric.buildActivity(MainFrameActivity.class).setup();
        MainFrameActivity activity = controller.get();
        assertNull(activity.btScanner);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // Resuming after Bluetooth has been turned on creates the scanner and registers the
        // callback.
        controller.pause().resume();
        await(() -> activity.mPopWindow != null && activity.mPopWindow.isShowing());
        assertTrue(shadowOf(activity.btScanner).getScanCallbacks().contains(activity.bleScanCallback));

        shadowOf(adapter).setEnabled(false);
        // Leaving with Bluetooth off must not start another enable request.
        controller.pause().stop().destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noDeviceScreenOpensTheScanAndSettingsAndBackLeavesTheTask() {
        NoDeviceActivity activity = Robolectric.setupActivity(NoDeviceActivity.class);
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(ScanBLEActivity.class.getName(), nextScreen(activity));
        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.add_new_device).performClick();
        assertEquals(ScanBLEActivity.class.getName(), nextScreen(activity));
        bar.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen(activity));
        // Back on the no-device screen moves the task to the back instead of finishing the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAppStartsItsForegroundService() {
        // The application start has already started AppService, and the shadow application records
        // that start. Setting up the service must post a foreground notification.
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AppService service = Robolectric.setupService(AppService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void categoryAlertOkOpensTheMainFrame() {
        alertCategoryActivity activity = Robolectric.setupActivity(alertCategoryActivity.class);
        // The alert's OK button leads to the main frame.
        activity.findViewById(R.id.button_move_to_main_activity).performClick();
        assertEquals(MainFrameActivity.class.getName(), nextScreen(activity));
    }
}
