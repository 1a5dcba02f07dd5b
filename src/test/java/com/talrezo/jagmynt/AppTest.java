package com.talrezo.jagmynt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jagmynt.stubs.BackendServer;

/**
 * Runs the backend stand-in for each test class and drives the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static BackendServer server;
    private static int users;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A new process has no ImageLoader yet. One kept from an earlier test can wait forever on a
     * batched delivery that the looper's reset dropped, and then shows no more images.
     */
    @Before
    public void freshImageLoader() throws Exception {
        Field instance = CustomVolleyRequest.class.getDeclaredField("customVolleyRequest");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start the given activity and returns its Intent. */
    static Intent waitForStart(Class<? extends Activity> activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitFor(activity.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** A registered user; with accepted terms and this device known, unless new. */
    static BackendServer.User newUser(boolean settled) throws Exception {
        int n = ++users;
        BackendServer.User user = server.register(new JSONObject().put("email", "walker" + n + "@example.org")
                .put("password", "secret" + n).put("username", "walker" + n).put("mobile", "98450" + (10000 + n))
                .put("address", "12 Brigade Rd").put("city", "Bengaluru").put("state", "Karnataka")
                .put("country", "India").put("zipcode", "560001"));
        if (settled) {
            user.acceptedTerms = true;
            user.devices.add(Build.MODEL + "|" + Build.MANUFACTURER);
        }
        return user;
    }

    static SharedPreferences appPref() {
        return app().getSharedPreferences("AppPref", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the user's credentials on the login screen and logs in. */
    static MainActivity logIn(BackendServer.User user) {
        return logIn(user.username, user.password);
    }

    static MainActivity logIn(String username, String password) {
        MainActivity main = launchMain();
        type(main, R.id.new_username, username);
        type(main, R.id.new_password, password);
        main.findViewById(R.id.new_log_main).performClick();
        return main;
    }

    /** Logs in, opens the game screen and, as the game does, hands over the collected coins. */
    static OfferActivity openAds(BackendServer.User user, String coins, String stars) throws Exception {
        logIn(user);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class,
                waitForStart(UnityPlayerActivity.class)).setup().get();
        game.openOffers(new JSONObject().put("coins", coins).put("stars", stars).put("randomcoins", "4").toString());
        return Robolectric.buildActivity(OfferActivity.class, waitForStart(OfferActivity.class)).setup().get();
    }

    /** Picks an item of the ads screen's menu. */
    static void menu(OfferActivity ads, int item) {
        ((Toolbar) ads.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(item, 0);
        ads.getSupportFragmentManager().executePendingTransactions();
    }

    /** Grants the location permission, as the user does in the settings, and puts the device there. */
    static void putDeviceAt(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** All the text that the view and its children show. */
    static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    static String screenText(Activity activity) {
        return textOf(activity.getWindow().getDecorView());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialogs that are showing. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append(textOf(dialog.getWindow().getDecorView()));
            }
        }
        return text.toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    static void clickDialogButton(int which) {
        Dialog dialog = latestDialog();
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
