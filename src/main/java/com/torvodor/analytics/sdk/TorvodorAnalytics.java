package com.torvodor.analytics.sdk;

import android.content.Context;

import java.net.MalformedURLException;

/**
 * Entry point of the tracking SDK: one per application, holding the switches its trackers read.
 */
public class TorvodorAnalytics {

    private static TorvodorAnalytics sInstance;

    private final Context mContext;

    private volatile boolean mDebug;

    private volatile boolean mDryRun;

    private TorvodorAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The instance of the context's application; a new application gets a new one.
     */
    public static synchronized TorvodorAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TorvodorAnalytics(context);
        }
        return sInstance;
    }

    /**
     * Makes each tracker log the hits it builds and sends.
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    boolean isDebug() {
        return mDebug;
    }

    /**
     * In dry run the trackers keep their hits and send nothing.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    Context getContext() {
        return mContext;
    }

    /**
     * A tracker that sends the hits of the given site to the tracker URL.
     */
    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(trackerUrl, siteId, this);
    }
}
