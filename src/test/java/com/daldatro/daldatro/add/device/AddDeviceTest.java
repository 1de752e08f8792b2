/*
 * Drives the device-adding screens under Robolectric against a local backend that setUp starts and
 * tearDown stops for each test. Bluetooth results are fed by hand: LE results go straight into the
 * scan callback the screen registered, and classic results arrive as ACTION_FOUND broadcasts. The
 * scan list filters these results, a tap checks the device's category, and the add screen walks
 * through name, photo and save. The modify path renames an existing device, and Categories maps
 * name prefixes to codes. Each check that goes through the server waits with await or awaitAlert,
 * and the main looper is idled by hand wherever posted UI work must run before an assertion.
 */
package com.daldatro.daldatro.add.device;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.bluetooth.scan.BleDevice;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import backend.BackendServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Scan for devices, check the category, add a device with its photo and modify one, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before any activity is built, because the screens call it as
        // soon as they load their data.
        server = startServer(null);
        app = RuntimeEnvironment.getApplication();
        readyDevice(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a remote device with a chosen name and type on its Robolectric shadow, so the scan
     * screen can be shown LE and classic devices with names it will filter on.
     */
    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private static String row(ListView list, int position) {
        // Inflates the adapter's row for a position with no view to recycle and reads its device
        // name, so the test sees exactly what the list would show.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void scanListsNearNamedDevicesOnceAndStopsAfterThirtySeconds() {
        ActivityController<ScanBLEActivity> controller = Robolectric.buildActivity(ScanBLEActivity.class).setup();
        ScanBLEActivity activity = controller.get();
        TextView header = activity.findViewById(R.id.header);
        assertEquals(string(R.string.scan_in_progress), header.getText().toString());
        // Takes the first LE callback the screen registered with the shadow scanner; the screen is
        // expected to have started exactly one scan during setup.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        int all = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
        // Device 01 is reported twice, first at -65 and then at -40, but the list must still hold
        // it only once.
        scan.onScanResult(all, new ScanResult(device("CC:00:00:00:00:01", "Chipolo-A1", BluetoothDevice.DEVICE_TYPE_LE), null, -65, 0));
        scan.onScanResult(all, new ScanResult(device("CC:00:00:00:00:01", "Chipolo-A1", BluetoothDevice.DEVICE_TYPE_LE), null, -40, 0));
        // A device with no name is expected to be left out of the list whatever its signal.
        scan.onScanResult(all, new ScanResult(device("CC:00:00:00:00:02", null, BluetoothDevice.DEVICE_TYPE_LE), null, -40, 0));
        // This device at -66 is dropped while device 01 at -65 is kept, so the test pins the
        // signal cut-off between those two values.
        scan.onScanResult(all, new ScanResult(device("CC:00:00:00:00:03", "Far away", BluetoothDevice.DEVICE_TYPE_LE), null, -66, 0));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("CC:00:00:00:00:04", "Gear S3 Frontier", BluetoothDevice.DEVICE_TYPE_CLASSIC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        // A classic device at -90 is expected to be dropped as well, while the classic device at
        // -50 is kept.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("CC:00:00:00:00:05", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -90));
        // Broadcast delivery and posted list updates only run when the main looper idles, so the
        // count below would be stale without this step.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.BleListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Chipolo-A1", row(list, 0));
        assertEquals("Gear S3 Frontier", row(list, 1));
        assertEquals("CC:00:00:00:00:01", ((BleDevice) list.getAdapter().getItem(0)).getmMacAddress());

        // Moves the paused clock forward by the 30-second scan period, so the scan timeout fires
        // and the header changes to the finished text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(string(R.string.device_scanned), header.getText().toString());

        // leaving after the scan period still ends the classic discovery
        controller.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Matching on the class-name prefix also catches nested and anonymous receivers declared
        // inside ScanBLEActivity, so every receiver the screen registered has to be gone after
        // destroy.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(registered -> registered.broadcastReceiver.getClass().getName().startsWith(ScanBLEActivity.class.getName())));
    }

    @Test
    public void turningBluetoothOnFromTheScanScreenStartsBothScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        ScanBLEActivity activity = Robolectric.setupActivity(ScanBLEActivity.class);
        // The screen asks for Bluetooth with startActivityForResult, and reading the request here
        // also takes it off the shadow's queue.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(adapter).setEnabled(true);
        // The enable request is answered with RESULT_OK, and the screen is expected to start both
        // the LE scan and classic discovery in response.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void tappingAScannedDeviceChecksItsCategory() {
        ScanBLEActivity activity = Robolectric.setupActivity(ScanBLEActivity.class);
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(device("CC:00:00:00:00:01", "Chipolo-A1", BluetoothDevice.DEVICE_TYPE_LE), null, -50, 0));
        scan.onScanResult(1, new ScanResult(device("CC:00:00:00:00:06", "Toaster", BluetoothDevice.DEVICE_TYPE_LE), null, -50, 0));
        ListView list = activity.findViewById(R.id.BleListView);

        // Position 1 is the second result added, the toaster name. Its name matches no category,
        // so the alert text is the fixed prefix followed by the reason "unknown brand".
        list.performItemClick(null, 1, 1);
        awaitAlert(string(R.string.device_cannot_registered) + "unknown brand");

        list.performItemClick(null, 0, 0);
        // Polls until an activity start is recorded, because the category check on a tap does not
        // launch the add screen within the click call itself.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewDeviceActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("newDevice", add.getStringExtra("statut"));
        assertEquals("CC:00:00:00:00:01", add.getStringExtra("deviceAddress"));
        assertEquals("Chipolo-A1", add.getStringExtra("deviceName"));
    }

    private static AddNewDeviceActivity addScreen(String address) {
        // Starts the add screen in its new-device mode, with the same extras the scan screen puts
        // on its intent.
        return Robolectric.buildActivity(AddNewDeviceActivity.class, new Intent().putExtra("statut", "newDevice")
                .putExtra("deviceAddress", address).putExtra("deviceName", "Chipolo-A1")).setup().get();
    }

    /** Takes a photo: the camera writes the file it was given, then answers OK. */
    private static void takePhoto(AddNewDeviceActivity activity) throws Exception {
        // The camera intent must carry the file-provider URI. The test then writes its own image
        // to the file the test expects that URI to map to, under the app's files directory, before
        // it answers RESULT_OK. The idle afterwards lets the screen load the image into its
        // preview.
        activity.findViewById(R.id.take_picture_imgbtn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.daldatro.daldatro.fileprovider/images/new_image.jpg", output.toString());
        try (InputStream photo = AddDeviceTest.class.getResourceAsStream("/backend/photo.png")) {
            Files.copy(photo, new File(activity.getFilesDir(), "images/new_image.jpg").toPath());
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int imageStatus(String url) throws Exception {
        // Returns only the HTTP status of the image URL, so the caller can check that the server
        // really stores the uploaded photo.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getResponseCode();
    }

    @Test
    public void addANamedDeviceWithItsPhotoOnce() throws Exception {
        AddNewDeviceActivity activity = addScreen("CC:00:00:00:00:01");
        // Clicking save with an empty name only asks for a name, and with a name but no photo it
        // only asks for a photo. The third click, after the photo is taken, is the one that
        // registers the device.
        activity.findViewById(R.id.record_button).performClick();
        assertEquals(string(R.string.set_device_name), dialogText(R.id.content));
        ((EditText) activity.findViewById(R.id.editText_deviceName)).setText("My tracker");
        activity.findViewById(R.id.record_button).performClick();
        assertEquals(string(R.string.take_photo), dialogText(R.id.content));

        takePhoto(activity);
        ImageView photo = activity.findViewById(R.id.picture_imageview);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.record_button).performClick();
        assertEquals(string(R.string.success), awaitAlert(string(R.string.device_registered)));
        confirm();
        assertEquals(MainFrameActivity.class.getName(), nextScreen(activity));

        MainFrameActivity main = Robolectric.setupActivity(MainFrameActivity.class);
        // The seeded account lists 5 devices, so 6 means the new one was stored. The assertions
        // below expect it at index 4.
        await(() -> main.bleDeviceList.size() == 6);
        BleDevice added = main.bleDeviceList.get(4);
        assertEquals("My tracker", added.getmDeviceName());
        assertEquals("CC:00:00:00:00:01", added.getmMacAddress());
        assertEquals(200, imageStatus(added.getmImageUrl()));

        // A second add for the same address, on a fresh screen with a name and a photo, must be
        // refused with the already-registered alert.
        activity = addScreen("CC:00:00:00:00:01");
        ((EditText) activity.findViewById(R.id.editText_deviceName)).setText("Again");
        takePhoto(activity);
        activity.findViewById(R.id.record_button).performClick();
        awaitAlert(string(R.string.record_401_already_registred));
    }

    @Test
    public void modifyRenamesTheDeviceWithItsCurrentImage() {
        // The image URL is built the same way the main frame builds it for the modify extra: the
        // image host, then /images/, then the address.
        String image = string(R.string.IMAGE_HOST_URL) + "/images/AA:00:00:00:00:01";
        AddNewDeviceActivity activity = Robolectric.buildActivity(AddNewDeviceActivity.class, new Intent().putExtra("statut", "modify")
                .putExtra("deviceAddress", "AA:00:00:00:00:01").putExtra("deviceName", "Keys").putExtra("deviceImageUrl", image)).setup().get();
        EditText name = activity.findViewById(R.id.editText_deviceName);
        assertEquals("Keys", name.getText().toString());
        ImageView photo = activity.findViewById(R.id.picture_imageview);
        // The current image loads asynchronously, and this waits for it before saving so the
        // device keeps that image.
        await(() -> photo.getDrawable() != null);

        name.setText("House keys");
        activity.findViewById(R.id.record_button).performClick();
        awaitAlert(string(R.string.device_modified));
        confirm();
        MainFrameActivity main = Robolectric.setupActivity(MainFrameActivity.class);
        // A rename does not add a device, so the list stays at the 5 seeded devices, and the
        // renamed one stays at index 0.
        await(() -> main.bleDeviceList.size() == 5);
        assertEquals("House keys", main.bleDeviceList.get(0).getmDeviceName());
        assertNotNull(main.bleDeviceList.get(0).getmImageUrl());

        // a device whose image could not be loaded is renamed all the same
        AddNewDeviceActivity noImage = Robolectric.buildActivity(AddNewDeviceActivity.class, new Intent().putExtra("statut", "modify")
                .putExtra("deviceAddress", "AA:00:00:00:00:03").putExtra("deviceName", "Bag")
                .putExtra("deviceImageUrl", string(R.string.IMAGE_HOST_URL) + "/images/none")).setup().get();
        ((EditText) noImage.findViewById(R.id.editText_deviceName)).setText("Gym bag");
        noImage.findViewById(R.id.record_button).performClick();
        awaitAlert(string(R.string.device_modified));
    }

    @Test
    public void categoriesFollowTheNamePrefixes() {
        Categories categories = new Categories();
        // Each prefix maps to a fixed code string, and "-1" means no match. The failing cases show
        // the rules: the dotted form matches but the spaced form does not, a name that lacks its
        // trailing number does not match, and the prefix only counts at the start of the name.
        assertEquals("1", categories.getCategory("Kontakt beacon"));
        assertEquals("1", categories.getCategory("samsung.galaxy"));
        assertEquals("2", categories.getCategory("Polar Loop 2"));
        assertEquals("2", categories.getCategory("RECAM1"));
        assertEquals("4", categories.getCategory("DALDATRO-17"));
        assertEquals("5", categories.getCategory("#CL#42"));
        assertEquals("-1", categories.getCategory("samsung galaxy"));
        assertEquals("-1", categories.getCategory("Polar Loop"));
        assertEquals("-1", categories.getCategory("my DALDATRO"));
    }
}
