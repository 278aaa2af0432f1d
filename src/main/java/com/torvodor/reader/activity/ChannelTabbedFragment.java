/*
 * Hosts three swipeable pages behind a sliding tab strip: a site list filtered by category, a
 * video channel list and an audio channel list. Categories are loaded once when the view is built
 * and shared by the pager adapter, which seeds the site page with the first category, and by a
 * popup that picks another. When the last selected page is the site page, tapping its tab toggles
 * that popup. A pick retitles the site tab and passes the category to the live site page. Activity
 * results and reload requests go to whichever page is current, and the options menu opens search
 * or the store.
 */
package com.torvodor.reader.activity;

import android.content.Intent;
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
import android.widget.RelativeLayout;

import com.torvodor.reader.R;
import com.torvodor.reader.dao.CategoryManager;
import com.torvodor.reader.lib.activity.BaseFragment;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.slidingtab.SlidingTabLayout;
import com.torvodor.reader.model.Category;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A tabbed fragment containing three tabs: sites by category, video channels and audio channels.
 */
public class ChannelTabbedFragment extends BaseFragment
		implements CategoryListPopupWindow.PopupWindowListener {
	
	public final static String TAG = ChannelTabbedFragment.class.getSimpleName();
	private static final String SCREEN_NAME = "ChannelTabbedFragment";
	
	/**
	 * Page count returned by getCount; it must cover the three page indices below.
	 */
	private static final int PAGE_SIZE = 3;
	/**
	 * With only three pages, a limit of three keeps every page created once built, so switching
	 * tabs does not recreate them.
	 */
	private static final int OFF_SCREEN_PAGE_LIMIT = 3;
	
	/**
	 * These indices serve as both adapter positions and tab positions.
	 */
	private static final int PAGE_INDEX_SITE_CHANNEL_LIST = 0;
	private static final int PAGE_INDEX_VIDEO_CHANNEL_LIST = 1;
	private static final int PAGE_INDEX_AUDIO_CHANNEL_LIST = 2;
	
	
	private SectionsPagerAdapter mSectionsPagerAdapter;

    private CategoryListPopupWindow mPopupWindowCategorySelect;
	
	ViewPager mViewPager;
	
	private RelativeLayout mLayoutLogin;
	private SlidingTabLayout mSlidingTabLayout;
	
	/**
	 * Last page reported by onPageSelected. It starts at 0 to match the pager's initial page, and
	 * it gates the category popup.
	 */
	private int mPrevSelectedPageIndex = 0;
	/**
	 * Set when the popup opens. It is cleared by the tab toggle, by isShowingPopupWindow, and by
	 * onCategoryPopupWindowClosed.
	 */
	private boolean mIsShowingPopupWindowCategorySelect = false;

	/**
	 * This strong reference keeps the list alive for the adapter, which holds it only weakly.
	 */
	private List<Category> mCategories;
	/**
	 * Row highlighted each time the popup is reopened; updated on every category pick.
	 */
	private int mSelectedCategoryPosition = 0;
	private boolean mIsCategorySelected = false;


    /**
     * Returns a new instance of this fragment
     */
    public static ChannelTabbedFragment newInstance() {
        return new ChannelTabbedFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View v = inflater.inflate(R.layout.fragment_tabbed, container, false);
    	
    	// Without this, onCreateOptionsMenu is never called for this fragment.
    	setHasOptionsMenu(true);
		
    	// Categories must exist before the adapter is built, since its getItem reads the first
    	// category for the site page.
    	mCategories = loadCategories();

    	// Pages are nested in this fragment, so they use the child fragment manager.
    	mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), this, mCategories);

    	mLayoutLogin = (RelativeLayout) v.findViewById(R.id.layoutLogin);

        mLayoutLogin.setVisibility(View.GONE);
        
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        
        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs);
        // Each tab uses a layout with a title and an icon; only the site tab's icon is ever shown.
        mSlidingTabLayout.setCustomTabView(R.layout.tab_sliding, R.id.tabTitle, R.id.tabIcon);
        mSlidingTabLayout.setDistributeEvenly(true);
        
        // Set custom tab colorizer here
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			// All three positions currently get the same indicator color.
			@Override
			public int getIndicatorColor(int position) {
				
				switch (position) {
					case PAGE_INDEX_SITE_CHANNEL_LIST: // Category Position
						return getResources().getColor(R.color.yg__border_tab_indicator);
					case PAGE_INDEX_VIDEO_CHANNEL_LIST: // Video Position 
						return getResources().getColor(R.color.yg__border_tab_indicator);
					default: // Audio Position
						return getResources().getColor(R.color.yg__border_tab_indicator);
				}
			}
        	
        });

        mSlidingTabLayout.setViewPager(mViewPager);
        
        // Page 0 is selected initially, so its icon starts visible.
        mSlidingTabLayout.setTabIconVisible(PAGE_INDEX_SITE_CHANNEL_LIST, true);
        
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// The icon is visible only while the site page is selected. The new position is stored
			// so the tab click listener knows which page was active.
			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "*** onPageSelected = " + position);

				if (position == PAGE_INDEX_SITE_CHANNEL_LIST) {
					mSlidingTabLayout.setTabIconVisible(PAGE_INDEX_SITE_CHANNEL_LIST, true);
				} else {
					mSlidingTabLayout.setTabIconVisible(PAGE_INDEX_SITE_CHANNEL_LIST, false);
				}
				
				mPrevSelectedPageIndex = position;
			}
        	
        });
        
        mSlidingTabLayout.setCustomTabClickListener(new SlidingTabLayout.CustomTabClickListener() {

			@Override
			public void onClick(View v, int position) {
				
				// Taps on the site tab open the popup only when the site page was already the
				// selected one; taps on other tabs do nothing here.
				if (mPrevSelectedPageIndex == PAGE_INDEX_SITE_CHANNEL_LIST) {
					if (position == PAGE_INDEX_SITE_CHANNEL_LIST) {
						Log.d(TAG, "*** tab[0] category selection clicked!!!");

						if (!mIsShowingPopupWindowCategorySelect) {
							// A new popup is created on every open, using the application context
							// and the shared category list. The current selection is highlighted
							// after show.
							mPopupWindowCategorySelect = new CategoryListPopupWindow(getActivity().getApplicationContext(), mCategories);
							mPopupWindowCategorySelect.setCallbackContainer(ChannelTabbedFragment.this);
							mPopupWindowCategorySelect.show(v);
							mPopupWindowCategorySelect.selectItem(mSelectedCategoryPosition);
							mIsShowingPopupWindowCategorySelect = true;
						} else {
							mPopupWindowCategorySelect.dismiss();
							mIsShowingPopupWindowCategorySelect = false;
						}
					}
				}
			}
        	
        });
        
        return v;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilds the options menu so this fragment's menu items are current after resuming.
    	getActivity().invalidateOptionsMenu();
    	
    	if (mLayoutLogin != null) {
    		mLayoutLogin.setVisibility(View.GONE); // Default
    	}
    	
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_channels, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Forwards the result to the visible page. For a FragmentPagerAdapter, instantiateItem returns
	 * the fragment already attached at that position and creates one only if none exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "*** onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		
		PagerAdapter adapter =  mViewPager.getAdapter();
		Fragment f = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
    	f.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Despite the name, this also dismisses the popup when it is open. It returns true only in
	 * that case and false when nothing was showing.
	 */
	public boolean isShowingPopupWindow() {
		if (mIsShowingPopupWindowCategorySelect) {
			mPopupWindowCategorySelect.dismiss();
			mIsShowingPopupWindowCategorySelect = false;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Never returns null: on an IOException the error is logged and an empty list comes back, so
	 * the site page then starts with no category.
	 */
	private List<Category> loadCategories() {
		
		List<Category> allCategories = new ArrayList<>();
		
		try {
			
			CategoryManager categoryManager = new CategoryManager(getActivity());
			List<Category> categories = categoryManager.getCategoryList();
			allCategories.addAll(categories);
			
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return allCategories;
	}
	
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the three
	 * tabs.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Weak references keep the adapter from holding this fragment or its list alive on its
		 * own.
		 */
		private WeakReference<ChannelTabbedFragment> mFragmentRef;
		private WeakReference<List<Category>> mCategoriesRef;
		
		public SectionsPagerAdapter(FragmentManager fm, ChannelTabbedFragment fragment, List<Category> categories) {
			super(fm);
			
			mFragmentRef = new WeakReference<>(fragment);
			mCategoriesRef = new WeakReference<>(categories);
		}
		
		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for the position. A
		 * later category change reaches the site page through onCategoryItemSelected, not through
		 * new arguments.
		 */
		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			
			switch (position) {
				case PAGE_INDEX_SITE_CHANNEL_LIST:
					fragment = new SiteListFragment();
					Bundle argsSiteList = new Bundle();
					// The site page starts with the first loaded category, or with none when the
					// category list is empty.
					List<Category> categories = mCategoriesRef.get();
					Category category = categories.isEmpty() ? null : categories.get(0);
					// A null category is stored when the list is empty.
					argsSiteList.putSerializable("category", category);
					fragment.setArguments(argsSiteList);
					return fragment;
					
				case PAGE_INDEX_VIDEO_CHANNEL_LIST:
					// Show video channel list fragment
					fragment = new ChannelVideoListFragment();
					Bundle argsVideoList = new Bundle();
					fragment.setArguments(argsVideoList);
					return fragment;
				case PAGE_INDEX_AUDIO_CHANNEL_LIST:
					// Show audio channel list fragment
					fragment = new ChannelAudioListFragment();
					Bundle argsAudioList = new Bundle();
					fragment.setArguments(argsAudioList);
					return fragment;
				default:
					
			}
			
			// Positions outside 0 to 2 yield no fragment.
			return null;
		}

		@Override
		public int getCount() {
			return PAGE_SIZE;
		}

		/**
		 * Titles come from the host fragment's resources, so the host must still be reachable when
		 * this is called. The site tab's title is later replaced by the chosen category name.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			
			switch (position) {
				case PAGE_INDEX_SITE_CHANNEL_LIST:
					return mFragmentRef.get().getString(R.string.tab_title_channels_0);
				case PAGE_INDEX_VIDEO_CHANNEL_LIST:
					return mFragmentRef.get().getString(R.string.tab_title_channels_1);
				case PAGE_INDEX_AUDIO_CHANNEL_LIST:
					return mFragmentRef.get().getString(R.string.tab_title_channels_2);
			}
			return null;
		}
	}

	/**
	 * Records the pick so the popup reopens on it, shows the category name as the site tab's
	 * title, and passes the category to the site page only if that page is the current one.
	 */
	@Override
	public void onCategoryItemSelected(int position, Category category) {
		
		Log.d(TAG, "*** selected category = [" + position + "]: " + category.getName());
		
		mSelectedCategoryPosition = position;
		mIsCategorySelected = true;
		
		String categoryName = category.getName();
		mSlidingTabLayout.setTabTitle(PAGE_INDEX_SITE_CHANNEL_LIST, categoryName);
		
		PagerAdapter adapter =  mViewPager.getAdapter();
		Fragment f = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
		
		if (f instanceof SiteListFragment) {
			SiteListFragment siteListFragment = (SiteListFragment) f;
			siteListFragment.changeCategory(category);
		}
	}

    /**
     * Reloads the site list only while the site page is current; on the video or audio page the
     * call does nothing.
     */
    public void loadList() {

        PagerAdapter adapter =  mViewPager.getAdapter();
        Fragment f = (Fragment) adapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

        if (f instanceof SiteListFragment) {
            SiteListFragment siteListFragment = (SiteListFragment) f;
            siteListFragment.loadList();
        }
    }

	/**
	 * Keeps the flag in step when the popup closes, so the next site tab tap opens a new popup
	 * rather than dismissing one that is gone.
	 */
	@Override
	public void onCategoryPopupWindowClosed() {
		Log.d(TAG, "*** onCategorySelectPopupWindowClosed");
		mIsShowingPopupWindowCategorySelect = false;
	}

    /**
     * Returns true for every item, including ids not handled below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            case R.id.action_search_webview:
                activitySearchWebView();
                break;

            case R.id.action_purchase:
                activityPurchase();
                break;

            default:
        }

        return true;
    }

    /**
     * Opens the web view search screen with the page language set to English.
     */
    private void activitySearchWebView() {

        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("pageLanguage", "en");
        startActivity(intent);
    }

    /**
     * Reads the user session, then opens the store screen.
     */
    private void activityPurchase() {

        UserSessionManager sessionManager = UserSessionManager.getInstance(getActivity().getApplicationContext());
        sessionManager.getSession();

        // Open activity for free launch purchase
        Intent intent = new Intent(getContext(), StoreActivity.class);
        startActivity(intent);
    }
}
