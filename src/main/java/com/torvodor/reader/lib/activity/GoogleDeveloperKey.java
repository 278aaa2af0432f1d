package com.torvodor.reader.lib.activity;

/**
 * Static container class for holding a reference to the Google Developer Key.
 */
public class GoogleDeveloperKey {

	    /**
	     * A compile-time constant is inlined into the classes that read it, so changing it needs
	     * them rebuilt.
	     */
	    public static final String DEVELOPER_KEY = "YOUR_GOOGLE_API_KEY";
}
