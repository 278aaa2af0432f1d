/*
 * Collects fixed string names and keys for stored preferences, sorted into configuration, site web
 * view, dictionary web view and dictionary search view sections.
 */
package com.torvodor.reader.model;

public class PrefConsts {

	/*
	 * conf
	 */
	public static final String PREF_NAME_CONF = "conf";

	/**
	 * Changing any of these literals makes the code read a different entry than the one already
	 * saved.
	 */
	public static final String PREF_KEY_LANGUAGE = "prefLanguage";

	public static final String PREF_KEY_BOTTOM_NAVIGATION_CURRENT_ITEM = 
			"bottom.navigation.current.item";
	
	/*
	 * site webview
	 */
	public static final String PREF_NAME_SITE_WEBVIEW = "site.webview";
	
	public static final String PREF_NAME_SITE_WEBVIEW_FONT_SIZE = 
			"site.webview.font.size";
	
	public static final String PREF_NAME_SITE_WEBVIEW_PAGE_LANGUAGE = 
			"site.webview.page.language";
	
	/*
	 * dictionary webview
	 */
	public static final String PREF_NAME_DICTIONARY_WEBVIEW_FONT_SIZE = 
			"dictionary.webview.font.size";

	/*
	 * dictionary searchview
	 */
	public static final String PREF_NAME_DICTIONARY_SEARCH_VIEW = "dictionary.search.view";

	public static final String PREF_KEY_DICTIONARY_SEARCH_VIEW_MODE = "dictionary.search.view.mode";

}
