/*
 * Stand-in for Google Play services (not served by a public registry): just the members the app
 * calls, so that it runs under Robolectric. See README.md, "Stand-ins".
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The probable activities that an activity recognition intent carries. */
public class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITIES = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    /** The result in the intent, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        ArrayList<DetectedActivity> activities = intent.getParcelableArrayListExtra(EXTRA_ACTIVITIES);
        return activities == null ? null : new ActivityRecognitionResult(activities);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
