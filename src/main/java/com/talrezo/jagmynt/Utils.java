/*
 * Turns activity recognition results into JSON text and into readable labels.
 * detectedActivitiesToJson walks the list in order and writes one object per entry.
 * getActivityString maps a single type constant to a fixed English label.
 */
package com.talrezo.jagmynt;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Helpers for the activity recognition results that DetectedActivitiesIntentService receives.
 */
public class Utils {

    /**
     * The list as JSON text: one object with "type" and "confidence" for each entry.
     */
    static String detectedActivitiesToJson(ArrayList<DetectedActivity> detectedActivities) {
        // The array is created before the loop, so an empty list gives "[]".
        JSONArray activities = new JSONArray();
        try {
            for (DetectedActivity activity : detectedActivities) {
                JSONObject json = new JSONObject();
                json.put("type", activity.getType());
                json.put("confidence", activity.getConfidence());
                activities.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each entry holds the DetectedActivity type constant and a confidence from 0 to 100.
        return activities.toString();
    }

    /**
     * A readable name for a DetectedActivity type.
     */
    static String getActivityString(Context context, int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return "In a vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "On a bicycle";
            case DetectedActivity.ON_FOOT:
                return "On foot";
            case DetectedActivity.RUNNING:
                return "Running";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.TILTING:
                return "Tilting";
            case DetectedActivity.WALKING:
                return "Walking";
            // Any constant not listed above, such as UNKNOWN, is returned with its number, for
            // example "Unknown activity 4".
            default:
                return "Unknown activity " + detectedActivityType;
        }
    }
}
