/*
 * Reads a JSON array of dictionary site records from the raw resource given at construction and
 * parses it with Gson. It keeps only records whose usage is 1 and whose default flag is set, keyed
 * by the source and target languages joined with a hyphen. getDictionarySiteMap returns that map,
 * or an empty one when reading fails. getDictionarySite looks up one language pair and, if the
 * pair is absent, builds an entry from the "*-*" record. The resource is read and parsed again on
 * every call.
 */
package com.torvodor.reader.dao;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.model.DictionarySite;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DictionarySiteManager {
	private static final String TAG = DictionarySiteManager.class.getSimpleName();
	private static final String DEFAULT_TARGET_LANG = "en";
	private Context mContext;
	private int mRawResourceId;

	public DictionarySiteManager(Context context, int rawResourceId) {
		mContext = context;
		mRawResourceId = rawResourceId;
	}

	/**
	 * Keys take the form source-target, so a record with source "de" and target "en" is stored
	 * under "de-en". A later record with the same key replaces the earlier one.
	 */
	private Map<String, DictionarySite> loadItems(int rawResourceId) throws IOException {
		Map<String, DictionarySite> items = new HashMap<String, DictionarySite>();

		InputStream rawResource = mContext.getResources().openRawResource(rawResourceId);

		String jsonString = IOUtils.toString(rawResource, "UTF-8");
		
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic List<DictionarySite> type, which a
		// plain class literal would lose to erasure.
		java.lang.reflect.Type itemsType = new TypeToken<List<DictionarySite>>() {}.getType();
		List<DictionarySite> siteList = gson.fromJson(jsonString, itemsType);
		
		for (DictionarySite item : siteList) {
			if (item.getUsage() == 1 && item.isDefault() == true) {
				Log.d(TAG, "*** dictionary site = " + item.getName() + ": " + item.getSourceLanguage() + "-" + item.getTargetLanguage());
				items.put(item.getSourceLanguage() + "-" + item.getTargetLanguage(), item);
			}
		}
		
		rawResource.close();
		
		return items;
	}
	
	/**
	 * Returns an empty map instead of throwing, so callers must treat an empty result as a
	 * possible load failure.
	 */
	public Map<String, DictionarySite> getDictionarySiteMap() {
		Map<String, DictionarySite> dictionarySiteMap = new HashMap<String, DictionarySite>();
		
		try {
			dictionarySiteMap = loadItems(mRawResourceId);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return dictionarySiteMap;
		}
		
		return dictionarySiteMap;
	}

	public DictionarySite getDictionarySite(String sourceLanguage, String targetLanguage) {
		Log.d(TAG, "*** sourceLanguage = " + sourceLanguage + ", targetLanguage = " + targetLanguage);
		
		DictionarySite dic = null;
		Map<String, DictionarySite> dictionarySiteMap = new HashMap<String, DictionarySite>();
		
		try {
			dictionarySiteMap = loadItems(mRawResourceId);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// The lookup key must be built the same way loadItems builds its keys, with a single
		// hyphen between the two codes.
		if (dictionarySiteMap.containsKey(sourceLanguage + "-" + targetLanguage)) {
			dic = dictionarySiteMap.get(sourceLanguage + "-" + targetLanguage);
		}
		
		if (dic == null) {
			// Fall back to the wildcard entry, filling in the language pair
			dic = new DictionarySite(dictionarySiteMap.get("*-*"));
			
			dic.setSourceLanguage(sourceLanguage);
			dic.setTargetLanguage(targetLanguage);
			// replaceAll takes regular expressions, hence the escaped dollar signs. A template
			// such as "q?from=$sourceLang&to=$targetLang" with "fr" and "en" becomes
			// "q?from=fr&to=en".
			dic.setUrl(dic.getUrl().replaceAll("\\$sourceLang", sourceLanguage).replaceAll("\\$targetLang", targetLanguage));
		}
		
		if (dic != null) {
			Log.d(TAG, "*** Loaded user dictionary: " + dic.getUrl());
		} else {
			Log.d(TAG, "*** Unable to load user dictionary: null");
		}
		
		return dic;
	}
}
