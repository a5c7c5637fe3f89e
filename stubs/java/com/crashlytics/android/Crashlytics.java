// Stand-in for Crashlytics (crash reporting SDK, not served by any registry here): log() writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.d("Crashlytics", String.valueOf(msg));
    }
}
