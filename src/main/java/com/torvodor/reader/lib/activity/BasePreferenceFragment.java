/*
 * Base preference fragment that gets Firebase Analytics through the host activity's MyApplication,
 * which needs the fragment attached, and reports the JVM default locale.
 */
package com.torvodor.reader.lib.activity;

import android.preference.PreferenceFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class BasePreferenceFragment extends PreferenceFragment {

	protected synchronized FirebaseAnalytics getTracker() {
		return ((MyApplication) getActivity().getApplication()).getTracker();
	}

    public Locale getDefaultLocale() {
		return Locale.getDefault();
    }

}
