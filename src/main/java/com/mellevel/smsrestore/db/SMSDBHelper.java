/*
 * Reads and writes an SMS database file at a given path, using the sms table for messages,
 * canonical_addresses for addresses and threads for per-conversation summaries. Each method opens
 * the file lazily when no handle is stored and reuses that handle until colse. Methods that return
 * a cursor leave closing it to the caller.
 */
package com.mellevel.smsrestore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellevel.smsrestore.SMS;
import com.mellevel.smsrestore.utils.Utils;

import java.util.ArrayList;

public class SMSDBHelper extends SQLiteOpenHelper {
	/**
	 * Static, so every instance shares the path of the most recently constructed helper.
	 */
	private static String SMS_DB_NAME;
	private static final String SMS_TBL_NAME = "sms";
	private static final String CANONICAL_TBL_NAME = "canonical_addresses";
	private static final String THREAD_TBL_NAME = "threads";
	/**
	 * Column names of the sms table, cached after the first read that finds any.
	 */
	private ArrayList<String> smsColNameList;
	private SQLiteDatabase db;

	public SMSDBHelper(Context c, String dbPath) {
		super(c, dbPath, null, 2);
		SMS_DB_NAME = dbPath;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		db = database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
	
	/**
	 * Reads the column names from an unfiltered query on sms and caches them. A cached non-empty
	 * list is returned as is, while an empty one is cleared and read again.
	 */
	public ArrayList<String> queryColumns() {
		if (smsColNameList != null && smsColNameList.size() > 0) {
			return smsColNameList;
		}
		
		if (smsColNameList == null) {
			smsColNameList = new ArrayList<String>();
		}
		
		smsColNameList.clear();
		
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		Cursor c = db.query(SMS_TBL_NAME, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		// Only the cursor's column metadata is used; no rows are read.
		if (c != null) {
			int num = c.getColumnCount();
			for (int i = 0; i < num; i++) {
				String colname = c.getColumnName(i);
				smsColNameList.add(colname);
			}
		}
		
		if (!c.isClosed()) {
			c.close();
		}
		
		return smsColNameList;
	}
	
	/**
	 * Returns null when either argument is null. Otherwise it matches address and date exactly,
	 * with both bound as strings.
	 */
	public Cursor queryByDateAndAddress(String date, String address) {
		if (date == null || address == null) {
			return null;
		}
		
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		Cursor c = db.query(SMS_TBL_NAME, 
				null, 
				"address=? and date=?",
				new String[] {address, date}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Builds the row only from fields that are non-null and non-empty, and type only when
	 * non-zero, so absent fields get the column defaults. A given id is inserted as _id. Returns
	 * the new row id, or -1 on failure, as SQLiteDatabase.insert does.
	 */
	public long insert(SMS sms) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		ContentValues cValue = new ContentValues();
		if (sms.getId() != null && !sms.getId().equals("")) {
			cValue.put("_id", sms.getId());
		}
		if (sms.getThreadId() != null && !sms.getThreadId().equals("")) {
			cValue.put("thread_id", sms.getThreadId());
		}
		if (sms.getAddress() != null && !sms.getAddress().equals("")) {
			cValue.put("address", sms.getAddress());
		}
		if (sms.getRawDate() != null && !sms.getRawDate().equals("")) {
			cValue.put("date", sms.getRawDate());
		}
		if (sms.getRead() != null && !sms.getRead().equals("")) {
			cValue.put("read", sms.getRead());
		}
		if (sms.getType() != 0) {
			cValue.put("type", sms.getType());
		}
		if (sms.getSubject() != null && !sms.getSubject().equals("")) {
			cValue.put("subject", sms.getSubject());
		}
		if (sms.getBody() != null && !sms.getBody().equals("")) {
			cValue.put("body", sms.getBody());
		}
		if (sms.getServiceCenter() != null && !sms.getServiceCenter().equals("")) {
			cValue.put("service_center", sms.getServiceCenter());
		}
		
		return db.insert(SMS_TBL_NAME, null, cValue);
	}
	
	/**
	 * A null or empty address inserts nothing and returns -1, the same value insert uses for
	 * failure.
	 */
	public long insertAddress(String address) {
		if (address != null && !address.equals("")) {
			if (db == null) {
				db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
			}
			
			ContentValues cValue = new ContentValues();
			cValue.put("address", address);
			
			return db.insert(CANONICAL_TBL_NAME, null, cValue);
		}
		
		return -1;
	}
	
	public Cursor queryByAddress(String address) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		// The normalized address is used as a LIKE pattern, so any % or _ in it acts as a
		// wildcard.
		String normString = Utils.normAddress(address);		
		Cursor c = db.query(CANONICAL_TBL_NAME,
				null, 
				"address like ?", 
				new String[] {normString}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Selects sms rows whose deleted column equals the given value, bound as a string.
	 */
	public Cursor queryByDeleted(String deleted) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		Cursor c = db.query(SMS_TBL_NAME, 
				null, 
				"deleted=?",
				new String[] {deleted}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Sets deleted to "0" on the sms row with this _id; an unknown id updates nothing.
	 */
	public void updateById(String id) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		ContentValues args = new ContentValues();
		args.put("deleted", "0");
		db.update(SMS_TBL_NAME, args, "_id=?", new String[] {id});
	}
	
	/**
	 * Updates the thread's message_count and any non-null date, snippet and recipient_ids. If no
	 * row matched, a new row with this _id is inserted only when snippet and recId are both
	 * non-empty; otherwise the call changes nothing.
	 */
	public void updateByThreadId(String threadId, String date, long msgCount, String snippet, String recId) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		ContentValues args = new ContentValues();
		args.put("message_count", msgCount);
		if (date != null) {
			args.put("date", date);			
		}
		if (snippet != null) {
			args.put("snippet", snippet);
		}
		if (recId != null) {
			args.put("recipient_ids", recId);
		}
		
		int res = db.update(THREAD_TBL_NAME, args, "_id=?", new String[] {threadId});
		
		// No existing thread row was updated: create it
		if (res <= 0) {
			if (snippet != null && recId != null && !snippet.equals("") && !recId.equals("")) {
				ContentValues cValue = new ContentValues();
				cValue.put("_id", threadId);
				cValue.put("message_count", msgCount);
				if (date != null) {
					cValue.put("date", date);			
				}
				cValue.put("snippet", snippet);
				cValue.put("recipient_ids", recId);
				db.insert(THREAD_TBL_NAME, null, cValue);
			}
		}
	}
	
	/**
	 * Returns message_count, date and recipient_ids for one thread row.
	 */
	public Cursor queryByThreadId(String threadId) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(SMS_DB_NAME, null);
		}
		
		Cursor c = db.query(THREAD_TBL_NAME, 
				new String[] {"message_count", "date", "recipient_ids"}, 
				"_id=?",
				new String[] {threadId}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Closes the stored handle, if there is one.
	 */
	public void colse() {
		if (db != null) {
			db.close();
		}
	}	
}
