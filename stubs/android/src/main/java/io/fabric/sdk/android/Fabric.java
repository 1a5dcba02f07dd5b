// Stand-in for the Fabric SDK that starts Crashlytics, written for this project: a plain
// stand-in of a crash-reporting service, which is not rebuilt. It only logs the kits it starts.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        Log.i("Fabric", "Started " + kits.length + " kit(s); crash reports stay on this device");
        return new Fabric();
    }
}
