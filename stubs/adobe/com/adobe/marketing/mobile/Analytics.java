/*
 * Stand-in for the analytics SDK's Analytics, which no registry here serves.
 * It holds only the member the app calls and logs what it is given.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

public class Analytics {
    public static void setVisitorIdentifier(String visitorIdentifier) {
        Log.i(MobileCore.TAG, "setVisitorIdentifier " + visitorIdentifier);
    }
}
