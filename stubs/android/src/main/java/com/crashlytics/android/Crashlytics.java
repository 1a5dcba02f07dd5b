// Stand-in for Crashlytics, written for this project: a plain stand-in of a crash-reporting
// service, which is not rebuilt.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
