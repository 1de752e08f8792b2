/*
 * Keeps the device's shared key-value state in one lazily created JSONData.Manager, seeded with os
 * = Android, and fills it from the collectors. setUserVariable writes one key per commit.
 * startCollectors builds a delegate that routes every collected key path into setUserVariable,
 * then runs each collector once in a fixed order. Collectors that report later, from broadcasts or
 * sensor events, still write through the same delegate.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceState {
    static private JSONData.Manager sManager;

    /**
     * The os entry is written only when the manager is first created. A failure to set it is
     * logged, and the manager is still returned.
     */
    static JSONData.Manager getManager() {
        if (sManager == null) {
            sManager = new JSONData.Manager();

            try {
                JSONData.Manager.Updater updater = sManager.getUpdater();
                System.out.println("$$$$$$$$$$$$$$$$$$ DeviceState updater.commit() $$$$$$$$$$$$$$" + updater.getManager());
                updater.put("os", "Android");
                updater.commit();
            } catch (JSONException e) {
                AppLog.e(Config.TAG, "Could not set os", e);
            }
        }

        return sManager;
    }

    /**
     * Each call commits at once, so setting several keys takes several commits.
     */
    public static void setUserVariable(String key, Object value) throws JSONException {
        JSONData.Manager.Updater updater = DeviceState.getManager().getUpdater();

        updater.put(key, value);
        updater.commit();
    }

    /** Delegate of the running collectors, held here since they keep it weakly. */
    static private Collector.Delegate sCollectorDelegate;

    /**
     * Starts every collector with its default spec. Each collected key path is written into this
     * state's data. A collector that fails is logged and the others still run.
     */
    public static void startCollectors(Context context) {
        // The application context outlives any activity passed in, so collectors that report late
        // still have a valid context.
        final Context appContext = context.getApplicationContext();
        sCollectorDelegate = new Collector.Delegate() {
            @Override
            public Context getContext() {
                return appContext;
            }

            @Override
            public void collected(Collector collector, String keyPath, Object value) {
                try {
                    // Locking on the class keeps writes from different collectors from running
                    // through the updater at the same time.
                    synchronized (DeviceState.class) {
                        setUserVariable(keyPath, value);
                    }
                } catch (JSONException e) {
                    AppLog.e(Config.TAG, "Could not store " + keyPath, e);
                }
            }
        };
        // A failed put leaves the spec empty, and the BLE collector still runs with it.
        JSONObject bleSpec = new JSONObject();
        try {
            bleSpec.put("frequency", 5000);
        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not set BLE scan frequency", e);
        }
        Collector[] collectors = {
                new BatteryLevelCollector(sCollectorDelegate, new JSONObject()),
                new InstalledAppsCollector(sCollectorDelegate, new JSONObject()),
                new BarometricPressureCollector(sCollectorDelegate, new JSONObject()),
                new AccelerationCollector(sCollectorDelegate, new JSONObject()),
                new BluetoothCollector(sCollectorDelegate, new JSONObject()),
                new BLECollector(sCollectorDelegate, bleSpec),
                new ActivityRecognitionCollector(sCollectorDelegate, new JSONObject())};
        // A collector that returns without reporting, such as one waiting for a broadcast, lets
        // the loop move on; its result comes through the delegate later.
        for (Collector collector : collectors) {
            try {
                collector.collect();
            } catch (Collector.CollectException e) {
                AppLog.e(Config.TAG, "Collector " + collector.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
