/*
 * Stores and reads a user's vocabulary entries in a SQLite table named vocabulary, through one
 * process-wide instance built from the helper passed to initializeInstance. Callers must pair
 * openDatabase and closeDatabase calls, because the query and update methods read mDatabase, which
 * only openDatabase assigns. Reads turn each row into a Vocabulary via cursorToVocabularyEntry,
 * which also unpacks a Gson-encoded attributes column. Writes flatten an entry back into
 * ContentValues. Timestamps are UTC milliseconds, and comparing update_date with upload_date
 * decides which entries are due for upload.
 */
package com.torvodor.reader.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvodor.reader.lib.util.DateUtil;
import com.torvodor.reader.model.LanguagePair;
import com.torvodor.reader.model.Vocabulary;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VocabularyManager {
	private static final String TAG = "VocabularyManager";
	/**
	 * Rows per page in getVocabularyEntryList; with an offset of 40 the limit clause becomes
	 * "40,20".
	 */
	private static final int NUM_PER_PAGE = 20;
	private static VocabularyManager instance;
	private static SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Counts the callers that currently hold the database open; the synchronized open and close
	 * methods guard it together with mDatabase.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private VocabularyManager() {
	}

	/**
	 * Only the first call takes effect; later calls keep the original helper and ignore the one
	 * passed.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new VocabularyManager();
			mDatabaseHelper = helper;
		}
	}

	public static synchronized VocabularyManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(VocabularyManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Reference counting: only the call that takes the count from 0 to 1 opens the database,
		// so two opens followed by one close leave the counter at 1 and the handle open.
		if (mOpenCounter.incrementAndGet() == 1) {
			Log.d(TAG, "*** openDatabase");
			// Opening new database
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		// Only the call that brings the count back to 0 closes both the database and its helper;
		// the next openDatabase then reopens through the helper.
		if (mOpenCounter.decrementAndGet() == 0) {
			Log.d(TAG, "*** closeDatabase");
			// Closing database
			mDatabase.close();
			mDatabaseHelper.close();
		}
	}

	public int getVocabularySize() {
		checkDatabaseAlive();
		// Counts only rows whose deleted flag is 0.
		String sql = "select count(*) from vocabulary where deleted=0";
		Cursor cursor = mDatabase.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 학습한 단어들의 언어쌍들을 갯수순으로 가져온다.
	 */
	public List<LanguagePair> getLanguagePairs() {
		List<LanguagePair> languagePairs = new ArrayList<LanguagePair>();
		checkDatabaseAlive();

		// The count alias is used only for ordering, and only the two language columns are read
		// into each LanguagePair. Rows are not filtered on deleted, so flagged entries still count
		// toward a pair's rank.
		String[] columns = new String[] { "source_language", "target_language", "COUNT(*) AS count" };
		String groupBy = "source_language,target_language";
		String orderBy = "count DESC";
		Cursor cursor = mDatabase.query("vocabulary", columns, null, null, groupBy, null, orderBy);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LanguagePair languagePair = new LanguagePair();
			languagePair.setSourceLanguage(cursor.getString(0));
			languagePair.setTargetLanguage(cursor.getString(1));
			languagePairs.add(languagePair);
			cursor.moveToNext();
		}

		cursor.close();
		return languagePairs;
	}

	/**
	 * 서버로 전송해야할 Vocabulary 엔트리들을 가져온다.
	 * 
	 * 주의: order by 절을 지정할 때 insert timestamp나 id같은 속성을 기준으로 해야함.
	 * 
	 */
	public List<Vocabulary> getVocabularyEntryListToUpload() {
		List<Vocabulary> entryList = new ArrayList<Vocabulary>();
		checkDatabaseAlive();

		// Picks live entries that were never uploaded, plus uploaded entries changed since their
		// upload. The second group is not filtered on deleted. Results come oldest create_date
		// first.
		Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS,
				"(deleted=0 AND uploaded=0) OR (uploaded=1 AND upload_date<update_date)", null, null, null,
				"create_date ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entryList.add(cursorToVocabularyEntry(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return entryList;
	}

	public List<Vocabulary> getVocabularyEntryList(String sourceLanguage, String targetLanguage, String search,
			int page, int totalCount) {
		List<Vocabulary> entryList = new ArrayList<Vocabulary>();
		checkDatabaseAlive();

		String selection = "source_language=? AND target_language=? AND deleted=0";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(sourceLanguage));
		args.add(String.valueOf(targetLanguage));
		// A blank or whitespace-only search adds no filter. Otherwise the text is lowercased, left
		// untrimmed, and wrapped in % so it matches anywhere in the lowercased headword.
		if (search != null && !search.trim().equals("")) {
			selection += " AND LOWER(headword) LIKE ?";
			args.add("%" + search.toLowerCase() + "%");
		}
		String[] selectionArgs = args.toArray(new String[args.size()]);

		Cursor cursor;
		// page acts only as a switch: any non-negative value pages, and the offset comes from
		// totalCount, not from page. A negative page returns every match, newest first.
		if (page >= 0) {
			String orderBy = "create_date DESC";
			// SQLite reads this as "offset,count", so a totalCount of 40 skips the 40 newest
			// matches and returns the next 20.
			String limit = "" + (totalCount) + "," + NUM_PER_PAGE;
			cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, selection, selectionArgs, null, null,
					orderBy, limit);
		} else {
			cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, selection, selectionArgs, null, null,
					"create_date DESC");
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			entryList.add(cursorToVocabularyEntry(cursor));
			cursor.moveToNext();
		}

		cursor.close();
		return entryList;
	}

	public Vocabulary getVocabularyEntry(String sourceLanguage, String targetLanguage, String word) {
		checkDatabaseAlive();
		// Matching on word is case-insensitive on both sides, and String.valueOf turns a null
		// language into the text "null". If several rows match, only the first one the cursor
		// returns is used.
		String selection = "source_language=? AND target_language=? AND LOWER(word)=? AND deleted=0";
		String[] selectionArgs = new String[] { String.valueOf(sourceLanguage), String.valueOf(targetLanguage),
				word.toLowerCase() };
		Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, selection, selectionArgs, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			Vocabulary entry = cursorToVocabularyEntry(cursor);
			cursor.close();
			return entry;
		}

		cursor.close();

		return null;
	}

	public Vocabulary findByWordAndSourceContentUrl(String sourceLanguage, String targetLanguage,
			String word, String url) {
		checkDatabaseAlive();
		// Same lookup as getVocabularyEntry, narrowed to an exact source_content_url match; a null
		// url is bound as the text "null".
		String selection = "source_language=? AND target_language=? AND LOWER(word)=? AND source_content_url=?"
				+ " AND deleted=0";
		String[] selectionArgs = new String[] { String.valueOf(sourceLanguage), String.valueOf(targetLanguage),
				word.toLowerCase(), String.valueOf(url) };
		Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, selection, selectionArgs, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			Vocabulary entry = cursorToVocabularyEntry(cursor);
			cursor.close();
			return entry;
		}

		cursor.close();

		return null;
	}

	public Vocabulary findByWordAndSourceContentId(String sourceLanguage, String targetLanguage,
			String word, Long id) {
		checkDatabaseAlive();
		// Same lookup as getVocabularyEntry, narrowed by source_content_id, which is written into
		// the clause text while the other values are bound as arguments.
		String selection = "source_language=? AND target_language=? AND LOWER(word)=? AND source_content_id=" + id
				+ " AND deleted=0";
		String[] selectionArgs = new String[] { String.valueOf(sourceLanguage), String.valueOf(targetLanguage),
				word.toLowerCase() };
		Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, selection, selectionArgs, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			Vocabulary entry = cursorToVocabularyEntry(cursor);
			cursor.close();
			return entry;
		}

		cursor.close();

		return null;
	}

	public Vocabulary addVocabularyEntry(Vocabulary entry) {
		long entryId;
		ContentValues values;

		checkDatabaseAlive();
		values = new ContentValues();
		values.put("source_language", entry.getSourceLanguage());
		values.put("target_language", entry.getTargetLanguage());
		values.put("word", entry.getWord());
		values.put("headword", entry.getHeadword());
		values.put("meaning", entry.getDefinition());
		values.put("pronunciation", entry.getPronunciation());
		values.put("linguistic_context", entry.getLinguisticContext());
		values.put("dic_search_site", entry.getDictionarySearchSite());
		values.put("dic_search_url", entry.getDictionarySearchUrl());
		values.put("dic_entry_id", entry.getDictionaryEntryId());
		values.put("source_content_id", entry.getSourceContentId());
		values.put("source_content_url", entry.getSourceContentUrl());
		values.put("starred", entry.isStarred() ? 1 : 0);
		// Attributes are stored as one JSON text column, which cursorToVocabularyEntry parses back
		// into a map.
		String json = new Gson().toJson(entry.getAttributes());
		values.put("attributes", json);
		// 디바이스의 UTC 시간을 사용하자.
		values.put("create_date", DateUtil.getUTCDateTime().getMillis());
		values.put("update_date", DateUtil.getUTCDateTime().getMillis());

		// The uploaded, upload_date and deleted columns are not set here, so SQLite gives them
		// their column defaults.
		entryId = mDatabase.insert("vocabulary", null, values);
		// Reading the row back by its new _id returns the entry with its database id and those
		// default columns filled in.
		Cursor cursor = mDatabase.query("vocabulary", VocabularyDBHelper.COLUMNS, "_id = " + entryId, null,
				null, null, null);
		cursor.moveToFirst();
		Vocabulary newEntry = cursorToVocabularyEntry(cursor);
		cursor.close();
		return newEntry;
	}

	public void deleteVocabularyEntry(long entryId) {
		checkDatabaseAlive();

		try {
			// Removes the row outright rather than setting the deleted flag, so it also drops out
			// of the upload query. An IllegalStateException, which SQLiteDatabase throws when used
			// after being closed, is printed and swallowed.
			mDatabase.delete("vocabulary", "_id = " + entryId, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 단어 엔트리 갱신 (마지막 수정시간도 기록)
	 */
	public int updateVocabularyEntry(Vocabulary entry) {
		ContentValues values = new ContentValues();
		checkDatabaseAlive();

		values.put("source_language", entry.getSourceLanguage());
		values.put("target_language", entry.getTargetLanguage());
		values.put("word", entry.getWord());
		values.put("headword", entry.getHeadword());
		values.put("meaning", entry.getDefinition());
		values.put("pronunciation", entry.getPronunciation());
		values.put("linguistic_context", entry.getLinguisticContext());
		values.put("dic_search_site", entry.getDictionarySearchSite());
		values.put("dic_search_url", entry.getDictionarySearchUrl());
		values.put("dic_entry_id", entry.getDictionaryEntryId());
		values.put("source_content_id", entry.getSourceContentId());
		values.put("source_content_url", entry.getSourceContentUrl());
		values.put("starred", entry.isStarred() ? 1 : 0);
		String json = new Gson().toJson(entry.getAttributes());
		values.put("attributes", json);
		// Refreshing update_date without touching upload_date makes an uploaded entry satisfy
		// upload_date<update_date, so it reappears in getVocabularyEntryListToUpload. create_date
		// keeps its original value.
		values.put("update_date", DateUtil.getUTCDateTime().getMillis());

		// Returns the number of rows changed, which is 0 when no row has this id.
		return mDatabase.update("vocabulary", values, "_id = ?", new String[] { String.valueOf(entry.getId()) });
	}

	public int updateStarred(long entryId, boolean starred) {
		ContentValues values = new ContentValues();
		checkDatabaseAlive();

		// update_date is not touched, so starring alone does not queue an uploaded entry for
		// re-upload.
		values.put("starred", starred ? 1 : 0);

		return mDatabase
				.update("vocabulary", values, "_id = ?", new String[] { String.valueOf(entryId) });
	}

	public int updateUploaded(long entryId, boolean uploaded) {
		ContentValues values = new ContentValues();
		checkDatabaseAlive();

		values.put("uploaded", uploaded ? 1 : 0);
		// upload_date is set to the current time even when uploaded is false.
		values.put("upload_date", DateUtil.getUTCDateTime().getMillis());

		return mDatabase
				.update("vocabulary", values, "_id = ?", new String[] { String.valueOf(entryId) });
	}

	private void checkDatabaseAlive() {
	}

	/**
	 * Expects a cursor positioned on a row that holds every column named below. Each index is
	 * looked up by name, so the order of VocabularyDBHelper.COLUMNS does not matter.
	 */
	private Vocabulary cursorToVocabularyEntry(Cursor cursor) {
		Vocabulary entry = new Vocabulary();
		Map<String, Object> attributes;

		entry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		// Both ids come from the same _id column.
		entry.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
		entry.setSourceLanguage(cursor.getString(cursor.getColumnIndex("source_language")));
		entry.setTargetLanguage(cursor.getString(cursor.getColumnIndex("target_language")));
		entry.setWord(cursor.getString(cursor.getColumnIndex("word")));
		entry.setHeadword(cursor.getString(cursor.getColumnIndex("headword")));
		entry.setDefinition(cursor.getString(cursor.getColumnIndex("meaning")));
		entry.setPronunciation(cursor.getString(cursor.getColumnIndex("pronunciation")));
		entry.setLinguisticContext(cursor.getString(cursor.getColumnIndex("linguistic_context")));
		entry.setDictionarySearchSite(cursor.getString(cursor.getColumnIndex("dic_search_site")));
		entry.setDictionarySearchUrl(cursor.getString(cursor.getColumnIndex("dic_search_url")));
		entry.setDictionaryEntryId(cursor.getString(cursor.getColumnIndex("dic_entry_id")));
		entry.setSourceContentId(cursor.getString(cursor.getColumnIndex("source_content_id")));
		entry.setSourceContentUrl(cursor.getString(cursor.getColumnIndex("source_content_url")));
		// Any stored value other than 1 reads as not starred.
		entry.setStarred(cursor.getInt(cursor.getColumnIndex("starred")) == 1);

		// headword가 없으면 word를 headword로 사용한다.
		if (entry.getHeadword() == null) {
			entry.setHeadword(entry.getWord());
		}

		// "attributes" 이외의 속성을 이곳에 정리하자.
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		// Gson returns null for a null column, which leaves attributes null and skips the block
		// below. Numbers in an untyped map come back as Double, hence the Double casts.
		attributes = gson.fromJson(cursor.getString(cursor.getColumnIndex("attributes")), type);
		entry.setAttributes(attributes);

		if (attributes != null) {
			if (attributes.containsKey("phoneticSymbol") && entry.getPronunciation() == null) {
				// Fills pronunciation only when it is missing, and re-serialises the value, so a
				// string keeps its JSON quotes and a list or map becomes JSON text.
				entry.setPronunciation(gson.toJson(attributes.get("phoneticSymbol")));
			}

			if (attributes.containsKey("dicEntryId")) {
				// A dicEntryId attribute overrides the dic_entry_id column read above.
				entry.setDictionaryEntryId((String) attributes.get("dicEntryId"));
			}

			if (attributes.containsKey("sourceChannelType")) {
				entry.setSourceChannelType(((Double) attributes.get("sourceChannelType")).intValue());
			}
			if (attributes.containsKey("sourceChannelId")) {
				entry.setSourceChannelId(((Double) attributes.get("sourceChannelId")).longValue());
			}
			if (attributes.containsKey("sourceContentType")) {
				entry.setSourceContentType((String) attributes.get("sourceContentType"));
			}

			if (attributes.containsKey("definitions")) {
				Map<String, Object> jsonTextMap = new HashMap<String, Object>();
				jsonTextMap.put("definitions", attributes.get("definitions"));
				// Only the definitions value is kept, rewrapped as a JSON object with that single
				// key.
				entry.setJsonText(gson.toJson(jsonTextMap));
			}
		}

		// As with starred, any value other than 1 reads as not uploaded.
		entry.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")) == 1);
		entry.setUploadedAt(cursor.getLong(cursor.getColumnIndex("upload_date")));

		entry.setCreatedAt(cursor.getLong(cursor.getColumnIndex("create_date")));
		entry.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("update_date")));
		
		return entry;
	}
}
