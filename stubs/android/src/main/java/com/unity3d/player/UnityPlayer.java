// Stand-in for the Unity engine's UnityPlayer, written for this project. The engine is not
// rebuilt: this view only marks the game's place, and messages to the game's objects are logged.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayer extends TextView {

    public UnityPlayer(Context context) {
        super(context);
        setText("Game (Unity engine stand-in)");
        setTextColor(Color.WHITE);
        setTextSize(24);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(20, 90, 50));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
