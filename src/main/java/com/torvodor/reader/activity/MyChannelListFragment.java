/*
 * Hosts three child list fragments for followed sites, video channels and audio channels behind a
 * radio group. It switches between them with hide and show, so each child keeps its state. The tag
 * of the visible child is kept in mCurrentFragmentTag and saved across recreation, and the site
 * list is added on its own only when no child exists yet. The fragment also serves as the site
 * list's callback container and opens clicked sites in WebViewActivity. loadList calls are
 * forwarded to children that have already been added.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.model.Site;

import java.util.List;

public class MyChannelListFragment extends BaseFragment
	implements MySiteListFragment.MySiteListCallbacks {

	private static final String TAG = MyChannelListFragment.class.getSimpleName();
	private static final String SCREEN_NAME = "MyChannelList";
	/**
	 * Bundle key that keeps mCurrentFragmentTag across recreation.
	 */
	private static final String STATE_CURRENT_FRAGMENT_TAG = "currentFragmentTag";

	/**
	 * These tags both name the children in the child FragmentManager and choose which class
	 * switchContentFragment creates.
	 */
	public static final String FRAGMENT_TAG_SITE_CHANNELS = "MySiteListFragment";
	public static final String FRAGMENT_TAG_VIDEO_CHANNELS = "MyVideoChannelListFragment";
	public static final String FRAGMENT_TAG_AUDIO_CHANNELS = "MyAudioChannelListFragment";

	private RadioGroup mRadioGroup;
	private RadioButton mRadioSite;
	private RadioButton mRadioVideo;
	private RadioButton mRadioAudio;

	/**
	 * Current selected fragment tag.
	 */
    private String mCurrentFragmentTag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_my_channel_list, parent, false);
		mRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroup);
		mRadioSite = (RadioButton)view.findViewById(R.id.radioButtonSiteChannels);
		mRadioVideo = (RadioButton)view.findViewById(R.id.radioButtonVideoChannels);
		mRadioAudio = (RadioButton)view.findViewById(R.id.radioButtonAudioChannels);
		mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restoring the tag lets the next switch find and hide the child that was visible.
			mCurrentFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT_TAG);
		}

		List<Fragment> fragments = getChildFragmentManager().getFragments();
		Log.d(TAG, "********** fragments = " + fragments);
		// Children are restored by the child FragmentManager after recreation, so the site list is
		// added only when there are none, which prevents a duplicate.
		if(fragments == null || fragments.size() == 0) {
			// Switch/add the first site list fragment, MySiteListFragment.
			switchContentFragment(FRAGMENT_TAG_SITE_CHANNELS);
		}
	}

	@Override
	public void onResume() {
        super.onResume();

		MySiteListFragment siteListFragment = (MySiteListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SITE_CHANNELS);
		Log.d(TAG, "*** onResume: MySiteListFragment == " + siteListFragment);
		if(siteListFragment != null) {
			// A restored site list was not created by switchContentFragment, so its callback
			// container is set again here.
			siteListFragment.setCallbackContainer(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String fragmentTag;
			// Any unknown checked id falls back to the site list.
			if (checkedId == mRadioSite.getId()) {
				fragmentTag = FRAGMENT_TAG_SITE_CHANNELS;
			} else if(checkedId == mRadioVideo.getId()) {
				fragmentTag = FRAGMENT_TAG_VIDEO_CHANNELS;
			} else if(checkedId == mRadioAudio.getId()) {
				fragmentTag = FRAGMENT_TAG_AUDIO_CHANNELS;
			} else {
				fragmentTag = FRAGMENT_TAG_SITE_CHANNELS;
			}
			switchContentFragment(fragmentTag);
		}
	};

	/**
	 * Switches the content by hiding the current fragment and showing or adding the new one.
	 *
	 * @param fragmentTag The tag for the new fragment
	 */
	private void switchContentFragment(String fragmentTag) {
        FragmentManager fragmentManager = getChildFragmentManager();
		Fragment newFragment = fragmentManager.findFragmentByTag(fragmentTag);
        Fragment currFragment = fragmentManager.findFragmentByTag(mCurrentFragmentTag);

		boolean isNewFragment = false;
		// An unknown tag leaves newFragment null, so nothing is added or shown, but the current
		// child is still hidden.
		if (newFragment == null) {
			isNewFragment = true;
			// Create new fragment
			if (FRAGMENT_TAG_SITE_CHANNELS.equals(fragmentTag)) {
				// my site channel list (followed sites) fragment
				newFragment = new MySiteListFragment();
				((MySiteListFragment)newFragment).setCallbackContainer(this);
			} else if (FRAGMENT_TAG_VIDEO_CHANNELS.equals(fragmentTag)) {
				// my video channel list (followed video channels) fragment
				newFragment = new MyVideoChannelListFragment();
			} else if (FRAGMENT_TAG_AUDIO_CHANNELS.equals(fragmentTag)) {
				// my audio channel list (followed audio channels) fragment
				newFragment = new MyAudioChannelListFragment();
			}
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Selecting the tab that is already active does not hide it.
        if (currFragment != null && !fragmentTag.equals(mCurrentFragmentTag)) {
			// hide the currently active fragment.
			transaction.hide(currFragment);
        }
        if (newFragment != null) {
        	if (isNewFragment) {
				// add a new fragment.
				transaction.add(R.id.content_frame, newFragment, fragmentTag);
			} else {
				// show the previous (saved) fragment.
				transaction.show(newFragment);
			}
        }
		// commit schedules the transaction, which runs later on the main thread.
		transaction.commit();

		// Keep the current tab tag.
        mCurrentFragmentTag = fragmentTag;
	}


	public void loadList() {
        // Reloads every child fragment that has already been added.
        Fragment fragment;

        // Each cast assumes the tag is held by the class that switchContentFragment creates for
        // it.
        fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SITE_CHANNELS);
        if (fragment != null) {
            ((MySiteListFragment)fragment).loadList();
        }
        fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_VIDEO_CHANNELS);
        if (fragment != null) {
            ((MyVideoChannelListFragment)fragment).loadList();
        }
		fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_AUDIO_CHANNELS);
		if (fragment != null) {
			((MyAudioChannelListFragment)fragment).loadList();
		}
	}

	public void loadList(String fragmentTag) {
		Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment != null) {
			// Dispatches by the child's class rather than its tag; a tag with no child, or an
			// unknown class, does nothing.
			if(fragment instanceof MySiteListFragment) {
				((MySiteListFragment) fragment).loadList();
			} else if(fragment instanceof MyVideoChannelListFragment) {
				((MyVideoChannelListFragment) fragment).loadList();
			} else if(fragment instanceof MyAudioChannelListFragment) {
				((MyAudioChannelListFragment) fragment).loadList();
			}
		}
	}


	@Override
	public void onMySiteItemMove(int fromPosition, int toPosition) {
		// Not needed here.
	}


	/**
	 * The callback method for the my site list fragment; opens the clicked site.
	 *
	 * @param site The clicked site
	 * @param position The position of the clicked item
	 */
	@Override
	public void onMySiteItemClick(Site site, int position) {
		// Opens the site with its language and the Site object as extras.
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("pageLanguage", site.getLanguage());
		intent.putExtra("site", site);
		startActivity(intent);
	}

	@Override
	public void onMySiteItemRemove(Site site, int position) {
		// Not needed here.
	}
}
