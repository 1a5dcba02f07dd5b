/*
 * Feeds activity-recognition results to DetectedActivitiesIntentService and checks that a finished
 * walk or run is posted to the server with its minutes and positions, broadcast with
 * PROCESS_RESPONSE and notified. Session length is faked by moving the service's static start time
 * back before the result that ends the session. detectionService has to run first in each of these
 * tests: it logs in, sets the position and waits until the service holds it. The last two tests
 * send the broadcast themselves and check that the ads screen adds the reward to its totals and
 * the server.
 */
package com.talrezo.jagmynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import jagmynt.stubs.BackendServer;

/** Walking and running sessions, and the ads screen's rewards for them. */
public class WalkingRunningTest extends AppTest {

    /**
     * The broadcast action shared by the service's result and the finished helper.
     */
    static final String PROCESS_RESPONSE = "com.talrezo.jagmynt.intent.action.PROCESS_RESPONSE";

    /** The Intent that the phone sends to the requested PendingIntent; the service's worker handles it. */
    static Intent recognised(int type, int confidence) {
        // Wraps one DetectedActivity in an ActivityRecognitionResult inside an Intent for the
        // service, the form onHandleIntent reads.
        return new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, confidence)))
                .putIn(new Intent(app(), DetectedActivitiesIntentService.class));
    }

    /** A logged-in user's service, connected to the device's location. */
    static DetectedActivitiesIntentService detectionService() throws Exception {
        // The login comes first, then the position; the service is created only after that, and
        // the wait makes sure it holds the latitude.
        logIn(newUser(true));
        waitForStart(UnityPlayerActivity.class);
        putDeviceAt(12.9716, 77.5946);
        DetectedActivitiesIntentService service =
                Robolectric.buildIntentService(DetectedActivitiesIntentService.class).create().get();
        waitFor("the location", () -> DetectedActivitiesIntentService.current_lat == 12.9716);
        return service;
    }

    @Test
    public void aWalkEndsWhenConfidenceDropsAndIsPostedBroadcastAndNotified() throws Exception {
        DetectedActivitiesIntentService service = detectionService();
        // The count is taken first, so only this test's post is counted.
        int posted = server.activities.size();
        service.onHandleIntent(recognised(DetectedActivity.WALKING, 90));
        // the walk began three minutes ago
        DetectedActivitiesIntentService.STARTTIME_Walking -= 3 * 60_000;
        // Lower confidence ends the walk: 3 × 60000 ms earlier gives a timespan of 3 and a
        // Total_time of "3".
        service.onHandleIntent(recognised(DetectedActivity.WALKING, 40));

        waitFor("the walk to be posted", () -> server.activities.size() == posted + 1);
        JSONObject walk = server.activities.get(posted);
        assertEquals("walking", walk.getString("type"));
        assertEquals(3, walk.getInt("timespan"));
        // The device never moved, so the start and end positions are both the one set in
        // detectionService.
        assertEquals(12.9716, walk.getJSONArray("from_loc").getDouble(0), 0);
        assertEquals(12.9716, walk.getJSONArray("to_loc").getDouble(0), 0);
        assertEquals(77.5946, walk.getJSONArray("to_loc").getDouble(1), 0);
        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(PROCESS_RESPONSE, broadcast.getAction());
        assertEquals("3", broadcast.getStringExtra("Total_time"));
        // The walk's notification is looked up under id 12.
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).contains("walking for 3 mins"));
    }

    @Test
    public void aRunIsPostedAsRunningAndLowConfidenceAloneEndsNothing() throws Exception {
        DetectedActivitiesIntentService service = detectionService();
        int posted = server.activities.size();
        service.onHandleIntent(recognised(DetectedActivity.WALKING, 30));
        // The walk at confidence 30 starts nothing, so the run is the only session.
        service.onHandleIntent(recognised(DetectedActivity.RUNNING, 95));
        // Moving the start back 120000 ms gives a timespan of 2 minutes.
        DetectedActivitiesIntentService.STARTTIME_Running -= 2 * 60_000;
        service.onHandleIntent(recognised(DetectedActivity.RUNNING, 20));

        waitFor("the run to be posted", () -> server.activities.size() == posted + 1);
        assertEquals("running", server.activities.get(posted).getString("type"));
        assertEquals(2, server.activities.get(posted).getInt("timespan"));
        // Exactly one broadcast, so the low-confidence walk sent none.
        assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
    }

    @Test
    public void aSessionEndingAfterSignOutIsStillBroadcast() throws Exception {
        DetectedActivitiesIntentService service = detectionService();
        // Clears the preferences as a sign-out does, before the session ends.
        appPref().edit().clear().apply();
        service.onHandleIntent(recognised(DetectedActivity.WALKING, 90));
        DetectedActivitiesIntentService.STARTTIME_Walking -= 60_000;
        service.onHandleIntent(recognised(DetectedActivity.WALKING, 40));

        // 60000 ms earlier is reported as "1" minute even without a stored login.
        assertEquals("1", shadowOf(app()).getBroadcastIntents().get(0).getStringExtra("Total_time"));
    }

    /**
     * Sends the same broadcast the service sends when a session ends, so the ads screen can be
     * tested without the service.
     */
    static void finished(String activity, String minutes) {
        Intent done = new Intent(PROCESS_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("Detected_Activity", activity).putExtra("Total_time", minutes);
        app().sendBroadcast(done);
    }

    @Test
    public void aLongEnoughWalkAddsItsCoinsAndStars() throws Exception {
        BackendServer.User user = newUser(true);
        // The screen starts from 12 and 3; the 3-minute walk adds 10 to each, giving 22 and 13.
        OfferActivity ads = openAds(user, "12", "3");
        // as the user does to switch detection on: a menu screen, then its back arrow
        menu(ads, R.id.menu_Activitydetection);
        ads.findViewById(R.id.backfrag).performClick();
        // Runs the queued fragment change now, so the screen is back before the broadcast arrives.
        ads.getSupportFragmentManager().executePendingTransactions();
        finished("Walking", "3");

        waitFor("the minutes", () -> text(ads, R.id.walkingtime).equals("3 mins"));
        assertEquals("22", text(ads, R.id.textView68));
        assertEquals("13", text(ads, R.id.textView70));
        waitFor("the coins to be stored", () -> user.coins == 10 && user.stars == 10);
        // Checks again after a pause, so a second addition of the reward would show.
        Thread.sleep(300);
        assertEquals(10, user.coins, 0);
        assertEquals(10, user.stars, 0);
    }

    @Test
    public void aLongEnoughRunAddsTheRunningReward() throws Exception {
        BackendServer.User user = newUser(true);
        OfferActivity ads = openAds(user, "12", "3");
        finished("Running", "2");

        waitFor("the minutes", () -> text(ads, R.id.runningtime).equals("2 mins"));
        // The 2-minute run adds 20 to each total: 12 becomes 32 and 3 becomes 23.
        assertEquals("32", text(ads, R.id.textView68));
        assertEquals("23", text(ads, R.id.textView70));
        waitFor("the coins to be stored", () -> user.coins == 20 && user.stars == 20);
    }
}
