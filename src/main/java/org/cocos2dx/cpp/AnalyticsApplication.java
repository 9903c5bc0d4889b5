package org.cocos2dx.cpp;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application, holding the one analytics tracker that the activity reports to.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
