/*
 * Hosts the offer screens. onCreate reads a JSON of coins, stars and random coins from the
 * launching intent into static fields of ListOfadsFragment, then adds a ListOfadsFragment to the
 * fragment container. It keeps the support fragment manager in the static fm so that fragments can
 * swap screens through it. The static Back_Description flag decides what back does: notify the
 * Unity scene and start UnityPlayerActivity, or put a fresh ads list back. Two public handlers
 * start and stop activity-recognition updates, both through one PendingIntent aimed at
 * DetectedActivitiesIntentService.
 */
package com.talrezo.jagmynt;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferActivity extends AppCompatActivity
{
    protected static final String TAG = "MainActivity";
    private ActivityRecognitionClient mActivityRecognitionClient;
    private Context mContext;
    /**
     * False makes back leave for UnityPlayerActivity, and true makes it show the ads list again.
     * onCreate resets it to false, and onBackPressed unboxes it, so it must hold a value before
     * back is pressed.
     */
    public static Boolean Back_Description;
    static String availablecoins;

    @Override
    public void onBackPressed() {
        // A null coins or stars value is first replaced by an empty string. Each non-empty one
        // then sends one coinupdater message to the Unity object Scripts, so two set values send
        // two messages, and All_objects_Update follows before UnityPlayerActivity starts.
        if (!Back_Description)
        {

            if (ListOfadsFragment.coins == null)
            {
                ListOfadsFragment.coins = "";
            }
            if (!ListOfadsFragment.coins.isEmpty())
            {
                UnityPlayer.UnitySendMessage("Scripts", "coinupdater", "");
            }
            if (ListOfadsFragment.stars == null)
            {
                ListOfadsFragment.stars = "";
            }
            if (!ListOfadsFragment.stars.isEmpty())
            {
                UnityPlayer.UnitySendMessage("Scripts", "coinupdater", "");
            }
            UnityPlayer.UnitySendMessage("Scripts", "All_objects_Update", "");
            Intent done = new Intent(OfferActivity.this, UnityPlayerActivity.class);
            startActivity(done);
        }
        else {
            // A new ListOfadsFragment replaces whatever the container currently shows.
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            ListOfadsFragment fragment1 = new ListOfadsFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment1);
            fragmentTransaction.commit();
        }
    }
    /**
     * Fragments reuse this manager to swap screens, so it is only usable once an OfferActivity has
     * run onCreate.
     */
    static FragmentManager fm;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_offers);
        mContext = this;
        Back_Description = false;
        mActivityRecognitionClient = new ActivityRecognitionClient(this);
        Log.e("called offer activity", "vcalled activity offer");
         Bundle extras = getIntent().getExtras();
        // Without extras, the ListOfadsFragment values keep what they held before. getString
        // throws on the first missing key, so {"coins":"5"} sets coins to 5 and leaves stars and
        // randomcoins unchanged.
        if (extras != null)
         {
              availablecoins = extras.getString("availablecoins");
             Log.e("available coins", availablecoins);
            JSONObject availablecoinsjson;
             try
             {
                 availablecoinsjson = new JSONObject(availablecoins);
                 ListOfadsFragment.coins = availablecoinsjson.getString("coins");
                 ListOfadsFragment.stars = availablecoinsjson.getString("stars");
                 ListOfadsFragment.randomcoins = availablecoinsjson.getString("randomcoins");
             } catch (JSONException e) {
                 e.printStackTrace();
             }


         }
        // fm must be set here, before this first transaction and before any fragment uses it.
        fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ListOfadsFragment fragment1 = new ListOfadsFragment();
        fragmentTransaction.add(R.id.fragment_container, fragment1);
        fragmentTransaction.commit();
    }
    protected void onResume()
    {
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
    }

    public void requestActivityUpdatesButtonHandler() {
        // Asks for activity updates every 5000 ms, delivered to DetectedActivitiesIntentService.
        // The listeners only report the outcome with a toast.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(
                5000,
                getActivityDetectionPendingIntent());

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(mContext,
                        getString(R.string.activity_updates_enabled),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, getString(R.string.activity_updates_not_enabled));
                Toast.makeText(mContext,
                        getString(R.string.activity_updates_not_enabled),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void removeActivityUpdatesButtonHandler() {
        // Removal works because this PendingIntent matches the one used to start updates, with the
        // same service, action, category and request code.
        Task<Void> task = mActivityRecognitionClient.removeActivityUpdates(
                getActivityDetectionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(mContext,
                        getString(R.string.activity_updates_removed),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Failed to enable activity recognition.");
                Toast.makeText(mContext, getString(R.string.activity_updates_not_removed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(this, DetectedActivitiesIntentService.class);
        intent.setAction("com.talrezo.jagmynt.intent.action.PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras, so
        // start and stop refer to one registration.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
