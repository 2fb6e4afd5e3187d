/*
 * Wraps one SQLite file behind a helper that creates five tables the first time the file is
 * opened: opcode, contacts_log, phone_book, sms_history and im_messages. A caller builds a
 * DBUtils, calls open() to keep a writable handle in db, works through that handle with raw
 * queries, insert, update and delete, and then calls close(). Every data method uses db, so each
 * one throws a NullPointerException until open() has run.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: open() before each use, close() after it.
 */
public class DBUtils {

	private static final String DATABASE_NAME = "calllog.db";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper databaseHelper;
	private SQLiteDatabase db;

	public DBUtils(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public void open() {
		db = databaseHelper.getWritableDatabase();
	}

	public void close() {
		databaseHelper.close();
	}

	/**
	 * No selection arguments are passed, so the query string must be complete as given.
	 */
	public Cursor execRawQuery(String query) {
		return db.rawQuery(query, null);
	}

	/**
	 * Returns the new row's id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert does.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return db.delete(table, where, args);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate runs only when the database file does not exist yet. A change to these
			// statements reaches an existing file only through onUpgrade and a higher
			// DATABASE_VERSION.
			db.execSQL("create table opcode (opcode text, userName text, serverSent text, time integer)");
			db.execSQL("create table contacts_log (_id integer primary key autoincrement, contact_id text, flag text, noOfTimes integer, contactName text, time integer, loggedHost text)");
			db.execSQL("create table phone_book (fname text, phno text, status text)");
			db.execSQL("create table sms_history (_id integer primary key autoincrement, from_no text, to_no text, msg text, delivery_status text, time integer)");
			db.execSQL("create table im_messages (from_no text, to_no text, type text, msg text, status text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
