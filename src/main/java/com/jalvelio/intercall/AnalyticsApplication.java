/*
 * Application subclass that creates a Config when the process starts and hands out one lazily
 * built analytics tracker whose id is the package name.
 */
package com.jalvelio.intercall;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // 全局配置，MainActivity和服务都从这里读
        new Config();
    }

    /**
     * Synchronized so concurrent first calls build only one tracker; every later call returns the
     * cached instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
