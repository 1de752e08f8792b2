/*
 * Reads the device's pressure sensor once per collect() call and reports the reading to the
 * delegate through collected(). When there is no sensor service or no pressure sensor, it reports
 * an empty object under "pressure" instead. Otherwise the anonymous listener waits for the first
 * reading, unregisters itself and reports that reading under "pressure.millibars".
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

public class BarometricPressureCollector extends Collector {
    /**
     * Stays null when there was no context at construction, which makes collect() report the empty
     * result.
     */
    SensorManager mSensorManager;

    BarometricPressureCollector(Delegate delegate, JSONObject config) {
        super(delegate, config);

        Context context = getContext();

        if (context != null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    @Override   void collect() throws CollectException {
        super.collect();

        if (mSensorManager == null) {
            // We collect nothing
            collected("pressure", new JSONObject());
            return;
        }

        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (sensor == null) {
            // We collect nothing
            collected("pressure", new JSONObject());
            return;
        }

        // The result arrives asynchronously, so collect() returns before any reading exists.
        mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    SensorEventListener listener = new SensorEventListener() {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Nothing
        }

        @Override public void onSensorChanged(SensorEvent sensorEvent) {
            Float mbars = sensorEvent.values[0];

            if (mSensorManager != null) {
                // Unregistering at the first event limits each collect() call to a single reading.
                mSensorManager.unregisterListener(listener);
            }

            BarometricPressureCollector.this.collected("pressure.millibars", mbars);
        }
    };
}
