/*
 * Reports one batch of detected user activities, as type and confidence pairs under
 * "activities.detected", using the Play services activity recognition API. The constructor starts
 * an asynchronous client connection; collect() calls requestUpdates(), which registers a local
 * broadcast receiver and asks for updates delivered to DetectedActivitiesIntentService through a
 * PendingIntent. If the client is not connected yet, that request is skipped and onConnected()
 * repeats it while a collection is in progress. The receiver passes the broadcast list to
 * updateDetectedActivitiesList(), which reports it and removes both the updates and the receiver,
 * so each collection ends after its first batch.
 */
package fr.zalteno.locatme.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import fr.zalteno.locatme.DetectedActivitiesIntentService;
import fr.zalteno.locatme.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecognitionCollector extends Collector
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * Interval passed to requestActivityUpdates, read from "detectionInterval" in the spec and 0
     * when absent.
     */
    Long mDetectionIntervalMilliseconds;
    /**
     * Stays null when there was no context at construction; collect() then reports an empty list
     * instead of requesting updates.
     */
    GoogleApiClient mGoogleClient;
    ActivityDetectionBroadcastReceiver mBroadcastReceiver;

    ActivityRecognitionCollector(Delegate delegate, JSONObject spec) {
        super(delegate, spec);

        mDetectionIntervalMilliseconds = spec.optLong("detectionInterval",0);
        mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();

        if (getContext() != null) {
            mGoogleClient = new GoogleApiClient.Builder(getContext())
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (this.isCollecting()) {
            requestUpdates(getContext());
        }
    }

    /**
     * Reconnects at once; onConnected() then requests updates again if a collection is still
     * running.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.d(Config.TAG, "Google client connection failed:" + connectionResult.toString());
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every call, which
     * lets stopUpdates() remove the registration made by requestUpdates() using a newly built
     * intent.
     */
    private PendingIntent getActivityDetectionPendingIntent(Context context) {
        Intent intent = new Intent(context, DetectedActivitiesIntentService.class);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        // Both early exits still report an empty array, so the collection yields a result for this
        // key without contacting the API.
        if (getContext() == null) {
            AppLog.e(Config.TAG, "Could not collect detected activities: null context");
            collected("activities.detected", new JSONArray());
            return;
        }

        if (mGoogleClient == null) {
            AppLog.e(Config.TAG, "Could not collect detected activities: null google client");
            collected("activities.detected", new JSONArray());
            return;
        }

        requestUpdates(getContext());
    }

    /**
     * On a JSON error the activities serialized before it are still reported, and updates are
     * stopped after reporting in either case.
     */
    void updateDetectedActivitiesList(List<DetectedActivity> detectedActivities) {
        JSONArray activities = new JSONArray();

        try {
            for (DetectedActivity activity : detectedActivities) {
                String type = DetectedActivitiesIntentService.getActivityString(activity.getType());
                int confidence = activity.getConfidence();

                JSONObject notification = new JSONObject();
                notification.put("type", type);
                notification.put("confidence", confidence);

                activities.put(notification);
            }
        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not serialize detected activities", e);
        }

        collected("activities.detected", activities);

        stopUpdates(getContext());
    }

    private synchronized void requestUpdates(Context context) {
        if (context == null) {
            AppLog.d(Config.TAG, "Could not request updates: null context");
            return;
        }

        if (!mGoogleClient.isConnected()) {
            AppLog.d(Config.TAG, "Could not request updates: google client not connected");
            return;
        }

        // The receiver is registered before updates are requested, so it is in place when the
        // first result is broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("fr.zalteno.locatme.BROADCAST_ACTION"));

        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleClient,
                mDetectionIntervalMilliseconds,
                getActivityDetectionPendingIntent(context))
                .setResultCallback(this);
    }

    private void stopUpdates(Context context) {
        if (context == null) {
            AppLog.d(Config.TAG, "Could not stop updates: null context");
            return;
        }

        System.out.println("in ActivityRecognitionCollector context " + context);
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                mGoogleClient,
                getActivityDetectionPendingIntent(context)
        ).setResultCallback(this);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Receives the status of both the request and the removal calls; the status is only logged.
     */
    @Override
    public void onResult(@NonNull Status status) {
        AppLog.d(Config.TAG, "Activity recognition registration status:" + status.toString());
    }

    /* *********************************************************************************************
     * Activity detection broadcast receiver
     * ******************************************************************************************** */

    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast on the registered action ends the current collection through
            // updateDetectedActivitiesList().
            ArrayList<DetectedActivity> detectedActivities = intent.getParcelableArrayListExtra(
                    "fr.zalteno.locatme.ACTIVITY_EXTRA");

            for (DetectedActivity activity : detectedActivities) {
                System.out.println(activity.toString());
            }

            updateDetectedActivitiesList(detectedActivities);
        }
    }
}
