// Stand-in for the app's advertising-analytics client: the ad service itself is not rebuilt here.
// Each call only writes a line to android.util.Log.
package com.braredex.client.fb;

import android.app.Activity;
import android.util.Log;

public class FacebookClient {

    private static final String TAG = "FacebookClient";

    /**
     * Records that an account was activated (registered). A null activity is accepted.
     */
    public static void logRegistrationEvent(Activity activity) {
        Log.i(TAG, "registration event");
    }
}
