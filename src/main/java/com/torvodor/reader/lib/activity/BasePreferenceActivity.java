/*
 * Base for preference-screen activities, giving subclasses the Firebase Analytics instance through
 * MyApplication; the cast fails if the app runs under another Application class.
 */
package com.torvodor.reader.lib.activity;

import android.preference.PreferenceActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BasePreferenceActivity extends PreferenceActivity {

	protected synchronized FirebaseAnalytics getTracker() {
		return ((MyApplication) getApplication()).getTracker();
	}

}
