/*
 * Runs an in-app browser with a combined URL and search bar, switching the content frame between a
 * web view fragment and a favorites fragment that lists sites and bookmarks. onCreate reads the
 * start URL, an optional Site and a page language from the launching intent, loads the per-domain
 * text zoom, and shows the web view, with the favorites placed over it when no Site is given. The
 * fragments call back into this activity: page start, progress and finish drive the bar's clear,
 * stop and reload buttons, and each page start reloads language and zoom for the page's domain
 * from shared preferences. mSite, mPageLanguage, mWebViewTextZoom and mCurrentFragmentTag are
 * shared by these handlers, and the home button and back handling reset the first three together
 * before returning to favorites. Dialog callbacks change language and zoom and store them keyed by
 * the current page's domain.
 */
package com.torvodor.reader.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvodor.reader.R;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.auth.User;
import com.torvodor.reader.lib.auth.UserSession;
import com.torvodor.reader.lib.auth.UserSessionManager;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.StringUtil;
import com.torvodor.reader.model.Bookmark;
import com.torvodor.reader.model.Site;
import com.torvodor.reader.webview.WebViewFragment;
import com.torvodor.reader.webview.WebViewSettingsDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity
		implements LanguageChooserDialogFragment.LanguageChooserDialogListener,
		WebViewSettingsDialogFragment.WebViewSettingsDialogListener,
		WebViewFragment.WebViewFragmentCallbacks,
		MySiteListFragment.MySiteListCallbacks,
		MyBookmarkFragment.MyBookmarkCallbacks {

    /**
     * Intent extra key for the first URL to open; when it is absent, the launching Site's mobile
     * URL is used instead.
     */
    public static final String PARAM_NAME_URL = "url";
    
	/**
	 * Fragment tags serve both for lookup in the fragment manager and as the value kept in
	 * mCurrentFragmentTag.
	 */
	public static final String TAG_FRAGMENT_WEB_VIEW = "WebViewFragment";
	public static final String TAG_FRAGMENT_MY_FAVORITES = "MyWebFavoritesFragment";
	private static final String SCREEN_NAME = "WebView";
	private static final String TAG = WebViewActivity.class.getSimpleName();

	/**
	 * Bounds, in percent, for the text zoom that the font size dialog changes in steps of 5; 100
	 * is the default.
	 */
	private static final int TEXT_ZOOM_MIN = 50;
	private static final int TEXT_ZOOM_MAX = 200;
	
	/**
	 * Set whenever switchContentFragment creates or finds a fragment; callbacks, menu items and
	 * back handling use them.
	 */
	private WebViewFragment mWebViewFragment;
	private MyWebFavoritesFragment mMyFavoritesFragment;
	
	private String mInitialUrl;
	/**
	 * Site the current page belongs to, or null while browsing freely; when set, its language
	 * takes precedence over the stored per-domain language, and bookmarks get its id, favicon and
	 * name.
	 */
	private Site mSite;
	/**
	 * Current text zoom in percent, read per domain from the "site.webview.font.size" preference
	 * with 100 as the default.
	 */
	private int mWebViewTextZoom = 100;
	private String mPageLanguage;

	private ImageButton mButtonHome;
	private EditText mEditTextSearch;
	private ImageButton mButtonReload;
	private ImageButton mButtonStopLoading;
	private ImageButton mButtonClearSearch;

	/**
	 * Tag of the fragment now shown in the content frame; it is null before the first switch, so
	 * that switch hides nothing.
	 */
	private String mCurrentFragmentTag;
	private AppBarLayout mAppBarLayout;
	private MyBroadcastReceiver mMyBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStatusBarColor(ContextCompat.getColor(this, R.color.yg__black));
		setContentView(R.layout.activity_webview);
		setupActionBar();
		
        Intent intent = getIntent();
        mPageLanguage = intent.getStringExtra("pageLanguage");
        mInitialUrl = intent.getStringExtra(PARAM_NAME_URL);
		mSite = (Site) intent.getSerializableExtra("site");
		// The Site's mobile URL is only a fallback when no url extra is given, but a given Site
		// always overrides the pageLanguage extra.
		if (mInitialUrl == null && mSite != null) {
			mInitialUrl = mSite.getMobileUrl();
		}
		if (mSite != null) {
			mPageLanguage = mSite.getLanguage();
		}
		
		// Zoom is looked up by the start URL's domain before any fragment exists, because the web
		// view fragment is created with this value.
		String domain = StringUtil.parseDomain(mInitialUrl);
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, 100);

		// Without a Site the web view is added first and then hidden under the favorites, so a
		// later page load only has to show the existing fragment; with a Site, only the web view
		// is shown.
		if (mSite != null) {
			switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
		} else {
			switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
			switchContentFragment(TAG_FRAGMENT_MY_FAVORITES);
		}
		
		registerBroadcastReceivers();
	}

	/**
	 * Lets the favorites list reload the folder a bookmark was just added to; see
	 * MyBroadcastReceiver.
	 */
	private void registerBroadcastReceivers() {
		mMyBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvodor.reader.ACTION_ADD_BOOKMARK");
		registerReceiver(mMyBroadcastReceiver, intentFilter);
	}

	/**
	 * Shows the fragment with the given tag in R.id.content_frame and hides the one named by
	 * mCurrentFragmentTag, in a single transaction. A fragment the manager doesn't have yet is
	 * created and added, while one it already has is only shown, so its state, such as web
	 * history, survives. For example, onCreate without a Site first adds the web view and hides
	 * nothing, then adds favorites and hides the web view. A tag matching neither constant yields
	 * no fragment, yet it is still recorded as current.
	 */
	private void switchContentFragment(String targetFragmentTag) {
        Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(targetFragmentTag);
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(mCurrentFragmentTag);

        Log.d(TAG, "*** switchContentFragment: currentFragment = " + mCurrentFragmentTag + "(" + currentFragment + "), targetFragment = " + targetFragmentTag + "(" + targetFragment + ")");
        boolean addTarget = false;
        // Creating the web view reads mPageLanguage, mInitialUrl and mWebViewTextZoom, so these
        // must be set before the first switch to it.
        if (targetFragment == null) {
        	addTarget = true;
            if (TAG_FRAGMENT_MY_FAVORITES.equals(targetFragmentTag)) {
            	targetFragment = mMyFavoritesFragment = MyWebFavoritesFragment.newInstance();
            } else if (TAG_FRAGMENT_WEB_VIEW.equals(targetFragmentTag)) {
        		if (mSite == null) {
        			targetFragment = mWebViewFragment = WebViewFragment.newInstance(mPageLanguage, mInitialUrl, mWebViewTextZoom);
        		} else {
        			targetFragment = mWebViewFragment = WebViewFragment.newInstance(mPageLanguage, mInitialUrl, mWebViewTextZoom, mSite);
				}
            }
        }

        // Fragments found by tag, such as ones the framework restored, also get their field and
        // callback container set here, so their callbacks reach this activity instance.
        if (targetFragment instanceof MyWebFavoritesFragment) {
        	mMyFavoritesFragment = (MyWebFavoritesFragment) targetFragment;
        	mMyFavoritesFragment.setCallbackContainer(this);
        } else if (targetFragment instanceof WebViewFragment) { 
        	mWebViewFragment = (WebViewFragment) targetFragment;
        	mWebViewFragment.setCallbackContainer(this);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
        	ft.hide(currentFragment);
        }
        if (targetFragment != null) {
        	if (addTarget) {
            	ft.add(R.id.content_frame, targetFragment, targetFragmentTag);
        	} else {
        		ft.show(targetFragment);
        	}
        }
        // Allowing state loss lets a switch run from fragment callbacks even after the activity
        // state is saved; such a change is not kept if the activity is recreated.
        ft.commitAllowingStateLoss();

        mCurrentFragmentTag = targetFragmentTag;
    }
	
	private void setupActionBar() {
		mAppBarLayout = (AppBarLayout) findViewById(R.id.appBar);
		// Any change of the app bar's vertical offset sets the web view fragment's floating button
		// to invisible, whether the bar is fully shown or not.
		mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout,
					int verticalOffset) {
				if (verticalOffset == 0) {
					if (mWebViewFragment != null) {
						mWebViewFragment.setFabVisibility(View.INVISIBLE);
					}
				} else {
					if (mWebViewFragment != null) {
						mWebViewFragment.setFabVisibility(View.INVISIBLE);
					}
				}
			}
			
		});
		
		// The toolbar becomes the action bar with title, logo and home-as-up all off, because the
		// layout's search bar and home button take their place.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		mEditTextSearch = (EditText) findViewById(R.id.editTextSearch);
		// Selecting everything on focus lets a tap on the bar replace the whole shown URL with new
		// input.
		mEditTextSearch.setSelectAllOnFocus(true);
		mEditTextSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
		mEditTextSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
		mEditTextSearch.addTextChangedListener(mTextWatcher);

		mButtonHome = (ImageButton) findViewById(R.id.buttonHome);
		mButtonHome.setOnClickListener(mHomeButtonClickListener);
		
		mButtonClearSearch = (ImageButton) findViewById(R.id.buttonClearSearch);
		mButtonClearSearch.setOnClickListener(mSearchEditTextClearButtonOnClickListener);
		
		mButtonStopLoading = (ImageButton) findViewById(R.id.buttonStopLoading);
		mButtonStopLoading.setOnClickListener(mStopLoadingButtonClickListener);
		
		mButtonReload = (ImageButton) findViewById(R.id.buttonReload);
		mButtonReload.setOnClickListener(mReloadButtonClickListener);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setActionBarElevation(float elevation){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final AppBarLayout appBarLayout = mAppBarLayout;
			if (appBarLayout != null) {
				appBarLayout.setElevation(elevation);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports this screen's name to the tracker from BaseActivity each time the activity comes
		// to the front.
		getTracker().setCurrentScreen(this, SCREEN_NAME, null /* class override */);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver registered at the end of onCreate; as an inner class it holds a
		// reference to this activity.
		if (mMyBroadcastReceiver != null) {
			unregisterReceiver(mMyBroadcastReceiver);
		}
		mSite = null;
		mMyFavoritesFragment = null;
	}
	
	@Override
	public void onBackPressed() {
		if (mMyFavoritesFragment != null && mMyFavoritesFragment.isShowingPopupWindowInBookmarkFragment()) {
			return;
		}
		
		// Favorites being present but not visible means the web view is the fragment in front.
		if (mMyFavoritesFragment != null && !mMyFavoritesFragment.isVisible() && mWebViewFragment != null &&
				!mWebViewFragment.getWebView().canGoBack()) {
			// Clearing history and resetting site, language and zoom to defaults makes the next
			// page start fresh, the same reset the home button does.
			mWebViewFragment.clearHistory();
			mSite = null;
			mPageLanguage = "en";
			mWebViewTextZoom = 100;
			switchContentFragment(TAG_FRAGMENT_MY_FAVORITES);
			return;
		}
		
		if (mWebViewFragment != null && mWebViewFragment.onBackPressed()) {
			// The fragments are added without a back stack, so the default handling finishes the
			// activity here.
			super.onBackPressed();
			mMyFavoritesFragment = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_webview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Log.v(TAG, "Selected option item = " + item.getTitle());
        switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar home item finishes only when the web view fragment's onBackPressed
			// returns true, the same test back uses.
			if (mWebViewFragment.onBackPressed()) {
				finish();
			}
			break;
		case R.id.action_home:
			finish();
			break;
		case R.id.action_my_vocabulary:
			Intent intent = new Intent(WebViewActivity.this, MyVocabularyActivity.class);
			startActivity(intent);
			break;
		case R.id.action_refresh:
			mWebViewFragment.reload();
			break;
		case R.id.action_stop_loading:
			mWebViewFragment.stopLoading();
			break;
		case R.id.action_select_page_language:
			// Opens the chooser with the current language preselected; the choice comes back
			// through onLanguageSelected.
			FragmentManager fm = getSupportFragmentManager();
			LanguageChooserDialogFragment languageChooser = new LanguageChooserDialogFragment();
			languageChooser.setListener(this);
            Bundle args = new Bundle();
            args.putString("selectedLanguageCode", mPageLanguage);
            languageChooser.setArguments(args);
			languageChooser.show(fm, "LanguageChooserDialogFragment");
			break;
		case R.id.action_font_size:
			// The dialog title shows the current zoom percent; its buttons call onFontSizeLarger,
			// onFontSizeSmaller and onFontSizeNormal, and closing it calls onDialogPositiveClick
			// or onDialogNegativeClick.
			fm = getSupportFragmentManager();
			WebViewSettingsDialogFragment fontSizeDialog = new WebViewSettingsDialogFragment();
			fontSizeDialog.setCallbackContainer(this);
            args = new Bundle();
            args.putString("title", getString(R.string.dialog_title_font_size, mWebViewTextZoom));
            args.putString("description", getString(R.string.dialog_message_font_size_search_webview));
            fontSizeDialog.setArguments(args);
            fontSizeDialog.show(fm, "WebViewSettingsDialogFragment");
			break;
		case R.id.action_bookmark:
			// With a known Site the bookmark also carries the site's id, favicon and name.
			if (mSite != null) {
				addBookmark(mSite, mWebViewFragment.getUrl(), mWebViewFragment.getPageTitle());
			} else {
				addBookmark(mWebViewFragment.getUrl(), mWebViewFragment.getPageTitle());
			}
			break;
		case R.id.action_clear_settings:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_message_confirm_clear_webview_settings)
		           .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		                @Override
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.cancel();
		               }
		           })
		           .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Both removals are called with only the preference name and no domain,
		            	   // unlike the per-domain removal in onDialogPositiveClick; the zoom and
		            	   // language in memory stay until the next page start reads them again.
		            	   AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.font.size");
		            	   AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.page.language");
		               }
		           });
			builder.create().show();
			break;
        }
        return true;
	}

	@Override
	public void shouldOverrideUrlLoading(String url) {
		// Only logs the URL; whether to load it is left to the fragment.
		Log.d(TAG, "*** shouldOverrideUrlLoading: " + url);
	}

	@Override
	public void onProgressChanged(int progress, String url) {
		// While loading (1 to 99) the stop button replaces clear and reload; at 100 only clear is
		// hidden, and onPageFinished then swaps stop for reload.
		if (progress > 0 && progress < 100) {
			mButtonClearSearch.setVisibility(View.GONE);
            mButtonStopLoading.setVisibility(View.VISIBLE);
            mButtonReload.setVisibility(View.GONE);
		} else if (progress == 100) {
			mButtonClearSearch.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageStarted(String url) {
		// Every page start brings the web view to the front, so a load started from the favorites
		// screen also switches screens.
		switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
		
		// For about:blank the bar is emptied and no button is shown; any other URL is written into
		// the bar with the stop button showing.
		if ("about:blank".equals(url)) {
			mEditTextSearch.setText("");
			mButtonClearSearch.setVisibility(View.GONE);
			mButtonStopLoading.setVisibility(View.GONE);
			mButtonReload.setVisibility(View.GONE);
		} else {
			mEditTextSearch.setText(url);
			mButtonClearSearch.setVisibility(View.GONE);
			mButtonStopLoading.setVisibility(View.VISIBLE);
			mButtonReload.setVisibility(View.GONE);
		}

		// Leaving the Site's domain drops the Site and resets language and zoom, so the following
		// lookups use the new domain's stored values instead.
		if (mSite != null && !isSameSiteDomain(url)) {
			mSite = null;
			mPageLanguage = "en";
			mWebViewTextZoom = 100;
		}
		
		String domain = StringUtil.parseDomain(url);
		// Without a Site, language comes from the domain's stored preference, "en" when none is
		// stored; with a Site, the Site's language is used.
		if (mSite == null) {
			String pageLanguage = mPageLanguage = AndroidUtil.getSharedPreferenceString(getApplicationContext(), "site.webview.page.language", domain, "en");
			mWebViewFragment.setPageLanguage(pageLanguage);
		} else {
			mPageLanguage = mSite.getLanguage();
		}
		mWebViewFragment.setPageLanguage(mPageLanguage);

		// Zoom is re-read for every page start, so a zoom change from the dialog that was not
		// saved lasts only until the next page.
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, 100);
		mWebViewFragment.setTextZoom(mWebViewTextZoom);
		
		Log.d(TAG, "*** onPageStarted: url = " + url + ", domain = " + domain + ", language = " + mPageLanguage + ", zoom = " + mWebViewTextZoom);
	}

	@Override
	public void onPageFinished(String url) {
		// A finished page shows reload in place of stop; about:blank leaves the bar empty with no
		// buttons.
		if ("about:blank".equals(url)) {
			mEditTextSearch.setText("");
			mButtonClearSearch.setVisibility(View.GONE);
			mButtonStopLoading.setVisibility(View.GONE);
			mButtonReload.setVisibility(View.GONE);
		} else {
			mEditTextSearch.setText(url);
			mButtonClearSearch.setVisibility(View.GONE);
			mButtonStopLoading.setVisibility(View.GONE);
			mButtonReload.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLanguageSelected(String languageCode, String languageName) {
		Log.d(TAG, "*** onLanguageSelected: " + languageCode);
		// The language is stored for the page's domain only while no Site is set; with a Site it
		// applies to the current page, and the next page start takes the Site's language again.
		mPageLanguage = languageCode;
		mWebViewFragment.setPageLanguage(languageCode);
		if (mSite == null) {
			String domain = StringUtil.parseDomain(mWebViewFragment.getUrl());
			AndroidUtil.putSharedPreferenceString(getApplicationContext(), "site.webview.page.language", domain, languageCode);
		}
	}

	/**
	 * Stops the load, clears history and the bar, resets site, language and zoom to defaults and
	 * returns to the favorites screen.
	 */
	View.OnClickListener mHomeButtonClickListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	Log.d(TAG, "*** Home button clicked!");
	    	hideSoftKeyboard();
	    	mEditTextSearch.clearFocus();
	    	mEditTextSearch.getText().clear();
	    	mEditTextSearch.setText("");
	    	mWebViewFragment.stopLoading();
	    	mWebViewFragment.clearHistory();
			mSite = null;
			mPageLanguage = "en";
			mWebViewTextZoom = 100;
			switchContentFragment(TAG_FRAGMENT_MY_FAVORITES);
	    }
	};
	
	View.OnClickListener mStopLoadingButtonClickListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	    	hideSoftKeyboard();
	    	mWebViewFragment.stopLoading();
	    }
	};
	
	/**
	 * Runs the bar's trimmed text: text that validateUrl accepts is loaded as it is, other text is
	 * searched, and blank text does nothing.
	 */
	View.OnClickListener mReloadButtonClickListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	        String searchTerm = mEditTextSearch.getText().toString().trim();
	        if (searchTerm.length() > 0) {
	        	hideSoftKeyboard();
	        	mEditTextSearch.clearFocus();
				boolean validUrl = StringUtil.validateUrl(searchTerm);
		        if (validUrl) {
		        	mWebViewFragment.loadUrl(searchTerm);
		        } else {
			        if (searchTerm.length() > 0) {
			            searchGoogle(searchTerm);
			        }
		        }
	            
	            mButtonClearSearch.setVisibility(View.GONE);
	            mButtonStopLoading.setVisibility(View.VISIBLE);
	            mButtonReload.setVisibility(View.GONE);
	        }
	    }
	};

	/**
	 * Only Enter is handled: the key-up event is taken without action, and on key-down the text is
	 * loaded or searched like the reload button, with the stop button shown even when the text was
	 * blank.
	 */
	View.OnKeyListener mSearchEditTextOnKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter key: load the typed URL or search for the typed text
			if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				hideSoftKeyboard();
				mEditTextSearch.clearFocus();
		        String searchTerm = mEditTextSearch.getText().toString().trim();

				boolean validUrl = StringUtil.validateUrl(searchTerm);
		        if (validUrl) {
		        	mWebViewFragment.loadUrl(searchTerm);
		        } else {
			        if (searchTerm.length() > 0) {
			            searchGoogle(searchTerm);
			        }
		        }
	            
	            mButtonClearSearch.setVisibility(View.GONE);
	            mButtonStopLoading.setVisibility(View.VISIBLE);
	            mButtonReload.setVisibility(View.GONE);
				return true;
			}
			return false;
		}
	};
	
	/**
	 * While the bar has focus only the clear button is shown; when focus leaves, the keyboard is
	 * hidden and reload comes back.
	 */
	View.OnFocusChangeListener mSearchEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
		        String searchTerm = mEditTextSearch.getText().toString().trim();
		        if (searchTerm.length() > 1) {
					boolean validUrl = StringUtil.validateUrl(searchTerm);
		        }
	            mButtonClearSearch.setVisibility(View.VISIBLE);
	            mButtonStopLoading.setVisibility(View.GONE);
	            mButtonReload.setVisibility(View.GONE);
            } else {
            	hideSoftKeyboard();
	            mButtonClearSearch.setVisibility(View.GONE);
	            mButtonStopLoading.setVisibility(View.GONE);
	            mButtonReload.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Search or done actions, or an Enter key-down, hide the keyboard and take the event unless
     * Shift is pressed; other actions are passed on.
     */
    TextView.OnEditorActionListener mSearchEditTextOnEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
					(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					&& !event.isShiftPressed()) {
				hideSoftKeyboard();
				return true;
			}
			return false;
		}
	};

	/**
	 * Blank text is left alone; otherwise the bar is emptied, takes focus and opens the keyboard
	 * for new input.
	 */
	View.OnClickListener mSearchEditTextClearButtonOnClickListener = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
	        String searchTerm = mEditTextSearch.getText().toString().trim();
	        if (searchTerm.equals("")) return;
	        mEditTextSearch.getText().clear();
	        mEditTextSearch.setText("");
	        mEditTextSearch.requestFocus();
			showSoftKeyboard();
	    }
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

	    @Override
	    public void afterTextChanged(Editable s) {
	        String searchTerm = s.toString().trim();
			boolean validUrl = StringUtil.validateUrl(searchTerm);
	        if (!validUrl) {
	        	int searchTermLength = searchTerm.length();
	        }
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};
	
    /**
     * A NullPointerException from a missing service or window token is caught and ignored, so
     * callers need no checks.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
        } catch (NullPointerException e) {
            ;
        }
    }

	/**
	 * Opens the keyboard for the search bar when the input service is available; otherwise nothing
	 * happens.
	 */
	private void showSoftKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(imm != null) {
	        imm.showSoftInput(mEditTextSearch, 0);
	    }
	}
	
	private void searchGoogle(String searchTerm) {
		String query;
		try {
			query = URLEncoder.encode(searchTerm, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			query = searchTerm;
		}
		String searchUrl = "https://www.google.com/search?q=" + query;
    	mWebViewFragment.loadUrl(searchUrl);
	}
	
	private void searchAmazon(String searchTerm) {
		String searchUrl = "http://www.amazon.com/s/ref=?field-keywords=" + searchTerm;
    	mWebViewFragment.loadUrl(searchUrl);
	}

	@Override
	public void onDialogPositiveClick(WebViewSettingsDialogFragment dialog) {
		String currentPageUrl = mWebViewFragment.getUrl();
		String domain = StringUtil.parseDomain(currentPageUrl);

		if (mWebViewTextZoom == 100) {
			AndroidUtil.removeSharedPreference(getApplicationContext(), "site.webview.font.size", domain);
		} else {
			AndroidUtil.putSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, mWebViewTextZoom);
		}
	}

	@Override
	public void onDialogNegativeClick(WebViewSettingsDialogFragment dialog) {
		String currentPageUrl = mWebViewFragment.getUrl();
		String domain = StringUtil.parseDomain(currentPageUrl);
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getApplicationContext(), "site.webview.font.size", domain, 100);
		mWebViewFragment.setTextZoom(mWebViewTextZoom);
	}

	@Override
	public void onFontSizeNormal(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom = 100;
		mWebViewFragment.setTextZoom(mWebViewTextZoom);
		dialog.setTitle(getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}

	@Override
	public void onFontSizeLarger(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom += 5;
		if (mWebViewTextZoom > TEXT_ZOOM_MAX) {
			mWebViewTextZoom = TEXT_ZOOM_MAX;
		}
		mWebViewFragment.setTextZoom(mWebViewTextZoom);
		dialog.setTitle(getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}

	@Override
	public void onFontSizeSmaller(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom -= 5;
		if (mWebViewTextZoom < TEXT_ZOOM_MIN) {
			mWebViewTextZoom = TEXT_ZOOM_MIN;
		}
		mWebViewFragment.setTextZoom(mWebViewTextZoom);
		dialog.setTitle(getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}

	/**
	 * Does nothing for a null or empty URL, and shows a toast when no user is signed in. The
	 * bookmark is not saved here; it is passed to BookmarkDetailActivity in create mode, where the
	 * user finishes it.
	 */
	private void addBookmark(String url, String title) {
        if (url == null || url.equals("")) {
        	return;
        }

		UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
		if (!session.isSignedIn()) {
			Toast.makeText(this, R.string.msg_available_for_signin_user, Toast.LENGTH_SHORT).show();
			return;
		}

        User user = session.getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
		Bookmark bookmark = new Bookmark();
		bookmark.setUserId(userId);
		bookmark.setUrl(url);
		bookmark.setUsername(user.getUsername());
		bookmark.setTitle(title);
		// The page title fills both the title and the custom title, so the detail screen starts
		// with the page's own title.
		bookmark.setCustomTitle(title);
		
        Intent intent = new Intent(getApplicationContext(), BookmarkDetailActivity.class);
    	intent.putExtra("mode", BookmarkDetailActivity.CREATE_MODE);
        intent.putExtra("bookmark", bookmark);
        startActivity(intent);
	}
	
	/**
	 * Like the two-argument version, but with the Site's id, its "default" thumbnail as favicon
	 * (null if missing) and a JSON text of the form {"siteName": name} made by Gson.
	 */
	private void addBookmark(Site site, String url, String title) {
        if (url == null || url.equals("")) {
        	return;
        }

		UserSession session = UserSessionManager.getInstance(getApplicationContext()).getSession();
		if (!session.isSignedIn()) {
			Toast.makeText(this, R.string.msg_available_for_signin_user, Toast.LENGTH_SHORT).show();
			return;
		}

        User user = session.getUser(getApplicationContext());
        long userId = user.getId();
        String deviceId = user.getUserDevice().getDeviceId();
		Bookmark bookmark = new Bookmark();
		bookmark.setUserId(userId);
		bookmark.setUrl(url);
		bookmark.setSiteId(site.getId());
		bookmark.setUsername(user.getUsername());
		bookmark.setTitle(title);
		bookmark.setCustomTitle(title);
		
		Map<String, String> siteThumbnail = site.getThumbnail();
		bookmark.setFavicon(siteThumbnail != null && siteThumbnail.containsKey("default") ? siteThumbnail.get("default") : null);

    	Gson gson = new Gson();
        Map<String, String> jsonTextObject = new HashMap<String, String>();
        jsonTextObject.put("siteName", site.getName());
        bookmark.setJsonText(gson.toJson(jsonTextObject));

        Intent intent = new Intent(getApplicationContext(), BookmarkDetailActivity.class);
    	intent.putExtra("mode", BookmarkDetailActivity.CREATE_MODE);
        intent.putExtra("bookmark", bookmark);
        startActivity(intent);
	}
	
	private boolean isSameSiteDomain(String url) {
		if (mSite != null) {
			String urlDomain = StringUtil.parseDomain(url);
			Log.d(TAG, "*** url domain: " + urlDomain);
			if (urlDomain != null && mSite.getUrl().contains(urlDomain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On the add-bookmark action, asks the favorites fragment to reload the list for the folder id
	 * in the extra, -1 when none is given; it does nothing while mMyFavoritesFragment is null, as
	 * after onDestroy or a back press that finishes.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  Log.d(TAG, "*** BroadcastReceiver: onReceive = " + intent.getAction());
		  if (intent.getAction().equals("com.torvodor.reader.ACTION_ADD_BOOKMARK")) {
			  if (mMyFavoritesFragment != null) {
				  long bookmarkFolderId = intent.getLongExtra("bookmark.folder.id", -1);
				  mMyFavoritesFragment.loadBookmarkListOnAdd(bookmarkFolderId);
			  }
		  }
	  }
	}

	@Override
	public void onMySiteItemClick(Site site, int position) {
		Log.d(TAG, "*** onMySiteItemClick: " + site.getUrl());
		if (!TAG_FRAGMENT_WEB_VIEW.equals(mCurrentFragmentTag)) {
			switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
		}
		mPageLanguage = site.getLanguage();
		mSite = site;

		mWebViewFragment.setPageLanguage(site.getLanguage());
		mWebViewFragment.loadUrl(site.getUrl());
		mWebViewFragment.setSite(site);
	}

	@Override
	public void onMySiteItemMove(int fromPosition, int toPosition) {
		Intent intent = new Intent("com.torvodor.reader.ACTION_MOVE_FROM_MY_CHANNEL_SITE");
		sendBroadcast(intent);
	}

	@Override
	public void onMySiteItemRemove(Site site, int position) {
		Intent intent = new Intent("com.torvodor.reader.ACTION_REMOVE_FROM_MY_CHANNEL_SITE");
		sendBroadcast(intent);
	}

	@Override
	public void onMyBookmarkItemClick(Bookmark bookmark, Site site, int position) {
		Log.d(TAG, "*** onMyBookmarkItemClick: " + bookmark.getUrl());
		if (!TAG_FRAGMENT_WEB_VIEW.equals(mCurrentFragmentTag)) {
			switchContentFragment(TAG_FRAGMENT_WEB_VIEW);
		}
		mSite = site;

		mWebViewFragment.loadUrl(bookmark.getUrl());
		mWebViewFragment.setSite(site);
	}

	@Override
	public void onMyBookmarkItemRemove(Bookmark bookmark, int position) {
		// The broadcast carries the removed bookmark's folder id so listeners can refresh that
		// folder.
		Intent intent = new Intent("com.torvodor.reader.ACTION_REMOVE_FROM_MY_BOOKMARK");
		intent.putExtra("bookmark.folder.id", bookmark.getFolderId());
		sendBroadcast(intent);
	}

}
