/*
 * Samples the linear-acceleration sensor for one collection run and reports the samples as a JSON
 * array under "accelerometer.measurements". collect() records a start time, registers this object
 * as a sensor listener and starts a polling thread, and onSensorChanged() appends one object per
 * event. The run ends in stop(), reached either when the polling thread sees the time limit pass
 * or when the sample count reaches its cap; stop() reports the array, clears it and interrupts the
 * thread. A null mMeasurements marks that no run is active, and the synchronized methods keep the
 * sensor thread and the polling thread from both reporting.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import fr.zalteno.locatme.config.Config;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccelerationCollector extends Collector implements SensorEventListener {
    private Thread mTimeoutThread;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mSensorDelay;
    private int mMaxMeasurements;
    private JSONArray mMeasurements;
    /**
     * Run time limit in milliseconds; the constructor replaces it with the spec's "minTime", and 0
     * disables the timed stop.
     */
    private long mMinTimeMilliseconds = 30 * 1000;

    /**
     * Wall-clock start of the current run in ms; 0 means no run is active, which keeps the poller
     * from calling stop().
     */
    private long mStartTime = 0;

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checks every 100 ms whether the limit has passed; with the 30000 ms default, a
                // run started at time t ends at the first check at or after t+30000. stop()
                // interrupts this thread, so the next sleep throws and the loop ends, even when
                // stop() was called from this thread itself.
                while (true) {
                    if (0 != mMinTimeMilliseconds && 0 != mStartTime) {
                        Date now = new Date();

                        if ( (now.getTime() - mStartTime) >= mMinTimeMilliseconds) {
                            stop();
                        }
                    }

                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                /* Stop thread */
                Thread.currentThread().interrupt();
            }
        }
    };

    AccelerationCollector(Delegate delegate, JSONObject spec) {
        super(delegate, spec);

        mMinTimeMilliseconds = spec.optLong("minTime", 30 * 1000);
        // A cap of 0 or less turns off the count limit, leaving only the timer or invalidate() to
        // end sampling.
        mMaxMeasurements = spec.optInt("maxMeasurements", 100);

        String sensorDelay = spec.optString("sensorDelay", "normal");

        // Missing or unrecognized "sensorDelay" values fall through to SENSOR_DELAY_NORMAL.
        if ("fastest".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
        } else if ("game".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
        } else if ("ui".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_UI;
        } else {
            mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
        }

        if (this.getContext() != null) {
            mSensorManager = (SensorManager)this.getContext().getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
    }

    @Override
    synchronized void collect() throws CollectException {
        super.collect();
        // Without a context there is no sensor manager, and an empty list is reported.
        if (mSensorManager == null) {
            AppLog.e(Config.TAG, "Could not collect acceleration: null context");
            collected("accelerometer.measurements", new JSONArray());
            return;
        }
        // The start time and a fresh array are set before registering, so the first sensor event
        // and the poller both see an active run.
        mStartTime = (new Date()).getTime();
        mMeasurements = new JSONArray();
        mSensorManager.registerListener(this, mSensor, mSensorDelay);
        mTimeoutThread = new Thread(mTimeoutRunnable);
        mTimeoutThread.start();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        if (Sensor.TYPE_LINEAR_ACCELERATION != sensor.getType()) {
            return;
        }

        if (mMeasurements == null) {
            AppLog.d(Config.TAG, "Got sensor event, but measurements array is null");
            return;
        }

        float xAcceleration = event.values[0];
        float yAcceleration = event.values[1];
        float zAcceleration = event.values[2];

        try {
            JSONObject measurement = new JSONObject();

            measurement.put("x", xAcceleration);
            measurement.put("y", yAcceleration);
            measurement.put("z", zAcceleration);
            // The sensor's nanosecond event timestamp is stored next to System.nanoTime() and
            // wall-clock milliseconds, both taken when the event is handled.
            measurement.put("eventTimestamp", event.timestamp);
            measurement.put("nanoTime", System.nanoTime());
            measurement.put("systemTime", (new Date()).getTime());

            mMeasurements.put(measurement);

            // With the default cap of 100, the 100th stored sample ends the run from inside this
            // callback.
            if (mMaxMeasurements > 0 && mMeasurements.length() >= mMaxMeasurements) {
                stop();
            }
        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not create measurement", e);
        }
    }

    private synchronized void stop() {
        // The other thread may have stopped the collection already.
        if (mMeasurements == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
        this.collected("accelerometer.measurements", mMeasurements);
        mMeasurements = null;
        mStartTime = 0;
        // mStartTime is already 0, so the poller cannot call stop() again before the interrupt
        // ends it.
        mTimeoutThread.interrupt();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Unlike stop(), this reports nothing and leaves mMeasurements untouched.
     */
    @Override
    void invalidate() {
        super.invalidate();

        // Invalidating also ends the sampling and the timeout polling thread.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mTimeoutThread != null && !mTimeoutThread.isInterrupted()) {
            mTimeoutThread.interrupt();
        }
    }
}
