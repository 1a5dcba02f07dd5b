package com.talrezo.jagmynt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game screen: it shows the Unity engine's view. The game's scripts call openOffers when the
 * player opens the offers.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * The collected-coins JSON that the game last handed over: "coins", "stars" and "randomcoins".
     */
    static String responsevalue;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    /**
     * Called by the game's scripts with the collected-coins JSON; opens the ads screen with it.
     */
    public void openOffers(String collectedCoins) {
        responsevalue = collectedCoins;
        Intent offers = new Intent(this, OfferActivity.class);
        offers.putExtra("availablecoins", collectedCoins);
        startActivity(offers);
    }
}
