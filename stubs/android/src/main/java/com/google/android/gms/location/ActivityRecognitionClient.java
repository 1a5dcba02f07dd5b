// Stand-in for Google Play services' ActivityRecognitionClient, written for this project.
// Recognising motion is the phone's work and is not rebuilt: the client keeps the requested
// PendingIntent, and results reach it as Intents carrying an ActivityRecognitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class ActivityRecognitionClient {

    /** The PendingIntents that asked for updates, as the Play services app keeps them. */
    static final Set<PendingIntent> REQUESTED = new HashSet<>();

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        REQUESTED.add(callbackIntent);
        return Task.success(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        if (!REQUESTED.remove(callbackIntent)) {
            return Task.failure(new IllegalStateException("No activity updates were requested for this PendingIntent"));
        }
        return Task.success(null);
    }
}
