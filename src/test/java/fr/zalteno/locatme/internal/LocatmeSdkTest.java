/*
 * Starts the SDK through SdkInitialUtil.initLocatmeSDK and checks what each collector writes into
 * the shared DeviceState, read back by dotted key path. Each test arranges the battery broadcast,
 * package manager, sensors, Bluetooth adapter or settings before start(), so the collectors find
 * them on their first run. Collectors report through Collector.Delegate.collected with a key path
 * and a value. Some values arrive later, so those tests await or idle the main looper before
 * reading.
 */
package fr.zalteno.locatme.internal;

import static com.daldatro.daldatro.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.daldatro.daldatro.Utils.SdkInitialUtil;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import fr.zalteno.locatme.DetectedActivitiesIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The SDK start of the app runs every collector; Robolectric's shadows stand for the device. */
@RunWith(RobolectricTestRunner.class)
public class LocatmeSdkTest {
    private Application app;
    private BluetoothAdapter adapter;
    private Collector.Delegate delegate;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions are granted up front; one test denies them again to make the
        // Bluetooth collector fail.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A sticky broadcast can still be read by a receiver registered later. Level 45 on scale
        // 100 becomes 0.45, the charging status becomes true, and the USB plug type becomes the
        // text USB.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    }

    /**
     * The same start path the app uses, called after the shadows are arranged.
     */
    private void start() {
        new SdkInitialUtil().initLocatmeSDK(app);
    }

    /**
     * Reads DeviceState by dotted key path and turns a JSONException into an AssertionError, so
     * the lambdas given to await need no throws clause.
     */
    static Object value(String keyPath) {
        try {
            return DeviceState.getManager().getCurrentJSONData().getValueForKeyPath(keyPath);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Names the device on its shadow; the name may be null or empty, to see how nameless devices
     * are handled.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void batteryAndInstalledAppsLandInTheDeviceState() throws Exception {
        // A package that answers the detection action is listed as an installed app. In the key
        // path, index 0 picks the first entry and @count gives the list size.
        ResolveInfo detector = new ResolveInfo();
        detector.activityInfo = new ActivityInfo();
        detector.activityInfo.packageName = "com.example.detector";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("fr.zalteno.locatme.action.detection"), detector);
        start();

        assertEquals(0.45, ((Number) value("battery.level")).doubleValue(), 1e-6);
        assertEquals(true, value("battery.charging"));
        assertEquals("USB", value("battery.chargeType"));
        assertEquals("com.example.detector", value("apps.installed.0.package"));
        assertEquals(1, value("apps.installed.@count"));
        assertEquals("Android", value("os"));
        // Starting the SDK also sets up AppLog, with its file under the external files directory.
        assertTrue(AppLog.getInstance().getLogFile().getPath().startsWith(app.getExternalFilesDir(null).getPath()));
    }

    @Test
    public void pressureAndAccelerationSensorsLandInTheDeviceState() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before start, so the collectors find them when they register.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(pressure);
        shadowOf(sensors).addSensor(acceleration);
        start();

        // A single pressure reading of 1013.25 is stored as millibars unchanged.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[] {1013.25f}).build(), pressure);
        assertEquals(1013.25, ((Number) value("pressure.millibars")).doubleValue(), 1e-3);
        // 100 readings with x running from 0 to 99 and a fixed z of -9.8, so the list holds all
        // 100, the last x is 99 and @avg.z is -9.8.
        for (int i = 0; i < 100; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, new float[] {i, 0.5f, -9.8f}).build(), acceleration);
        }
        JSONArray measurements = (JSONArray) value("accelerometer.measurements");
        assertEquals(100, measurements.length());
        assertEquals(99.0, ((Number) value("accelerometer.measurements.99.x")).doubleValue(), 1e-6);
        assertEquals(-9.8, ((Number) value("accelerometer.measurements.@avg.z")).doubleValue(), 1e-4);
        // Once the batch is taken, the collector no longer listens to the acceleration sensor.
        assertFalse(shadowOf(sensors).hasListener(null, acceleration));
    }

    @Test
    public void bluetoothDiscoveryAndBondedDevicesLandWithTheirSignal() {
        // One bonded device is set before start; two more are then reported as found during
        // discovery.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device("BB:00:00:00:00:02", "Headset"))));
        start();
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("BB:00:00:00:00:01", "Speaker"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        // This found device has no name and no signal extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("BB:00:00:00:00:03", null)));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The receivers run on the main looper, which is idled so the broadcasts are handled
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray devices = (JSONArray) value("bluetooth.devices");
        // Three devices were reported but two are stored, in no fixed order, so the one named
        // Speaker is picked out by its name.
        assertEquals(2, devices.length());
        JSONObject speaker = devices.optJSONObject(0).optString("name").equals("Speaker") ? devices.optJSONObject(0) : devices.optJSONObject(1);
        assertEquals("BB:00:00:00:00:01", speaker.optString("address"));
        // The signal is stored as an object under RSSI, with the reading in its value field.
        assertEquals(-70, speaker.optJSONObject("RSSI").optInt("value"));
    }

    @Test
    public void bleScanResultsLandAfterTheScan() {
        start();
        // After start exactly one LE scan callback is registered, and feeding it results plays the
        // part of devices seen during the scan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(device("CC:00:00:00:00:01", "Tag"), -60, new byte[0]);
        // A device with an empty name is not kept, so only the named one is stored.
        scan.onLeScan(device("CC:00:00:00:00:02", ""), -60, new byte[0]);
        // an earlier start's scan may have stored its empty list already
        await(() -> value("ble.devices") != null && ((JSONArray) value("ble.devices")).length() > 0);
        JSONArray devices = (JSONArray) value("ble.devices");
        assertEquals(1, devices.length());
        assertEquals("Tag", devices.optJSONObject(0).optString("name"));
        // Once the results are stored, the scan callback has been unregistered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aSecondBleScanOfTheSameCollectorReportsOnlyItsOwnDevices() throws Exception {
        // Thread-safe list, since collected may be called on a thread other than the one running
        // the checks.
        List<Object> reports = new CopyOnWriteArrayList<>();
        delegate = new Collector.Delegate() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public void collected(Collector collector, String keyPath, Object value) {
                reports.add(value);
            }
        };
        // Built by hand with a frequency of 100 in its settings, so its reports go to this
        // delegate.
        BLECollector collector = new BLECollector(delegate, new JSONObject().put("frequency", 100));
        collector.collect();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("CC:00:00:00:00:01", "Tag"), -60, new byte[0]);
        await(() -> reports.size() == 1);
        // The second collect starts a new scan with a new callback, and its report must list only
        // the device seen in that scan, not the one from the first.
        collector.collect();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("CC:00:00:00:00:03", "Keys"), -60, new byte[0]);
        await(() -> reports.size() == 2);
        JSONArray second = (JSONArray) reports.get(1);
        assertEquals(1, second.length());
        assertEquals("Keys", second.optJSONObject(0).optString("name"));
    }

    @Test
    public void detectedActivitiesReachTheCollectorOnceThroughTheIntentService() {
        start();
        // The activities travel as a parcelable list extra under the key of
        // ActivityRecognitionResult, the way the intent service receives them.
        ArrayList<DetectedActivity> activities = new ArrayList<>(Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 80),
                new DetectedActivity(DetectedActivity.STILL, 20)));
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class,
                new Intent().putParcelableArrayListExtra(ActivityRecognitionResult.EXTRA_ACTIVITIES, activities)).create().handleIntent();
        // Stored in the order given, with the type as lower-case text and the confidence as a
        // number.
        await(() -> value("activities.detected") != null);
        assertEquals("walking", value("activities.detected.0.type"));
        assertEquals(80, value("activities.detected.0.confidence"));
        assertEquals("still", value("activities.detected.1.type"));

        // A second delivery holding only the still activity leaves the stored list unchanged, so
        // walking is still first after the looper idles.
        activities.remove(0);
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class,
                new Intent().putParcelableArrayListExtra(ActivityRecognitionResult.EXTRA_ACTIVITIES, activities)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("walking", value("activities.detected.0.type"));
    }

    @Test
    public void aFailingCollectorIsLoggedAndTheOthersStillRun() {
        // Denying the permission makes the Bluetooth collector fail. The failure is logged under
        // the LocatMe tag, no discovery starts, and the battery collector still fills its values.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        start();
        assertEquals("USB", value("battery.chargeType"));
        assertTrue(ShadowLog.getLogsForTag("LocatMe").stream().anyMatch(log -> log.msg.equals("Collector BluetoothCollector failed")));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void deviceStateKeepsUserVariablesAndTheIdentifiers() throws Exception {
        // User variables live in the same DeviceState as the collected values, next to fixed
        // entries such as os.
        DeviceState.setUserVariable("user.age", 42);
        assertEquals(42, value("user.age"));
        assertEquals("Android", value("os"));

        // With no ANDROID_ID set, the identifier is the text null, not a null reference.
        assertEquals("null", DeviceIdentifier.get(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceIdentifier.get(app));
        // The advertising identifier has 36 characters, the text length of a UUID, and the
        // main-thread call and the plain call return the same value.
        String advertisingId = DeviceIdentifier.getAdvertisingIdentifierInMainUI(app);
        assertEquals(36, advertisingId.length());
        assertEquals(advertisingId, DeviceIdentifier.getAdvertisingIdentifier(app));
    }
}
