/*
 * Stand-in for the analytics service's tracker. It sends nothing over the network: each hit is
 * written to the log under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "screen=" + mScreenName + " " + hit);
    }
}
