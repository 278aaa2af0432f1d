/*
 * Hosts two child fragments, a site list and a bookmark list, and switches between them with a
 * radio group. Each child is added once under its tag and then only hidden or shown, so it keeps
 * its state between switches. The object given to setCallbackContainer is held weakly and passed
 * to whichever child is switched in. The loadList methods and loadBookmarkListOnAdd find children
 * by tag and forward reload requests to them.
 */
package com.torvodor.reader.activity;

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

import java.lang.ref.WeakReference;

public class MyWebFavoritesFragment extends BaseFragment {
  private final static String TAG = MyWebFavoritesFragment.class.getSimpleName();

  public static final String FRAGMENT_TAG_MY_SITE_LIST = "MySiteListFragment";
  public static final String FRAGMENT_TAG_MY_BOOKMARK  = "MyBookmarkFragment";

  /**
   * Tag of the child now shown. It stays null until the first switch succeeds in
   * onActivityCreated.
   */
  private String mCurrentFragmentTag;

  private RadioGroup mRadioGroup;
  private RadioButton mRadioSite;
  private RadioButton mRadioBookmark;

  /**
   * Held weakly, so get() may return null, and that null is then handed to the children.
   */
  private WeakReference<Object> mCallbackRef;

  public void setCallbackContainer(Object callback) {
    mCallbackRef = new WeakReference<Object>(callback);
  }

  public static MyWebFavoritesFragment newInstance() {
    return new MyWebFavoritesFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_my_web_favorites, container, false);
    mRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
    mRadioSite = (RadioButton) rootView.findViewById(R.id.radioButtonMySites);
    mRadioBookmark = (RadioButton) rootView.findViewById(R.id.radioButtonMyBookmarks);
    mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    switchContentFragment(FRAGMENT_TAG_MY_SITE_LIST);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * An unknown checked id, such as -1 when the group is cleared, falls back to the site list.
   */
  RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      String newTag;
      if (checkedId == mRadioSite.getId()) {
        newTag = FRAGMENT_TAG_MY_SITE_LIST;
      } else if (checkedId == mRadioBookmark.getId()) {
        newTag = FRAGMENT_TAG_MY_BOOKMARK;
      } else {
        newTag = FRAGMENT_TAG_MY_SITE_LIST;
      }
      switchContentFragment(newTag);
    }
  };

  /**
   * Reuses a child found by tag or creates one, then sets its callback again on every switch. For
   * example, the first switch from sites to bookmarks hides the site list and adds the bookmark
   * fragment, and switching back hides the bookmarks and shows the existing site list.
   */
  private void switchContentFragment(String newTag) {
    try {
      FragmentManager fm = getChildFragmentManager();
      Fragment newFragment = fm.findFragmentByTag(newTag);
      Fragment currFragment = fm.findFragmentByTag(mCurrentFragmentTag);

      boolean isNewFragment = false;
      if (newFragment == null) {
        isNewFragment = true;
        if (FRAGMENT_TAG_MY_SITE_LIST.equals(newTag)) {
          newFragment = new MySiteListFragment();
        } else if (FRAGMENT_TAG_MY_BOOKMARK.equals(newTag)) {
          newFragment = new MyBookmarkFragment();
        }
      }

      if (mCallbackRef != null) {
        if (newFragment instanceof MySiteListFragment) {
          ((MySiteListFragment)newFragment).setCallbackContainer(mCallbackRef.get());
        }
        if (newFragment instanceof MyBookmarkFragment) {
          ((MyBookmarkFragment)newFragment).setCallbackContainer(mCallbackRef.get());
        }
      }

      FragmentTransaction ft = fm.beginTransaction();
      // Switching to the tag already shown hides nothing and just shows that child again.
      if (currFragment != null && !newTag.equals(mCurrentFragmentTag)) {
        ft.hide(currFragment);
      }
      // A tag with no matching class leaves newFragment null, so the transaction can only hide the
      // current child.
      if (newFragment != null) {
        if (isNewFragment) {
          ft.add(R.id.content_frame, newFragment, newTag);
        } else {
          ft.show(newFragment);
        }
      }
      // commit can throw IllegalStateException once the host state has been saved, which lands in
      // the catch below.
      ft.commit();

      // Updated only if the transaction was committed. Any exception above is logged and leaves
      // the tag unchanged.
      mCurrentFragmentTag = newTag;
    } catch (Exception ex) {
      Log.w(TAG, "Could not switch content fragment", ex);
      // Keep the radio selection in line with the child that is still shown.
      if (mRadioGroup != null && mCurrentFragmentTag != null) {
        // The listener is detached during check so that reselecting the button does not call
        // switchContentFragment again.
        mRadioGroup.setOnCheckedChangeListener(null);
        mRadioGroup.check(FRAGMENT_TAG_MY_BOOKMARK.equals(mCurrentFragmentTag)
            ? mRadioBookmark.getId() : mRadioSite.getId());
        mRadioGroup.setOnCheckedChangeListener(mRadioCheckedListener);
      }
    }
  }

  /**
   * Reloads whichever of the two children already exist. A child that was never shown is skipped.
   */
  public void loadList() {
    Fragment fragment;

    fragment = (MySiteListFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_SITE_LIST);
    if (fragment != null) {
      ((MySiteListFragment) fragment).loadList();
    }
    fragment = (MyBookmarkFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_BOOKMARK);
    if (fragment != null) {
      ((MyBookmarkFragment) fragment).loadList();
    }
  }

  public void loadList(String fragmentTag) {
    Fragment fragment;

    fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
    if (fragment != null) {
      if (fragment instanceof MySiteListFragment) {
        ((MySiteListFragment) fragment).loadList();
      } else if (fragment instanceof MyBookmarkFragment) {
        ((MyBookmarkFragment) fragment).loadList();
      }
    }
  }

  /**
   * An IllegalStateException raised during the lookup or the call is ignored, so the request is
   * then dropped.
   */
  public void loadBookmarkListOnAdd(Long folderId) {
    try {
      Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_MY_BOOKMARK);
      if (fragment == null) return;

      if (fragment instanceof MyBookmarkFragment) {
        ((MyBookmarkFragment) fragment).loadListOnAdd(folderId);
      }
    } catch (IllegalStateException ex) {
      // do nothing
    }
  }

  /**
   * True only when the shown child is the bookmark fragment and it reports its popup open. A
   * failed lookup yields false.
   */
  public boolean isShowingPopupWindowInBookmarkFragment() {
    Fragment fragment = null;
    try {
      fragment = getChildFragmentManager().findFragmentByTag(mCurrentFragmentTag);
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage(), ex);
    }

    if (fragment != null && (fragment instanceof MyBookmarkFragment)) {
      return ((MyBookmarkFragment) fragment).isShowingPopupWindow();
    }

    return false;
  }
}
