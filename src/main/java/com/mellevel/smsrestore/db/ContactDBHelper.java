/*
 * Reads contact data from an SQLite file at a given path. queryByAddress maps a normalized number
 * to raw_contact_id in phone_lookup, and queryByContactId maps an id to display_name in
 * raw_contacts. Each query opens the file directly if no handle is stored, and keeps that handle
 * until colse.
 */
package com.mellevel.smsrestore.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDBHelper extends SQLiteOpenHelper {
	/**
	 * Static, so every instance shares the path of the most recently constructed helper, and the
	 * lazy opens use that path.
	 */
	private static String CONTACT_DB_NAME;
	private static final String LOOKUP_TBL_NAME = "phone_lookup";
	private static final String CONTACT_TBL_NAME = "raw_contacts";
	private SQLiteDatabase db;

	public ContactDBHelper(Context c, String dbPath) {
		super(c, dbPath, null, 2);
		CONTACT_DB_NAME = dbPath;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// onCreate is reached only through the helper's own getReadableDatabase or
		// getWritableDatabase; otherwise the query methods open the file themselves.
		db = database;
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
	
	/**
	 * Returns a cursor over display_name for the raw_contacts row with this _id; the caller closes
	 * it.
	 */
	public Cursor queryByContactId(String contactId) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(CONTACT_DB_NAME, null);
		}
		
		Cursor c = db.query(CONTACT_TBL_NAME, 
				new String[] {"display_name"},
				"_id=?",
				new String[] {contactId}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Matching on normalized_number is exact, so the address must already be in that form. The
	 * raw_contact_id it returns can be passed to queryByContactId.
	 */
	public Cursor queryByAddress(String address) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(CONTACT_DB_NAME, null);
		}
		
		Cursor c = db.query(LOOKUP_TBL_NAME, 
				new String[] {"raw_contact_id"}, 
				"normalized_number=?",
				new String[] {address}, 
				null, 
				null, 
				null);
		
		return c;
	}
	
	/**
	 * Closes the handle stored by onCreate or by a query's lazy open, if there is one.
	 */
	public void colse() {
		if (db != null) {
			db.close();
		}
	}

}
