/*
 * Defines the SQLite schema of a single vocabulary table for Android's SQLiteOpenHelper: public
 * column-name constants for other code, the full creation statement, and a migration from version
 * 1. The framework calls onCreate when the database file does not yet exist, and onUpgrade when
 * the stored version is lower than DATABASE_VERSION. Starred, deleted, uploaded and log_yn are
 * integer columns that default to 0, save_count defaults to 1, and dates are stored in integer
 * columns.
 */
package com.torvodor.reader.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VocabularyDBHelper extends SQLiteOpenHelper {
	public static final String TABLE_VOCABULARY = "vocabulary";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SOURCE_LANGUAGE = "source_language";
	public static final String COLUMN_TARGET_LANGUAGE = "target_language";
	public static final String COLUMN_WORD = "word";
	public static final String COLUMN_HEADWORD = "headword";
	public static final String COLUMN_MEANING = "meaning";
	public static final String COLUMN_PRONUNCIATION = "pronunciation";
	public static final String COLUMN_LINGUISTIC_CONTEXT = "linguistic_context";
	public static final String COLUMN_DIC_SEARCH_SITE = "dic_search_site";
	public static final String COLUMN_DIC_SEARCH_URL = "dic_search_url";
	public static final String COLUMN_DIC_ENTRY_ID = "dic_entry_id";
	public static final String COLUMN_SRC_CONTENT_ID = "source_content_id";
	public static final String COLUMN_SRC_CONTENT_URL = "source_content_url";
	public static final String COLUMN_ATTRIBUTES = "attributes";
	public static final String COLUMN_STARRED = "starred";
	public static final String COLUMN_LOG_YN = "log_yn";
	public static final String COLUMN_SAVE_COUNT = "save_count";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_UPLOADED = "uploaded";
	public static final String COLUMN_CREATE_DATE = "create_date";
	public static final String COLUMN_UPDATE_DATE = "update_date";
	public static final String COLUMN_DELETE_DATE = "delete_date";
	public static final String COLUMN_UPLOAD_DATE = "upload_date";
	/**
	 * The order here differs from the order in the creation statement. A query that passes this
	 * array as its projection returns columns in this order, not in table order.
	 */
	public static final String[] COLUMNS = { COLUMN_ID, COLUMN_SOURCE_LANGUAGE, COLUMN_TARGET_LANGUAGE, COLUMN_WORD,
			COLUMN_HEADWORD, COLUMN_MEANING, COLUMN_PRONUNCIATION, COLUMN_LINGUISTIC_CONTEXT, COLUMN_DIC_SEARCH_SITE,
			COLUMN_DIC_SEARCH_URL, COLUMN_DIC_ENTRY_ID, COLUMN_SRC_CONTENT_ID, COLUMN_SRC_CONTENT_URL, COLUMN_STARRED,
			COLUMN_SAVE_COUNT, COLUMN_ATTRIBUTES, COLUMN_DELETED, COLUMN_UPLOADED, COLUMN_LOG_YN, COLUMN_UPLOAD_DATE,
			COLUMN_CREATE_DATE, COLUMN_UPDATE_DATE, COLUMN_DELETE_DATE };

	private static final String DATABASE_NAME = "vocabulary.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing installs, so each increase needs
	 * a matching branch there and matching changes to the creation statement.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_VOCABULARY + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_SOURCE_LANGUAGE + " text not null, "
			+ COLUMN_TARGET_LANGUAGE + " text not null, " + COLUMN_WORD + " text not null, " + COLUMN_HEADWORD
			+ " text not null, " + COLUMN_MEANING + " text, " + COLUMN_PRONUNCIATION + " text, "
			+ COLUMN_LINGUISTIC_CONTEXT + " text, " + COLUMN_DIC_SEARCH_SITE + " text, " + COLUMN_DIC_SEARCH_URL
			+ " text, " + COLUMN_DIC_ENTRY_ID + " text, " + COLUMN_SRC_CONTENT_ID + " text, " + COLUMN_SRC_CONTENT_URL
			+ " text, " + COLUMN_STARRED + " integer default 0, " + COLUMN_SAVE_COUNT + " integer default 1, "
			+ COLUMN_ATTRIBUTES + " text, " + COLUMN_DELETED + " integer default 0, " + COLUMN_UPLOADED
			+ " integer default 0, " + COLUMN_LOG_YN + " integer default 0, " + COLUMN_UPLOAD_DATE + " integer, "
			+ COLUMN_CREATE_DATE + " integer, " + COLUMN_UPDATE_DATE + " integer, " + COLUMN_DELETE_DATE + " integer);";

	/**
	 * The null cursor factory makes queries use the default cursor type.
	 */
	public VocabularyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only for a new database and creates the full current schema directly, so this
		// statement and the migration steps must describe the same columns.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(VocabularyDBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

		// With DATABASE_VERSION at 2, version 1 is the only older version the framework can pass
		// here.
		if (oldVersion == 1) {
			try {
				// The transaction groups the column additions so they are committed together only
				// once setTransactionSuccessful is reached; otherwise endTransaction rolls them
				// all back.
				database.beginTransaction();
				// Added as nullable text rather than not null, because SQLite allows ADD COLUMN
				// with NOT NULL only when a non-null default is given. Existing rows get null in
				// this column.
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_HEADWORD + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_PRONUNCIATION + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_LINGUISTIC_CONTEXT + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_SEARCH_SITE + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_SEARCH_URL + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_DIC_ENTRY_ID + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_SRC_CONTENT_ID + " text");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_SRC_CONTENT_URL + " text");
	        	// The default fills every existing row with 0, the same value a newly inserted row
	        	// gets when the column is left out.
	        	database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_UPLOADED + " integer default 0");
	        	database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_LOG_YN + " integer default 0");
				database.execSQL("ALTER TABLE " + TABLE_VOCABULARY + " ADD COLUMN " + COLUMN_UPLOAD_DATE + " integer");
				database.setTransactionSuccessful();
			} catch (IllegalStateException ex) {
				Log.e(VocabularyDBHelper.class.getName(), ex.getMessage(), ex);
			} finally {
				// Runs whether or not an exception occurred, and ends the transaction that
				// beginTransaction opened.
				database.endTransaction();
			}
		}
	}
}
