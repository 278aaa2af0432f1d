/*
 * Shows a "my page" screen of four nested list fragments (channels, bookmarks, videos, audio) in a
 * ViewPager with a sliding tab strip, and a login overlay whenever no signed-in session exists.
 * onCreateView builds the adapter, pager and tabs, so every other method that touches mViewPager
 * needs the view to exist first. Public load methods reach pages through the adapter's
 * instantiateItem, which returns the page fragment already held by the child fragment manager or
 * creates one through getItem, then call that page's own reload method. The fragment also receives
 * bookmark callbacks and forwards activity results to the visible page.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.slidingtab.SlidingTabLayout;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Site;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MyPageTabbedFragment extends BaseFragment
        implements MyBookmarkFragment.MyBookmarkCallbacks {

    private static final String SCREEN_NAME = "MyPageTabbedFragment";
    public static final String TAG = MyPageTabbedFragment.class.getSimpleName();

    /**
     * Returned by getCount, so the index constants below must stay in the range 0 to PAGE_SIZE - 1
     * and match the cases in getItem and getPageTitle.
     */
    private static final int PAGE_SIZE = 4;
    /**
     * With four pages, the farthest page is three positions away from any other, so a limit of 3
     * keeps every page alive once all have been created.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 3;

    /**
     * These indices are shared by the adapter's switches and the load methods; reordering tabs
     * means changing them together.
     */
    private static final int PAGE_INDEX_MY_CHANNEL_LIST = 0;
    private static final int PAGE_INDEX_MY_BOOKMARK_LIST = 1;
    private static final int PAGE_INDEX_MY_VIDEO_LIST = 2;
    private static final int PAGE_INDEX_MY_AUDIO_LIST = 3;

    /**
     * Both fields receive the same position, and only in onPageSelected.
     */
    private int mPrevSelectedPageIndex = 0, mCurrentSelectedPageIndex = 0;

    /**
     * Its visibility is recomputed from the current session in onCreateView, onResume and
     * loadList.
     */
    private RelativeLayout mLayoutLogin;
    private Button mButtonLogin;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    private SlidingTabLayout mSlidingTabLayout;

    public static MyPageTabbedFragment newInstance () {

        return new MyPageTabbedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tabbed, container, false);

        // Without this call onCreateOptionsMenu is not invoked and the menu is never inflated.
        setHasOptionsMenu(true);

        // The pages are nested fragments, so use the child fragment manager.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this);

        mLayoutLogin = view.findViewById(R.id.layoutLogin);
        mButtonLogin = view.findViewById(R.id.buttonLogin);

        // A missing session counts as signed out, so the overlay is shown for null as well as for
        // a session that is not signed in.
        UserSession session = UserSessionManager.getInstance(getContext()).getSession();
        if (session == null || !session.isSignedIn()) {
            mLayoutLogin.setVisibility(View.VISIBLE);
        } else {
            mLayoutLogin.setVisibility(View.GONE);
        }

        mButtonLogin.setOnClickListener(mLoginButtonClickListener);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps pages alive as the user swipes.
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        mSlidingTabLayout = view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_sliding, R.id.tabTitle, R.id.tabIcon);

        // Korean always gets evenly distributed tabs; other languages get them only below KitKat.
        // For example, English on API 21 takes the else branch, then the KitKat check, and
        // setDistributeEvenly(false).
        String lang = Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) {
            mSlidingTabLayout.setDistributeEvenly(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mSlidingTabLayout.setDistributeEvenly(false);
            } else {
                mSlidingTabLayout.setDistributeEvenly(true);
            }
        }

        // Every tab position gets the same indicator color.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.yg__border_tab_indicator);
            }
        });

        // The pager already has its adapter at this point.
        mSlidingTabLayout.setViewPager(mViewPager);

        // The listener only logs and records the selected position; scroll callbacks are empty.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                Log.d(TAG, "*** onPageSelected = " + position);

                mCurrentSelectedPageIndex = position;
                mPrevSelectedPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tab clicks get a listener that does nothing.
        mSlidingTabLayout.setCustomTabClickListener(new SlidingTabLayout.CustomTabClickListener() {
            @Override
            public void onClick(View view, int position) {

            }
        });


        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the options menu each time the fragment becomes visible again.
        getActivity().invalidateOptionsMenu();

        // Repeats the login check so the overlay hides after the user signs in from AuthActivity
        // and returns.
        UserSession session = UserSessionManager.getInstance(getContext()).getSession();
        if (session == null || !session.isSignedIn()) {
            mLayoutLogin.setVisibility(View.VISIBLE);
        } else {
            mLayoutLogin.setVisibility(View.GONE);
        }

        // After recreation FragmentPagerAdapter finds the existing bookmark fragment by tag and
        // does not call getItem, the only other place the callback is set, so it is re-attached
        // here.
        MyBookmarkFragment bookmarkFragment = (MyBookmarkFragment) mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_BOOKMARK_LIST);
        Log.d(TAG, "*** onResume: MyBookmarkFragment == " + bookmarkFragment);
        if (bookmarkFragment != null) {
            bookmarkFragment.setCallbackContainer(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the page currently shown receives the result; the other pages do not see it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        PagerAdapter adapter = mViewPager.getAdapter();
        // instantiateItem returns the existing fragment for the current index or creates it, so
        // the cast to Fragment holds for the four page types.
        Fragment currentFragment = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes the login overlay and then asks every page to reload.
     */
    public void loadList () {

        UserSession session = UserSessionManager.getInstance(getContext()).getSession();
        if (session == null || !session.isSignedIn()) {
            mLayoutLogin.setVisibility(View.VISIBLE);
        } else {
            mLayoutLogin.setVisibility(View.GONE);
        }

        // The count comes from the adapter, which is PAGE_SIZE (4), so indices 0 to 3 are visited.
        int pageSize = mViewPager.getAdapter().getCount();
        for (int index = 0; index < pageSize; index++) {
            Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, index);
            if (fragment == null) {
                continue;
            }

            // The instanceof chain is needed because the four page types share no reload method in
            // this code; a fragment of any other type is skipped.
            if (fragment instanceof MyChannelListFragment) {
                MyChannelListFragment f = (MyChannelListFragment) fragment;
                f.loadList();
            } else if (fragment instanceof MyBookmarkFragment) {
                MyBookmarkFragment f = (MyBookmarkFragment) fragment;
                f.loadList();
            } else if (fragment instanceof MyVideoListFragment) {
                MyVideoListFragment f = (MyVideoListFragment) fragment;
                f.loadList();
            } else if (fragment instanceof MyAudioListFragment) {
                MyAudioListFragment f = (MyAudioListFragment) fragment;
                f.loadList();
            }
        }
    }

    /**
     * The tag is passed through to the channel page's loadList unchanged. Nothing happens if
     * the fragment at that index is of another type.
     */
    public void loadMyChannelList (String fragmentTag) {

        // Uses the fixed channel index rather than the current item, so it works whichever tab is
        // visible.
        Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_CHANNEL_LIST);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof MyChannelListFragment) {
            MyChannelListFragment f = (MyChannelListFragment) fragment;
            f.loadList(fragmentTag);
        }
    }

    /**
     * Passes the id to the bookmark page's loadListOnAdd; the video and audio methods below follow
     * the same lookup, null check and type check on their own indices.
     */
    public void loadBookmarkListOnAdd (Long id) {

        Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_BOOKMARK_LIST);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof MyBookmarkFragment) {
            MyBookmarkFragment f = (MyBookmarkFragment) fragment;
            f.loadListOnAdd(id);
        }
    }

    /**
     * Same pattern as the bookmark method, aimed at the video page index.
     */
    public void loadVideoListOnAdd (Long id) {

        Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_VIDEO_LIST);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof MyVideoListFragment) {
            MyVideoListFragment f = (MyVideoListFragment) fragment;
            f.loadListOnAdd(id);
        }
    }

    /**
     * Same pattern again, aimed at the audio page index.
     */
    public void loadAudioListOnAdd (Long id) {

        Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, PAGE_INDEX_MY_AUDIO_LIST);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof MyAudioListFragment) {
            MyAudioListFragment f = (MyAudioListFragment) fragment;
            f.loadListOnAdd(id);
        }
    }

    /**
     * Only the bookmark page can report an open popup; when any other page is current this returns
     * false.
     */
    public boolean isShowingPopupWindow () {

        PagerAdapter adapter = mViewPager.getAdapter();
        Fragment currentFragment = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        if (currentFragment == null) {
            return false;
        }

        if (currentFragment instanceof MyBookmarkFragment) {
            MyBookmarkFragment f = (MyBookmarkFragment) currentFragment;
            return f.isShowingPopupWindow();
        }

        return false;
    }

    /**
     * Returns true for every item, unknown ids included, so the event always counts as handled
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        switch (id) {

            case R.id.action_purchase: {
            	UserSessionManager.getInstance(getActivity().getApplicationContext()).getSession();
            	startActivity (new Intent (getContext(), StoreActivity.class));

                break;
            }

            // Opens the web view with the page language fixed to "en".
            case R.id.action_search_webview:
                Intent intent = new Intent (getContext(), com.torvodor.reader.activity.WebViewActivity.class);
                intent.putExtra("pageLanguage", "en");
                startActivity(intent);
                break;


        }

        return true;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Held weakly so the adapter does not keep the parent fragment alive; used for tab titles
         * and to hand the parent to the bookmark page as its callback container.
         */
        private WeakReference<MyPageTabbedFragment> mFragmentRef;

        public SectionsPagerAdapter(FragmentManager fm, MyPageTabbedFragment fragment) {
            super(fm);

            mFragmentRef = new WeakReference<MyPageTabbedFragment>(fragment);
        }

        /**
         * Positions outside 0 to 3 fall through the switch and get a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_INDEX_MY_CHANNEL_LIST:
                    return mFragmentRef.get().getString(R.string.tab_title_mypage_0);

                case PAGE_INDEX_MY_BOOKMARK_LIST:
                    return mFragmentRef.get().getString(R.string.tab_title_mypage_1);

                case PAGE_INDEX_MY_VIDEO_LIST:
                    return mFragmentRef.get().getString(R.string.tab_title_mypage_2);

                case PAGE_INDEX_MY_AUDIO_LIST:
                    return mFragmentRef.get().getString(R.string.tab_title_mypage_3);
            }

            return null;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position exists yet; each
         * page starts with an empty arguments bundle, and an out-of-range position returns null.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case PAGE_INDEX_MY_CHANNEL_LIST:
                    fragment = new MyChannelListFragment();
                    fragment.setArguments(new Bundle());
                    
                    break;

                // Only the bookmark page gets this fragment wired in as its callback container at
                // creation.
                case PAGE_INDEX_MY_BOOKMARK_LIST:
                    fragment = new MyBookmarkFragment();
                    fragment.setArguments(new Bundle());
                    ((MyBookmarkFragment) fragment).setCallbackContainer(mFragmentRef.get());

                    break;

                case PAGE_INDEX_MY_VIDEO_LIST:
                    fragment = new MyVideoListFragment();
                    fragment.setArguments(new Bundle());

                    break;

                case PAGE_INDEX_MY_AUDIO_LIST:
                    fragment = new MyAudioListFragment();
                    fragment.setArguments(new Bundle());

                    break;
            }

            return fragment;
        }

        /**
         * Fixed at four pages regardless of login state.
         */
        @Override
        public int getCount() {
            // Show PAGE_SIZE total pages.
            return PAGE_SIZE;
        }
    }

    /**
     * Removal callbacks from the bookmark page are ignored here.
     */
    @Override
    public void onMyBookmarkItemRemove (Bookmark bookmark, int position) {
    }

	/**
	 * Opens the bookmark in WebViewActivity, passing the site and the bookmark's url as extras.
	 */
	@Override
	public void onMyBookmarkItemClick(Bookmark bookmark, Site site, int position) {
		
		Intent intent;
		
		// Built on the application context, with startActivity called on this fragment.
		intent = new Intent(getActivity().getApplicationContext(),
				WebViewActivity.class);
		
		intent.putExtra("site", site);
		intent.putExtra("url", bookmark.getUrl ());
        startActivity(intent);
    }
	
    /**
     * Opens AuthActivity; the overlay is hidden again by the session check in onResume once
     * sign-in succeeds.
     */
    View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        	Intent intent = new Intent (getContext(), AuthActivity.class);
        	startActivity (intent);
        }
    };
}
