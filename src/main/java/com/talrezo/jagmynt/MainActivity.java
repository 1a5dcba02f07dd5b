/*
 * Runs the app's entry screen: a ViewFlipper that switches between a sign-up form and two other
 * screens, plus dialogs for password reset, terms acceptance and filling the address from the
 * device location. onCreate loads endpoints and OAuth client values from a property set chosen by
 * ENV_file; the helper methods and both AsyncTasks read that same set again. A login runs
 * TokenGet, and a stored session runs a validation request and possibly TokenValidate. Both paths
 * end in UserID_check, which stores the user's id and name, applies coin and star settings sent by
 * the server and opens UnityPlayerActivity. Tokens and user data persist in the AppPref
 * SharedPreferences, which sign-out wipes.
 */
package com.talrezo.jagmynt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Google API client callback target. Only onConnected does any work: it reads the
 * last known location that the geocode dialog later uses.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{

    DetailsGetters ENV = new DetailsGetters();
    /**
     * Set in onCreate from ENV.get_Prod() and passed to PropertyReader.getMyProperties everywhere
     * a property set is needed. Every endpoint lookup, including those in TokenGet and
     * TokenValidate, therefore depends on onCreate having run first.
     */
    static String ENV_file;
    /**
     * Read from the User_Name preference in onCreate only to label the stored-session screen. It
     * is not written back anywhere.
     */
    String Saved_username;
    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * Username and Password are static. The login click writes them, TokenGet reads them on its
     * background thread, and UserID_check's terms dialog reads them to choose between a fresh
     * login and a token refresh. Sign-out clears the preferences but leaves these two values as
     * they were.
     */
    static String Username;
    static String Password;
    Button auth;
    /**
     * Assigned in onCreate. The field initializers of TokenValidate and TokenGet read pref the
     * moment either task is constructed, so neither task may be created before onCreate has
     * assigned it.
     */
    static SharedPreferences pref;
    /**
     * The four OAuth values are filled in onCreate from the property set. TokenValidate sends
     * CLIENT_ID, CLIENT_SECRET and REDIRECT_URI with a refresh. GRANT_TYPE is used only by
     * TokenGet's password login.
     */
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;
    private static String REDIRECT_URI;
    private static String GRANT_TYPE;
    /**
     * One object is reused for every tap on the register button. Each tap overwrites the same nine
     * keys, so no value from an earlier attempt survives in the request body.
     */
    JSONObject reistrdetails = new JSONObject();
    /**
     * The walk values start at 2, 10 and 10 and the run values at 0.0. They keep these defaults
     * until UserID_check parses the server's Walking, Coins_Generated, Star_Generated, Running,
     * Run_Coin and Run_Star fields.
     */
    static double generate_walk_time = 2;
    static double walk_time_coins = 10;
    static double walk_time_stars = 10;
    static double generate_run_time;
    static double run_time_coins;
    static double run_time_stars;
    /**
     * Set from Coin_Display and Star_Display in UserID_check. Both are forced to 5 whenever any of
     * the eight settings in that block fails to parse.
     */
    static double coins_to_display;
    static double stars_to_display;
    private ProgressBar spinner;
    /**
     * Static and 0.0 until onConnected finds a last known location. The geocode request sends
     * whatever values they hold at the moment Yes is tapped.
     */
    static double Reg_lat,Reg_long;

    private LocationManager mLocationManager;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;
    TextView Access;
    /**
     * Child 2 is shown on start and again after cancel, sign-out or a successful registration.
     * Child 1 is reached from the two sign-up links. Child 0 is shown when an access token is
     * already stored.
     */
    ViewFlipper simpleViewFlipper;
    /**
     * Starts as null and is filled only when the reply to Agreement_change arrives. The checkbox
     * listener falls back to a fixed message while it is still null or empty.
     */
    String User_agreement;



    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    public void onBackPressed()
    {
        // Sends the whole task to the background instead of finishing this activity. The screen
        // and its fields are still there when the user returns.
        moveTaskToBack(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts here, before the layout, location client and network setup below.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.viewflipper);
        // Must be set before the PropertyReader lookup a few lines down and before any helper or
        // task that builds its own PropertyReader.
        ENV_file=ENV.get_Prod();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns before the connection exists. onConnected fills Reg_lat and Reg_long
        // later, and only if a location permission is granted.
        mGoogleApiClient.connect();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //Reading Properties based on the environment type.
        PropertyReader propertyReader=new PropertyReader(MainActivity.this);
        // All endpoints and OAuth client values come from the property set chosen by ENV_file.
        final Properties properties = propertyReader.getMyProperties(ENV_file);
        CLIENT_ID = properties.getProperty ("CLIENT_ID");
        CLIENT_SECRET = properties.getProperty ("CLIENT_SECRET");
        REDIRECT_URI = properties.getProperty ("REDIRECT_URI");
        GRANT_TYPE = properties.getProperty ("GRANT_TYPE");
        // pref has to be assigned here, before the sign-out, token and user-name reads that come
        // later in this method.
        pref = getSharedPreferences("AppPref", MODE_PRIVATE);
        /**
         *  Starting up local notification on app open.
         */
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        // A local notification is posted on every onCreate, whether or not any coins exist.
        mBuilder.setSmallIcon(R.drawable.goldcoin);
        mBuilder.setContentTitle("New Coins");
        mBuilder.setContentText("You have new coins around you.Open to collect!");

        Intent resultIntent = new Intent(this, MainActivity.class);
        // Tapping the notification reopens MainActivity. Request code 0 and flags 0 mean the same
        // PendingIntent is reused on each launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 001 is an octal literal whose value is 1. Posting with the same id on every launch
        // replaces the earlier notification instead of adding another.
        int mNotificationId = 001;
        mNotificationManager.notify(mNotificationId, mBuilder.build());
        pref= getSharedPreferences("AppPref", MODE_PRIVATE);


        /*
        *    Loading spinner creation
         */
        final AlertDialog.Builder mbuilder_loading = new AlertDialog.Builder(MainActivity.this);
        // One transparent dialog is shared as a busy indicator by the password reset, geocode and
        // registration requests. Every success and error callback of those requests dismisses it
        // again.
        View mview = getLayoutInflater().inflate(R.layout.progress_spinner, null);

        mbuilder_loading.setView(mview);
        final  AlertDialog dialog_spinner =mbuilder_loading.create();
        dialog_spinner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        spinner = findViewById(R.id.progressBar1);



        //Volley queue
        final RequestQueue requestQueue = CustomVolleyRequest.getInstance(getApplicationContext()).getRequestQueue();


/*
 *  Calling reset mail if user clicks on forgot password.
 */
        TextView forgot_password = findViewById(R.id.new_forgotpass);

        // Forgot password: asks for the registration email in a dialog, then POSTs it to the
        // password_reset endpoint.
        forgot_password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final AlertDialog.Builder Alert_reset = new AlertDialog.Builder(MainActivity.this);
                Alert_reset.setTitle("Forgot your password..?");
                Alert_reset.setMessage("Please enter your email id you provided during registration process.");
                View reset =getLayoutInflater().inflate(R.layout.alert_edittextemail,null);
                final EditText resetemail = reset.findViewById(R.id.reset_email);
                Alert_reset.setView(reset);
                Alert_reset.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // The busy dialog is shown before the input dialog closes. The reset
                        // dialog's own dismiss does not affect it.
                        dialog_spinner.show();
                        dialog.dismiss();
                        RequestQueue requestQueue= CustomVolleyRequest.getInstance(MainActivity.this).getRequestQueue();
                        final JSONObject Requestmail = new JSONObject();
                        try {
                            Requestmail.put("email",resetemail.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // POST to the password_reset property with JSON headers. The body comes
                        // from the getBody override below.
                        StringRequest Resetrequest = new StringRequest(Request.Method.POST,properties.getProperty("password_reset"),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        AlertDialog.Builder reset_sucess = new AlertDialog.Builder(MainActivity.this);
                                        // Only the exact reply text OK counts as a sent mail and
                                        // opens the confirmation dialog. Any other reply, such as
                                        // a server message, is shown verbatim in a long toast.
                                        if (response.equals("OK"))
                                        {

                                            dialog_spinner.dismiss();
                                            reset_sucess.setMessage("Please check your mail for password reset information.");
                                            reset_sucess.setPositiveButton("Close", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                             AlertDialog sucess_alert = reset_sucess.create();
                                                sucess_alert.show();
                                        }
                                        else
                                        {
                                            dialog_spinner.dismiss();
                                            Toast.makeText(MainActivity.this, response, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError arg0)
                                    {
                                        // A network or HTTP error never shows the reply text, only
                                        // a fixed toast.
                                        dialog_spinner.dismiss();
                                        Log.e("Error on reset mail","Error on reset mail");
                                        Toast.makeText(MainActivity.this, "Unable to send the reset mail", Toast.LENGTH_LONG).show();
                                    }
                                })
                        {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("Accept", "application/json; charset=utf-8");
                                return headers;

                            }

                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                // String.getBytes() with no argument uses the platform default
                                // charset, which is UTF-8 on Android and so matches the declared
                                // header.
                                return Requestmail.toString().getBytes();
                            }
                        };
                        requestQueue.add(Resetrequest);


                    }
                });


                AlertDialog Reset_alert = Alert_reset.create();
                Reset_alert.show();
            }
        });




        //Flip screen on tab newlogin
        simpleViewFlipper = findViewById(R.id.flipmain);

        // set the animation type's to ViewFlipper
        simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                true));

        // Starts on child 2. The stored-token check near the end of onCreate may switch to child 0
        // before the screen is drawn.
        simpleViewFlipper.setDisplayedChild(2);
        // Handle add button click to flip to signup
        TextView signup_add = findViewById(R.id.new_add_signup);
        // Both sign-up links, this one and the text below, flip to child 1 with the same slide-in
        // animation.
        signup_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Next View of Application
                simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                        true));
                simpleViewFlipper.setDisplayedChild(1);
            }
        });
        // Handle on SIGNUP text click to flip to signup
        TextView signup = findViewById(R.id.new_signuptext);
        signup.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                // Next View of Application
                simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                        true));
                simpleViewFlipper.setDisplayedChild(1);
            }
        });
        // Handle cancel button click to flip to new main
        Button cancel = findViewById(R.id.button10);
        // Cancel on the sign-up form returns to child 2 without clearing anything already typed.
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Next View of Application
                simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                        true));
                simpleViewFlipper.setDisplayedChild(2);
            }

        });



        // Handle sign out button click to flip to new main
        TextView signout = findViewById(R.id.textView27);
        signout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Next View of Application
                // Clearing all of AppPref also removes the tokens, so the next launch starts on
                // the login screen.
                SharedPreferences.Editor edit=pref.edit();
                // clear() removes every AppPref key, including User_Name and UserID as well as the
                // tokens. apply() writes the change asynchronously.
                edit.clear().apply();
                simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                        true));
                simpleViewFlipper.setDisplayedChild(2);
            }

        });


  //Registration option
        final Button reistercoar=findViewById(R.id.button11);
        // Starts the agreement download early. The returned value is whatever User_agreement held
        // at call time, null on first launch. The checkbox dialog later reads the field, which the
        // reply may have filled by then.
        User_agreement=Agreement_change(false);
        // The button is only dimmed, not made unclickable. Until the box is checked, its click
        // handler does nothing because it tests Terms_check first.
        reistercoar.setAlpha(.5f);
        final CheckBox Terms_check = findViewById(R.id.Terms_check);
        Terms_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box opens the agreement text. Unchecking dims the button and blocks
                // it again.
                if (isChecked)
                {
                    Log.e("its", "checked");
                    AlertDialog.Builder mbuilder_terms = new AlertDialog.Builder(MainActivity.this);
                    // Covers the case where the agreement reply has not arrived yet or failed to
                    // parse.
                    if (User_agreement == null || User_agreement.equals(""))
                    {
                        User_agreement = "Accept Licence agreement";

                    }
                    mbuilder_terms.setMessage(User_agreement);
                    mbuilder_terms.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)

                        {
                            // The box is already checked at this point. setChecked(true) on a
                            // checked box does not notify the listener, so the dialog does not
                            // open a second time.
                            Terms_check.setChecked(true);
                            reistercoar.setClickable(true);
                            reistercoar.setAlpha(1f);
                            dialog.dismiss();

                        }
                    });
                    mbuilder_terms.setNegativeButton("Decline", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unchecking does fire the listener with false, so the else branch
                            // below repeats this disabling step. That is harmless.
                            Terms_check.setChecked(false);
                            reistercoar.setClickable(false);
                            reistercoar.setAlpha(.5f);
                            dialog.dismiss();

                        }
                    });

                    AlertDialog dialog = mbuilder_terms.create();
                    dialog.show();
                } else {
                    reistercoar.setClickable(false);
                    reistercoar.setAlpha(.5f);

                }
            }
        });

/**
 *   Loading country names from countries.json.
 */
        final List<String> categories = new ArrayList<String>();
        // categories holds country names in countries.json order. The country item click relies on
        // a name's position here matching its element's position in that JSON array. states is
        // refilled each time a country is chosen.
        final List<String> states = new ArrayList<String>();
        try {
            // An empty string selects countries.json. An element without a name is skipped by the
            // inner catch. If the whole file fails to parse, the list stays empty and the Country
            // field offers no suggestions.
            JSONArray counttrylist = new JSONArray(loadJSONFromAsset(""));
            for (int i = 0; i < counttrylist.length(); i++) {
                JSONObject json = null;
                try {
                    json = counttrylist.getJSONObject(i);
                    String countryname = json.getString("name");
                    categories.add(countryname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final AutoCompleteTextView Country;
        final AutoCompleteTextView State;
        Country=findViewById(R.id.Country_autoCompleteTextView);
        State=findViewById(R.id.State_autoCompleteTextView4);
        final EditText email= findViewById(R.id.editText5);
        final EditText passwordtext= findViewById(R.id.editText6);
        final EditText usernametext= findViewById(R.id.editText7);
        final EditText mobilenumber= findViewById(R.id.editText8);
        final EditText address= findViewById(R.id.editText9);
        final EditText city= findViewById(R.id.editText10);
        final EditText zipcode = findViewById(R.id.editText13);
        CardView current_location =findViewById(R.id.current_location);

        // Offers to fill address, city, state, country and zip code from the device's last known
        // position.
        current_location.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder current_loc_dialog = new AlertDialog.Builder(MainActivity.this);
                current_loc_dialog.setTitle("Get Address Of Current location");
                current_loc_dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // checkLocation only prompts the user when both providers are off. The
                        // request below is built and queued in either case, using the current
                        // Reg_lat and Reg_long.
                        checkLocation();
                        dialog_spinner.show();
                        RequestQueue requestQueue = CustomVolleyRequest.getInstance(MainActivity.this).getRequestQueue();
                        Log.e("lat and long reached",Reg_lat +"|||"+Reg_long);
                        // The query is latlng=<lat>,<long>. For example, before any fix it becomes
                        // latlng=0.0,0.0, since both statics default to zero.
                        StringRequest Geocoderequest = new StringRequest(Request.Method.GET,properties.getProperty("Geocode_URL")+"?latlng="+Reg_lat+","+Reg_long+"&key=YOUR_API_KEY",
                                new Response.Listener<String>() {
                                    // Hold the parsed parts inside this listener until they are
                                    // copied into the form fields.
                                    String City;
                                    String State_string;
                                    String Country_string;
                                    String Zipcode;
                                    String Address;
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        try {
                                            JSONObject Skeleton = new JSONObject(response);
                                            // Takes the first entry of results and its
                                            // address_components array. Components 0, 1 and 4 form
                                            // the address line, 5 is the city, 7 the state, 8 the
                                            // country and 9 the zip code. Any missing position
                                            // throws JSONException. All setText calls come after
                                            // parsing, so a failure leaves the form unchanged.
                                            JSONArray Address_components = new JSONArray(Skeleton.getString("results"));
                                            Address_components=Address_components.getJSONObject(0).getJSONArray("address_components");
                                            Log.e("final",Address_components.toString());
                                            // short_name values are joined with commas. For
                                            // example, components "12", "Main St" and "Area" give
                                            // "12,Main St,Area".
                                            Address =Address_components.getJSONObject(0).getString("short_name")+","+Address_components.getJSONObject(1).getString("short_name")+","+Address_components.getJSONObject(4).getString("short_name");
                                            City=Address_components.getJSONObject(5).getString("long_name");
                                            State_string=Address_components.getJSONObject(7).getString("long_name");
                                            Country_string=Address_components.getJSONObject(8).getString("long_name");
                                            Zipcode=Address_components.getJSONObject(9).getString("short_name");
                                            address.setText(Address);
                                            city.setText(City);
                                            State.setText(State_string);
                                            Country.setText(Country_string);
                                            zipcode.setText(Zipcode);


                                            dialog_spinner.dismiss();

                                        } catch (JSONException e) {
                                            dialog_spinner.dismiss();
                                            Toast.makeText(MainActivity.this, "Error getting Address", Toast.LENGTH_LONG).show();
                                            e.printStackTrace();

                                        }
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        dialog_spinner.dismiss();
                                        Toast.makeText(MainActivity.this, "Error getting Address", Toast.LENGTH_LONG).show();
                                        Log.e("Error on details", "Error Map details");
                                    }
                                });



                        requestQueue.add(Geocoderequest);
                    }


                });
                // Tapping No only closes the dialog, which the platform does automatically for
                // dialog buttons.
                current_loc_dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog get_loc_dialog = current_loc_dialog.create();
                get_loc_dialog.show();
            }
        });
        // When a country is picked from the suggestions, the matching state file is loaded and the
        // State field's suggestions are replaced.
        Country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                // Finds the chosen name's position in categories. A name not in the list gives -1,
                // which makes getJSONObject throw below, so states stays empty.
                int index = categories.indexOf(Country.getText().toString());
                Log.e("be care full",String.valueOf(index));
                try
                {
                    // Clears the old country's states and any typed state before loading the new
                    // list.
                    states.clear();
                    State.setText("");
                }       catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                    try
                    {
                        // Rereads countries.json and takes the filename field at the same
                        // position. loadJSONFromAsset then opens countries/<filename>.json.
                        JSONArray counttrylist = new JSONArray(loadJSONFromAsset(""));
                        String filename_state = counttrylist.getJSONObject(index).getString("filename");
                        JSONArray states_of_country = new JSONArray(loadJSONFromAsset(filename_state));
                        Log.e("states of country",states_of_country.toString());
                        for (int i = 0; i < states_of_country.length(); i++) {
                            try {
                                String State_name = states_of_country.getJSONObject(i).getString("name");
                                states.add(State_name);
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e2)
                    {
                        e2.printStackTrace();
                    }
                // A new adapter is built over the refreshed list on every selection. A threshold
                // of 1 starts suggestions after the first typed character.
                ArrayAdapter<String> State_adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, states);
                State.setThreshold(1);
                State.setAdapter(State_adapter);
            }
        });
        // Country suggestions come from the categories list built above. They also appear after
        // one character.
        ArrayAdapter<String> Country_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories);
        Country.setThreshold(1);
        Country.setAdapter(Country_Adapter);


        reistercoar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the terms box is unchecked does nothing at all, not even an error
                // message.
                if (Terms_check.isChecked()) {
                    try {
                        dialog_spinner.show();
                        // put overwrites these keys in the reused reistrdetails object. The values
                        // are read again at send time by getBody.
                        reistrdetails.put("email", email.getText().toString());
                        reistrdetails.put("password", passwordtext.getText().toString());
                        reistrdetails.put("username", usernametext.getText().toString());
                        reistrdetails.put("mobile", mobilenumber.getText().toString());
                        reistrdetails.put("address", address.getText().toString());
                        reistrdetails.put("city", city.getText().toString());
                        reistrdetails.put("state", State.getText().toString());
                        reistrdetails.put("country", Country.getText().toString());
                        reistrdetails.put("zipcode", zipcode.getText().toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    /**
                     *  Registration call
                     */

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, properties.getProperty("User_register"),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response /** Response from webserver.*/) {


                                    Log.e("dum dum dum", response);

                                    dialog_spinner.dismiss();
                                    // A two-character reply, for example OK, takes the success
                                    // branch. Any other reply is parsed as a JSON array of
                                    // objects, each mapping a field name to its error message.
                                    if (response != "OK" && response.length() != 2) {
                                        JSONArray unvaliddetais = null;
                                        try {
                                            unvaliddetais = new JSONArray(response);

                                            for (int i = 0; i < unvaliddetais.length(); i++) {
                                                JSONObject json = null;
                                                try {
                                                    json = unvaliddetais.getJSONObject(i);
                                                    // Each field key is optional. A missing key makes
                                                    // getString throw, the empty catch skips that field,
                                                    // and only fields the server named get an error and
                                                    // are cleared.
                                                    try {
                                                        email.setError(json.getString("email"));
                                                        email.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        passwordtext.setError(json.getString("password"));
                                                        passwordtext.setText("");
                                                    } catch (Exception e) {
                                                    }

                                                    try {
                                                        usernametext.setError(json.getString("username"));
                                                        usernametext.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        mobilenumber.setError(json.getString("mobile"));
                                                        mobilenumber.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        address.setError(json.getString("address"));
                                                        address.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        city.setError(json.getString("city"));
                                                        city.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        State.setError(json.getString("state"));
                                                        State.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        Country.setError(json.getString("country"));
                                                        Country.setText("");
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        zipcode.setError(json.getString("zipcode"));
                                                        zipcode.setText("");
                                                    } catch (Exception e) {
                                                    }

                                                    // One red snackbar is shown for each element of the
                                                    // error array.
                                                    Snackbar snackbar = Snackbar.make(simpleViewFlipper, "Invalid details", Snackbar.LENGTH_SHORT);
                                                    View snackBarView = snackbar.getView();
                                                    snackBarView.setBackgroundColor(getResources().getColor(R.color.Red));
                                                    snackbar.show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        } catch (JSONException e) {
                                            // A reply that is not a JSON array is shown as-is in a
                                            // red snackbar.
                                            dialog_spinner.dismiss();
                                            Snackbar snackbar = Snackbar.make(simpleViewFlipper, response, Snackbar.LENGTH_SHORT);
                                            View snackBarView = snackbar.getView();
                                            snackBarView.setBackgroundColor(getResources().getColor(R.color.Red));
                                            snackbar.show();
                                            e.printStackTrace();
                                        }

                                    }
                                    else
                                        {
                                        // Passing 0 makes Device_details leave Userid out of the
                                        // device record. Only the email links it to the new
                                        // account.
                                        Device_details(email.getText().toString(), 0);
                                        dialog_spinner.dismiss();
                                        final AlertDialog.Builder Alert_registration = new AlertDialog.Builder(MainActivity.this);
                                        Alert_registration.setTitle("Registered Sucessfully!");
                                        Alert_registration.setMessage("Please check your mail for account activation link.");
                                        Alert_registration.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                         AlertDialog dialog_Registration = Alert_registration.create();
                                        dialog_Registration.show();
                                        simpleViewFlipper.setAnimation(AnimationUtils.makeInAnimation(getBaseContext(),
                                                true));
                                        // Returns to child 2 after the activation dialog opens.
                                        // The sign-up fields keep their text.
                                        simpleViewFlipper.setDisplayedChild(2);
                                    }

                                }
                            },

                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dialog_spinner.dismiss();
                                    Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                }
                            }) {


                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            headers.put("Accept", "application/json; charset=utf-8");
                            return headers;

                        }
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            return reistrdetails.toString().getBytes();
                        }
                    };
                    // POST to the User_register property. Both callbacks dismiss the shared busy
                    // dialog.
                    requestQueue.add(stringRequest);

                }

            }
        });
/**
 * Check SharedPrefs if user already logged in with same account.
 */
        final String accesstok= pref.getString("Accesstoken", "");
        // The stored access token is read only once here, to pick the first screen. The auth
        // button reads it again when tapped.
        auth=findViewById(R.id.button4);
        TextView login_text = findViewById(R.id.login_text);
        login_text.setText("Already logged in");
        try
        {
            // getString with a default returns "" when the key is absent. A stored value of
            // "undefined" is also treated as no name.
            Saved_username = pref.getString("User_Name","");
            Log.e("BOMGLD",Saved_username);
            if (!Saved_username.isEmpty() && !Saved_username.equals("undefined"))
            {
                login_text.setText("Logged in as "+Saved_username);
            }

        }catch (Exception e)
        {

        }
        if(!accesstok.isEmpty())
        {
            // Any non-empty stored access token shows child 0, even before it is validated.
            simpleViewFlipper.setDisplayedChild(0);
        }

        final EditText usenameview = findViewById(R.id.new_username);
        final EditText Passwordview = findViewById(R.id.new_password);
        final Button login = findViewById(R.id.new_log_main);

        // Login click: checks both fields, then runs TokenGet with the static Username and
        // Password.
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Username = usenameview.getText().toString();
                Password = Passwordview.getText().toString();
                Log.e("username",Username);
                // getText().toString() never returns null, so only the empty check matters. If the
                // username is empty but the password is not, the else branch runs, but the inner
                // test stops the login.
                if(Username==null||Username.equals(""))
                {
                    usenameview.setError("Username is empty");
                }
                if(Password==null||Password.equals(""))
                {
                    Passwordview.setError("Password is empty");
                }
                else
                    {
                    if(!Username.equals("")&&!Password.equals(""))
                    {
                        // TokenGet reads the statics set just above on its background thread, so
                        // they must be assigned before execute().
                        new TokenGet().execute();
                    }
                }

            }
        });


        // Stored-session button: validates the saved access token, then either checks the user or
        // refreshes the token.
        auth.setOnClickListener(new View.OnClickListener() {
            Dialog auth_dialog;
            @Override
            public void onClick(View arg0)
            {
                // Reread at click time because TokenGet or TokenValidate may have stored a new
                // token after onCreate ran. An empty token makes the tap do nothing.
                final String accesstok= pref.getString("Accesstoken", "");
                if(!accesstok.isEmpty())
                {
                    if(!accesstok.isEmpty()) {

                        // This dialog goes to UserID_check, which dismisses it when it opens
                        // UnityPlayerActivity. The refresh path and the error path dismiss it here
                        // instead.
                        final ProgressDialog pDialog = new ProgressDialog(MainActivity.this);
                        pDialog.setMessage("Connecting TO Nimbus identity ...");
                        pDialog.setIndeterminate(false);
                        pDialog.setCancelable(true);
                        pDialog.show();
                        final String Accesstoken = pref.getString("Accesstoken", "");
                        // GET to TOKenvalidation_URL with the stored token as a Bearer
                        // Authorization header.
                        StringRequest Validaterequest = new StringRequest(Request.Method.GET, properties.getProperty("TOKenvalidation_URL"),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.e("-->REsponse json review", response);
                                        int len = response.length();

                                        // A reply of length 2, for example OK, means the token is
                                        // accepted and the stored token reply is checked. Any
                                        // other reply starts TokenValidate, which saves the new
                                        // tokens and runs UserID_check itself.
                                        if (response != "OK" && len != 2) {
                                            new TokenValidate().execute();
                                            pDialog.dismiss();
                                        } else {
                                            JSONObject json = null;
                                            try {
                                                String Tok_det = pref.getString("Tokeninfo", "");
                                                // Tokeninfo is the full token response saved by the
                                                // login (TokenGet) or the last refresh (TokenValidate).
                                                // If it is missing or not JSON, the user check is skipped.
                                                json = new JSONObject(Tok_det);
                                                UserID_check(json, pDialog);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        Log.e("Volley", "Error");
                                        pDialog.dismiss();
                                        Toast.makeText(MainActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                                    }
                                }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("fbid", "YOUR_FBID");
                                headers.put("Authorization", "Bearer " + Accesstoken);
                                return headers;
                            }

                            @Override
                            public String getBodyContentType() {
                                // Declares a JSON body type, although this GET sends no body.
                                return "application/json; charset=utf-8";
                            }
                        };
                        requestQueue.add(Validaterequest);
                    }
                }

            }
        });
    }

    /**
     * Runs once the client connects. It reads only the cached last location, with no fresh fix.
     * Either location permission is enough. Without one, Reg_lat and Reg_long keep their old
     * values.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Get last known recent location.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED ) {

            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Note that this can be NULL if last location isn't already known.
            if (mLocation != null)
            {
                Reg_long= mLocation.getLongitude();
                Reg_lat= mLocation.getLatitude();
                Log.e("location of all",String.valueOf(Reg_lat));

            }
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Empty. In this class the coordinates come only from getLastLocation in onConnected.
     */
    @Override
    public void onLocationChanged(Location location)
    {
    }
    /**
     * Stores the manager in the locationManager field. Returns true when either the GPS or the
     * network provider is enabled.
     */
    private boolean isLocationEnabled()
    {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Prompts only when location is off, then queries the providers again instead of reusing the
     * first result.
     */
    private boolean checkLocation() {
        if(!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }

    /**
     * Builds a support-library dialog whose positive button opens the system location settings.
     * Cancel only closes it.
     */
    private void showAlert() {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Opens the location settings screen. Nothing in this activity reruns when
                        // the user comes back.
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt)
                    {

                    }
                });
        dialog.show();
    }

    /**
     * Sends the device details to the server.
     */
    void Device_details(String email,int Userid)
    {
        final RequestQueue requestQueue=CustomVolleyRequest.getInstance(this).getRequestQueue();

        final JSONObject PhoneObject = new JSONObject();
        // 0 means no id: registration passes 0, and UserID_check passes the server's User_id when
        // it reports a new device.
        if(Userid!=0)
        {
            try
            {
                PhoneObject.put("Userid",Userid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The email is always sent and the rest are Build constants. For example, base is
            // SDK_INT as text, such as "28".
            PhoneObject.put("email",email);
            PhoneObject.put("model", Build.MODEL);
            PhoneObject.put("phoneid", Build.ID);
            PhoneObject.put("manufacture", Build.MANUFACTURER);
            PhoneObject.put("brand", Build.BRAND);
            PhoneObject.put("type", Build.TYPE);
            PhoneObject.put("user", Build.USER);
            PhoneObject.put("base", String.valueOf(Build.VERSION.SDK_INT));
            PhoneObject.put("incremental", Build.VERSION.INCREMENTAL);
            PhoneObject.put("board", Build.BOARD);
            PhoneObject.put("brand", Build.BRAND);
            PhoneObject.put("host", Build.HOST);
            PhoneObject.put("fingerprint", Build.FINGERPRINT);
            PhoneObject.put("versioncode", Build.VERSION.RELEASE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("phonewwww",PhoneObject.toString());
        PropertyReader propertyReader=new PropertyReader(getApplicationContext());
        // The property set is read again here from ENV_file, so this method works independently of
        // onCreate's local properties.
        Properties properties=propertyReader.getMyProperties(ENV_file);


        StringRequest Devicerequest = new StringRequest(Request.Method.POST, properties.getProperty("User_infourl"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        // The reply is parsed only to log it. A non-JSON reply just prints a stack
                        // trace, and nothing is stored either way.
                        JSONObject Device_reply = null;
                        try {
                            Device_reply = new JSONObject(response);
                            Log.e("doomed",response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.e("Error on details update", "Error Device details");
                    }
                })
        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json; charset=utf-8");
                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                return PhoneObject.toString().getBytes();
            }
        };
        requestQueue.add(Devicerequest);
    }

    /**
     * Queues a GET for the User_agreement endpoint and returns the User_agreement field
     * immediately. The reply fills that field for later callers.
     */
    String Agreement_change(Boolean Agreement_change)
    {
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getApplicationContext()).getRequestQueue();
        PropertyReader propertyReader=new PropertyReader(MainActivity.this);
        final Properties properties = propertyReader.getMyProperties(ENV_file);
        if(Agreement_change)
        {

        }

        StringRequest Agreementrequest = new StringRequest(Request.Method.GET, properties.getProperty("User_agreement"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject Agreement_reply = new JSONObject(response);
                            // The reply must carry a User_Agreement key. Without it, the field
                            // keeps its previous value.
                            User_agreement = Agreement_reply.getString("User_Agreement");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.e("Volley", "Error");
                    }
                });
        requestQueue.add(Agreementrequest);
        // Volley delivers the reply later on the main thread, so this returns the text from any
        // earlier reply, or null if none has arrived.
        return User_agreement;
    }
    /**
     * Fetches the user record with the access token from json. It routes to the terms dialog, a
     * token refresh, or storing the user and opening UnityPlayerActivity. PDialog is dismissed
     * only on paths that open that activity.
     */
    void UserID_check(final JSONObject json, final ProgressDialog PDialog) {
        final RequestQueue requestQueue = CustomVolleyRequest.getInstance(getApplicationContext()).getRequestQueue();
        PropertyReader propertyReader=new PropertyReader(MainActivity.this);
        final Properties properties = propertyReader.getMyProperties(ENV_file);
        StringRequest Userrequest = new StringRequest(Request.Method.GET, properties.getProperty("USErid_URL"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("-->REsponse jedi Validate json", response);

                        try {
                            // The reply comes in two shapes. One has an Info key, meaning terms
                            // must be accepted or the token must be refreshed. The other is a user
                            // record. A record without Info makes getString throw, and the catch
                            // below handles it.
                            final JSONObject User_record = new JSONObject(response);
                            try {
                                String Invalid_token = User_record.getString("Info");
                                // Only this exact text, after trimming, opens the terms dialog.
                                // Any other Info text starts a token refresh.
                                if (Invalid_token.trim().equals("Need to accept Terms and Condition")) {
                                    Log.e("equals", "at the moment");
                                    // Uses the agreement text already cached. This call only
                                    // queues a new download for later.
                                    String Agreement = Agreement_change(false);
                                    AlertDialog.Builder New_agreement_builder = new AlertDialog.Builder(MainActivity.this);
                                    New_agreement_builder.setTitle("Terms and conditions");
                                    New_agreement_builder.setMessage(Agreement);
                                    New_agreement_builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            /**
                                             * Send the device details and request a new token.
                                             */
                                            // Accept re-sends device details and repeats the
                                            // password login with the static Username and
                                            // Password. After a restart the stored login has
                                            // neither, so its name is sent and the token is
                                            // refreshed instead.
                                            Device_details(Username != null ? Username : pref.getString("User_Name", ""), 0) ;
                                            if (Password != null) {
                                                new TokenGet().execute();
                                            } else {
                                                new TokenValidate().execute();
                                            }

                                        }
                                    });
                                    New_agreement_builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });

                                    New_agreement_builder.create().show();


                                } else {
                                    // TokenValidate saves the new tokens and calls UserID_check
                                    // again with the new reply.
                                    new TokenValidate().execute();
                                }
                            } catch (Exception e) {
                                // This block is the normal user-record path, reached because the
                                // record has no Info key. A missing User_id throws JSONException
                                // to the outer catch, and nothing more is stored.
                                SharedPreferences.Editor edit = pref.edit();
                                final int User_id = Integer.parseInt(User_record.getString("User_id"));

                                // User_Name is optional. Without it, the previously stored name
                                // stays.
                                try {
                                    String User_Name = User_record.getString("User_Name");
                                    edit.putString("User_Name", User_Name);
                                    edit.apply();
                                } catch (JSONException Invalid_User) {

                                }
                                // The id is saved as text, and User_id keeps the parsed int for
                                // the accept URL and the device record.
                                edit.putString("UserID", User_record.getString("User_id"));
                                edit.apply();
                                String Terms_and_condition = User_record.getString("Terms_Update_Available");
                                // Only the text N skips the terms dialog. Any other value, such as
                                // Y, asks the user to accept first.
                                if (Terms_and_condition.equals("N")) {
                                    Intent screenIntent = new Intent(MainActivity.this, UnityPlayerActivity.class);
                                    startActivity(screenIntent);
                                    PDialog.dismiss();
                                } else {
                                    String Agreement = Agreement_change(false);
                                    AlertDialog.Builder New_agreement_builder = new AlertDialog.Builder(MainActivity.this);
                                    New_agreement_builder.setTitle("Terms and conditions");
                                    New_agreement_builder.setMessage(Agreement);

                                    New_agreement_builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            final RequestQueue requestQueue = CustomVolleyRequest.getInstance(MainActivity.this.getApplicationContext()).getRequestQueue();
                                            // The id is appended directly to the Accept_agreement
                                            // property. For example, User_id 42 makes the URL end
                                            // in 42. The stored access token goes in an
                                            // accesstoken header.
                                            StringRequest Acceptrequest = new StringRequest(Request.Method.GET, properties.getProperty("Accept_agreement") + User_id,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            Log.e("accepted agrement", response);
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError arg0) {
                                                            Log.e("Error  update accept agreement", "acceptlicence");


                                                        }
                                                    }) {
                                                @Override
                                                public Map<String, String> getHeaders() throws AuthFailureError {
                                                    HashMap<String, String> headers = new HashMap<String, String>();
                                                    headers.put("Content-Type", "application/json; charset=utf-8");
                                                    headers.put("Accept", "application/json; charset=utf-8");
                                                    headers.put("accesstoken", pref.getString("Accesstoken", ""));
                                                    return headers;
                                                }
                                            };
                                            requestQueue.add(Acceptrequest);
                                            // UnityPlayerActivity starts at once, without waiting
                                            // for the accept reply, which is only logged.
                                            Intent screenIntent = new Intent(MainActivity.this, UnityPlayerActivity.class);
                                            startActivity(screenIntent);
                                            PDialog.dismiss();

                                        }
                                    });
                                    New_agreement_builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    });

                                    New_agreement_builder.create().show();

                                }

                                // Device is optional. When it equals Newdevice, the device record
                                // is sent with the static Username and the user's id.
                                try {
                                    String Device_new = User_record.getString("Device");
                                    if (Device_new.equals("Newdevice")) {
                                        Log.e("jedi reached new device", "new device jedi");
                                        Device_details(Username, Integer.parseInt(User_record.getString("User_id")));

                                    }
                                } catch (JSONException newdevice) {
                                    newdevice.printStackTrace();
                                }
                                // Each value must parse as a double. On the first failure, the
                                // rest keep their old values and both display values become 5. For
                                // example, if Walking is missing, Coin_Display and Star_Display
                                // were already parsed but are reset to 5, and the walk and run
                                // values stay at their defaults.
                                try {
                                    coins_to_display = Double.parseDouble(User_record.getString("Coin_Display"));
                                    stars_to_display = Double.parseDouble(User_record.getString("Star_Display"));
                                    generate_walk_time = Double.parseDouble(User_record.getString("Walking"));
                                    walk_time_coins = Double.parseDouble(User_record.getString("Coins_Generated"));
                                    walk_time_stars = Double.parseDouble(User_record.getString("Star_Generated"));
                                    generate_run_time = Double.parseDouble(User_record.getString("Running"));
                                    run_time_coins = Double.parseDouble(User_record.getString("Run_Coin"));
                                    run_time_stars = Double.parseDouble(User_record.getString("Run_Star"));
                                }
                                catch (Exception e2)
                                {
                                    coins_to_display = 5;
                                    stars_to_display = 5;
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }



                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Log.e("Volley", "Error on user id method");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // json is whichever token reply the caller passed: a fresh TokenGet or
                // TokenValidate result, or the stored Tokeninfo. Without access_token, none of the
                // three headers is added.
                try {
                    String accesstok = json.getString("access_token");
                    headers.put("accesstoken", accesstok);
                    headers.put("model", Build.MODEL);
                    headers.put("manufacture", Build.MANUFACTURER);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return headers;

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(Userrequest);
    }

    /**
     * Async Task to get a new access token with the refresh token.
     */
    private class TokenValidate extends AsyncTask<String, String, JSONObject>
    {

        /**
         * These initializers run when new TokenValidate() is called. They capture the tokens
         * stored at that moment, for example the refresh token saved by the last login.
         */
        final String Accesstoken = pref.getString("Accesstoken", "");
        final String Refreshtoken = pref.getString("Refreshtoken","");
        private ProgressDialog pDialog;
        PropertyReader propertyReader=new PropertyReader(MainActivity.this.getApplicationContext());
        final Properties properties=propertyReader.getMyProperties(ENV_file);
        String Code;

        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Connecting TO Nimbus identity ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            Code=pref.getString("Code","");
            pDialog.show();
        }

        protected JSONObject doInBackground(String... args) {
            GetAccessToken jParser = new GetAccessToken();
           // Runs off the main thread. It sends the stored refresh token with the client values
           // and the grant type refresh_token to TOKEN_URL. A null result is treated as a network
           // error in onPostExecute.
           JSONObject json = jParser.gettoken(properties.getProperty("TOKEN_URL"), Refreshtoken, CLIENT_ID,CLIENT_SECRET,REDIRECT_URI,"refresh_token");

        return json;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            // The dialog is dismissed before UserID_check runs, so that method's later dismiss
            // acts on a closed dialog.
            pDialog.dismiss();
            if(json!=null) {

                final RequestQueue requestQueue = CustomVolleyRequest.getInstance(MainActivity.this.getApplicationContext()).getRequestQueue();
                try {
                    // All three keys are required. If any is missing, getString throws, nothing is
                    // saved, and the label is not changed.
                    String tok = json.getString("access_token");
                    String Expires = json.getString("accessTokenExpiresAt");
                    String refresh = json.getString("refresh_token");
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("Accesstoken",tok);
                    edit.putString("Refreshtoken", refresh);
                    edit.putString("Tokeninfo", json.toString());
                    edit.apply();

                    // An empty token skips the user check, yet the button still reads
                    // Authenticated.
                    if (!tok.isEmpty())
                    {
                        UserID_check(json,pDialog);
                    }
                    auth.setText("Authenticated");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(MainActivity.this.getApplicationContext(),"Network Error",Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
            }
        }
    }
    /**
     * Logs in with the static Username and Password, saves the token reply, and then checks the
     * user.
     */
    private class TokenGet extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog pDialog;
        final RequestQueue requestQueue = CustomVolleyRequest.getInstance(MainActivity.this.getApplicationContext()).getRequestQueue();
        PropertyReader propertyReader=new PropertyReader(MainActivity.this.getApplicationContext());
        final Properties properties=propertyReader.getMyProperties(ENV_file);
        /**
         * The editor is created when the task is constructed, from the pref that onCreate
         * assigned.
         */
        SharedPreferences.Editor edit = pref.edit();

        protected void onPreExecute() {
            super.onPreExecute();


            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Connecting to Nimbus identity ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected JSONObject doInBackground(String... args) {
            GetAccessToken jParser = new GetAccessToken();
            // Password grant: sends the static credentials, GRANT_TYPE and the
            // Authorization_ENCODE property to TOKEN_URL off the main thread.
            JSONObject json = jParser.gettokennew(properties.getProperty("TOKEN_URL"), Username,Password,GRANT_TYPE,properties.getProperty("Authorization_ENCODE"));
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            if (json != null)
            {
                    try
                    {
                        pDialog.dismiss();
                        // A reply with a msg key shows that text in red. Without the key, the
                        // exception is only printed. The same holds for message just below.
                        final String response = json.getString("msg");
                        Snackbar snackbar = Snackbar.make(simpleViewFlipper, response, Snackbar.LENGTH_SHORT);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(getResources().getColor(R.color.Red));
                        snackbar.show();
                    }
                catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        pDialog.dismiss();
                        // A message key shows a fixed retry prompt instead of the server's text. A
                        // reply with both keys shows two snackbars in turn.
                        final String invalid_user = json.getString("message");
                        Log.e("lljbjbj","ccc");
                        Snackbar snackbar = Snackbar.make(simpleViewFlipper,"Please check your details and try again.", Snackbar.LENGTH_SHORT);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(getResources().getColor(R.color.Red));
                        snackbar.show();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                // UserID_check is queued before the tokens are saved, which works because it reads
                // access_token from json itself. If any of the three token fields is missing,
                // getString throws: nothing is saved and there is no user check.
                try {
                    // Only a reply carrying access_token, accessTokenExpiresAt and refresh_token
                    // reaches UserID_check and saves anything.
                    Log.e("jedi will woin",properties.getProperty("USErid_URL"));
                    String tok = json.getString("access_token");
                    String Expires = json.getString("accessTokenExpiresAt");
                    String refresh = json.getString("refresh_token");
                    UserID_check(json,pDialog);
                    // These writes replace the session that the stored-session button and
                    // TokenValidate read later.
                    edit.putString("Accesstoken", tok);
                    edit.putString("Refreshtoken", refresh);
                    edit.putString("Tokeninfo", json.toString());
                    edit.apply();
                } catch (JSONException e)
                {
                    pDialog.dismiss();

                    e.printStackTrace();
                }
            }
            else {
                // A null result is shown as a network error. The password and username fields keep
                // their text for a retry.
                Toast.makeText(MainActivity.this.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
            }
        }


    }
    /**
     * Reads a bundled asset as a UTF-8 string: countries.json for an empty argument, otherwise
     * countries/<name>.json. For example, "xyz" opens countries/xyz.json.
     */
    public String loadJSONFromAsset(String state)
    {

        String json = null;
        try
        {
            InputStream is;
            if(state.equals(""))
            {
                is = getAssets().open("countries.json");
            }
            else
            {
                is = getAssets().open("countries/"+state+".json");
            }

            // The buffer is sized from available() and filled by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // A missing asset returns null, and the JSON parsing in the callers' try blocks then
            // fails.
            return null;
        }
        return json;
    }

    /**
     * Throws on purpose to test crash reporting. The View parameter matches the signature a layout
     * onClick attribute requires.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }
}
