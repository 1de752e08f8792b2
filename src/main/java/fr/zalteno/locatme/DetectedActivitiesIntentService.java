/*
 * Runs on the IntentService worker thread, once for each intent that reaches it. It extracts an
 * activity recognition result, copies its probable activities into a list and sends them as a
 * local broadcast under a fixed action and extra name. Only receivers registered with
 * LocalBroadcastManager in this process get that broadcast. getActivityString maps
 * DetectedActivity type constants to lowercase names.
 */
package fr.zalteno.locatme;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Receives the activity recognition results and hands the probable activities on, as a local
 * broadcast, to the collector that asked for them.
 */
public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        // The name is given to the service's worker thread.
        super("DetectedActivitiesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // extractResult returns null when the intent carries no recognition result; nothing is
        // broadcast then.
        if (result == null) {
            return;
        }
        Intent broadcast = new Intent("fr.zalteno.locatme.BROADCAST_ACTION");
        // putParcelableArrayListExtra takes an ArrayList while getProbableActivities returns a
        // List, so the activities are copied into one.
        broadcast.putParcelableArrayListExtra("fr.zalteno.locatme.ACTIVITY_EXTRA",
                new ArrayList<DetectedActivity>(result.getProbableActivities()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Name of a detected activity type. */
    public static String getActivityString(int detectedActivityType) {
        // Any type without a case, such as DetectedActivity.UNKNOWN, maps to "unknown".
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            default:
                return "unknown";
        }
    }
}
