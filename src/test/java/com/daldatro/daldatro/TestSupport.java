package com.daldatro.daldatro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.bumptech.glide.GlideTearDown;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers shared by the tests. */
public final class TestSupport {

    /** Starts the stand-in server, seeded from src/test/resources/backend, with the app's key or another one. */
    public static BackendServer startServer(String key) throws Exception {
        GlideTearDown.run();
        File seed = new File(TestSupport.class.getResource("/backend/seed.json").toURI());
        return new BackendServer(8089, key != null ? key : string(R.string.LOCATME_KEY), seed).start();
    }

    /** A phone with the app's permissions, Bluetooth on, a battery, and Ann logged in. */
    public static void readyDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SaveSharedPreference.setUserName(app, "ann@example.com", "secret");
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The next screen the activity started, past the permission requests; null when none. */
    public static String nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the main looper, 10 ms a step, until the condition holds (Volley and Glide answer there). */
    public static void await(BooleanSupplier condition) {
        // Robolectric's clock stands still between tasks, so the wait counts its own steps.
        for (int step = 0; !condition.getAsBoolean(); step++) {
            if (step > 1500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Text of a view of the latest dialog. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Waits for a dialog showing this content, and returns its title. */
    public static String awaitAlert(String content) {
        await(() -> content.equals(dialogText(R.id.content)) && ShadowDialog.getLatestDialog().isShowing());
        return dialogText(R.id.title);
    }

    /** Confirms the latest dialog. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
