/*
 * Shows nearby ads in two lists: premium ads in a horizontal row and normal ads in a three-column
 * grid. The ads are fetched from a server endpoint once Google Play services gives a location fix.
 * onConnected stores the device coordinates in static fields and calls getData, which posts them
 * with the distance, rating and zip code filters held in fields and fills both lists from the
 * reply. The filter drawer's Apply button and the refresh icon clear both lists and call getData
 * again. A broadcast receiver, registered in onCreateView and unregistered in onDestroyView, takes
 * walking and running times, adds coin and star rewards when a time reaches its threshold, updates
 * the on-screen counters and sends the reward to the server.
 */
package com.talrezo.jagmynt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfadsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
        {

    LinearLayout linear;
    SeekBar seekBar;
    private LocationListener listener;
    private LocationManager locationManager;
    private LocationManager mLocationManager;
    private LocationRequest mLocationRequest;
    /**
     * Location update interval in milliseconds: 2 * 1000 = 2000, so the fused provider is asked
     * for a fix about every two seconds.
     */
    private long UPDATE_INTERVAL = 2 * 1000;
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    /**
     * Static, so it is reachable beyond one fragment instance; a new client is built on each
     * onCreateView, connected in onStart and disconnected in onStop.
     */
    public static GoogleApiClient mGoogleApiClient;
    private static final String TAG = "OfferActivity";
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerViewpremium;
    private RecyclerView.Adapter adapterpremium;
    /**
     * Both lists are created in onCreateView and only appended to by getData's reply, so every
     * caller of getData clears them first to avoid duplicate cards.
     */
    private List<DetailsGetters> listofads;
    private List<DetailsGetters> premiumlistofads;
    /**
     * Holds the inflated root view so the broadcast receiver can look up the counter and time
     * labels through it.
     */
    DetailsGetters getviewlistofads= new DetailsGetters();
    static String randomcoins="0";
    /**
     * Written in onConnected from the last known fix and read by getData; they stay 0.0 until a
     * fix arrives.
     */
    public static double myLatDouble;
    public static double myLonDouble;
    public static String myLat;
    public static String myLon;
    /**
     * Zip code filter; an empty string makes getData leave the zipcode key out of the query.
     */
    public static String Zipcode;
    private Location mLocation;
    /**
     * Keys read from each ad object in getData's reply.
     */
    public static final String TAG_IMAGE_URL = "image_url";
    public static final String TAG_AD_ID = "Ad_id";
    public static final String TAG_TITLE = "title";
    /**
     * Coin and star totals as decimal strings; the receiver parses them, adds rewards and writes
     * them back, so a null or non-numeric value makes it log and drop the broadcast.
     */
    static String coins,stars;
    /**
     * When not empty, these prefill the walking and running time labels in onCreateView.
     */
    static String walkingupdate,runningupdate;
    static int Updatedcoinswalking,Updatedcoinsrunning;
    private DrawerLayout mDrawerLayout;
    EditText edittext;
    RatingBar Ratefilter;
    BottomSheetBehavior behavior;
    /**
     * Holds the rating filter: 0 means no rating filter, and the rating bar listener writes the
     * chosen whole stars into it.
     */
    final DetailsGetters Rategetter= new DetailsGetters();
    TextView distance;
    TextView coinsview;
    private MyBroadcastReceiver receiver;
    private GestureDetector mDetector;
    private Toolbar toolbar;
    /**
     * Last totals parsed by the receiver from the Total_time extra.
     */
    int walkingtime,Runningtime;



    /**
     * Builds the view and wires every control. The ad lists are created near the end, which works
     * because getData only runs from user actions or from onConnected, and onConnected follows
     * onStart after this method returns.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Cleared each time this view is created.
        OfferActivity.Back_Description=false;
        final View view = inflater.inflate(R.layout.test_killurbug, container, false);

        linear = view.findViewById(R.id.linear);
        mDrawerLayout = view.findViewById(R.id.drawer_layout);
        final ImageView imageview = view.findViewById(R.id.filtericon);
        toolbar = view.findViewById(R.id.my_toolbar);
        // The toolbar menu is inflated here and handled by the click listener below, not through
        // the options menu callbacks.
        toolbar.inflateMenu(R.menu.mainmenu);

        mDetector = new GestureDetector(getActivity(),new MyGestureListener());
        // Registers the broadcast receiver and its intent filter. Only senders that hold the app's
        // own signature permission reach it: the walk and run service, not another app.
        IntentFilter filter = new IntentFilter("com.talrezo.jagmynt.intent.action.PROCESS_RESPONSE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new MyBroadcastReceiver();
        getActivity().registerReceiver(receiver, filter, "com.talrezo.jagmynt.permission.PROCESS_RESPONSE", null);

        //Get enV variables from properties file
        PropertyReader propertyReader = new PropertyReader(getActivity());
        // The environment properties file supplies endpoint URLs: the feedback URL here, and the
        // ads and count URLs when getData and updatecount read it again.
        final Properties properties = propertyReader.getMyProperties(MainActivity.ENV_file);




        // Change password swaps in UpdatePassword, three items open ProfileupdateFragment through
        // Fragment_move with different viewchange arguments, and the feedback item opens a dialog.
        // Every click returns true, so each is marked handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.change_password:
                        Fragment Update_password= new UpdatePassword();
                        // Replaces the activity's fragment container and adds the step to the back
                        // stack so Back returns to this list.
                        FragmentTransaction fragmentTransaction_update=OfferActivity.fm.beginTransaction();
                        fragmentTransaction_update.replace(R.id.fragment_container,Update_password);
                        fragmentTransaction_update.addToBackStack(null);
                        fragmentTransaction_update.commit();
                        break;

                    case R.id.menu_Activitydetection:
                        Bundle bundleact = new Bundle();
                        bundleact.putString("viewchange", "detection");
                        Fragment_move(bundleact);
                        break;

                    case R.id.menu_profile:
                        Bundle bundle = new Bundle();
                        bundle.putString("viewchange", "profile");
                        Fragment_move(bundle);
                        break;

                    case R.id.formerchent:

                        Bundle bundle_merchant = new Bundle();
                        bundle_merchant.putString("viewchange", "merchant");
                        Fragment_move(bundle_merchant);
                        break;

                    case R.id.menu_red:
                        Log.e("clicked red","dvmmrvmrvrv");


                        final EditText Feedbacktext;
                        final AlertDialog.Builder mbuilder= new AlertDialog.Builder(getActivity());
                        // Inflated with no parent because the dialog, not this layout, hosts the
                        // view.
                        View mview = inflater.inflate(R.layout.feedbackdialog,null);
                        Feedbacktext= mview.findViewById(R.id.editText14);
                        mbuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {

                                JSONObject Feedback= new JSONObject();
                                try {
                                    // The user id is stored as a string preference and sent as a
                                    // number.
                                    Feedback.put("userid",Integer.parseInt(MainActivity.pref.getString("UserID","")));
                                    Feedback.put("feedback",Feedbacktext.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Posts the feedback JSON with the stored access token. On success
                                // the dialog is dismissed and a toast confirms; an error only
                                // writes a log line.
                                JsonObjectRequest jsonfeedbackrequest = new JsonObjectRequest(Request.Method.POST, properties.getProperty("User_feedback"), Feedback, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.e("buefb", response.toString());
                                        dialog.dismiss();
                                        Toast.makeText(getActivity(),"Your Feedback is received",Toast.LENGTH_LONG).show();

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        Log.e("Volley", "Error");
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        String accesstok =MainActivity.pref.getString("Accesstoken","");
                                        headers.put("accesstoken", accesstok);
                                        headers.put("Content-Type", "application/json");

                                        return headers;
                                    }

                                    @Override
                                    public String getBodyContentType() {
                                        return "application/json; charset=utf-8";
                                    }


                                };


                                // The app's shared request queue sends the feedback.
                                RequestQueue requestQueue= CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
                                requestQueue.add(jsonfeedbackrequest);

                            }
                        });

                        mbuilder.setView(mview);
                        AlertDialog dialog= mbuilder.create();
                        dialog.show();
                        break;

                    default:
                        break;
                }

                return true;
            }
        });

        // The filter icon toggles the right-hand drawer that holds the zip, distance and rating
        // filters.
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        edittext= view.findViewById(R.id.editText2);
        // Each newly built view starts with no zip filter.
        Zipcode="";


        SeekBar seekBar = view.findViewById(R.id.seekBar);
        distance= view.findViewById(R.id.textView12);
        // Progress is set before the listener is attached, so the initial 50 does not pass through
        // onProgressChanged; the label and miles are set by hand to match.
        miles =50;
        distance.setText("50km");
        seekBar.setProgress(miles);
        // The default maximum is 100, so 50 is in range when it is set first; the range then
        // becomes 0 to 400.
        seekBar.setMax(400);
        seekBar.setOnSeekBarChangeListener(this);

        Log.e("called offstoads","vcalled activit listofads");

        ImageView refeshbutton = view.findViewById(R.id.refresh);
        // Refresh empties both lists and resets the rating, zip and distance values read by
        // getData to 0, empty and 50, then fetches again. The rating bar, zip field and seek bar
        // keep showing their current values until they next change.
        refeshbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    listofads.clear();
                    premiumlistofads.clear();
                    try {
                        // Adapters are only made in getData's reply, so before the first reply
                        // this throws; the catch shows the Error snackbar and the fetch still goes
                        // ahead.
                        adapter.notifyDataSetChanged();
                        adapterpremium.notifyDataSetChanged();

                    }
                    catch (Exception ex){
                        Snackbar snackbar = Snackbar
                                .make(linear, "Error", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }

                    Rategetter.setBarate(0);
                    Zipcode="";
                    miles=50;
                    getData();
                    // The snackbar shows as soon as the request is queued, before any reply
                    // arrives.
                    Snackbar snackbar = Snackbar
                            .make(linear, "Refreshed", Snackbar.LENGTH_SHORT);
                    snackbar.show();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });




        TextView coinsview= view.findViewById(R.id.textView68);
        TextView starsview= view.findViewById(R.id.textView70);
        // Counters are copied from the static totals once here; the receiver later updates these
        // same views.
        coinsview.setText(coins);
        starsview.setText(stars);

        TextView detectwalking= view.findViewById(R.id.walkingtime);
        TextView detectrunnning= view.findViewById(R.id.runningtime);
        // Nulls become empty strings so the isEmpty checks below cannot throw.
        if(walkingupdate==null){
            walkingupdate="";
        }
        if(runningupdate==null){
            runningupdate="";
        }

        if (!walkingupdate.isEmpty()){
            detectwalking.setText(walkingupdate);
        }

        if (!runningupdate.isEmpty()){
            detectrunnning.setText(runningupdate);
        }


        Ratefilter= view.findViewById(R.id.ratingBar2);
        // The rating is truncated to whole stars, so 3.5 becomes 3.
        Ratefilter.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Rategetter.setBarate((int)rating);
            }
        });

        Button Applyfilter= view.findViewById(R.id.button2);
        // Apply clears both lists, takes the zip code from the text field, closes the drawer and
        // fetches with the current distance and rating.
        Applyfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    listofads.clear();
                    premiumlistofads.clear();
                    try {
                        adapter.notifyDataSetChanged();
                        adapterpremium.notifyDataSetChanged();

                    }
                    catch (Exception ex){
                        Snackbar snackbar = Snackbar
                                .make(linear, "Error", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }

                    Zipcode= edittext.getText().toString();
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    getData();
                    Snackbar snackbar = Snackbar
                            .make(linear, "Filter Applied", Snackbar.LENGTH_SHORT);
                    snackbar.show();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        TextView Clearfilter= view.findViewById(R.id.textView3);
        // Clear resets the widgets only and does not fetch. setRating(0) fires the rating
        // listener, which stores 0 in Rategetter, and setProgress(50) fires onProgressChanged,
        // which sets miles and the label.
        Clearfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ratefilter.setRating(0);
                miles=50;
                seekBar.setProgress(50);
                edittext.setText("");

            }
        });

        final View bottomSheet = view.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);

        // This button opens UnityPlayerActivity.
        Button collectcoins= bottomSheet.findViewById(R.id.button3);

        TextView coinsviewsheet= bottomSheet.findViewById(R.id.textView399);
        TextView starsviewsheet= bottomSheet.findViewById(R.id.textView33);
        // The sheet's counters are set once here; the receiver updates textView68 and textView70
        // on the main layout, not these.
        coinsviewsheet.setText(coins);
        starsviewsheet.setText(stars);
        collectcoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent screenIntent = new Intent(getActivity(), UnityPlayerActivity.class);
                startActivity(screenIntent);
            }
        });

        // change the state of the bottom sheet
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // change the peak height
        behavior.setPeekHeight(0);
        LinearLayout availablecoinssheet = view.findViewById(R.id.bottomnavi);
        // Touches go to the gesture detector. Its onDown returns true, so the detector receives
        // the rest of each gesture, and single taps and scrolls toggle the sheet.
        availablecoinssheet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });
        availablecoinssheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {

                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

            }
        });

        // Construct a GoogleApiClient instance
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // checkLocation only warns when both the GPS and network providers are off; fetching still
        // waits for onConnected.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        checkLocation();


        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerViewpremium = view.findViewById(R.id.premiumrecycler);

        // Normal ads fill a three-column vertical staggered grid, and premium ads scroll in a
        // single horizontal row.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerViewpremium.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false));

        SpacesItemDecoration decoration = new SpacesItemDecoration(0);
        recyclerView.addItemDecoration(decoration);
        // The lists are created after the click handlers above, which only run later on user
        // action.
        listofads = new ArrayList<>();
        premiumlistofads= new ArrayList<>();

        setHasOptionsMenu(true);


        // Saves the root view for the receiver, which looks up labels through it instead of
        // through getView().
        getviewlistofads.setListofadsview(view);



        return view;
    }






            /**
             * Builds the ad query from the stored coordinates and filter fields, posts it and
             * fills both lists from the reply, creating fresh adapters over the same lists each
             * time. For example, miles 120, rating 3 and an empty zip give device_latitude,
             * device_longitude, within_miles 120 and ratings 3, with no zipcode key.
             */
            private void getData() throws JSONException {
        Log.e("miles", String.valueOf(miles));



        JSONObject adsquery= new JSONObject();
        adsquery.put("device_latitude",myLatDouble);
        adsquery.put("device_longitude",myLonDouble);
        adsquery.put("within_miles",miles);


        // A zero rating means no rating filter, so the key is only sent for ratings of 1 or more.
        if(!(Rategetter.getBarate()==0)){
            adsquery.put("ratings",Rategetter.getBarate());
        }
        if (!Zipcode.isEmpty()){
            adsquery.put("zipcode",Zipcode);
        }



        Log.e("json list",adsquery.toString());


        //Get enV variables from properties file
        PropertyReader propertyReader = new PropertyReader(getActivity());
        final Properties properties = propertyReader.getMyProperties(MainActivity.ENV_file);


        // The endpoint URL comes from the listofadds property.
        String DATA_URL = properties.getProperty("listofadds");

        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST,
                DATA_URL,adsquery, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {

                    // The reply is an array: element 1 carries Normal_Ads and element 0 carries
                    // Premium_Ads, each as a string holding a JSON array, hence the second parse.
                    JSONObject listofadsObject = response.getJSONObject(1);
                    JSONArray listofadsarray = new JSONArray(listofadsObject.getString("Normal_Ads"));


                    // An ad missing any key throws before add, so the inner catch skips it and the
                    // loop moves on to the next ad.
                    for (int i = 0; i < listofadsarray.length(); i++) {
                        DetailsGetters listdetails = new DetailsGetters();
                        JSONObject json = null;
                        try {
                            json = listofadsarray.getJSONObject(i);
                            listdetails.setImageUrl(json.getString(TAG_IMAGE_URL));
                            listdetails.setTitle(json.getString(TAG_TITLE));
                            listdetails.setAd_id(json.getString(TAG_AD_ID));
                            listdetails.setStockleft(json.getString("Redemption_Capability"));
                            listofads.add(listdetails);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }

                    // A new adapter over the same list replaces the old one, which redraws the
                    // grid.
                    adapter = new CardAdapter(listofads, getActivity());
                    recyclerView.setAdapter(adapter);





                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // The premium part is parsed in its own try, so a failure in the normal part does
                // not stop premium ads, and the reverse.
                try {

                    JSONObject listofadspreObject = response.getJSONObject(0);
                    JSONArray listofadsarraypremium = new JSONArray(listofadspreObject.getString("Premium_Ads"));
                    Log.e("respose",listofadsarraypremium.toString());

                    for (int i = 0; i < listofadsarraypremium.length(); i++) {
                        // Premium ads carry no stock value; only the image, title and id are read.
                        DetailsGetters listdetailspremium = new DetailsGetters();
                        JSONObject json = null;
                        try {
                            json = listofadsarraypremium.getJSONObject(i);
                            listdetailspremium.setImageUrl(json.getString(TAG_IMAGE_URL));
                            listdetailspremium.setTitle(json.getString(TAG_TITLE));
                            listdetailspremium.setAd_id(json.getString(TAG_AD_ID));
                            premiumlistofads.add(listdetailspremium);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        Log.e("used list",premiumlistofads.toString());
                    }

                    adapterpremium = new CardAdapterpremium(premiumlistofads, getActivity());
                    recyclerViewpremium.setAdapter(adapterpremium);




                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            // Any Volley error shows a red snackbar with the no-ads message, and the lists stay as
            // they were.
            @Override
            public void onErrorResponse(VolleyError arg0) {

                Log.e("Volley", "Error");
                Snackbar snackbar = Snackbar
                        .make(linear, "No ADS found in current location", Snackbar.LENGTH_SHORT);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(getResources().getColor(R.color.Red));
                snackbar.show();
            }
        }){
            @Override
            public  Map<String,String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                String accesstok =MainActivity.pref.getString("Accesstoken","");
                headers.put("accesstoken", accesstok);

                return headers;
            }

        };



        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();

        requestQueue.add(jsonObjectRequest);






    }








    /**
     * Connecting here triggers onConnected, which starts location updates and the fetch.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }


    /**
     * Disconnects only when connected; the next onStart connects again, and onConnected then
     * clears the lists and fetches again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Needs fine or coarse location permission; without either, nothing happens. With one, updates
     * start, and the last known fix, if any, is stored in the static coordinates before the ads
     * are fetched. With no last fix, nothing is fetched here, and onLocationChanged does not fetch
     * either.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            startLocationUpdates();
            // getLastLocation returns null when no recent fix exists; updates are then requested a
            // second time.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation == null) {
                startLocationUpdates();
            }

            if (mLocation != null) {
                myLonDouble = mLocation.getLongitude();
                myLon = Double.toString(myLonDouble);
                myLatDouble = mLocation.getLatitude();
                myLat = Double.toString(myLatDouble);
                try {
                    // The first connect fetches into the empty list. A later connect clears both
                    // lists and notifies the adapters before fetching, so old cards do not stay
                    // beside new ones.
                    if(listofads.isEmpty()||listofads==null){
                        getData();
                    }else if (!listofads.isEmpty()){
                        listofads.clear();
                        premiumlistofads.clear();

                        // No premium adapter yet when the last reply's premium part failed.
                        if (adapterpremium != null) {
                            adapterpremium.notifyDataSetChanged();
                        }
                        // The adapter exists here because ads only reach listofads in the reply
                        // that also creates it.
                        adapter.notifyDataSetChanged();
                        getData();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }


            }
        }
    }






    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection Suspended");
        // Reconnects straight away when the connection is suspended.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    /**
     * Location updates arrive here but are not used; coordinates come only from the last known fix
     * in onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
    /**
     * Replaces the coin counter text with a fixed literal; getView() is null before the view is
     * created and after it is destroyed, so this only works in between.
     */
    public void changeText() {
        TextView coins = getView().findViewById(R.id.textView68);

        coins.setText("raton");

    }




    /**
     * Asks the fused provider for high-accuracy fixes every 2000 ms, and no faster than every 2000
     * ms, delivered to onLocationChanged. The client must be connected, which is why onConnected
     * calls this.
     */
    public void startLocationUpdates(){
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            Log.d("reque", "--->>>>");
        }
    }

    /**
     * Shows the settings prompt when both providers are off, then reads the provider state again
     * and returns it. The dialog does not block, so the result reflects the settings at call time.
     */
    private boolean checkLocation() {
        if(!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }

    /**
     * The positive button opens the system location settings, and Cancel only closes the dialog.
     */
    private void showAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
        dialog.show();
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Distance filter from the seek bar, 0 to 400, sent to the server as within_miles; Refresh and
     * Clear set it back to 50.
     */
    int miles;
    /**
     * Every change, whether from the user or from setProgress, updates the label and the filter
     * value, but nothing is fetched until Apply or Refresh.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        distance.setText(progress+"Km");
        miles=progress;

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }



    /**
     * Pairs with the registration in onCreateView, so a recreated view does not leave an earlier
     * receiver registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Detected_Activity picks walking, and any other value counts as running; Total_time is the
     * total so far. A total at or above the MainActivity threshold adds that activity's coin and
     * star reward to the static totals, updates the counters on screen and sends the reward
     * through updatecount. Any nonzero total is then shown as "N mins". For example, coins "120"
     * with a reward of 10 becomes "130", and this happens on each such broadcast.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = "";
            try {
                result = intent.getStringExtra("Detected_Activity");

                String Total_time = intent.getStringExtra("Total_time");
                // A missing Detected_Activity leaves result null and this throws, so the catch
                // below logs it and drops the broadcast.
                if (result.equals("Walking")) {
                    // A missing or non-numeric Total_time throws NumberFormatException, which the
                    // catch below also handles.
                    walkingtime = Integer.parseInt(intent.getStringExtra("Total_time"));

                    // A zero total is ignored: no reward is added, and the label keeps its text.
                    if (walkingtime != 0) {

                        if ((walkingtime>=MainActivity.generate_walk_time)) {
                            Log.e("inside walking ","inside broadcast walking");
                            Log.e("total time ",Total_time);

                            int value = Integer.parseInt(coins);
                            int value_star =Integer.parseInt(stars);

                            // The sum is cast to int, so any fractional part of the reward is
                            // dropped.
                            int increasedcount_coins=(int) (value+ MainActivity.walk_time_coins);
                            int increasedcount_stars =(int) (value_star+ MainActivity.walk_time_stars);

                            coins = String.valueOf(increasedcount_coins);
                            stars = String.valueOf(increasedcount_stars);


                            coinsview= getviewlistofads.getListofadsview().findViewById(R.id.textView68);
                            coinsview.setText(coins);

                            TextView starview= getviewlistofads.getListofadsview().findViewById(R.id.textView70);
                            starview.setText(stars);


                           // The request body starts from UnityPlayerActivity.responsevalue parsed
                           // as a JSON object; its coins and stars are set to this reward, not to
                           // the new totals. If that text is not a JSON object, the exception is
                           // caught below after the counters have already changed.
                           JSONObject collected = new JSONObject(UnityPlayerActivity.responsevalue);
                            collected.put("coins",MainActivity.walk_time_coins);
                            collected.put("stars", MainActivity.walk_time_stars);

                            updatecount(collected.toString());
                           Log.e("full json",collected.toString());
                            Log.e("executed times","one");

                        }

                        // Parses the same extra again to show the total under the walking label.
                        walkingtime = Integer.parseInt(intent.getStringExtra("Total_time"));
                        TextView walkingdetection = getviewlistofads.getListofadsview().findViewById(R.id.walkingtime);
                        walkingdetection.setText(walkingtime + " mins");
                    }
                } else {
                        // Mirrors the walking branch, using the run threshold and run rewards.
                        Runningtime = Integer.parseInt(intent.getStringExtra("Total_time"));
                        if ((Runningtime != 0)){

                            if ((Runningtime>=MainActivity.generate_run_time)) {
                                Log.e("running ","inside broadcast walking");
                                Log.e("total time ",Total_time);

                                int value = Integer.parseInt(coins);
                                int value_star =Integer.parseInt(stars);

                                int increasedcount_coins=(int) (value+ MainActivity.run_time_coins);
                                int increasedcount_stars =(int) (value_star+ MainActivity.run_time_stars);

                                coins = String.valueOf(increasedcount_coins);
                                stars = String.valueOf(increasedcount_stars);


                                coinsview= getviewlistofads.getListofadsview().findViewById(R.id.textView68);
                                coinsview.setText(coins);

                                TextView starview= getviewlistofads.getListofadsview().findViewById(R.id.textView70);
                                starview.setText(stars);


                                JSONObject collected = new JSONObject(UnityPlayerActivity.responsevalue);
                                collected.put("coins",MainActivity.run_time_coins);
                                collected.put("stars", MainActivity.run_time_stars);

                                updatecount(collected.toString());
                                Log.e("full json",collected.toString());
                                Log.e("executed times","one");
                            }
                            Runningtime = Integer.parseInt(intent.getStringExtra("Total_time"));
                            TextView runningdetection = getviewlistofads.getListofadsview().findViewById(R.id.runningtime);
                            runningdetection.setText(Runningtime + " mins");
                        }
                    }

                // Only reached when no step above threw.
                Log.e("value broadcast", result);


            } catch (Exception e) {
                // Every failure in parsing, updating or building the request ends here, so a bad
                // broadcast only writes a log line.
                Log.e("value broadcast", "Walk or run not counted", e);
            }

        }





        /**
         * Sends the reward JSON in a PUT to the Object_counturl property followed by the numeric
         * user id; the reply and any error are only logged. An empty or non-numeric stored user id
         * throws NumberFormatException, which onReceive catches.
         */
        public void updatecount(final String Collectsobjectstring)throws JSONException {
            JSONObject Collectsobjects = new JSONObject(Collectsobjectstring);
            // getContext() is the enclosing fragment's context, since this inner class is not a
            // Context.
            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getContext()).getRequestQueue();

            PropertyReader propertyReader = new PropertyReader(getActivity());
            final Properties properties = propertyReader.getMyProperties(MainActivity.ENV_file);


            String url = properties.getProperty("Object_counturl") + Integer.parseInt(MainActivity.pref.getString("UserID", ""));
            JsonObjectRequest adcountjsonreq = new JsonObjectRequest(Request.Method.PUT, url, Collectsobjects, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("reached","reached to updatecount");
                    Log.e("JSON", Collectsobjects.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    Log.e("Volley", "Error");
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("accesstoken", MainActivity.pref.getString("Accesstoken", ""));
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    return headers; }


            };
            requestQueue.add(adcountjsonreq);


        }
    }

    /**
     * Opens ProfileupdateFragment with the given bundle as its arguments, replacing the activity's
     * container and adding the step to the back stack. The menu passes viewchange as detection,
     * profile or merchant.
     */
    void Fragment_move(Bundle bundle) {
        Fragment Profileframent= new ProfileupdateFragment();
        Profileframent.setArguments(bundle);
        FragmentTransaction fragmentTransaction_profile=OfferActivity.fm.beginTransaction();
        fragmentTransaction_profile.replace(R.id.fragment_container,Profileframent);
        fragmentTransaction_profile.addToBackStack(null);
        fragmentTransaction_profile.commit();
    }

    /**
     * onDown returns true so later events of the same gesture reach this detector. A confirmed
     * single tap or a scroll toggles the bottom sheet between expanded and collapsed, and the
     * other callbacks only log.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d("TAG", "onDown: ");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.i("TAG", "onSingleTapConfirmed: ");
            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {

                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("TAG", "onLongPress: ");

        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {

                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            Log.d("TAG", "onFling: ");
            return true;
        }


    }


}
