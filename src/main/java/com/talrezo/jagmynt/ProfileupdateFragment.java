/*
 * Builds one of three screens inside OfferActivity, picked by the "viewchange" argument: a profile
 * editor, an activity-detection switch, or a merchant request form. The profile and merchant
 * screens read endpoint URLs from a properties set and the access token from MainActivity.pref,
 * then send Volley requests on the app's shared queue. The profile editor loads the user's details
 * with a GET, and on submit posts them to two services and waits for both replies. That wait uses
 * profile_spinner, profile_result, profile_replies and profile_failed, which the click handler and
 * profile_reply share. The detection switch stores its state in preferences and asks the host
 * activity to start or stop updates, and every screen returns to a fresh ListOfadsFragment through
 * OfferActivity.fm.
 */
package com.talrezo.jagmynt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileupdateFragment extends Fragment {
    /**
     * The inflated root is kept as a field because listeners and the shared back arrow use it
     * after inflation.
     */
    View proview;
    Switch activityswitch;
    /**
     * The profile update's spinner and result dialog, and the replies of its two services so far:
     * the result shows once both have replied.
     */
    AlertDialog profile_spinner, profile_result;
    /**
     * Each update click resets this to 0, and profile_reply acts when the count reaches exactly 2.
     */
    int profile_replies;
    /**
     * Once either reply fails this stays true, until the next update click clears it.
     */
    boolean profile_failed;

    @Override

    public void onPause() {
        super.onPause();
    }

    @Override

    public void onResume() {
        super.onResume();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must be set; the value picks which of the three layouts below is inflated.
        String viewchange = getArguments().getString("viewchange");
        // A single spinner dialog serves the profile load and the submits of whichever screen is
        // built. Its window is transparent so that only its layout shows.
        AlertDialog.Builder mbuilder_loading = new AlertDialog.Builder(getActivity());
        final View mview = getLayoutInflater().inflate(R.layout.progress_spinner, null);
        mbuilder_loading.setView(mview);
        final AlertDialog dialog_spinner = mbuilder_loading.create();
        dialog_spinner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        PropertyReader propertyReader=new PropertyReader(getActivity());
        // All endpoint URLs come from this properties set, chosen by MainActivity.ENV_file.
        final Properties properties=propertyReader.getMyProperties(MainActivity.ENV_file);
        if ("profile".equals(viewchange))
        {
            dialog_spinner.show();
            // The spinner is already up and stays until the profile GET returns.
            proview = inflater.inflate(R.layout.profiledetails, container, false);
            Button Update_close = proview.findViewById(R.id.profile_button10);
            Update_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Same exit as the back arrow below: a new ListOfadsFragment replaces this
                    // screen through the manager OfferActivity stored.
                    FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                    ListOfadsFragment fragment1 = new ListOfadsFragment();
                    fragmentTransaction.replace(R.id.fragment_container, fragment1);
                    fragmentTransaction.commit();
                }
            });

            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
            final LinearLayout profile_update = proview.findViewById(R.id.Profile_update);
            // The editable section stays hidden until the GET has filled every field, so no update
            // can be sent from a blank form.
            profile_update.setVisibility(View.GONE);
            final EditText email = proview.findViewById(R.id.profile_editText5);
            final EditText username = proview.findViewById(R.id.profile_editText198);
            final EditText mobilenumber = proview.findViewById(R.id.profile_editText8);
            final EditText address = proview.findViewById(R.id.profile_editText9);
            final EditText city = proview.findViewById(R.id.profile_editText10);
            final EditText state = proview.findViewById(R.id.profile_editText11);
            final EditText country = proview.findViewById(R.id.profile_editText12);
            final EditText zipcode = proview.findViewById(R.id.profile_editText13);

            // Loads the current profile, sending the stored token as a Bearer Authorization
            // header.
            StringRequest Profilerequest = new StringRequest(Request.Method.GET, properties.getProperty("User_progileURL"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            try {
                                // Each getString throws on a missing key. An incomplete reply
                                // therefore fills only the fields before that key, leaves the
                                // section hidden and the spinner showing, and only prints a stack
                                // trace.
                                JSONObject Profile_details = new JSONObject(response);
                                email.setText(Profile_details.getString("email"));
                                // Email is shown but locked, yet its text still goes into both
                                // update bodies.
                                email.setEnabled(false);
                                username.setText(Profile_details.getString("username"));
                                mobilenumber.setText(Profile_details.getString("mobile"));
                                address.setText(Profile_details.getString("address"));
                                city.setText(Profile_details.getString("city"));
                                state.setText(Profile_details.getString("state"));
                                country.setText(Profile_details.getString("country"));
                                zipcode.setText(Profile_details.getString("zipcode"));
                                profile_update.setVisibility(View.VISIBLE);

                                Log.e("response", response);
                                dialog_spinner.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    Log.e("Error on profileview update" ,"Error on details update");
                    dialog_spinner.dismiss();
                    Toast.makeText(proview.getContext(), "Unable to load profile", Toast.LENGTH_LONG).show();

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The token is read when Volley asks for headers, so a token stored after the
                    // request was built is still used.
                    headers.put("Authorization", "Bearer " + MainActivity.pref.getString("Accesstoken", ""));
                    return headers;
                }
            };

            requestQueue.add(Profilerequest);
            Button update_details=proview.findViewById(R.id.update_userdetails);
            update_details.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_spinner.show();
                            JSONObject Updated_userdetails = new JSONObject();
                            try {

                                // The first service receives every field, mobile included, as the
                                // text typed.
                                Updated_userdetails.put("email", email.getText().toString());
                                Updated_userdetails.put("username", username.getText().toString());
                                Updated_userdetails.put("mobile", mobilenumber.getText().toString());
                                Updated_userdetails.put("address", address.getText().toString());
                                Updated_userdetails.put("city", city.getText().toString());
                                Updated_userdetails.put("state", state.getText().toString());
                                Updated_userdetails.put("country", country.getText().toString());
                                Updated_userdetails.put("zipcode", zipcode.getText().toString());
                                // Shared state is reset before either request is queued, so
                                // profile_reply counts this click's replies from zero.
                                profile_spinner = dialog_spinner;
                                profile_replies = 0;
                                profile_failed = false;
                                // true selects the Bearer header for the first service.
                                updateprofile_details(Updated_userdetails,properties.getProperty("Profile_update_identitiy"),true);
                                // The second service expects the mobile number as a number
                                JSONObject Starks = new JSONObject(Updated_userdetails.toString());
                                // Starks is a separate object rebuilt from the serialized first
                                // one, so putting a Double into it leaves the first request's body
                                // unchanged. That body is serialized later in getBody. A whole
                                // double is written without a fraction, so "0123" goes out as 123.
                                // A blank or non-numeric mobile goes out as typed.
                                try {
                                    Double mobilenum = Double.parseDouble(mobilenumber.getText().toString());
                                    Starks.put("mobile", mobilenum);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // false selects the plain accesstoken header for the second
                                // service.
                                updateprofile_details(Starks,properties.getProperty("Profile_update_starks"),false);
                                // Both requests have only been queued at this point, so the
                                // spinner stays and profile_reply shows the result once both
                                // services have replied.
                                AlertDialog.Builder update_alert = new AlertDialog.Builder(getActivity());
                                // The success text is the default, and profile_reply replaces it
                                // if either service failed. A new dialog is built on each click,
                                // so an earlier failure message does not carry over.
                                update_alert.setMessage("Profile updated sucessfully");
                                update_alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                // profile_reply shows this dialog on the second reply, so it must
                                // be assigned by then.
                                profile_result = update_alert.create();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

        }
        else if ("detection".equals(viewchange))
        {
               proview= inflater.inflate(R.layout.activityrdeatection, container, false);
                activityswitch =proview.findViewById(R.id.switch1);
                // This is read before the saved state is applied, so the logs below report the
                // layout's initial checked value, not the stored one.
                Boolean switchState = activityswitch.isChecked();
            try {
                // The saved state is restored before the listener is attached, so this setChecked
                // neither writes preferences nor starts or stops updates. Any exception leaves the
                // layout's default.
                if (getactivitydetection())
                {
                    activityswitch.setChecked(true);
                }
                else {
                    activityswitch.setChecked(false);
                }
            }
            catch(Exception e)
            {

            }
                activityswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The new state is saved first, then the host is asked to start or stop
                        // updates; the cast needs the host to be an OfferActivity.
                        if (isChecked) {
                            Log.e("state on","is checked");
                            setactivitydetection(true);
                            ((OfferActivity)getActivity()).requestActivityUpdatesButtonHandler();
                        } else {
                            setactivitydetection(false);
                            ((OfferActivity)getActivity()).removeActivityUpdatesButtonHandler();
                            Log.e("state  of","non checked");
                        }
                    }
                });
                Log.e("state", switchState.toString());

                if (switchState) {
                    Log.e("state on",switchState.toString());

                } else {
                    Log.e("state  of",switchState.toString());

                }

        }
        else if ("merchant".equals(viewchange))
        {
            proview=inflater.inflate(R.layout.merchant_frag, container, false);
            Button Merchant_close=proview.findViewById(R.id.merchant_cancel);
            Button merchantok=proview.findViewById(R.id.mrechant_ok);
            final EditText Merchant_email=proview.findViewById(R.id.Merchant_email);
            final EditText Merchant_name=proview.findViewById(R.id.Merchant_name);
            final EditText Merchant_Phone=proview.findViewById(R.id.Merchant_phone);
            final EditText Merchant_city=proview.findViewById(R.id.Merchant_city);
            final EditText Merchant_state=proview.findViewById(R.id.Merchant_state);
            merchantok.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
                            final JSONObject User_merchant=new JSONObject();
                            String merchantname=Merchant_name.getText().toString();
                            String email_merchant=Merchant_email.getText().toString();
                            // Both empty fields are flagged at once, and the request goes out only
                            // when name and email are both non-empty. Phone, city and state may be
                            // blank.
                            if (merchantname.isEmpty() || merchantname==null)
                            {
                                Merchant_name.setError("Name cannot be empty");
                            }
                            if (email_merchant.isEmpty() || email_merchant==null)
                            {
                                Merchant_email.setError("Email cannot be empty");
                            }
                            if (!merchantname.isEmpty() && !email_merchant.isEmpty())
                            {
                                dialog_spinner.show();
                                try {
                                    // userid is sent as an int parsed from the stored UserID
                                    // string.
                                    User_merchant.put("userid", Integer.parseInt(MainActivity.pref.getString("UserID", "")));
                                    User_merchant.put("name", Merchant_name.getText().toString());
                                    User_merchant.put("email", Merchant_email.getText().toString());
                                    // mobile is sent as a number only when the phone parses. For
                                    // "555-1234" or a blank field parseDouble throws, the key is
                                    // left out, and the rest of the body is still sent.
                                    try{
                                        String phone =Merchant_Phone.getText().toString();
                                        double phonenum =Double.parseDouble(phone);
                                        User_merchant.put("mobile", phonenum);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    User_merchant.put("city", Merchant_city.getText().toString());
                                    User_merchant.put("state", Merchant_state.getText().toString());
                                    Log.e("The last jedi",User_merchant.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Posts the JSON body with the plain accesstoken header, not a
                                // Bearer one.
                                StringRequest Merchantrequest = new StringRequest(Request.Method.POST, properties.getProperty("User_as_merchant"),
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    // The reply is parsed only to check that it is a
                                                    // JSON object. Any other reply skips the dismissal
                                                    // and the thank-you dialog, and only the log line
                                                    // below runs.
                                                    JSONObject Userstarks = new JSONObject(response);
                                                    dialog_spinner.dismiss();
                                                    AlertDialog.Builder Merchant_alert = new AlertDialog.Builder(getActivity());
                                                    Merchant_alert.setTitle("Thank you!");
                                                    Merchant_alert.setMessage("\n Your request has been received.");
                                                    Merchant_alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.cancel();
                                                            // Closing the thank-you dialog leaves the form for
                                                            // the ads list.
                                                            FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                                                            ListOfadsFragment fragment1 = new ListOfadsFragment();
                                                            fragmentTransaction.replace(R.id.fragment_container, fragment1);
                                                            fragmentTransaction.commit();

                                                        }
                                                    });
                                                    AlertDialog dialog_Userasmerchant = Merchant_alert.create();
                                                    dialog_Userasmerchant.show();

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                Log.e("Response of darth wader" ,response);
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        Log.e("Error on User as merchant", "Error on merchant remainder");
                                        // On failure the spinner goes and the form stays filled,
                                        // so the user can send again.
                                        dialog_spinner.dismiss();
                                        Toast.makeText(proview.getContext(), "Unable to send your request", Toast.LENGTH_LONG).show();
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        headers.put("Content-Type","application/json; charset=utf-8");
                                        headers.put("Accept","application/json; charset=utf-8");
                                        headers.put("accesstoken", MainActivity.pref.getString("Accesstoken", ""));
                                        return headers;
                                    }
                                    @Override
                                    public byte[] getBody() throws AuthFailureError {
                                        // The body is serialized when Volley sends the request,
                                        // after every field above has been put.
                                        return User_merchant.toString().getBytes();
                                    }
                                };
                                requestQueue.add(Merchantrequest);


                            }

                        }
                    });
            Merchant_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                    ListOfadsFragment fragment1 = new ListOfadsFragment();
                    fragmentTransaction.replace(R.id.fragment_container, fragment1);
                    fragmentTransaction.commit();
                }
            });




        }


        // Every layout inflated above must contain R.id.backfrag, since the back arrow is wired
        // for all three screens.
        ImageView backnavi =proview.findViewById(R.id.backfrag);
        backnavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
                ListOfadsFragment fragment1 = new ListOfadsFragment();
                fragmentTransaction.replace(R.id.fragment_container, fragment1);
                fragmentTransaction.commit();
            }
        });
        return proview;
    }
    public void setactivitydetection(boolean status)
    {
        SharedPreferences.Editor edit = MainActivity.pref.edit();
        // The state is stored as the string "true" or "false". apply writes to disk in the
        // background, but getactivitydetection sees the new value at once.
        edit.putString("detectionstatus", String.valueOf(status));
        edit.apply();

    }
    public boolean getactivitydetection()
    {
        boolean status;
        // parseBoolean is true only for "true" in any case, so a missing key reads as false.
        status=  Boolean.parseBoolean(MainActivity.pref.getString("detectionstatus", ""));
        return status;

    }
    /**
     * Sends the JSON as a POST body on the app's shared queue. Coar_switch picks the auth header:
     * true sends a Bearer Authorization header, false sends "accesstoken". The response is logged
     * and counted by profile_reply.
     */
    void updateprofile_details (final JSONObject Updated_userdetails, String URL, final boolean Coar_switch )
    {
        Log.e("received json",String.valueOf(Updated_userdetails));
        RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
        // Volley sends a failed or non-2xx reply to the error listener. Each request therefore
        // calls profile_reply once: false on success, true on failure.
        StringRequest Updaterequest = new StringRequest(Request.Method.POST,URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.e("response of updated details", response);
                        profile_reply(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Log.e("Error on change details" , "Error on updating the user details");
                profile_reply(true);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type","application/json; charset=utf-8");
                headers.put("Accept","application/json; charset=utf-8");
                // One service takes a bearer token, the other a plain access token header
                if (Coar_switch)
                {
                  Log.e("reached","coar");
                    headers.put("Authorization", "Bearer " + MainActivity.pref.getString("Accesstoken", ""));
                }
                else {
                    Log.e("reached","starks");
                    headers.put("accesstoken", MainActivity.pref.getString("Accesstoken", ""));
                }

                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON is serialized as it stands when Volley sends it, which is why the
                // second service is given a separate object.
                return Updated_userdetails.toString().getBytes();
            }
        };
        requestQueue.add(Updaterequest);
    }

    /**
     * Counts a reply of the profile update's two services. Once both have replied, the spinner
     * goes and the result shows: success only when neither failed.
     */
    void profile_reply(boolean failed)
    {
        // Worked through: a first reply that succeeds raises the count to 1 and shows nothing. A
        // second reply that fails sets profile_failed, raises the count to 2, dismisses the
        // spinner and shows the failure message.
        profile_failed = profile_failed || failed;
        // The pre-increment compares the count after this reply is added, so the result shows when
        // the second reply arrives.
        if (++profile_replies == 2)
        {
            profile_spinner.dismiss();
            if (profile_failed)
            {
                profile_result.setMessage("Unable to update profile");
            }
            profile_result.show();
        }
    }
}
