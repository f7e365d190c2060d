// Stand-in for the crash reporting service, which no registry here serves: it writes to logcat.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
