// Stand-in for Google Play services' ActivityRecognitionResult, written for this project. The
// phone puts one into the Intent it sends to the requested PendingIntent with putIn.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {
    private static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public Intent putIn(Intent intent) {
        return intent.putExtra(EXTRA, this);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
