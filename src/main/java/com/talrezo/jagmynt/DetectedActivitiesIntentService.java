/*
 * Tracks walking and running sessions from activity recognition results and reports each finished
 * one. onCreate connects a Google API client; its onConnected reads the last known location and
 * starts two-second high-accuracy updates, which keep current_lat and current_long up to date.
 * onHandleIntent saves the probable activities as JSON in the default preferences, logs them and
 * passes them to handleDetectedActivities. That method starts a session when walking or running is
 * reported above 70 percent confidence and ends it when the same activity is reported at 70 or
 * below. Ending a session posts it through Updateactivity, broadcasts PROCESS_RESPONSE with the
 * type and minutes, and shows a notification.
 */
package com.talrezo.jagmynt;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectedActivitiesIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    protected static final String TAG = "DetectedActivitiesIS";
    /**
     * The session start and end times are static, so they outlast each IntentService instance for
     * as long as the process lives; zero means no session is open.
     */
    static int ACTIVITY_TYPE = -1;
    static long  STARTTIME_Walking = 0l;
    static long ENDTIME_Walking = 0l;
    static long STARTTIME_Running = 0l;
    static long ENDTIME_Running = 0l;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationManager mLocationManager;
    private LocationListener listener;
    private LocationManager locationManager;

    /**
     * Set only once a location is known or updates have been requested; the walking start checks
     * it before copying coordinates.
     */
    boolean location_availble ;

    private Location mLocation;


    /**
     * Start and stop points of the current or last walk, copied from current_lat/current_long when
     * the session opens and closes.
     */
    static double start_lat;
    static double start_long;

    static double stop_lat;
    static double stop_long;

    static double run_start_lat;
    static double run_start_long;

    static  double run_stop_lat;
    static  double run_stop_long;

    /**
     * Latest fix, written by onConnected and onLocationChanged and read when a session starts or
     * stops.
     */
    static double current_lat;
    static double current_long;


    /**
     * Static so Updateactivity and its request's header callback can read UserID and Accesstoken;
     * it is set in onCreate before any intent is handled.
     */
    static SharedPreferences pref;

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public DetectedActivitiesIntentService() {
        super(TAG);
        // Use the TAG to name the worker thread.



    }


    @Override
    public void onCreate() {
        super.onCreate();
        location_availble = false;
        // Preferences are loaded first because Updateactivity reads them as soon as a session
        // ends.
        pref = getSharedPreferences("AppPref", MODE_PRIVATE);

        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        // connect() returns at once; the location is only filled in later in onConnected, so an
        // early result may run before any fix exists.
        mGoogleApiClient.connect();
        mLocationManager= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }



    /**
     * Handles incoming activity recognition results.
     *
     * @param intent The Intent carrying the activity recognition result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // The cast assumes getProbableActivities returns an ArrayList, since the list is used
            // as one below.
            ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

            // The JSON of the whole list, not just walking or running, is kept in the default
            // preferences under a fixed key for other readers; apply writes it in the background.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("com.talrezo.jagmynt.DetectedActivitiesIntentService.DETECTED_ACTIVITIES", Utils.detectedActivitiesToJson(detectedActivities))
                    .apply();

            Log.i(TAG, "activities detected");
            for (DetectedActivity da : detectedActivities) {
                Log.i(TAG, Utils.getActivityString(
                        getApplicationContext(),
                        da.getType()) + " " + da.getConfidence() + "%"
                );
            }

            // Every probable activity is passed on, but only WALKING and RUNNING entries change
            // any state.
            handleDetectedActivities(result.getProbableActivities());
        }
    }

    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {




        Log.e("ActivityRecogition", "Inside Handle Activity");
        // Each entry is handled on its own, so one result can open a walk and close a run in the
        // same pass.
        for (DetectedActivity activity : probableActivities) {
            switch (activity.getType()) {

                case DetectedActivity.WALKING: {
                    Log.e("ActivityRecogition", "Walking: " + activity.getConfidence());
                    // A walk opens only above 70 percent confidence; it closes only when a later
                    // result lists WALKING at 70 or less, so a result that leaves WALKING out
                    // keeps the session open.
                    if (activity.getConfidence() > 70) {
                        Log.e("ActivityRecogition", "INSIDE ACTIVITY START ");
                        // Repeated confident results keep the first start time, so the session
                        // length runs from the first detection.
                        if(STARTTIME_Walking <=0l){
                            // Without a known location the start point keeps its earlier value,
                            // 0.0 on first use.
                            if(location_availble){
                                start_lat = current_lat;
                                start_long = current_long;
                            }

                            STARTTIME_Walking = System.currentTimeMillis();
                        }

                    } else {
                        if(STARTTIME_Walking != 0l){

                            Log.e("ActivityRecogition", "INSIDE ACTIVITY FINALIZATION Walking");


                            stop_lat = current_lat;
                            stop_long = current_long;

                            ENDTIME_Walking = System.currentTimeMillis();

                            // Example: a start at 1,000,000 ms and an end at 1,465,000 ms give
                            // 465,000 ms, which toMinutes cuts down to 7.
                            long totalTime_ms = ENDTIME_Walking - STARTTIME_Walking;

                           long totalTime_mins = TimeUnit.MILLISECONDS.toMinutes(totalTime_ms);

                            // the walk is finished, so the next one starts afresh
                            STARTTIME_Walking = 0l;

                            // The server post is only queued here; the broadcast and notification
                            // below do not wait for its reply.
                            Updateactivity(start_lat,start_long,stop_lat,stop_long,totalTime_mins,"walking");
                            Intent i=new Intent();
                            // Receivers registered for this action with the default category get
                            // the activity name and minutes as strings.
                            i.setAction("com.talrezo.jagmynt.intent.action.PROCESS_RESPONSE");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("Detected_Activity","Walking");
                            i.putExtra("Total_time", String.valueOf(totalTime_mins));
                            sendBroadcast(i);


                            NotificationCompat.Builder builder = new   NotificationCompat.Builder(this);
                            builder.setContentText("We detected you wre walking for " + totalTime_mins + " mins and added coins and stars to your wallet");
                            builder.setSmallIcon(R.drawable.walking);
                            builder.setContentTitle(getString(R.string.app_name));

                            // Walking and running notifications share id 12, so a new session's
                            // notice replaces the one before it.
                            NotificationManagerCompat.from(this).notify(12, builder.build());


                        }
                    }
                    break;
                }

                case DetectedActivity.RUNNING: {
                    Log.e("ActivityRecogition", "Running: " + activity.getConfidence());
                    if (activity.getConfidence() > 70) {
                        Log.e("ActivityRecogition", "INSIDE ACTIVITY START ");
                        // Unlike walking, the run's start point is copied even before any location
                        // is known, so it can be 0,0.
                        if(STARTTIME_Running  <= 0l){
                            STARTTIME_Running = System.currentTimeMillis();
                            run_start_lat =current_lat;
                            run_start_long = current_long;
                        }

                    } else {

                        if(STARTTIME_Running   != 0l){
                            Log.e("ActivityRecogition", "INSIDE ACTIVITY FINALIZATION Running");
                            ENDTIME_Running = System.currentTimeMillis();
                            run_stop_lat = current_lat;
                            run_stop_long = current_long;

                            long totalTime_mins;

                            long totalTime_ms = ENDTIME_Running - STARTTIME_Running;
                            // A run shorter than one minute reports 0 minutes, because toMinutes
                            // cuts off the remainder.
                            totalTime_mins = TimeUnit.MILLISECONDS.toMinutes(totalTime_ms);

                            // the run is finished, so the next one starts afresh
                            STARTTIME_Running = 0l;

                            Updateactivity(run_start_lat,run_start_long,run_stop_lat,run_stop_long,totalTime_mins,"running");

                            Intent i=new Intent();
                            i.setAction("com.talrezo.jagmynt.intent.action.PROCESS_RESPONSE");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("Total_time", String.valueOf(totalTime_mins));
                            i.putExtra("Detected_Activity","Running");
                            sendBroadcast(i);



                            NotificationCompat.Builder builder = new   NotificationCompat.Builder(this);
                            builder.setContentText("We detected you wre running for " + totalTime_mins + " mins and added coins and stars to your wallet");
                            builder.setSmallIcon(R.drawable.walking);
                            builder.setContentTitle(getString(R.string.app_name));

                            NotificationManagerCompat.from(this).notify(12, builder.build());


                        }
                    }
                    break;
                }

            }

        }
    }


    /**
     * Asks for fixes every two seconds at high accuracy; this runs only after the client is
     * connected, because onConnected calls it.
     */
    public void startLocationUpdates() {
        long UPDATE_INTERVAL = 2 * 1000;
        long FASTEST_INTERVAL = 2 * 1000;
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        // One granted permission, fine or coarse, is enough; with neither, no updates are asked
        // for and location_availble stays as it was.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            location_availble = true;
            Log.d("reque", "--->>>>");
        }

       }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation may return null, for example when the device has no recent fix; in
            // that case the coordinates keep their old values until the first update arrives.
            mLocation= LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLocation != null) {

            current_lat=mLocation.getLatitude();
            location_availble = true;
                 current_long=mLocation.getLongitude();


            }
            // Updates are started even when there is no last location, so the coordinates fill in
            // once the first fix arrives.
            startLocationUpdates();
        }




    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix overwrites the shared coordinates that session starts and stops read.
        current_long=location.getLongitude();
        current_lat=location.getLatitude();



    }




    /**
     * Builds one session record and posts it as JSON; lat_start/long_start and lat_stop/long_stop
     * become two-element [lat, long] arrays, and timespan is whole minutes.
     */
    void Updateactivity(double lat_start , double long_start ,double lat_stop,double long_stop,long timespan,String type){



        // UserID defaults to an empty string, which Integer.parseInt rejects, so the catch below
        // is reached when no id is stored.
        String user_id = pref.getString("UserID","");
        final JSONObject activity_user = new JSONObject();




        try {
            activity_user.put("userid",Integer.parseInt(user_id));
            activity_user.put("type",type);
            activity_user.put("timespan",timespan);
            JSONArray loc = new JSONArray();
            // loc is always [0, 0] and each address is an empty object; only from_loc and to_loc
            // carry the coordinates.
            loc.put(0);
            loc.put(0);
            activity_user.put("loc",loc);
            JSONObject address_current =  new JSONObject();
            activity_user.put("address",address_current);


            JSONArray from_loc = new JSONArray();
            from_loc.put(lat_start);
            from_loc.put(long_start);
            activity_user.put("from_loc",from_loc);
            JSONObject address_from =  new JSONObject();
            activity_user.put("from_address",address_from);


            JSONArray to_loc = new JSONArray();
            to_loc.put(lat_stop);
            to_loc.put(long_stop);
            activity_user.put("to_loc",to_loc);
            JSONObject address_to =  new JSONObject();
            activity_user.put("to_address",address_to);

            Log.e("doomedAf",activity_user.toString());

        } catch (JSONException | NumberFormatException e1) {
            // With no user id stored (signed out), the session goes out without its details.
            e1.printStackTrace();
        }
        //volley post request
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(this).getRequestQueue();

        // The properties file is read again for every session that ends.
        PropertyReader propertyReader = new PropertyReader(this);
        // The endpoint URL comes from the properties selected by MainActivity.ENV_file.
        Properties properties = propertyReader.getMyProperties(MainActivity.ENV_file);






        // Request a string response from the provided URL.
        StringRequest Activityrequest = new StringRequest(Request.Method.POST, properties.getProperty("USEr_Activity"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is only parsed and logged; nothing from it is stored or acted on.
                    JSONObject obj = new JSONObject(response);
                    Log.e("response of the jedi", response);



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Log.e("Error on activity detection", "Error activity detection");

            }
        }) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");

                // The access token is read when Volley builds the request, so a token saved after
                // queuing is still used; a missing one is sent as an empty string.
                String accesstok = pref.getString("Accesstoken","");

                headers.put("accesstoken", accesstok);
                headers.put("Accept", "application/json; charset=utf-8");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {


                // activity_user is final so the request can read it; if the try block stopped
                // early, whatever was added before the failure is sent.
                return activity_user.toString().getBytes();
            }


        };
        // Adding the request to the shared queue sends it in the background; this method returns
        // before any reply arrives.
        requestQueue.add(Activityrequest);




    }



}
