/*
 * Drives MainActivity's login and sign-up screens under Robolectric against the shared
 * BackendServer, covering login, field checks, wrong password, server outage, the terms dialog,
 * device reports, reward settings, stored and refreshed tokens, sign-out, password reset, sign-up
 * errors, country and state suggestions, the location-filled address and the back button. Each
 * test checks its result through the app preferences, what the server recorded (users,
 * deviceReports, passwordResets, acceptedTerms), the flipmain child shown, dialogs, toasts or
 * notifications. storeLogin puts a past login in place before MainActivity is launched. The outage
 * test stops the shared server and restarts it on port 8089 in a finally block, so the tests after
 * it still have a server.
 */
package com.talrezo.jagmynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jagmynt.stubs.BackendServer;

/** The login screen, MainActivity. */
public class LoginScreenTest extends AppTest {

    /**
     * Reads which flipmain child is shown; in these tests 2 is the login view, 0 the logged-in
     * view and 1 the sign-up form.
     */
    static int shownChild(MainActivity main) {
        return ((ViewFlipper) main.findViewById(R.id.flipmain)).getDisplayedChild();
    }

    /** Stores tokens as a past login did. */
    static JSONObject storeLogin(BackendServer.User user) {
        // Logs in on the server directly, not through the screen, then writes the tokens, the
        // whole token JSON and the username into appPref, so the next launch of MainActivity meets
        // a saved login.
        JSONObject tokens = server.login(user.username, user.password);
        // optString gives an empty string for a missing field, so an absent token is stored as ""
        // rather than throwing.
        appPref().edit().putString("Accesstoken", tokens.optString("access_token"))
                .putString("Refreshtoken", tokens.optString("refresh_token"))
                .putString("Tokeninfo", tokens.toString()).putString("User_Name", user.username).apply();
        return tokens;
    }

    @Test
    public void appOpenPostsTheNewCoinsNotificationAndShowsTheLoginScreen() {
        MainActivity main = launchMain();

        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        // On a fresh start with nothing stored, notification 1 carries the "New Coins" title, and
        // the flipper shows child 2.
        assertEquals("New Coins", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, shownChild(main));
    }

    @Test
    public void logInSavesTheTokensAndOpensTheGameScreen() throws Exception {
        BackendServer.User user = newUser(true);
        logIn(user);

        waitForStart(UnityPlayerActivity.class);
        // Proves the saved token is the server's real token for this user, not just any value;
        // UserID is stored as the decimal text of the id.
        assertEquals(user.id, server.userForToken(appPref().getString("Accesstoken", "")).id);
        assertEquals(String.valueOf(user.id), appPref().getString("UserID", ""));
    }

    @Test
    public void emptyLoginFieldsAreMarkedAndNothingIsSent() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.new_log_main).performClick();
        waitFor("the looper", () -> true);

        assertEquals("Username is empty", ((EditText) main.findViewById(R.id.new_username)).getError().toString());
        assertEquals("Password is empty", ((EditText) main.findViewById(R.id.new_password)).getError().toString());
        // No activity start may be queued: the empty fields stop the login before anything is
        // sent.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsCheckYourDetails() throws Exception {
        BackendServer.User user = newUser(true);
        // The wrong password is built from the right one, so it always differs.
        MainActivity main = logIn(user.username, "not-" + user.password);

        waitFor("the snackbar", () -> screenText(main).contains("Please check your details and try again."));
        // A failed login stores nothing, so Accesstoken keeps the default "".
        assertEquals("", appPref().getString("Accesstoken", ""));
    }

    /** Waits for one more toast, saying "Network Error", and for the spinner to go. */
    static void waitForNetworkError(int toasts) throws InterruptedException {
        // The count must be exactly one above the given one, so an older "Network Error" toast
        // can't satisfy the wait; the latest dialog must also be closed.
        waitFor("the toast", () -> ShadowToast.shownToastCount() == toasts + 1
                && "Network Error".equals(ShadowToast.getTextOfLatestToast()) && !latestDialog().isShowing());
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        BackendServer.User user = newUser(true);
        // The tokens are stored while the server still runs, because storeLogin logs in on it.
        storeLogin(user);
        // From here every request fails until the finally block restarts the server.
        server.stop();
        try {
            logIn(user);
            waitFor("the toast", () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));

            MainActivity main = launchMain();
            // The toast count is taken after the first error, so each later step must add exactly
            // one toast.
            int toasts = ShadowToast.shownToastCount();
            // With a login stored, button4 goes on toward the game, which needs the server and so
            // ends in the error toast.
            main.findViewById(R.id.button4).performClick();
            waitForNetworkError(toasts);

            main.findViewById(R.id.new_signuptext).performClick();
            main.findViewById(R.id.Terms_check).performClick();
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            fillSignUp(main, "offline");
            main.findViewById(R.id.button11).performClick();
            // The sign-up submit must add a second Network Error toast on top of the saved count.
            waitForNetworkError(toasts + 1);
        } finally {
            // Reassigns the shared static server, which the later tests use.
            server = BackendServer.start(8089);
        }
    }

    @Test
    public void termsAreShownUntilAcceptedAndDeclineStays() throws Exception {
        BackendServer.User user = newUser(false);
        // Lists this phone as one of the user's devices, in model|manufacturer form, before
        // logging in.
        user.devices.add(android.os.Build.MODEL + "|" + android.os.Build.MANUFACTURER);
        logIn(user);

        waitFor("the agreement", () -> dialogText().contains("Terms and conditions"));
        assertTrue(dialogText().contains("user agreement"));
        // Declining must start no activity and leave acceptedTerms false on the server.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the looper", () -> true);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(user.acceptedTerms);

        // The decline stored nothing, so a second login shows the terms again.
        logIn(user);
        waitFor("the agreement", () -> dialogText().contains("Terms and conditions"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForStart(UnityPlayerActivity.class);
        // The acceptance may reach the server after the game screen starts, so it is waited for.
        waitFor("the acceptance", () -> user.acceptedTerms);
    }

    @Test
    public void aNewDeviceIsSentWithTheUserId() throws Exception {
        BackendServer.User user = newUser(true);
        // With no devices listed, this phone is new to the server.
        user.devices.clear();
        logIn(user);

        waitFor("the device details", () -> !user.devices.isEmpty());
        // The newest device report must carry this user's id under Userid.
        assertEquals(user.id, server.deviceReports.get(server.deviceReports.size() - 1).getInt("Userid"));
    }

    @Test
    public void logInStoresTheRewardSettings() throws Exception {
        // the values a fresh start of the app has
        MainActivity.generate_walk_time = 2;
        MainActivity.run_time_coins = 0;
        MainActivity.coins_to_display = 0;
        logIn(newUser(true));

        waitForStart(UnityPlayerActivity.class);
        // The settings are waited for after the game screen starts; 20 is the value the server
        // hands out.
        waitFor("the settings", () -> MainActivity.run_time_coins == 20);
        // The third argument makes these comparisons of doubles exact. generate_walk_time moves
        // from 2 to 1 and coins_to_display from 0 to 5, so each value was set by this login, not
        // left from the reset.
        assertEquals(1, MainActivity.generate_walk_time, 0);
        assertEquals(10, MainActivity.walk_time_coins, 0);
        assertEquals(20, MainActivity.run_time_stars, 0);
        assertEquals(5, MainActivity.coins_to_display, 0);
    }

    @Test
    public void aStoredLoginGoesOnToTheGameScreen() throws Exception {
        BackendServer.User user = newUser(true);
        storeLogin(user);
        MainActivity main = launchMain();

        // With a stored login, child 0 shows at once, without a login tap.
        assertEquals(0, shownChild(main));
        assertTrue(screenText(main).contains("Logged in as " + user.username));
        main.findViewById(R.id.button4).performClick();
        waitForStart(UnityPlayerActivity.class);
    }

    @Test
    public void aStaleTokenIsRefreshedFirst() throws Exception {
        BackendServer.User user = newUser(true);
        String stale = storeLogin(user).getString("access_token");
        // Expiring the stored token on the server makes the next use of it fail, so the app has to
        // refresh.
        server.expireAccessToken(stale);
        MainActivity main = launchMain();
        main.findViewById(R.id.button4).performClick();

        waitForStart(UnityPlayerActivity.class);
        String fresh = appPref().getString("Accesstoken", "");
        // The refresh must give a different token that still belongs to the same user.
        assertNotEquals(stale, fresh);
        assertEquals(user.id, server.userForToken(fresh).id);

        // A second launch must keep the fresh token unchanged in the preferences.
        launchMain().findViewById(R.id.button4).performClick();
        waitForStart(UnityPlayerActivity.class);
        assertEquals(fresh, appPref().getString("Accesstoken", ""));
    }

    @Test
    public void signOutClearsTheLoginAndShowsTheLoginScreen() throws Exception {
        storeLogin(newUser(true));
        MainActivity main = launchMain();
        main.findViewById(R.id.textView27).performClick();

        // Sign-out wipes every preference, not only the tokens.
        assertTrue(appPref().getAll().isEmpty());
        assertEquals(2, shownChild(main));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        BackendServer.User user = newUser(true);
        MainActivity main = launchMain();
        main.findViewById(R.id.new_forgotpass).performClick();
        ((EditText) latestDialog().findViewById(R.id.reset_email)).setText(user.email);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A known email gives the confirmation dialog and a reset recorded on the server.
        waitFor("the confirmation", () -> dialogText().contains("Please check your mail for password reset information."));
        assertTrue(server.passwordResets.contains(user.email));

        main.findViewById(R.id.new_forgotpass).performClick();
        ((EditText) latestDialog().findViewById(R.id.reset_email)).setText("nobody@example.org");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message", () -> "Unable to send the reset mail".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds the email, password and username from one name, so each name gives its own account;
     * the phone, address, state, country and postcode are fixed.
     */
    static void fillSignUp(MainActivity main, String name) {
        type(main, R.id.editText5, name + "@example.org");
        type(main, R.id.editText6, "pass-" + name);
        type(main, R.id.editText7, name);
        type(main, R.id.editText8, "9845012345");
        type(main, R.id.editText9, "3 Church St");
        type(main, R.id.editText10, "Bengaluru");
        type(main, R.id.State_autoCompleteTextView4, "Karnataka");
        type(main, R.id.Country_autoCompleteTextView, "India");
        type(main, R.id.editText13, "560001");
    }

    @Test
    public void signUpAfterAcceptingTheTermsRegistersTheUser() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.new_signuptext).performClick();
        // Tapping the sign-up link shows the sign-up form as child 1.
        assertEquals(1, shownChild(main));
        // The agreement text has to arrive before the box is ticked, because the dialog shown must
        // contain it.
        waitFor("the agreement text", () -> main.User_agreement != null);
        main.findViewById(R.id.Terms_check).performClick();
        assertTrue(dialogText().contains("user agreement"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once the terms are accepted, the submit button is fully opaque.
        assertEquals(1f, main.findViewById(R.id.button11).getAlpha(), 0);
        fillSignUp(main, "newcomer");
        main.findViewById(R.id.button11).performClick();

        waitFor("the registration", () -> dialogText().contains("Registered Sucessfully!"));
        assertEquals("newcomer@example.org", server.users.get("newcomer").email);
        // After registering, the flipper is back on the login view.
        assertEquals(2, shownChild(main));
        waitFor("the device details", () -> !server.users.get("newcomer").devices.isEmpty());
    }

    @Test
    public void signUpFieldErrorsFromTheServerAreMarked() throws Exception {
        BackendServer.User taken = newUser(true);
        MainActivity main = launchMain();
        main.findViewById(R.id.new_signuptext).performClick();
        main.findViewById(R.id.Terms_check).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        fillSignUp(main, taken.username);
        // Puts text in the phone field; after the submit, that field must be empty.
        type(main, R.id.editText8, "call me");
        main.findViewById(R.id.button11).performClick();

        waitFor("the snackbar", () -> screenText(main).contains("Invalid details"));
        // Each field the server names gets its own error; the city field, which it doesn't name,
        // keeps none.
        assertEquals("Email already registered", ((EditText) main.findViewById(R.id.editText5)).getError().toString());
        assertEquals("Username already taken", ((EditText) main.findViewById(R.id.editText7)).getError().toString());
        assertEquals("", text(main, R.id.editText8));
        assertNull(((EditText) main.findViewById(R.id.editText10)).getError());
    }

    /**
     * Depth-first search for the first ListView, the given view included; the loop stops once one
     * is found, and null comes back when the tree has none.
     */
    static ListView findList(View view) {
        ListView found = view instanceof ListView ? (ListView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void theStatesOfThePickedCountryAreOffered() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.new_signuptext).performClick();
        AutoCompleteTextView country = main.findViewById(R.id.Country_autoCompleteTextView);
        AutoCompleteTextView state = main.findViewById(R.id.State_autoCompleteTextView4);
        country.requestFocus();
        country.setText("Indi");
        // Typing "Indi" must narrow the adapter to one country before the dropdown opens.
        waitFor("the filtered countries", () -> country.getAdapter().getCount() == 1);
        country.showDropDown();
        ListView suggestions = null;
        // The dropdown lives in a popup window of its own, so every root view is searched until
        // the first list turns up.
        for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
            suggestions = suggestions != null ? suggestions : findList(WindowManagerGlobal.getInstance().getRootView(root));
        }
        // Picks the only suggestion, at position 0.
        suggestions.performItemClick(null, 0, 0);

        assertEquals("India", country.getText().toString());
        @SuppressWarnings("unchecked") ArrayAdapter<String> states = (ArrayAdapter<String>) state.getAdapter();
        // Picking the country fills the state field's adapter; getPosition gives -1 for a missing
        // item.
        assertTrue(states.getPosition("Karnataka") >= 0);
    }

    @Test
    public void theCurrentLocationFillsTheAddress() throws Exception {
        putDeviceAt(12.9716, 77.5946);
        MainActivity main = launchMain();
        // The position has to reach MainActivity before the button is tapped, so the lookup has
        // coordinates to use.
        waitFor("the location", () -> MainActivity.Reg_lat == 12.9716);
        main.findViewById(R.id.new_signuptext).performClick();
        main.findViewById(R.id.current_location).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Filling the city field is waited on as the sign that the address arrived; the five
        // fields are then checked.
        waitFor("the address", () -> ((EditText) main.findViewById(R.id.editText10)).getText().length() > 0);
        assertEquals("24,Kasturba Rd,Shanthala Nagar", text(main, R.id.editText9));
        assertEquals("Bengaluru", text(main, R.id.editText10));
        assertEquals("Karnataka", text(main, R.id.State_autoCompleteTextView4));
        assertEquals("India", text(main, R.id.Country_autoCompleteTextView));
        assertEquals("560001", text(main, R.id.editText13));
    }

    @Test
    public void noAddressFoundAndLocationOffAreReported() throws Exception {
        putDeviceAt(48.8566, 2.3522);
        MainActivity main = launchMain();
        waitFor("the location", () -> MainActivity.Reg_lat == 48.8566);
        main.findViewById(R.id.current_location).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This second position must end in the "Error getting Address" toast.
        waitFor("the toast", () -> "Error getting Address".equals(ShadowToast.getTextOfLatestToast()));

        // With GPS switched off, the same tap brings a prompt to enable location instead.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.current_location).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the prompt", () -> dialogText().contains("Enable Location"));
    }

    @Test
    public void backSendsTheTaskToTheBackAndForceCrashThrows() {
        MainActivity main = launchMain();
        main.onBackPressed();

        // Back must move the task to the back without finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        assertThrows(RuntimeException.class, () -> main.forceCrash(null));
    }
}
