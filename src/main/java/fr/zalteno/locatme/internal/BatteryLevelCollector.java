/*
 * Reads the sticky battery-changed broadcast to report charge level, charging state and power
 * source. registerReceiver with a null receiver only returns the last sticky intent, so both the
 * static helper and collect() read current values without listening for updates.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import fr.zalteno.locatme.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelCollector extends Collector {
    BatteryLevelCollector(Delegate delegate, JSONObject config) {
        super(delegate, config);
    }

    /**
     * Returns the level as a fraction of the scale, e.g. level 45 on scale 100 gives 0.45. It
     * returns null only when context is null, and 0.5 when either extra is missing.
     */
    public static Float getBatteryLevel(Context context) {
        if ( context == null ) {
            return null;
        }

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if ( batteryLevel != -1 && batteryScale != -1 ) {
            return ((float)batteryLevel) / ((float)batteryScale);
        }
        else { // Use arbitrary value of 50%
            return 0.5f;
        }
    }

    @Override void collect() throws CollectException {
        super.collect();

        Float batteryPercentage = null;
        Boolean isCharging = null;
        String chargeType = null;

        Context context = getContext();

        if (context == null) {
            AppLog.e(Config.TAG, "Could not collect battery info: null context");
            collected("battery", null);
            return;
        }

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Unlike getBatteryLevel, a missing extra leaves the level null instead of 0.5. The
        // "level" key is then left out, because JSONObject.put with a null value stores nothing.
        if ( batteryLevel != -1 && batteryScale != -1 ) {
            batteryPercentage = ((float)batteryLevel) / ((float)batteryScale);
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // A full battery counts as charging. Any other status, including a missing one (-1), gives
        // false.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Unplugged (0), a missing extra or any other value leaves chargeType null, so
        // "chargeType" is absent from the result.
        switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                chargeType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                chargeType = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                chargeType = "WIRELESS";
                break;
        }

        JSONObject value = new JSONObject();

        try {
            value.put("level", batteryPercentage);
            value.put("charging", isCharging);
            value.put("chargeType", chargeType);
        } catch (JSONException e) {
            throw new CollectException(e);
        }

        collected("battery", value);
    }
}
