/*
 * Tests the game screen and the ads screen through their views, with the server that AppTest
 * starts behind them. Each test registers a fresh user, logs in and lets the game hand over its
 * coins through openAds. It then clicks, types or picks menu items, and uses waitFor to idle the
 * main looper until replies show up in lists, dialogs, toasts or the server's recorded requests.
 * The static helpers find the fragment or list on screen, build single adapter rows and read
 * pixels back, so tests can check images as well as text.
 */
package com.talrezo.jagmynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jagmynt.stubs.BackendServer;

/** The game screen, and the ads screen with its menu. */
public class AdsScreenTest extends AppTest {

    /**
     * This is the fragment the container holds right now. Callers run executePendingTransactions
     * first so that a just-committed replace is visible.
     */
    static Fragment shownFragment(OfferActivity ads) {
        return ads.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static RecyclerView list(OfferActivity ads, int id) {
        return (RecyclerView) ads.findViewById(id);
    }

    /** Waits for the ads near the device: premium and normal ones. */
    static void waitForAds(OfferActivity ads, int premium, int normal) throws InterruptedException {
        // Both adapters must exist before their counts are read, because the lists have no adapter
        // until the first reply. The counts must match exactly, so (2, 4) keeps waiting while
        // three normal ads show.
        waitFor(premium + " premium and " + normal + " other ads", () ->
                list(ads, R.id.premiumrecycler).getAdapter() != null && list(ads, R.id.recyclerView).getAdapter() != null
                        && list(ads, R.id.premiumrecycler).getAdapter().getItemCount() == premium
                        && list(ads, R.id.recyclerView).getAdapter().getItemCount() == normal);
    }

    static boolean imageLoaded(View view) {
        // This is true only once a decoded bitmap sits in an ImageView; an empty view or a
        // drawable of another kind gives false.
        return view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null;
    }

    @Test
    public void theGameShowsItsViewAndHandsTheCollectedCoinsToTheAdsScreen() throws Exception {
        // A settled user has accepted the terms and has this device known, so logging in goes
        // straight on to start the game.
        logIn(newUser(true));
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class,
                waitForStart(UnityPlayerActivity.class)).setup().get();
        // The first child of the content root must be the engine view that onCreate set.
        assertTrue(((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);

        String collected = new JSONObject().put("coins", "7").put("stars", "2").put("randomcoins", "1").toString();
        game.openOffers(collected);
        // The same text must reach the ads screen twice: as the intent extra and in the static
        // field.
        assertEquals(collected, waitForStart(OfferActivity.class).getStringExtra("availablecoins"));
        assertEquals(collected, UnityPlayerActivity.responsevalue);
    }

    @Test
    public void coinsAndStarsShowAndTheSheetOpensOnTapAndCollectsCoins() throws Exception {
        // openAds hands over 12 coins and 3 stars in the game's JSON. Each value must show in two
        // views.
        OfferActivity ads = openAds(newUser(true), "12", "3");
        assertEquals("12", text(ads, R.id.textView68));
        assertEquals("3", text(ads, R.id.textView70));
        assertEquals("12", text(ads, R.id.textView399));
        assertEquals("3", text(ads, R.id.textView33));

        // Tapping the bottom bar expands the sheet. The sheet's button then collects and returns
        // to the game screen.
        ads.findViewById(R.id.bottomnavi).performClick();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(ads.findViewById(R.id.bottom_sheet));
        waitFor("the sheet to open", () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        ads.findViewById(R.id.button3).performClick();
        waitForStart(UnityPlayerActivity.class);
    }

    @Test
    public void adsNearTheDeviceFillThePremiumRowAndTheGrid() throws Exception {
        // At this point the waits below expect 2 premium and 4 normal ads.
        putDeviceAt(12.9716, 77.5946);
        OfferActivity ads = openAds(newUser(true), "0", "0");

        waitForAds(ads, 2, 4);
        waitFor("the cards", () -> textOf(list(ads, R.id.recyclerView)).contains("Bookstore 20% Off")
                && textOf(list(ads, R.id.premiumrecycler)).contains("Filter Coffee Combo"));
        // The first row of each list must also get its image, which arrives after the card text.
        waitFor("the images", () -> imageLoaded(list(ads, R.id.premiumrecycler).getChildAt(0).findViewById(R.id.premiumimg))
                && imageLoaded(list(ads, R.id.recyclerView).getChildAt(0).findViewById(R.id.img)));
    }

    @Test
    public void noAdsAroundTheDeviceIsReported() throws Exception {
        // At this point no ads are expected, so the screen must report that in a snackbar.
        putDeviceAt(48.8566, 2.3522);
        OfferActivity ads = openAds(newUser(true), "0", "0");

        waitFor("the snackbar", () -> screenText(ads).contains("No ADS found in current location"));
    }

    @Test
    public void theFilterReloadsClearResetsAndRefreshReloadsAll() throws Exception {
        putDeviceAt(12.9716, 77.5946);
        OfferActivity ads = openAds(newUser(true), "0", "0");
        waitForAds(ads, 2, 4);
        // Sets rating 4, zip 560001 and a range of 10, and the range label must follow the seek
        // bar as "10Km".
        ads.findViewById(R.id.filtericon).performClick();
        ((RatingBar) ads.findViewById(R.id.ratingBar2)).setRating(4);
        type(ads, R.id.editText2, "560001");
        ((SeekBar) ads.findViewById(R.id.seekBar)).setProgress(10);
        assertEquals("10Km", text(ads, R.id.textView12));
        // The old adapter is kept, so the wait below can tell when the filter's reply has replaced
        // it.
        RecyclerView.Adapter<?> before = list(ads, R.id.recyclerView).getAdapter();
        ads.findViewById(R.id.button2).performClick();

        waitFor("the filtered ads", () -> list(ads, R.id.recyclerView).getAdapter() != before);
        // The filter leaves one premium ad and no normal ones.
        waitForAds(ads, 1, 0);
        waitFor("the card", () -> textOf(list(ads, R.id.premiumrecycler)).contains("Filter Coffee Combo"));

        // Clear resets the rating to 0, the range to 50 and the zip to empty.
        ads.findViewById(R.id.textView3).performClick();
        assertEquals(0, ((RatingBar) ads.findViewById(R.id.ratingBar2)).getRating(), 0);
        assertEquals(50, ((SeekBar) ads.findViewById(R.id.seekBar)).getProgress());
        assertEquals("", text(ads, R.id.editText2));

        // Refresh reloads without the filter, so the full 2 and 4 must return.
        ads.findViewById(R.id.refresh).performClick();
        waitForAds(ads, 2, 4);
    }

    @Test
    public void tappingAnAdOfEitherListShowsItAndBackReturnsToTheList() throws Exception {
        putDeviceAt(12.9716, 77.5946);
        OfferActivity ads = openAds(newUser(true), "0", "0");
        waitForAds(ads, 2, 4);
        waitFor("the cards", () -> list(ads, R.id.premiumrecycler).getChildCount() > 0);

        // A premium card opens the description fragment with that ad's title and photo.
        list(ads, R.id.premiumrecycler).getChildAt(0).performClick();
        ads.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shownFragment(ads) instanceof AdDescriptionFragment);
        assertEquals("Filter Coffee Combo", text(ads, R.id.ad_title));
        waitFor("the photo", () -> imageLoaded(ads.findViewById(R.id.ad_photo)));

        // Back must return to the list fragment, which loads the ads again. The waits therefore
        // run again before a normal card is clicked.
        ads.onBackPressed();
        ads.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shownFragment(ads) instanceof ListOfadsFragment);
        waitForAds(ads, 2, 4);
        waitFor("the cards", () -> list(ads, R.id.recyclerView).getChildCount() > 0);
        // findViewHolderForAdapterPosition gets the row for ad 0 whatever the order of the
        // children.
        list(ads, R.id.recyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();
        ads.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Bookstore 20% Off", text(ads, R.id.ad_title));
    }

    /** A row of the adapter, bound to the ad at the position and laid out as on screen. */
    static RecyclerView.ViewHolder row(RecyclerView.Adapter adapter, RecyclerView parent, int position) {
        // View type 0 is passed; the row is built outside the list's own layout pass.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, position);
        // Measure and layout at 300 by 300 px give the row and its children a real size, as inside
        // the list; otherwise the views would stay at zero size.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        row.itemView.measure(size, size);
        row.itemView.layout(0, 0, 300, 300);
        return row;
    }

    /** The colour that the row's photo shows. */
    static int photoOf(RecyclerView.ViewHolder row, int id) {
        // Reads one pixel, at (5, 5), of the decoded bitmap. Two rows with equal pixels are taken
        // to show the same picture.
        return ((BitmapDrawable) ((ImageView) row.itemView.findViewById(id)).getDrawable()).getBitmap().getPixel(5, 5);
    }

    /** Lets a second of replies arrive. */
    static void settle() throws InterruptedException {
        // The wait is on the clock, not on a condition, so the looper keeps idling for a full
        // second and any late replies are delivered.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void aRowReboundBeforeItsPhotoArrivesShowsOnlyTheNewAdsPhoto() throws Exception {
        OfferActivity ads = openAds(newUser(true), "0", "0");
        List<DetailsGetters> two = new ArrayList<>();
        for (String image : new String[] {"bookstore", "yoga-class"}) {
            two.add(new DetailsGetters());
            two.get(two.size() - 1).setImageUrl("http://localhost:8089/images/" + image + ".png");
        }
        RecyclerView parent = list(ads, R.id.recyclerView);
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[] {new CardAdapter(two, ads), new CardAdapterpremium(two, ads)}) {
            int photo = adapter instanceof CardAdapter ? R.id.img : R.id.premiumimg;
            // Each adapter starts with an empty image cache, so the photos are fetched over the
            // network rather than found in memory.
            freshImageLoader();
            // The row for position 1 loads the second photo first, so the colour that photo gives
            // is known.
            RecyclerView.ViewHolder second = row(adapter, parent, 1);
            waitFor("the photo", () -> imageLoaded(second.itemView.findViewById(photo)));
            settle();
            // a quick scroll: the row that asked for the first photo shows the second ad
            RecyclerView.ViewHolder rebound = row(adapter, parent, 0);
            adapter.onBindViewHolder(rebound, 1);
            settle();
            assertEquals(photoOf(second, photo), photoOf(rebound, photo));
        }
    }

    @Test
    public void backOnTheAdsScreenUpdatesTheGameAndOpensIt() throws Exception {
        OfferActivity ads = openAds(newUser(true), "12", "3");
        // Clearing the log leaves only the messages that pressing back produces.
        ShadowLog.clear();
        ads.onBackPressed();

        // The messages sent to the engine are read from the log under the "UnityPlayer" tag. Both
        // script calls must have gone out, and then the game screen must start.
        String messages = ShadowLog.getLogsForTag("UnityPlayer").toString();
        assertTrue(messages, messages.contains("Scripts.coinupdater()"));
        assertTrue(messages, messages.contains("Scripts.All_objects_Update()"));
        waitForStart(UnityPlayerActivity.class);
    }

    static void fillPassword(OfferActivity ads, String email, String current, String fresh, String repeat) {
        type(ads, R.id.pass_email, email);
        type(ads, R.id.pass_old, current);
        type(ads, R.id.pass_new, fresh);
        type(ads, R.id.pass_confirm, repeat);
        ads.findViewById(R.id.update_pass).performClick();
    }

    @Test
    public void changePasswordMakesTheNewOneLogIn() throws Exception {
        BackendServer.User user = newUser(true);
        OfferActivity ads = openAds(user, "0", "0");
        menu(ads, R.id.change_password);
        // The email and current password are correct, and the two new passwords match.
        fillPassword(ads, user.email, user.password, "fresh-pass", "fresh-pass");

        waitFor("the result", () -> dialogText().contains("Password Changed successfully."));
        // The server must now accept the new password for a login.
        assertTrue(server.login(user.username, "fresh-pass").has("access_token"));
        // OK on the result dialog returns to the ads list.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ads.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shownFragment(ads) instanceof ListOfadsFragment);
    }

    @Test
    public void aRefusedPasswordChangeOffersTryAgainAndCancelReturns() throws Exception {
        BackendServer.User user = newUser(true);
        OfferActivity ads = openAds(user, "0", "0");
        menu(ads, R.id.change_password);
        // A wrong current password makes the server refuse the change.
        fillPassword(ads, user.email, "wrong-" + user.password, "fresh-pass", "fresh-pass");

        waitFor("the result", () -> dialogText().contains("Unable to update password"));
        // The neutral button means try again and keeps the password form on screen.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shownFragment(ads) instanceof UpdatePassword);
        // tries again, and leaves before the reply comes
        ads.findViewById(R.id.update_pass).performClick();
        // This is the progress dialog of the second attempt, taken before the form is left.
        Dialog spinner = latestDialog();
        ads.findViewById(R.id.pass_cancel).performClick();
        ads.getSupportFragmentManager().executePendingTransactions();
        // The reply still arrives and closes the spinner after the form is gone. settle then gives
        // a result dialog time to appear, and none may appear.
        waitFor("the reply", () -> !spinner.isShowing());
        settle();
        assertTrue(shownFragment(ads) instanceof ListOfadsFragment);
        assertFalse(dialogText().contains("Unable to update password"));
        // The old password still logs in, so neither attempt changed it.
        assertTrue(server.login(user.username, user.password).has("access_token"));
    }

    @Test
    public void theProfileLoadsAndUpdatesBothServices() throws Exception {
        BackendServer.User user = newUser(true);
        OfferActivity ads = openAds(user, "0", "0");
        menu(ads, R.id.menu_profile);

        // The update button becomes visible only once the profile has loaded into the form.
        waitFor("the profile", () -> ads.findViewById(R.id.Profile_update).getVisibility() == View.VISIBLE);
        assertEquals(user.email, text(ads, R.id.profile_editText5));
        assertEquals(user.mobile, text(ads, R.id.profile_editText8));
        type(ads, R.id.profile_editText10, "Mysuru");
        ads.findViewById(R.id.update_userdetails).performClick();

        waitFor("the result", () -> dialogText().contains("Profile updated sucessfully"));
        // One update goes to each of the two services, and the new city must reach the user.
        assertEquals(2, server.profileUpdates.size());
        assertEquals("Mysuru", user.city);
        for (JSONObject update : server.profileUpdates) {
            Object mobile = update.getJSONObject("body").get("mobile");
            // Only the update of kind "starks" may carry the mobile as a number; the other update
            // must not.
            assertEquals(update.getString("kind"), update.getString("kind").equals("starks"), mobile instanceof Number);
        }

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A mobile with a space in it is refused: the failure dialog must show and the success
        // text must not.
        type(ads, R.id.profile_editText8, "98450 12345");
        ads.findViewById(R.id.update_userdetails).performClick();
        waitFor("the result", () -> dialogText().contains("Unable to update profile"));
        assertFalse(dialogText().contains("Profile updated sucessfully"));
    }

    @Test
    public void theDetectionSwitchRequestsAndRemovesActivityUpdates() throws Exception {
        OfferActivity ads = openAds(newUser(true), "0", "0");
        menu(ads, R.id.menu_Activitydetection);

        // Each click flips the switch. The state must be saved in AppPref as the text "true" or
        // "false".
        ads.findViewById(R.id.switch1).performClick();
        waitFor("the toast", () -> "Activity detection enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("true", appPref().getString("detectionstatus", ""));

        ads.findViewById(R.id.switch1).performClick();
        waitFor("the toast", () -> "Activity detection removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("false", appPref().getString("detectionstatus", ""));
    }

    /**
     * Only name and email vary; the other fields get fixed values.
     */
    static void fillMerchant(OfferActivity ads, String name, String email) {
        type(ads, R.id.Merchant_name, name);
        type(ads, R.id.Merchant_email, email);
        type(ads, R.id.Merchant_phone, "9845098450");
        type(ads, R.id.Merchant_city, "Bengaluru");
        type(ads, R.id.Merchant_state, "Karnataka");
        ads.findViewById(R.id.mrechant_ok).performClick();
    }

    @Test
    public void aMerchantRequestIsSentAndThanked() throws Exception {
        BackendServer.User user = newUser(true);
        OfferActivity ads = openAds(user, "0", "0");
        menu(ads, R.id.formerchent);
        fillMerchant(ads, "Corner Bakery", "bakery@example.org");

        waitFor("the thanks", () -> dialogText().contains("Thank you!"));
        // The last recorded request is this one. getLong is used because the 10-digit mobile
        // doesn't fit in an int.
        JSONObject request = server.merchants.get(server.merchants.size() - 1);
        assertEquals(user.id, request.getInt("userid"));
        assertEquals("Corner Bakery", request.getString("name"));
        assertEquals(9845098450L, request.getLong("mobile"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ads.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shownFragment(ads) instanceof ListOfadsFragment);
    }

    @Test
    public void anEmptyMerchantNameAndEmailAreMarked() throws Exception {
        OfferActivity ads = openAds(newUser(true), "0", "0");
        // The count is taken before the form is sent, so the check below can show that no request
        // went out.
        int requests = server.merchants.size();
        menu(ads, R.id.formerchent);
        fillMerchant(ads, "", "");

        // Empty name and email fields get their own error text on the fields.
        assertEquals("Name cannot be empty", ((EditText) ads.findViewById(R.id.Merchant_name)).getError().toString());
        assertEquals("Email cannot be empty", ((EditText) ads.findViewById(R.id.Merchant_email)).getError().toString());
        waitFor("the looper", () -> true);
        assertEquals(requests, server.merchants.size());
    }

    @Test
    public void feedbackIsSentAndAcknowledged() throws Exception {
        OfferActivity ads = openAds(newUser(true), "0", "0");
        menu(ads, R.id.menu_red);
        ((EditText) latestDialog().findViewById(R.id.editText14)).setText("More coffee offers, please");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor("the toast", () -> "Your Feedback is received".equals(ShadowToast.getTextOfLatestToast()));
        // The server must hold the text, unchanged, under "feedback" in the last recorded entry.
        assertEquals("More coffee offers, please", server.feedback.get(server.feedback.size() - 1).getString("feedback"));
    }
}
