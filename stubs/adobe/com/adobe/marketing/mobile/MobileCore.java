/*
 * Stand-in for the analytics SDK's MobileCore, which no registry here serves.
 * It holds only the member the app calls and logs what it is given.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.Map;

public class MobileCore {
    static final String TAG = "AnalyticsStandIn";

    public static void trackState(String state, Map<String, String> contextData) {
        Log.i(TAG, "trackState " + state + " " + contextData);
    }
}
