/*
 * Application class holding the app's two analytics clients: Firebase Analytics, fetched again on
 * each getTracker call, and a Torvodor tracker built lazily on first use. initTorvodorAnalytics
 * stores the site id and URL, configures the shared TorvodorAnalytics instance, and then builds
 * and sets up the tracker through getTorvodorTracker. Queued tracker events are sent when memory
 * is trimmed at the UI-hidden or complete level, and on low memory below API 14.
 */
package com.torvodor.reader.lib.activity;

import android.content.ComponentCallbacks2;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvodor.analytics.sdk.TorvodorAnalytics;
import com.torvodor.analytics.sdk.Tracker;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.util.DeviceIdentifier;

import java.net.MalformedURLException;

public class MyApplication extends MultiDexApplication {
	private static final String TAG = "MyApplication";

	protected FirebaseAnalytics mTracker;

	private Tracker mTorvodorTracker;

	/**
	 * Used only if getTorvodorTracker runs before initTorvodorAnalytics sets the real URL.
	 */
	private String mTorvodorTrackerUrl = "http://tracker.url";

	private int mTorvodorSiteId;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * FirebaseAnalytics.getInstance returns the shared per-app instance, so reassigning mTracker
	 * on every call keeps pointing at the same object.
	 */
	synchronized FirebaseAnalytics getTracker() {
		mTracker = FirebaseAnalytics.getInstance(this);
		return mTracker;
	}

	@Override
	public void onLowMemory() {
		// onTrimMemory arrived in API 14, so older releases dispatch from onLowMemory instead, and
		// newer ones leave it to onTrimMemory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mTorvodorTracker != null) {
				mTorvodorTracker.dispatch();
			}
		}

		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		// Only the UI-hidden and complete levels trigger a dispatch; every other level goes
		// straight to super.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			if (mTorvodorTracker != null) {
				mTorvodorTracker.dispatch();
			}
		}
		super.onTrimMemory(level);
	}

	/**
	 * Must run before the first getTorvodorTracker call. The tracker is built once from the site
	 * id and URL, and later changes to them do not reach it.
	 */
	public void initTorvodorAnalytics(int siteId, String trackerUrl, boolean dryRun, long sessionDispatchTimeout, UserSession userSession) {
		mTorvodorSiteId = siteId;
		mTorvodorTrackerUrl = trackerUrl;

		// Debug output is switched on every time, whatever the value of dryRun.
		getTorvodorAnalytics().setDebug(true);
		getTorvodorAnalytics().setDryRun(dryRun);

		// A user id is attached only when the session is signed in and a stored user exists;
		// otherwise only the device-based visitor id identifies the tracker.
		if (userSession.isSignedIn()) {
			User user = userSession.getUser(getApplicationContext());
			if (user != null) {
				Log.d(TAG, "*** initTorvodorAnalytics: userId = " + user.getId());

				// The first getTorvodorTracker call builds the tracker from the two fields set
				// above, which is why they are assigned first. If the tracker already existed, it
				// keeps its earlier URL and site id.
				getTorvodorTracker().setUserId(String.valueOf(user.getId()));
			}
		}

		getTorvodorTracker().setVisitorId(DeviceIdentifier.getID(getApplicationContext()));

		getTorvodorTracker().trackAppDownload(this, Tracker.ExtraIdentifier.APK_CHECKSUM);

		getTorvodorTracker().setDispatchInterval(sessionDispatchTimeout);
	}

	public TorvodorAnalytics getTorvodorAnalytics() {
		return TorvodorAnalytics.getInstance(this);
	}

	public synchronized Tracker getTorvodorTracker() {
		// Built lazily under the instance lock, so concurrent callers share one tracker. A
		// malformed URL is rethrown as an unchecked RuntimeException that reaches the caller.
		if (mTorvodorTracker == null) {
			try {
				mTorvodorTracker = getTorvodorAnalytics().newTracker(mTorvodorTrackerUrl, mTorvodorSiteId);
			} catch (MalformedURLException e) {
				Log.e(TAG, e.getMessage(), e);

				throw new RuntimeException("Tracker URL was malformed: " + mTorvodorTrackerUrl);
			}
		}
		return mTorvodorTracker;
	}

}
