/*
 * A fragment screen for changing a password. When Update is tapped, it reads four text fields,
 * packs them into a JSON object and POSTs it through a shared Volley queue to a URL taken from the
 * environment properties. A spinner dialog stays up until either Volley callback dismisses it. If
 * the reply counts as success, a confirmation appears whose Close button leaves the screen; any
 * other reply or a network error shows a status dialog offering Close (leave) or Try Again (stay).
 * The back arrow, Cancel and every Close button leave through Move_to_ADs, which swaps a new
 * ListOfadsFragment into the activity's container.
 */
package com.talrezo.jagmynt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public class UpdatePassword extends Fragment
{
    /**
     * The framework re-creates fragments through this no-argument constructor when restoring them,
     * so any state this screen needs must come from its views, not from constructor arguments.
     */
    public UpdatePassword() {
        // Required empty public constructor
    }
    /**
     * The spinner dialog is built once per view creation and captured by the Update handler and
     * both Volley callbacks, so all of them show and dismiss the same instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View update_password = inflater.inflate(R.layout.fragment_update_password, container, false);
        final AlertDialog.Builder mbuilder_loading = new AlertDialog.Builder(getActivity());
        View mview = getLayoutInflater().inflate(R.layout.progress_spinner, null);
        mbuilder_loading.setView(mview);
        final AlertDialog dialog_spinner = mbuilder_loading.create();
        // A transparent window background hides the default dialog frame so only the
        // progress_spinner layout is visible.
        dialog_spinner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back arrow and Cancel both navigate away immediately without sending anything.
        ImageView backnavi = update_password.findViewById(R.id.backfrag);
        backnavi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Move_to_ADs();
            }
        });


        Button Cancel = update_password.findViewById(R.id.pass_cancel);
        Cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Move_to_ADs();
            }
        });
        // These are final so the anonymous click listener can read them; their text is read at
        // click time, not when the view is created.
        final EditText email_pass = update_password.findViewById(R.id.pass_email);
        final EditText old_pass = update_password.findViewById(R.id.pass_old);
        final EditText new_pass = update_password.findViewById(R.id.pass_new);
        final EditText confirm_pass = update_password.findViewById(R.id.pass_confirm);


        Button Update_password = update_password.findViewById(R.id.update_pass);
        Update_password.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The spinner is shown before the request is queued, and each outcome path
                // dismisses it.
                dialog_spinner.show();
                // Every click sends its own request on the app's shared queue, so repeated taps
                // send separate requests.
                RequestQueue requestQueue = CustomVolleyRequest.getInstance(getActivity()).getRequestQueue();
                // Empty fields are sent as empty strings, and this code does not compare password
                // with confirmpassword before sending.
                final JSONObject Pass_details = new JSONObject();
                try
                {
                    Pass_details.put("email",email_pass.getText().toString());
                    Pass_details.put("oldpassword",old_pass.getText().toString());
                    Pass_details.put("password",new_pass.getText().toString());
                    Pass_details.put("confirmpassword",confirm_pass.getText().toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                PropertyReader propertyReader=new PropertyReader(getActivity());
                // The endpoint comes from the properties for the environment named by
                // MainActivity.ENV_file. The key "Update_password" must exist there.
                Properties properties= propertyReader.getMyProperties(MainActivity.ENV_file);
                StringRequest Passwordrequest = new StringRequest(Request.Method.POST, properties.getProperty("Update_password"), new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Dismissing before the isAdded check closes the spinner even when the
                        // result is then dropped.
                        dialog_spinner.dismiss();
                        Log.e("pass res",response);
                        // The user has left this screen, so there is no screen to show the result on.
                        if (!isAdded()) return;
                        // Success is either an exact "OK" or any two-character body. For example,
                        // "OK" passes by equality and "{}" passes by length, while "Error" (length
                        // 5) falls through to the failure dialog.
                        if(response.equals("OK")||(response.length()==2))
                        {
                            AlertDialog.Builder pass_change = new AlertDialog.Builder(getActivity());
                            pass_change.setMessage("Password Changed successfully.");
                            pass_change.setPositiveButton("Close", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                    // Closing the success dialog also leaves the screen, so the
                                    // user returns to the list after a change.
                                    Move_to_ADs();
                                }
                            });
                            AlertDialog Pass_change = pass_change.create();
                            Pass_change.show();
                        }
                        else
                        {
                            AlertDialog.Builder pass_change = new AlertDialog.Builder(getActivity());
                            pass_change.setTitle("Status");
                            pass_change.setMessage("Unable to update password");
                            pass_change.setPositiveButton("Close", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                    Move_to_ADs();
                                }
                            });
                            // Try Again only closes the dialog and leaves the typed fields as they
                            // are, so the user can edit them and tap Update again.
                            pass_change.setNeutralButton("Try Again", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog Pass_change = pass_change.create();
                            Pass_change.show();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A transport or HTTP error ends the same way as an unsuccessful reply:
                        // the spinner is closed and the same Close/Try Again dialog is shown.
                        dialog_spinner.dismiss();
                        Log.e("Error On update password","error on update password");
                        if (!isAdded()) return;
                        AlertDialog.Builder pass_change = new AlertDialog.Builder(getActivity());
                        pass_change.setTitle("Status");
                        pass_change.setMessage("Unable to update password");
                        pass_change.setPositiveButton("Close", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                Move_to_ADs();
                            }
                        });
                        pass_change.setNeutralButton("Try Again", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                        AlertDialog Pass_change = pass_change.create();
                        Pass_change.show();
                    }
                }) {
                    // The headers declare the body and the expected reply to be JSON; the reply is
                    // still handed to onResponse as a raw string.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("Accept", "application/json; charset=utf-8");
                        return headers;
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // The body is the JSON built at click time, serialized again on each call;
                        // getBytes() uses the platform default charset, which on Android is UTF-8.
                        return Pass_details.toString().getBytes();
                    }
                };
                // Volley delivers onResponse and onErrorResponse on the main thread, which is why
                // the callbacks can touch dialogs directly.
                requestQueue.add(Passwordrequest);
            }
        });
        return update_password;
    }

    /**
     * Replaces whatever is in fragment_container with a fresh ListOfadsFragment through the static
     * manager OfferActivity.fm. The transaction is not added to the back stack, so the system back
     * button does not return to this screen. commit() runs asynchronously, so the swap happens
     * after the calling click handler returns.
     */
    void Move_to_ADs()
    {
        FragmentTransaction fragmentTransaction = OfferActivity.fm.beginTransaction();
        ListOfadsFragment fragment1 = new ListOfadsFragment();
        fragmentTransaction.replace(R.id.fragment_container,fragment1);
        fragmentTransaction.commit();
    }
}
