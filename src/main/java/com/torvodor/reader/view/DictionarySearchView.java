/*
 * Provides a dictionary lookup widget: a search field in a simple or advanced layout, a definition
 * field, and an embedded web view that loads a configured dictionary site for the current language
 * pair. setDictionaryLanguageRule must run before searching, because it picks the DictionarySite,
 * loads the site's saved text zoom, starts text-to-speech and, for POST sites, opens the start
 * page. search() preprocesses the keyword and then either loads a GET URL or calls a form-submit
 * function inside the loaded page. When a page finishes, onPageFinished injects scripts and hands
 * the page HTML to window.AndroidDic.processHtml. onPageLoaded takes a URL, doc type and HTML and
 * parses them into a Vocabulary, which save() passes to the host. The host implements
 * DictionarySearchCallbacks and is held only through a weak reference.
 */
package com.torvodor.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvodor.reader.R;
import com.torvodor.reader.activity.SpeakingActivity;
import com.torvodor.reader.dao.DictionarySiteManager;
import com.torvodor.reader.lib.activity.BaseActivity;
import com.torvodor.reader.lib.nlp.Stemmer;
import com.torvodor.reader.lib.nlp.en.PorterStemmer;
import com.torvodor.reader.lib.nlp.en.SimpleStemmer;
import com.torvodor.reader.lib.util.AndroidUtil;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.DictionarySite;
import com.torvodor.reader.model.PrefConsts;
import com.torvodor.reader.model.Vocabulary;
import com.torvodor.reader.model.WordEntry;
import com.torvodor.reader.parser.ParseException;
import com.torvodor.reader.parser.dic.DicParser;
import com.torvodor.reader.parser.dic.DicParserFactory;
import com.torvodor.reader.webview.WebViewSettingsDialogFragment;
import com.torvodor.reader.webview.dictionary.DictionaryJavascriptInterface;
import com.torvodor.reader.webview.dictionary.DictionaryWebChromeClient;
import com.torvodor.reader.webview.dictionary.DictionaryWebView;
import com.torvodor.reader.webview.dictionary.DictionaryWebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * DictionarySearchView Component
 * It has DictionaryWebView Component
 * So it has a register process for JavascriptInterface.
 */
public class DictionarySearchView extends LinearLayout 
	implements 	DictionaryWebChromeClient.WebViewChromeClientCallbacks, 
				DictionaryWebViewClient.WebViewClientCallbacks,
				WebViewSettingsDialogFragment.WebViewSettingsDialogListener {
	private static final String TAG = "DictionarySearchView";
    /**
     * Bounds, in percent, for the web view text zoom. The font-size dialog callbacks step by 5 and
     * clamp to these, so 195 + 5 gives 200, and 200 + 5 also stays at 200.
     */
    private static final int TEXT_ZOOM_MIN = 50;
    private static final int TEXT_ZOOM_MAX = 200;
	
	/**
	 * These ints are also the values written to and read back from shared preferences, so changing
	 * them changes the meaning of modes already saved on a device.
	 */
	public static final int SIMPLE_VIEW = 1;
	public static final int ADVANCED_VIEW = 2;
	/**
	 * Starts as ADVANCED_VIEW, is replaced by the view_mode XML attribute, and then by a saved
	 * preference if one exists.
	 */
	private int mViewMode = ADVANCED_VIEW; // simple, advanced
	
	public static final int WORD_SEARCH = 1;
	public static final int IDIOM_SEARCH = 2;
	public static final int SENTENCE_SEARCH = 3;
	/**
	 * Passed to every host callback. SENTENCE_SEARCH also disables saving and switches to the
	 * wildcard dictionary site.
	 */
	private int mSearchOption = WORD_SEARCH; // "word", "idiom", "sentence"
	
	/**
	 * Re-created for each language in setupTextToSpeech and shut down in releaseMemory.
	 */
	private TextToSpeech mTextToSpeech;
    
	private EditText mEditTextSearch;
	private EditText mEditTextSimpleSearch;
	private EditText mEditTextDefinition;
	private FrameLayout mLayoutDefinitionField;
	private FrameLayout mLayoutDictionaryContainer;
	private RelativeLayout mLayoutSearchOption;
	private RelativeLayout mLayoutSimpleForm;
	private FrameLayout mLayoutSearchField;
	private ImageButton mButtonSpeak;
	private ImageButton mButtonSave;
	private RadioGroup mRadioGroupSearchOption;

	/**
	 * Set to true on a touch-down inside the web view and pushed to the web view client. Each
	 * search resets it to false.
	 */
	private boolean mTouching = false;
	private DictionaryWebView mWebView = null;
	private DictionaryWebViewClient mWebViewClient;
	private DictionaryWebChromeClient mWebChromeClient;
	
	/**
	 * Each branch sets mSearchOption, adjusts the definition field and the save button, replaces
	 * mDictionarySite, and notifies the host. This relies on setDictionaryLanguageRule and
	 * setCallbackContainer having run, because it reads mSourceLanguage and dereferences
	 * mCallbackRef.get().
	 */
	RadioGroup.OnCheckedChangeListener mRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.radioButtonWord) {
				mSearchOption = DictionarySearchView.WORD_SEARCH;
				
				// && binds tighter than ||, so this reads as "always", or "ifAdvancedMode" while
				// not in simple view. For "ifAdvancedMode" in simple view neither branch runs, and
				// the field keeps its current visibility.
				if(mShowDefinitionField.equalsIgnoreCase("always") || 
						mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode") && mViewMode != SIMPLE_VIEW) {
		        	mLayoutDefinitionField.setVisibility(VISIBLE);
		        } else if(mShowDefinitionField.equalsIgnoreCase("never")) {
		        	mLayoutDefinitionField.setVisibility(GONE);
		        }
				
				// After re-enabling save, a new DictionarySite is built from the manager's entry
				// for the current language pair, replacing any wildcard site that sentence mode
				// installed.
				mButtonSave.setEnabled(true);
				
				// Change DictionarySite object
				mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite(mSourceLanguage, mTargetLanguage));
				
				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);
			} else if(checkedId == R.id.radioButtonIdiom){
				mSearchOption = DictionarySearchView.IDIOM_SEARCH;
				
				if(mShowDefinitionField.equalsIgnoreCase("always") || 
						mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode") && mViewMode != SIMPLE_VIEW) {
		        	mLayoutDefinitionField.setVisibility(VISIBLE);
		        } else if(mShowDefinitionField.equalsIgnoreCase("never")) {
		        	mLayoutDefinitionField.setVisibility(GONE);
		        }
				
				mButtonSave.setEnabled(true);
				
				// Change DictionarySite object
				mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite(mSourceLanguage, mTargetLanguage));
				
				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);
			} else if(checkedId == R.id.radioButtonSentence){
				mSearchOption = DictionarySearchView.SENTENCE_SEARCH;
					mLayoutDefinitionField.setVisibility(GONE);
				mButtonSave.setEnabled(false);
				
				// Change DictionarySite object
	            mDictionarySite = new DictionarySite(mDictionarySiteManager.getDictionarySite("*", "*"));
	            // Sentence mode uses the manager's "*"/"*" entry and fills in the real languages.
	            // In the regexes, "\\$" matches a literal dollar sign. For en to ko, "$sourceLang"
	            // becomes "en" and "$targetLang" becomes "ko" in the URL template.
	            mDictionarySite.setSourceLanguage(mSourceLanguage);
	            mDictionarySite.setTargetLanguage(mTargetLanguage);
	            String siteUrl = mDictionarySite.getUrl();
	            siteUrl = siteUrl.replaceAll("\\$sourceLang", mSourceLanguage);
	            siteUrl = siteUrl.replaceAll("\\$targetLang", mTargetLanguage);
	            mDictionarySite.setUrl(siteUrl);
				
				mCallbackRef.get().onDictionarySearchOptionChanged(mSearchOption, mDictionarySite);
			}
		}
	};
	
	/**
	 * Hides the keyboard first, so the page is not partly covered when search() loads it.
	 */
	OnClickListener mSearchButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "*** Search button clicked!");
			
			hideSoftKeyboard();
			search();
		}
	};
	
	OnClickListener mSaveButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "*** Save button clicked!");
			
			hideSoftKeyboard();
			save();
		}
	};
	
	/**
	 * Speaks the trimmed advanced-field text, which mirrors the simple field. QUEUE_FLUSH drops
	 * anything still queued. The utterance id in the map is what makes the engine report progress
	 * for this utterance to the listener set in setTTSUtteranceProgressListener. Blank text is
	 * ignored.
	 */
	OnClickListener mTextToSpeechButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = mEditTextSearch.getText().toString().trim();
			Log.d(TAG, "*** TextToSpeech button clicked: " + text);
			if(text.equals("")) return;
			
			HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "myUtteranceId");
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
		}
	};
	
	OnClickListener mSpeakButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openSpeakingActivity();
		}
	};
	
	/**
	 * Builds a fresh popup on each click. The view-mode item is titled with the mode it would
	 * switch to, not the current one.
	 */
	OnClickListener mPopupMenuButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupMenu popupMenuDicSearch = new PopupMenu(getContext(), v);
			popupMenuDicSearch.getMenuInflater().inflate(R.menu.popup_menu_dic_search_view, popupMenuDicSearch.getMenu());
			
			MenuItem menuDictionarySearchViewMode = popupMenuDicSearch.getMenu().findItem(R.id.action_dictionary_search_view_mode);
			if(getViewMode() == DictionarySearchView.ADVANCED_VIEW) {
				menuDictionarySearchViewMode.setTitle(R.string.action_dictionary_search_view_mode_simple);
			} else if(getViewMode() == DictionarySearchView.SIMPLE_VIEW) {
				menuDictionarySearchViewMode.setTitle(R.string.action_dictionary_search_view_mode_advanced);
			}
			
			popupMenuDicSearch.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch(item.getItemId()) {
					// Toggles the mode and persists it, so the next DictionarySearchView built
					// starts in this mode through the preference read in the constructor.
					case R.id.action_dictionary_search_view_mode:
						int viewMode = getViewMode();
						if(viewMode == DictionarySearchView.ADVANCED_VIEW) {
							changeViewMode(DictionarySearchView.SIMPLE_VIEW);
							AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), 
									PrefConsts.PREF_NAME_DICTIONARY_SEARCH_VIEW,
									PrefConsts.PREF_KEY_DICTIONARY_SEARCH_VIEW_MODE,
									DictionarySearchView.SIMPLE_VIEW);
						} else if(viewMode == DictionarySearchView.SIMPLE_VIEW) {
							changeViewMode(DictionarySearchView.ADVANCED_VIEW);
							AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), 
									PrefConsts.PREF_NAME_DICTIONARY_SEARCH_VIEW,
									PrefConsts.PREF_KEY_DICTIONARY_SEARCH_VIEW_MODE,
									DictionarySearchView.ADVANCED_VIEW);
						}
						return true;
					// The context must be a BaseActivity so that the support fragment manager can
					// be reached. The dialog reports back through the
					// WebViewSettingsDialogListener methods below, and its title shows the current
					// zoom percentage.
					case R.id.action_font_size:
						FragmentManager fm = ((BaseActivity)getContext()).getSupportFragmentManager();
						WebViewSettingsDialogFragment settingsDialog = new WebViewSettingsDialogFragment();
						settingsDialog.setCallbackContainer(DictionarySearchView.this);
				    	
				        Bundle bundle = new Bundle();
				        bundle.putString("title", getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom));
				        bundle.putString("description", getContext().getString(R.string.dialog_message_font_size_dictionary_webview, mDictionarySite.getName()));
				        settingsDialog.setArguments(bundle);
				        
				        settingsDialog.show(fm, "WebViewSettingsDialogFragment");
						return true;
					case R.id.action_speak:
						openSpeakingActivity();
						return true;
					}
					return false;
				}
			});
			
			popupMenuDicSearch.show();
		}
	};
	
	/**
	 * Switches the window to resize mode whenever the page is touched. Touch-down flags touching
	 * for the web view client. Actions other than down and up return early without taking focus.
	 * The method always returns false, so the web view still handles scrolling and clicks.
	 */
	OnTouchListener mWebViewOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouching = true;
				mWebViewClient.setOnTouching(mTouching);
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				return false;
			}
			
			// Moving focus to the web view takes it away from the edit texts, whose focus
			// listeners then hide the keyboard.
			if(!v.hasFocus()) v.requestFocus();
			
			return false;
		}
	};
	
	/**
	 * EditText OnKeyListener
	 */
	OnKeyListener mSearchEditTextOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// For Enter, only the down event runs the search. The matching up event is still
			// consumed, so Enter never reaches the field itself. All other keys return false and
			// are handled normally.
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				hideSoftKeyboard();
				search();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Both clear buttons share this listener, and it clears both search fields so they stay in
	 * step. It does nothing if the advanced field is already blank. Focus ends on the simple field
	 * because it is requested last. The keyboard opens in every mode except idiom search.
	 */
	OnClickListener mSearchEditTextClearButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String inputString = mEditTextSearch.getText().toString().trim(); 
			if(inputString.equals("")) return;
			
			mEditTextSearch.getText().clear();
			mEditTextSearch.requestFocus();
			mEditTextSimpleSearch.getText().clear();
			mEditTextSimpleSearch.requestFocus();
			
			if(mSearchOption != IDIOM_SEARCH) {
				// Open soft keyboard
				showSoftKeyboard();
			}
		}
	};
	
	/**
	 * Pan mode on focus keeps the focused field visible above the keyboard. Losing focus hides the
	 * keyboard.
	 */
	OnFocusChangeListener mSearchEditTextOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				hideSoftKeyboard();
			}
		}
		
	};
	
	/**
	 * Mirroring runs in one direction per mode. In advanced view this watcher copies into the
	 * simple field, and that field's watcher does not copy back because the mode is not simple,
	 * which avoids an endless setText loop.
	 */
	TextWatcher mSearchEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			
			if(mViewMode == DictionarySearchView.ADVANCED_VIEW)
				mEditTextSimpleSearch.setText(text);
		}
	};
	
	/**
	 * In simple view the visible field is copied into mEditTextSearch, because search(), save(),
	 * text-to-speech and the speaking screen all read that field.
	 */
	TextWatcher mSimpleSearchEditTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			
			if(mViewMode == DictionarySearchView.SIMPLE_VIEW)
				mEditTextSearch.setText(text);
		}
	};
	
	/**
	 * Definition clear button OnClickListener
	 */
	OnClickListener mDefinitionEditTextClearButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A blank definition is left alone, and the keyboard is not opened.
			String defInputString = mEditTextDefinition.getText().toString().trim(); 
			if(defInputString.equals("")) return;
			
			mEditTextDefinition.getText().clear();
			mEditTextDefinition.requestFocus();
			
			// Open keyboard
			showSoftKeyboard();
		}
	};
	
	OnFocusChangeListener mDefinitionEditTextOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				hideSoftKeyboard();
			}
		}
	};
	
	/**
	 * The weak reference keeps this view from holding the host alive. It is null until
	 * setCallbackContainer runs, and get() returns null once the host has been collected.
	 */
	private WeakReference<DictionarySearchCallbacks> mCallbackRef;
	
	private DictionarySiteManager mDictionarySiteManager;
	private DictionarySite mDictionarySite;
	private String mSourceLanguage; // e.g.) mSourceLanguage = "en";
	private String mTargetLanguage; // e.g.) mTargetLanguage = "ko";
	/**
	 * URL and doc type of the last page reported to onPageLoaded. The URL is passed on when the
	 * word is saved.
	 */
	private String mCurrentUrl;
	private String mDocType;
	/**
	 * Reset to null on each onPageLoaded and then filled by the site parser. save() creates a bare
	 * one when it is still null.
	 */
	private Vocabulary mParsedVocabulary;
	/**
	 * Zoom percentage for the current site. The dialog changes it live, but it is stored only on a
	 * positive click.
	 */
	private int mWebViewTextZoom = 100; // default: 100: 100%
	
	private ProgressBar mProgressBar;
	private int mProgressState;
	/**
	 * A boxed Long, so null means no page load is in progress. onPageStarted sets it and
	 * onPageFinished clears it.
	 */
	private Long pageLoadStartTime;

	/**
	 * These XML attribute strings hold "always", "ifAdvancedMode" or "never" and are compared
	 * ignoring case. Any other value leaves the related visibility unchanged in changeViewMode.
	 */
	private String mShowDefinitionField;
	private boolean mShowSearchEditTextHint;
	private String mShowSearchOption; // "always", "ifAdvancedMode", "never"
	private String mParentScreenName; // Parent Activity/Fragment name
	
	/**
	 * Set by every call to search(String, boolean). appendSearchKeyword uses it to wipe the
	 * previous search before it collects new words.
	 */
	private boolean mSearched;
	private boolean mParsable = true; // only work with "onPageLoaded" method
	/**
	 * The keyword as typed, before lowercasing or stemming. save() replaces it with the current
	 * field text.
	 */
	private String mOriginalWord;
	
	public DictionarySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        // obtainStyledAttributes returns a TypedArray that has to be recycled, hence the finally
        // block below.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DictionarySearchView,
                0, 0);
 
        // Read attribute values
        try {
        	mShowDefinitionField = a.getString(R.styleable.DictionarySearchView_show_definition_field);
        	mShowSearchEditTextHint = a.getBoolean(R.styleable.DictionarySearchView_show_search_edittext_hint, false);
        	mShowSearchOption = a.getString(R.styleable.DictionarySearchView_show_search_option);
        	mParentScreenName = a.getString(R.styleable.DictionarySearchView_parent_screen_name);
        	
        	String viewMode = a.getString(R.styleable.DictionarySearchView_view_mode);
        	if(viewMode.equalsIgnoreCase("simple")) {
        		mViewMode = DictionarySearchView.SIMPLE_VIEW;
        	} else if(viewMode.equalsIgnoreCase("advanced")) {
        		mViewMode = DictionarySearchView.ADVANCED_VIEW;
        	}
        	// The stored mode, or -1 when none is stored, takes priority over the XML attribute.
        	int viewModePreference = AndroidUtil.getSharedPreferenceInt(
        			getContext().getApplicationContext(),
        			PrefConsts.PREF_NAME_DICTIONARY_SEARCH_VIEW,
					PrefConsts.PREF_KEY_DICTIONARY_SEARCH_VIEW_MODE, -1);
        	if(viewModePreference != -1) {
        		mViewMode = viewModePreference;
        	}
        } finally {
            a.recycle();
        }
        
        mDictionarySiteManager = new DictionarySiteManager(getContext().getApplicationContext(), R.raw.dictionarysites);
        
        // setupView runs after the attributes are read, because it reads mShowSearchOption,
        // mShowDefinitionField and mViewMode.
        setupView();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Detaching runs the full teardown in releaseMemory. That destroys the web view and drops the
	 * listeners, so the methods that use mWebView or the callback no longer have them afterwards.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onDestroy();
	}

	private void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added to this LinearLayout, and
        // root is this view itself.
        View root = inflater.inflate(R.layout.view_dictionary_search, this, true);
        
        mProgressBar = (ProgressBar)root.findViewById(R.id.progressBarDictionary);
        // Keeps the progress bar drawn above the web view, which shares its container.
        mProgressBar.bringToFront();
        
        mWebView = (DictionaryWebView)root.findViewById(R.id.webViewDictionary);
		mLayoutDictionaryContainer = (FrameLayout)root.findViewById(R.id.layoutDictionaryContainer);
        
        mDictionaryView = (DictionaryView)root.findViewById(R.id.viewDictionary);
        
        // The web view is configured before any listener is attached, so its clients and
        // JavaScript interface exist before the first touch or page load.
        setupWebView(mWebView);
        
        // Web page view click event
        mWebView.setOnTouchListener(mWebViewOnTouchListener);
        
        mLayoutSearchOption = (RelativeLayout)root.findViewById(R.id.layoutSearchOption);
        
		mRadioGroupSearchOption = (RadioGroup)root.findViewById(R.id.radioGroupSearchOption);
		
		mRadioGroupSearchOption.setOnCheckedChangeListener(this.mRadioCheckedListener);
		
        // Search form view click event
        mEditTextSimpleSearch = (EditText)root.findViewById(R.id.editTextSimpleSearch);
        // Both search fields share the key and focus listeners, but each has its own mirroring
        // watcher.
        mEditTextSimpleSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
        mEditTextSimpleSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
        mEditTextSimpleSearch.addTextChangedListener(mSimpleSearchEditTextWatcher);
        
        mEditTextSearch = (EditText)root.findViewById(R.id.editTextSearch);
        mEditTextSearch.setOnKeyListener(mSearchEditTextOnKeyListener);
        mEditTextSearch.setOnFocusChangeListener(mSearchEditTextOnFocusChangeListener);
        mEditTextSearch.addTextChangedListener(mSearchEditTextWatcher);
        
        mLayoutSimpleForm = (RelativeLayout)root.findViewById(R.id.layoutSimpleForm);
        mLayoutSearchField = (FrameLayout)root.findViewById(R.id.layoutSearchField);
        mLayoutDefinitionField = (FrameLayout)root.findViewById(R.id.layoutDefinitionField);
        
        mEditTextDefinition = (EditText)root.findViewById(R.id.editTextDefinition);
        mEditTextDefinition.setOnFocusChangeListener(mDefinitionEditTextOnFocusChangeListener);
        
        ImageButton buttonSearch = (ImageButton)root.findViewById(R.id.buttonSearch);
        buttonSearch.setOnClickListener(mSearchButtonClickListener);
        ImageButton buttonTextToSpeech = (ImageButton)root.findViewById(R.id.buttonTextToSpeech);
        buttonTextToSpeech.setOnClickListener(mTextToSpeechButtonClickListener);
        mButtonSpeak = (ImageButton)root.findViewById(R.id.buttonSpeak);
        mButtonSpeak.setOnClickListener(mSpeakButtonClickListener);
        mButtonSave = (ImageButton)root.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(mSaveButtonClickListener);
        
        ImageButton buttonPopupMenu = (ImageButton)root.findViewById(R.id.buttonPopupMenu);
        buttonPopupMenu.setOnClickListener(mPopupMenuButtonOnClickListener);
        
        ImageButton buttonClearSearch = (ImageButton)root.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setOnClickListener(mSearchEditTextClearButtonOnClickListener);
        
        ImageButton buttonClearSimpleSearch = (ImageButton)root.findViewById(R.id.buttonClearSimpleSearch);
        buttonClearSimpleSearch.setOnClickListener(mSearchEditTextClearButtonOnClickListener);
        
        ImageButton buttonClearDefinition = (ImageButton)root.findViewById(R.id.buttonClearDefinition);
        buttonClearDefinition.setOnClickListener(mDefinitionEditTextClearButtonOnClickListener);
        
        // [Option 1] Show/hide search option view
        if(mShowSearchOption.equalsIgnoreCase("never")) {
        	mLayoutSearchOption.setVisibility(GONE);
        }
        
        // [Option 1] Show/hide definition EditText view
        if(mShowDefinitionField.equalsIgnoreCase("always")) {
        	// Here "ifAdvancedMode" starts hidden. changeViewMode, applied just after this block,
        	// shows the field again when the mode is advanced.
        	mLayoutDefinitionField.setVisibility(VISIBLE);
        } else if(mShowDefinitionField.equalsIgnoreCase("never")) {
        	mLayoutDefinitionField.setVisibility(GONE);
        } else {
        	mLayoutDefinitionField.setVisibility(GONE);
        } 
        
        // [Option 2] Set view mode
        changeViewMode(mViewMode);
        
        // When hints are enabled, both search fields get the hint and lose focus.
        if(mShowSearchEditTextHint) {
        	// [Option 3] Set search EditText hint
        	mEditTextSearch.setHint(R.string.hint_input_dic_search);
        	mEditTextSearch.clearFocus();
        	
        	mEditTextSimpleSearch.setHint(R.string.hint_input_dic_search);
        	mEditTextSimpleSearch.clearFocus();
        }
	}
	
	/**
	 * Change DictionarySearchView mode to (Simple View | Adavnced View)
	 * @param newViewMode (ADVANCED_VIEW | SIMPLE_VIEW) 
	 */
	public void changeViewMode(int newViewMode) {
		// In simple view the search options and the definition field appear only for "always", the
		// simple form replaces the advanced field, and the speak button is hidden. In advanced
		// view both appear for "always" or "ifAdvancedMode". Values other than the two mode
		// constants change only mViewMode.
		mViewMode = newViewMode;
		
		if(newViewMode == DictionarySearchView.SIMPLE_VIEW) {
			if(mShowSearchOption.equalsIgnoreCase("never") 
					|| mShowSearchOption.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutSearchOption.setVisibility(GONE);
			} else if(mShowSearchOption.equalsIgnoreCase("always")) {
				mLayoutSearchOption.setVisibility(VISIBLE);
			}
			
			if(mShowDefinitionField.equalsIgnoreCase("never") 
					|| mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutDefinitionField.setVisibility(GONE);
			} else if(mShowDefinitionField.equalsIgnoreCase("always")) {
				mLayoutDefinitionField.setVisibility(VISIBLE);
			}
			
			mLayoutSimpleForm.setVisibility(VISIBLE);
			mLayoutSearchField.setVisibility(GONE);
			mButtonSpeak.setVisibility(GONE);
			
			// Simple view forces word search. check() fires the radio listener only when the
			// selection actually changes, and that listener swaps the site and notifies the host.
			changeSearchOption(WORD_SEARCH);
		} else if(newViewMode == DictionarySearchView.ADVANCED_VIEW) {
			if(mShowSearchOption.equalsIgnoreCase("always") 
					|| mShowSearchOption.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutSearchOption.setVisibility(VISIBLE);
			} else if(mShowSearchOption.equalsIgnoreCase("never")) {
				mLayoutSearchOption.setVisibility(GONE);
			}
			
			if(mShowDefinitionField.equalsIgnoreCase("always") 
					|| mShowDefinitionField.equalsIgnoreCase("ifAdvancedMode")) {
				mLayoutDefinitionField.setVisibility(VISIBLE);
			} else if(mShowDefinitionField.equalsIgnoreCase("never")) {
				mLayoutDefinitionField.setVisibility(GONE);
			}
			
			mLayoutSimpleForm.setVisibility(GONE);
			mLayoutSearchField.setVisibility(VISIBLE);
			mButtonSpeak.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Setup WebView
	 * @param webView
	 */
	private void setupWebView(WebView webView) {
		// Both clients get this view as their callback container, so page progress, start, finish
		// and URL-loading events arrive in the callback methods at the bottom of this class.
		mWebViewClient = new DictionaryWebViewClient();
		mWebChromeClient = new DictionaryWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.setWebViewClient(mWebViewClient);
		mWebViewClient.setCallbackContainer(this);
		mWebChromeClient.setCallbackContainer(this);
		
		// Register JavaScript Interface
		DictionaryJavascriptInterface dicJsIf = new DictionaryJavascriptInterface(this);
		// The interface is registered under the name that dicJsIf reports, and page scripts call
		// back into it under that name.
		webView.addJavascriptInterface(dicJsIf, dicJsIf.getInterfaceName());
		
		// The first page is blank. onPageLoaded returns early for "about:blank", so this load is
		// not parsed or reported.
		webView.loadUrl("about:blank");
	}
	
	/**
	 * Also setup webview default url
	 * @param sl : source language
	 * @param tl : target language
	 */
	public void setDictionaryLanguageRule(String sl, String tl) {
		mSourceLanguage = sl;
		mTargetLanguage = tl;
		
		// The manager's entry is used as returned here, while the radio listener builds a new
		// DictionarySite around it. The stored zoom is keyed by site id and falls back to the
		// site's own default.
		mDictionarySite = mDictionarySiteManager.getDictionarySite(sl, tl);
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(getContext(), 
				PrefConsts.PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE, mDictionarySite.getId(), mDictionarySite.getTextZoom());
		
		// Text-to-speech follows the source language, and for POST sites the site's start page is
		// loaded.
		setupTextToSpeech(sl);
		loadDefaultUrl();
	}
	
	private void setupTextToSpeech(final String language) {
		// Any previous engine is stopped and shut down before it is replaced, so only one engine
		// is active.
		if(mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
		mTextToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status == TextToSpeech.SUCCESS) {
					// The ENGLISH value is always overwritten. Codes starting with "zh" map to
					// Locale.CHINESE, and any other code builds its own Locale, so "en" gives
					// English.
					Locale locale = Locale.ENGLISH;
					if(language.startsWith("zh")) {
						locale = Locale.CHINESE;
					} else {
						locale = new Locale(language);
					}

					try {
						// Only an exact LANG_AVAILABLE result sets the language. Any other result,
						// including a more specific country match, only logs, and the engine keeps
						// its default voice.
						if(mTextToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
							mTextToSpeech.setLanguage(locale);
							Log.d(TAG, "*** Text To Speech is set to language: " + locale);
						} else {
							Log.e(TAG, "*** Text To Speech does not support language: " + locale);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					Log.e(TAG, "*** Sorry! Text To Speech failed...");
				}
			}
		});
		
		// The listener is attached right after construction and may be in place before onInit
		// runs.
		setTTSUtteranceProgressListener();
	}
	
	private void setTTSUtteranceProgressListener() {
		// API 15 and later use UtteranceProgressListener. Older levels fall back to the
		// completed-only listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int listenerResult = mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onStart(" + utteranceId + ")");
				}

				@Override
				public void onError(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onError(" + utteranceId + ")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
						
					}
				}

				@Override
				public void onDone(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceProgressListener:onDone(" + utteranceId + ")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
						
					}
				}
			});
	
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance progress listener");
			}
		} else {
			int listenerResult = mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {
					Log.d(TAG, "*** OnUtteranceCompletedListener:onUtteranceCompleted(" + utteranceId + ")");
					if (utteranceId.equals("utteranceIdFromAudioRecordView")) {
						
					}
				}
			});
			if (listenerResult != TextToSpeech.SUCCESS) {
				Log.e(TAG, "Failed to add utterance completed listener");
			}
		}
	}
	
	/**
	 * The host has to forward its lifecycle here. pauseTimers and resumeTimers act on all WebViews
	 * in the process, not only this one.
	 */
	public void onResume() {
		Log.d(TAG, "*** onResume");
		if(mWebView != null) {
			mWebView.resumeTimers();
			mWebView.onResume();
		}
	}
	
	public void onPause() {
		Log.d(TAG, "*** onPause");
		if(mWebView != null) {
			mWebView.pauseTimers();
			mWebView.onPause();
		}
	}
	
	/**
	 * Teardown is shared with onDetachedFromWindow, so it can run from either path.
	 */
	public void onDestroy() {
		Log.d(TAG, "*** onDestroy");
		releaseMemory();
	}
	
	/**
	 * Loading stops and the clients are removed before destroy(), so late page events do not call
	 * back into this view while it is torn down.
	 */
	private void releaseMemory() {
		if(mWebView != null) {
			try {
				mWebView.stopLoading();
				mWebView.clearHistory();
				mWebView.setTag(null);
				
				mWebView.setWebChromeClient(null);
				mWebView.setWebViewClient(null);
				mWebView.removeAllViews();
				mWebView.destroy();
				
				mWebView.setOnTouchListener(null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
   	    }
		
		if(mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}
		if(mLayoutDictionaryContainer != null) {
			mLayoutDictionaryContainer.removeAllViews();
		}
		
		// Release RadioGroup listener
        mRadioCheckedListener = null;
		// From here on each listener field is nulled and, where it was attached to a field kept in
		// this view, detached from it.
		mRadioGroupSearchOption.setOnCheckedChangeListener(null);
		
		// Release button listeners
		mSearchButtonClickListener = null;
		
		mSaveButtonClickListener = null;
		mButtonSave.setOnClickListener(null);
		
		mSpeakButtonClickListener = null;
		mButtonSpeak.setOnClickListener(null);
		
		mPopupMenuButtonOnClickListener = null;
		
		mWebViewOnTouchListener = null;
		
		// Release EditText listeners
		mSearchEditTextOnKeyListener = null;
		mEditTextSearch.setOnKeyListener(null);
		mEditTextSimpleSearch.setOnKeyListener(null);
		
		mSearchEditTextOnFocusChangeListener = null;
		mEditTextSearch.setOnFocusChangeListener(null);
		mEditTextSimpleSearch.setOnFocusChangeListener(null);
		
		mDefinitionEditTextOnFocusChangeListener = null;
		mEditTextDefinition.setOnFocusChangeListener(null);
		
		mDefinitionEditTextClearButtonOnClickListener = null;
		mSearchEditTextClearButtonOnClickListener = null;
		
		mEditTextSearch.removeTextChangedListener(mSearchEditTextWatcher);
		mSearchEditTextWatcher = null;
		
		mEditTextSimpleSearch.removeTextChangedListener(mSimpleSearchEditTextWatcher);
		mSimpleSearchEditTextWatcher = null;
		
		// The site, manager and callback reference are dropped, so the host is no longer notified
		// after teardown.
		mDictionarySite = null;
		mDictionarySiteManager = null;
		mCallbackRef = null;
        
		mWebView = null;
		mWebViewClient = null;
		mLayoutDictionaryContainer = null;
		
        mProgressBar = null;
	}
	
	/**
	 * The host side of the view: notified on search-option changes, searches, page loads, saves
	 * and the speaking shortcut.
	 */
	public interface DictionarySearchCallbacks {
		// 1. Dictionary Searching
		//  a. Dictionary site setting (retrieve dictionary setting)
		//  b. transmit search string to dictionary site
		public void onDictionarySearchOptionChanged(int searchOption, DictionarySite dictionarySite);
		
		// 2. Get HTML from dictionary web page
		public void onDictionaryPageLoaded(int searchOption, DictionarySite dictionarySite, String url, String originalWord, String word, String docType, String html, Vocabulary vocabulary);
		
		/**
		 * exactMatch is false when the keyword went through the site's preprocessing, and word is
		 * then the processed form.
		 */
		public void onDictionarySearched(int searchOption, DictionarySite dictionarySite, String url, String originalWord, String word, boolean exactMatch);

		// 3. Save
		public boolean onDictionarySaved(int searchOption, DictionarySite dictionarySite, String url, String originalWord, String word, Vocabulary vocabulary);
		
		public void onAudioRecordButtonClick(String word);
	}
	
	/**
	 * The cast is checked here, and the rethrown ClassCastException names the object that does not
	 * implement the interface.
	 */
	public void setCallbackContainer(Object callbackContainer) {
		try {
			mCallbackRef = new WeakReference<DictionarySearchCallbacks>((DictionarySearchCallbacks)callbackContainer);
        } catch (ClassCastException e) {
            throw new ClassCastException(callbackContainer.toString() + " must implement DictionarySearchCallbacks");
        }
	}
	
	/**
	 * Reads the advanced field, which mirrors the simple one, and does nothing when it is blank.
	 * Each of the three search options maps to a textType extra. The host is notified after the
	 * activity starts.
	 */
	private void openSpeakingActivity() {
		String searchItemStr = mEditTextSearch.getText().toString().trim();
		Log.d(TAG, "Speak button clicked: " + searchItemStr);
		if(searchItemStr.equals("")) return;
		
		hideSoftKeyboard();
		
		Intent intent = new Intent(getContext().getApplicationContext(), SpeakingActivity.class);
		intent.putExtra("language", mSourceLanguage);
		intent.putExtra("text", searchItemStr);
		if(mSearchOption == SENTENCE_SEARCH) {
			intent.putExtra("textType", "sentence");
		} else {
			if(mSearchOption == WORD_SEARCH) {
				intent.putExtra("textType", "word");
			} else if(mSearchOption == IDIOM_SEARCH) {
				intent.putExtra("textType", "idiom");
			}
		}
		getContext().startActivity(intent);
		
		mCallbackRef.get().onAudioRecordButtonClick(searchItemStr);
	}
	
	/**
	 * Clears all three fields, the cache including its disk files, and the history. It then loads
	 * about:blank, which onPageLoaded ignores.
	 */
	public void clearAll() {
		mEditTextSimpleSearch.getText().clear();
		mEditTextSearch.getText().clear();
		mEditTextDefinition.getText().clear();
		
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl("about:blank");
	}
	
	/**
	 * The first call after a search wipes everything. Words are joined with one space, so "look"
	 * plus "up" gives "look up", and after a search, appending "take" gives just "take".
	 */
	public void appendSearchKeyword(String text) {
		if(mSearched) {
			clearAll();
			mSearched = false;
		}
		String keyword = mEditTextSearch.getText().toString().trim();
		if(!keyword.equals("")) mEditTextSearch.getText().append(" ");
		mEditTextSearch.getText().append(text);
	}
	
	/**
	 * Searches the advanced field text as typed. exactMatch is true, so no preprocessing runs and
	 * the field is left unchanged.
	 */
	public void search() {
		if(mEditTextSearch.getText() == null) return;
		
		String searchItemStr = mEditTextSearch.getText().toString().trim();
		
		if(searchItemStr.equals("")) return;
		
		// Search!
		search(searchItemStr, true);
	}
	
	public void search(String searchString, boolean exactMatch) {
		// The flag is set before the input checks, so even a rejected call marks the view as
		// searched for appendSearchKeyword.
		mSearched = true;
		
		if(searchString == null) return;
		if(searchString.trim().equals("")) return;
		
		// Symbol cannot be searched
		if(searchString.trim().equals("\u25b6")) {
			return;
		}
		
		mWebView.clearHistory();
		
		// A page search hides any entry shown through showDictionary.
		mDictionaryView.hide();
		
		// Remove leading white spaces
	    String strippedSearchString = searchString.trim().replaceAll("^\\s+", "");
	    // Stored before preprocessing, so the host always receives the typed form as originalWord.
	    mOriginalWord = strippedSearchString;
		
		initWebView();
		
		// Without a site no page is loaded and the host is not notified.
		if (mDictionarySite == null) return;
		
		// The language display names are used only for the log line.
		Locale locale = new Locale(mDictionarySite.getSourceLanguage());
		String srcLangName = locale.getDisplayLanguage(Locale.ENGLISH);        	
    	locale = new Locale(mDictionarySite.getTargetLanguage());
    	String tgtLangName = locale.getDisplayLanguage(Locale.ENGLISH);
    	Log.d(TAG, "*** " + srcLangName + "-" + tgtLangName + " dictionary is provided.");

    	String url = mDictionarySite.getUrl();
		String method = mDictionarySite.getSubmitMode();
		
		// reset flags
		mTouching = false;
		// Each new search starts with touching cleared in both this view and the web view client.
		mWebViewClient.setOnTouching(mTouching);
		
		// Preprocessing
		if(!exactMatch) {
			// The site's preprocessing map is applied in its iteration order. If "toLowerCase"
			// comes first, "Running" reaches the stemmer as "running". The value for "toLowerCase"
			// must be a Boolean.
			Map<String, Object> map = mDictionarySite.getPreprocess();
			for(Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				
				if(key.equalsIgnoreCase("toLowerCase")) {
					boolean toLowerCase = ((Boolean)value).booleanValue();
					if(toLowerCase) {
						strippedSearchString = strippedSearchString.toLowerCase();
					}
				} else if(key.equalsIgnoreCase("stemmer")) {
					Stemmer stemmer = null;
					// Stemming is configured only for English source sites, and only the two
					// stemmer names here are recognised. Any other value leaves the keyword
					// unstemmed.
					if(mDictionarySite.getSourceLanguage().equalsIgnoreCase("en")) {
						if(value.toString().equalsIgnoreCase("PorterStemmer")) {
							stemmer = new PorterStemmer();
						} else if(value.toString().equalsIgnoreCase("SimpleStemmer")) {
							stemmer = new SimpleStemmer();
						}
					}
					if(stemmer != null) {
						// Only single-token keywords are stemmed. For "give up", splitting on
						// whitespace gives 2 parts, so the phrase is left as it is.
						if(strippedSearchString.split("\\s").length == 1) {
							strippedSearchString = stemmer.stem(strippedSearchString).toString();
						}
						Log.d(TAG, "*** stemmed search keyword = " + strippedSearchString);
					}
				}
			}
		}
		
		// Search
		String encodedSearchString;
		// URLEncoder uses form encoding, so "give up" becomes "give+up" and "é" becomes "%C3%A9".
		// The result contains no $ or \, so replaceAll inserts it literally in place of "$search".
		if(method.equalsIgnoreCase("get")) {
			String submitUrl = mDictionarySite.getUrl();
			try {
				encodedSearchString = URLEncoder.encode(strippedSearchString, "utf-8");
				// UTF-8 encoded string
				url = submitUrl.replaceAll("\\$search", encodedSearchString);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				// UTF-8 support is required on every Java platform, so this branch is not reached
				// in practice. If it were, the error text would be placed in the URL instead of
				// the keyword.
				url = submitUrl.replaceAll("\\$search", "Failed to search: " + e.getMessage());
			}
			mWebView.loadUrl(url);
			
			Log.d(TAG, "*** search = " + url);
		} else if(method.equalsIgnoreCase("post")) {
			// POST sites submit through submitDictionarySearchForm in the currently loaded page,
			// which loadDefaultUrl opened. The site's submit form supplies the form and input ids.
			Map<String, String> submitForm = mDictionarySite.getSubmitForm();
			if(method.equalsIgnoreCase("post")) {
				String formId = submitForm.get("formId");
				String inputId = submitForm.get("inputId");
				// Escape the keyword for the single-quoted JavaScript string literal
				String escapedSearchString = strippedSearchString.replace("\\", "\\\\").replace("'", "\\'");
				mWebView.loadUrl("javascript:" + "submitDictionarySearchForm('" + inputId
						+ "', '" + formId + "', '" + escapedSearchString + "')");
				Log.d(TAG, "javascript:submitDictionarySearchForm() is called!!!");
			}
		}
		
		// The host is told about every search that got this far. For POST sites the url passed on
		// is still the site's base URL.
		mWebView.setVisibility(VISIBLE);
		
		// Search event!!!
		mCallbackRef.get().onDictionarySearched(mSearchOption, mDictionarySite, url, mOriginalWord, strippedSearchString, exactMatch);
		
        // A preprocessed keyword replaces the typed text in both fields, so a lowercased or
        // stemmed form becomes what save() later stores.
        if(!exactMatch) {
        	mEditTextSearch.setText(strippedSearchString);
        	mEditTextSimpleSearch.setText(strippedSearchString);
        }
        
        // Clear focus on EditText
        mEditTextSearch.clearFocus();
        mEditTextSimpleSearch.clearFocus();
        mEditTextDefinition.clearFocus();
        
        // Clear definition EditText
        if(mSearchOption == SENTENCE_SEARCH) {
        	// Sentence searches clear the definition, since sentence entries are not saved.
        	mEditTextDefinition.setText("");
        }
	}
	
	/**
	 * An alternative to the web page that shows a single WordEntry. search() hides it and
	 * showDictionary shows it.
	 */
	private DictionaryView mDictionaryView;

	/**
	 * Shows the entry and puts its word in both search fields. The definition is cleared, and no
	 * page is loaded.
	 */
	public void showDictionary(WordEntry wordEntry) {
		mDictionaryView.show();
		
		String searchString = wordEntry.getWord();
		
		mDictionaryView.setDictionary(wordEntry);

		mEditTextSearch.setText(searchString);
        mEditTextSimpleSearch.setText(searchString);
        mEditTextDefinition.setText("");
	}
	
	
	/**
	 * Turns off HTML parsing in onPageLoaded. The host is still notified, but with a null
	 * vocabulary.
	 */
	public void setParsable(boolean parsable) {
		mParsable = parsable;
	}
	
	public void onPageLoaded(String url, String docType, String html) {
		mCurrentUrl = url;
		mDocType = docType;
		// The URL, doc type and vocabulary are reset before the early returns, so a blank page or
		// a missing site leaves mParsedVocabulary null.
		mParsedVocabulary = null;
		
		String currentWord = mEditTextSearch.getText().toString().trim();
		
		if(mDictionarySite == null) return;
		if (url.equals("about:blank")) return;
		
		// The word comes from the advanced field, which after a non-exact search holds the
		// preprocessed keyword. The parser is picked by site id. With no parser, the vocabulary
		// holds only the languages and the word. On a ParseException that same partly built
		// vocabulary is kept.
		if(mParsable) {
			try {
				mParsedVocabulary = new Vocabulary();
				mParsedVocabulary.setSourceLanguage(mDictionarySite.getSourceLanguage());
				mParsedVocabulary.setTargetLanguage(mDictionarySite.getTargetLanguage());
				mParsedVocabulary.setWord(currentWord);

				// Parse HTML string
				DicParser dicParser = DicParserFactory.getParser(mDictionarySite.getId());
				Log.d(TAG, "*** dicParser = " + dicParser);
				if(dicParser != null) {
					mParsedVocabulary = dicParser.parse(mParsedVocabulary, html);
				}
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		
		// Only the reference is checked here. The host receives both the typed word and the
		// current field text.
		if(mCallbackRef != null) {
			// Search event!!!
			mCallbackRef.get().onDictionaryPageLoaded(mSearchOption, mDictionarySite, mCurrentUrl, mOriginalWord, currentWord, docType, html, mParsedVocabulary);
		}
	}
	
	/**
	 * Does nothing without a site, in sentence mode, or when the word is blank. The last parsed
	 * vocabulary is reused so that parser-filled fields survive. The word and definition are
	 * overwritten from the fields, and the headword falls back to the word.
	 */
	public void save() {
		if(mDictionarySite == null) return;
		if(mSearchOption == SENTENCE_SEARCH) return;
		
		String word = mEditTextSearch.getText().toString().trim();
		String definition = mEditTextDefinition.getText().toString().trim();
		
		if(word.equals("")) return;
		
		if(mParsedVocabulary == null) {
			mParsedVocabulary = new Vocabulary();
			mParsedVocabulary.setSourceLanguage(mDictionarySite.getSourceLanguage());
			mParsedVocabulary.setTargetLanguage(mDictionarySite.getTargetLanguage());
		}
		
		mOriginalWord = word;
		
		mParsedVocabulary.setWord(word);
		mParsedVocabulary.setDefinition(definition);
		if(mParsedVocabulary.getWord() == null) {
			mParsedVocabulary.setWord(word);
		}
		if(mParsedVocabulary.getHeadword() == null) {
			mParsedVocabulary.setHeadword(mParsedVocabulary.getWord());
		}
		
		// The host decides whether the entry was added. The definition field loses focus only on
		// success, so after a failure the user can keep editing it.
		boolean isAdded = mCallbackRef.get().onDictionarySaved(mSearchOption, mDictionarySite, mCurrentUrl, mOriginalWord, word, mParsedVocabulary);
		
		mEditTextSearch.clearFocus();
		
		if(isAdded) {
			mEditTextDefinition.clearFocus();
		}
	}
	
	/**
	 * Focuses the search field that is visible in the current mode.
	 */
	public void requestFocusOnSearchEditText() {
		if(mViewMode == SIMPLE_VIEW) {
			mEditTextSimpleSearch.requestFocus();
		} else {
			mEditTextSearch.requestFocus();
		}
	}
	
	public void requestFocusOnDefinitionEditText() {
		mEditTextDefinition.requestFocus();
	}
	
	/**
	 * Hides the keyboard for the window of each of the three fields. A NullPointerException, such
	 * as a null InputMethodManager, is absorbed by the empty catch.
	 */
	private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextDefinition.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextSimpleSearch.getWindowToken(), 0);
		} catch (NullPointerException e) {
			
		}
	}
	
	/**
	 * Requests the keyboard for each of the three fields instead of tracking which one just took
	 * focus.
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.showSoftInput(mEditTextSearch, 0);
			imm.showSoftInput(mEditTextDefinition, 0);
			imm.showSoftInput(mEditTextSimpleSearch, 0);
		}
	}
	
	/**
	 * Null or blank input clears the field. Otherwise the HTML is rendered as styled text.
	 */
	public void setDefinitionEditText(String definition) {
		if(definition == null || definition.trim().equals("")) {
			mEditTextDefinition.setText("");
			return;
		}
		
		// TextAppearance support
		mEditTextDefinition.setText(Html.fromHtml(definition));
		
		if(mDictionarySite != null) {
			if(mDictionarySite.getId().contains("wordreference")) {
				// For sites whose id contains "wordreference", the raw definition is also shown as
				// a toast. Text over 100 characters is cut to 98 and "..." is added, so a
				// 150-character definition shows as 101 characters.
				String msgForToast = definition;
				if(msgForToast.length() > 100) 
					msgForToast = msgForToast.substring(0, 98) + "...";
				Toast.makeText(getContext(), msgForToast, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private DictionarySite getDictionarySite() {
		return mDictionarySite;
	}

	private void initWebView() {
		if(mDictionarySite.getId().equals("google-translate")) {
			
		}
		
		// Each search reapplies the stored zoom for the site, or the site's default, so unsaved
		// changes made in the font-size dialog do not carry over.
		int textZoom = AndroidUtil.getSharedPreferenceInt(
				getContext().getApplicationContext(), 
				PrefConsts.PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE,
				mDictionarySite.getId(),
				mDictionarySite.getTextZoom());

		AndroidUtil.setWebViewTextZoom(mWebView, textZoom);
	}
	
	/**
	 * Only POST sites need a start page, because search submits the form inside it. GET sites get
	 * a full URL for each search. The load is posted to the view's queue, so it runs after the
	 * current work finishes.
	 */
	private void loadDefaultUrl() {
		if(mDictionarySite.getId().equals("google-translate")) {
			
		}

		String method = mDictionarySite.getSubmitMode();
		if(method.equalsIgnoreCase("post")) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(mDictionarySite.getUrl());
				}
			});
		}
	}
	
	public int getViewMode() {
		return mViewMode;
	}

	/**
	 * check() fires the radio listener only when the selection changes. Values other than the
	 * three option constants are ignored.
	 */
	public void changeSearchOption(int searchOption) {
		if(searchOption == WORD_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonWord);
		} else if(searchOption == IDIOM_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonIdiom);
		} else if(searchOption == SENTENCE_SEARCH) {
			mRadioGroupSearchOption.check(R.id.radioButtonSentence);
		}
	}

	/**
	 * A zoom of 100 removes the stored entry, so later reads fall back to the site's own
	 * getTextZoom value. Any other zoom is stored under the site id.
	 */
	@Override
	public void onDialogPositiveClick(WebViewSettingsDialogFragment dialog) {
    	DictionarySite dictionarySite = getDictionarySite();
		if(mWebViewTextZoom == 100) {
			AndroidUtil.removeSharedPreference(getContext().getApplicationContext(), 
					PrefConsts.PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE,
					dictionarySite.getId());
		} else {
			AndroidUtil.putSharedPreferenceInt(getContext().getApplicationContext(), 
					PrefConsts.PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE,
					dictionarySite.getId(), mWebViewTextZoom);
			Log.d(TAG, "*** DictionaryWebView font size: id == " + dictionarySite.getId() + ", textZoom == " + mWebViewTextZoom + "%");
		}
	}

	/**
	 * Cancelling restores the stored or default zoom, which undoes the live changes made while the
	 * dialog was open.
	 */
	@Override
	public void onDialogNegativeClick(WebViewSettingsDialogFragment dialog) {
    	DictionarySite dictionarySite = getDictionarySite();
		mWebViewTextZoom = AndroidUtil.getSharedPreferenceInt(
				getContext().getApplicationContext(), 
				PrefConsts.PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE,
				dictionarySite.getId(), dictionarySite.getTextZoom());
		
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);
	}

	/**
	 * Applies 100% live and updates the dialog title. It is stored only through the positive
	 * button.
	 */
	@Override
	public void onFontSizeNormal(WebViewSettingsDialogFragment dialog) {
		mWebViewTextZoom = 100;
		
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);
		dialog.setTitle(getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}

	@Override
	public void onFontSizeLarger(WebViewSettingsDialogFragment dialog) {
		// Steps up by 5 up to TEXT_ZOOM_MAX, applies the value live and shows it in the dialog
		// title.
		mWebViewTextZoom = mWebViewTextZoom + 5;
		if(mWebViewTextZoom > TEXT_ZOOM_MAX) {
			mWebViewTextZoom = TEXT_ZOOM_MAX;
		}
		
		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);
		dialog.setTitle(getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}

	@Override
	public void onFontSizeSmaller(WebViewSettingsDialogFragment dialog) {
		// Steps down by 5 down to TEXT_ZOOM_MIN. For example, 55 gives 50, and 50 stays at 50.
		mWebViewTextZoom = mWebViewTextZoom - 5;
		if(mWebViewTextZoom < TEXT_ZOOM_MIN) {
			mWebViewTextZoom = TEXT_ZOOM_MIN;
		}

		AndroidUtil.setWebViewTextZoom(mWebView, mWebViewTextZoom);
		dialog.setTitle(getContext().getString(R.string.dialog_title_font_size, mWebViewTextZoom));
	}
	
	/**
	 * The bar is shown and brought to the front on every update, then hidden at 100.
	 */
	@Override
	public void onProgressChanged(int progress, String url) {
		if(pageLoadStartTime != null) {
			DateUtil.diffMillis(new Date().getTime(), pageLoadStartTime);
		}
		
		mProgressState = progress;
		
		mProgressBar.setVisibility(View.VISIBLE);
    	mProgressBar.bringToFront();
    	mProgressBar.setProgress(mProgressState);
    	// The secondary bar runs 25 ahead, so progress 60 shows 85. At 100 the bar is hidden
    	// anyway.
    	mProgressBar.setSecondaryProgress(mProgressState + 25);
    	
		if(progress == 100) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the load timer that onProgressChanged reads and onPageFinished clears.
	 */
	@Override
	public void onPageStarted(String url) {
		this.pageLoadStartTime = new Date().getTime();
	}

	@Override
	public void onPageFinished(String url) {
		if(mDictionarySite != null) {
			// The bottom margin and the site's own scripts are queued only when a site is set, and
			// they come before the HTML grab below.
			mWebView.loadUrl("javascript:appendMarginBottom()"); // adding margin-bottom to the page
			for(String javascript : mDictionarySite.getJavascriptsOnPageFinished()) {
				mWebView.loadUrl(javascript);
			}
		}
		
		// Sends the escaped URL and the page's html innerHTML to the page-side bridge
		// window.AndroidDic.processHtml.
		String javascript = "javascript:window.AndroidDic.processHtml('"+ escapeJavaScriptString(url) + "', document.getElementsByTagName('html')[0].innerHTML);";
		mWebView.loadUrl(javascript);
		
    	pageLoadStartTime = null;
	}

	private static String escapeJavaScriptString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == 0x2028 || c == 0x2029) {
				// Percent signs are escaped because javascript: URLs are percent-decoded before
				// they run. U+2028 and U+2029 are escaped because they end a line inside
				// JavaScript string literals.
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * URL-loading events from the web view client are received here and not acted on.
	 */
	@Override
	public void shouldOverrideUrlLoading(String url) {
		
	}

}
