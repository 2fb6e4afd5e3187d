/*
 * Stores and queries the app's local database through the DBUtils base: opcode entries, a per-host
 * log of contacted numbers with a counter, a phone book with a status per number, SMS history and
 * instant messages. Write methods open the helper, run one insert, update or delete and then close
 * it. Query methods build SQL with each argument quoted by DatabaseUtils.sqlEscapeString and run
 * it through execRawQuery. Methods that return a Cursor do not call close, so the caller must
 * close the cursor and then the helper.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

public class CallLogHelper extends DBUtils {

	final String TAG = "CallLogHelper";
	Context context = null;
	/**
	 * Holds only the most recently built SQL string; each query method overwrites it before
	 * running it, so nothing carries over between calls.
	 */
	private String sQuery;

	public CallLogHelper(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns how many opcode rows match both the opcode and the user name, so 0 means the pair is
	 * not stored yet; it closes its cursor but does not call close on the helper.
	 */
	public int getOpcode(String opcode, String username) {
		int num = 0;
		sQuery = "select * from opcode where opcode="
				+ DatabaseUtils.sqlEscapeString(opcode) + " and userName="
				+ DatabaseUtils.sqlEscapeString(username);
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		num = cursor.getCount();
		cursor.close();
		return num;
	}

	public void insertOpcode(String opcode, String userName) {
		// Inserts only when the pair is absent, which keeps at most one row per opcode and user
		// name.
		if (getOpcode(opcode, userName) == 0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("opcode", opcode);
			initialValues.put("userName", userName);
			initialValues.put("serverSent", "pending");
			initialValues.put("time", System.currentTimeMillis());
			this.open();
			insert("opcode", null, initialValues);
			this.close();
		}
	}

	/**
	 * Returns every opcode row with this opcode for any user; the caller owns the cursor.
	 */
	public Cursor getOpcodeTime(String OpCode) {
		sQuery = "select * from opcode where opcode="
				+ DatabaseUtils.sqlEscapeString(OpCode) + " ";
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		return cursor;
	}

	/**
	 * Adds a new row on each call without looking for an existing one; checkContact can tell
	 * beforehand whether this number, flag and host are already logged.
	 */
	public void insertContact(String contact_id, String flag, String noOfTimes,
			String name, String LoggedHost) {

		ContentValues initialValues = new ContentValues();

		initialValues.put("contact_id", contact_id);
		initialValues.put("flag", flag);
		initialValues.put("noOfTimes", noOfTimes);
		initialValues.put("contactName", name);
		initialValues.put("time", System.currentTimeMillis());
		initialValues.put("loggedHost", LoggedHost);

		this.open();
		insert("contacts_log", null, initialValues);
		this.close();
	}

	/**
	 * Only noOfTimes changes, on every row with this contact_id and host; the flag argument is
	 * used neither in the match nor in the update.
	 */
	public void updateContact(String contact_id, String flag, String noOfTimes,
			String host) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("noOfTimes", noOfTimes);
		this.open();
		update("contacts_log", initialValues, "contact_id=? and loggedHost=?",
				new String[] { contact_id, host });
		this.close();
	}

	/**
	 * Matches on phno, so contact_id must be a phone number, not a row id; every entry with that
	 * number gets the new status.
	 */
	public void updatePhoneBookContact(String contact_id, String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("status", status);
		this.open();
		update("phone_book", initialValues, "phno=?",
				new String[] { contact_id });
		Log.e("Updated contact status", "updated");
		this.close();
	}

	public void insertSMSHistory(String from_mobile_no, String to_mobile_no,
			String msg, String delivery_status) {

		ContentValues initialValues = new ContentValues();

		initialValues.put("from_no", from_mobile_no);
		initialValues.put("to_no", to_mobile_no);
		initialValues.put("msg", msg);
		initialValues.put("delivery_status", delivery_status);
		initialValues.put("time", System.currentTimeMillis());
		this.open();
		insert("sms_history", null, initialValues);
		this.close();
	}

	/**
	 * Writes the same status to every phone book row, because both the where clause and its
	 * arguments are null.
	 */
	public void offlineContact(String value) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("status", value);
		this.open();
		update("phone_book", initialValues, null, null);
		this.close();
	}

	/**
	 * Returns at most the 10 newest messages sent from this number, ordered by descending _id
	 * rather than by the time column.
	 */
	public Cursor getSMSHistory(String mobileNo) {

		sQuery = "select * from sms_history where from_no="
				+ DatabaseUtils.sqlEscapeString(mobileNo)
				+ " order by _id desc limit 10";
		this.open();
		Cursor cursor = execRawQuery(sQuery);

		return cursor;
	}

	/**
	 * Returns the noOfTimes of the matching row, or -1 when no row matches. With several matches
	 * the loop overwrites count each time, so the last row the cursor yields wins: rows holding 3
	 * and then 5 give 5. A failed column read is printed and keeps the previous value.
	 */
	public int checkContact(String number, String flag, String host) {
		int count = -1;
		sQuery = "select * from contacts_log where contact_id="
				+ DatabaseUtils.sqlEscapeString(number) + " and flag="
				+ DatabaseUtils.sqlEscapeString(flag) + " and loggedHost="
				+ DatabaseUtils.sqlEscapeString(host);
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			do {
				try {
					count = cursor.getInt(cursor.getColumnIndex("noOfTimes"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.close();
		return count;
	}

	/**
	 * New entries always start as offline; updatePhoneBookContact or offlineContact change the
	 * status later.
	 */
	public void insertPhoneBook(String fname, String phonenumber) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("fname", fname);
		initialValues.put("phno", phonenumber);
		initialValues.put("status", "offline");
		this.open();
		insert("phone_book", null, initialValues);
		this.close();
	}

	/**
	 * Removes every log row for this contact across all hosts and flags.
	 */
	public void deleteContact(String cId) {
		this.open();
		delete("contacts_log", "contact_id=?", new String[] { cId });
		this.close();
	}

	public void deleteContacts() {
		this.open();
		delete("contacts_log", null, null);
		this.close();
	}

	/**
	 * Lists one host's log rows, newest first by _id.
	 */
	public Cursor getCallLogList(String host) {
		sQuery = "select * from contacts_log where loggedHost="
				+ DatabaseUtils.sqlEscapeString(host) + " ORDER BY _id DESC";
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		return cursor;
	}

	public Cursor getPhoneBookList() {
		sQuery = "select * from phone_book";
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		return cursor;
	}

	/**
	 * Returns the single most recently inserted log row across all hosts, chosen by the highest
	 * _id.
	 */
	public Cursor getfirst_Contact() {
		sQuery = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		return cursor;
	}

	/**
	 * Deletes every phone book row with this number; fname is not used, and whatever delete
	 * returns is passed back.
	 */
	public int deletePhoneBook(String number, String fname) {
		this.open();
		int result = delete("phone_book", "phno=?", new String[] { number });
		this.close();
		return result;
	}

	/**
	 * Counts rows matching both name and number, so a stored number saved under another name gives
	 * 0.
	 */
	public int checkPhoneBook(String name, String number) {
		int count = 0;
		sQuery = "select * from phone_book where fname="
				+ DatabaseUtils.sqlEscapeString(name) + " and phno="
				+ DatabaseUtils.sqlEscapeString(number);
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void insertIMMsg(String fromNo, String toNo, String type,
			String msg, String status) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("from_no", fromNo);
		initialValues.put("to_no", toNo);
		initialValues.put("type", type);
		initialValues.put("msg", msg);
		initialValues.put("status", status);
		this.open();
		insert("im_messages", null, initialValues);
		this.close();
	}

	public int getUnreadMsgCount() {
		int count = 0;
		String status = "unread";
		// A count(*) query always yields exactly one row, so moving to the first row and reading
		// column 0 is enough; the status literal is fixed in code, not taken from input.
		sQuery = "select count(*) from im_messages where status='" + status
				+ "'";
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		close();
		return count;
	}

	/**
	 * Marks every message in the table as read, whatever its sender or recipient.
	 */
	public void updateMsgStatus() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("status", "read");
		this.open();
		update("im_messages", initialValues, null, null);
		this.close();
	}

	/**
	 * Returns only the msg and type columns of messages addressed to callee, with no ORDER BY, so
	 * the row order is whatever the database yields.
	 */
	public Cursor getMsgs(String callee) {
		sQuery = "select msg, type from im_messages where to_no="
				+ DatabaseUtils.sqlEscapeString(callee);
		this.open();
		Cursor cursor = execRawQuery(sQuery);
		return cursor;
	}
}
