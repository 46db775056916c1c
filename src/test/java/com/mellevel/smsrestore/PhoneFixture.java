/*
 * Builds and tears down the two SQLite files that the tests read, under the folder named by
 * PHONE_ROOT. create first wipes the folder and then writes an SMS database and a contacts
 * database. It deletes some SMS rows with secure_delete off, so their bytes stay in the file.
 * remove deletes the whole tree; tests call it in teardown and also mid-test when they need the
 * folder to be gone.
 */
package com.mellevel.smsrestore;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The phone that stubs/bin/su stands in for: a folder (PHONE_ROOT) holding an SMS database with
 * live, carved-away and flagged messages, and a contacts database.
 */
public class PhoneFixture {
	/**
	 * If PHONE_ROOT is unset, getenv returns null and new File(null) throws while the class
	 * initialises, which fails every test that touches this class.
	 */
	public static final File ROOT = new File(System.getenv("PHONE_ROOT"));
	public static final File SMS_DB = new File(ROOT, "data/data/com.android.providers.telephony/databases/mmssms.db");
	public static final File CONTACTS_DB = new File(ROOT, "data/data/com.android.providers.contacts/databases/contacts2.db");
	/** 10:00 on 15, 16 and 17 November 2023, local time. */
	public static final long DAY1 = at(15), DAY2 = at(16), DAY3 = at(17);

	/**
	 * Gives the millis for 10:00 on the given day of a fixed month and year, in the JVM's default
	 * time zone.
	 */
	public static long at(int day) {
		return new GregorianCalendar(2023, Calendar.NOVEMBER, day, 10, 0).getTimeInMillis();
	}

	/** Two messages deleted (carved back), one flagged deleted=1, two live. */
	public static void create() {
		create(true);
	}

	public static void create(boolean withDeletedColumn) {
		// Wiping first means openOrCreateDatabase never opens a leftover file, so the CREATE TABLE
		// statements do not fail on tables that already exist.
		remove();
		SMS_DB.getParentFile().mkdirs();
		CONTACTS_DB.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(SMS_DB, null);
		// With secure_delete off, SQLite does not zero the content it deletes, so the rows removed
		// below remain in free pages for recovery code to carve.
		db.rawQuery("PRAGMA secure_delete=0", null).close();
		// The deleted column exists only when withDeletedColumn is true, which lets tests cover
		// schemas that lack it.
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,thread_id INTEGER,address TEXT,person INTEGER,"
				+ "date INTEGER,date_sent INTEGER DEFAULT 0,protocol INTEGER,read INTEGER DEFAULT 0,"
				+ "status INTEGER DEFAULT -1,type INTEGER,reply_path_present INTEGER,subject TEXT,body TEXT,"
				+ "service_center TEXT,locked INTEGER DEFAULT 0,error_code INTEGER DEFAULT 0,seen INTEGER DEFAULT 0"
				+ (withDeletedColumn ? ",deleted INTEGER DEFAULT 0)" : ")"));
		db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,date INTEGER DEFAULT 0,"
				+ "message_count INTEGER DEFAULT 0,recipient_ids TEXT,snippet TEXT,read INTEGER DEFAULT 1)");
		// AUTOINCREMENT gives these two addresses ids 1 and 2, which threads 1 and 2 reference
		// through recipient_ids. Thread 3 gets neither a threads row nor an address.
		db.execSQL("INSERT INTO canonical_addresses (address) VALUES ('+86 138-0013-8000'), ('13900139000')");
		db.execSQL("INSERT INTO threads (_id,date,message_count,recipient_ids,snippet) VALUES "
				+ "(1," + (DAY1 - 3600000) + ",1,'1','早上好'), (2," + DAY1 + ",2,'2','晚上见')");
		// These four inserts get _id 1 to 4 in order; the flagged insert below becomes _id 5.
		insert(db, 1, "13800138000", DAY1 - 3600000, 1, "早上好");
		insert(db, 1, "13800138000", DAY1, 1, "这条短信已经被删除了");
		insert(db, 2, "13900139000", DAY1, 2, "晚上见");
		insert(db, 3, "15000150000", DAY2, 1, "新会话里被删除的短信，内容比较长一些");
		if (withDeletedColumn) {
			db.execSQL("INSERT INTO sms (thread_id,address,date,read,type,body,service_center,deleted) VALUES "
					+ "(2,'13900139000'," + DAY3 + ",1,1,'只是标记为删除','+8613800100500',1)");
		}
		// Trace: row 1 is kept because its date is an hour earlier than DAY1. Row 2 (thread 1,
		// DAY1) is deleted. Row 3 is kept because it belongs to thread 2. Row 4 (thread 3, DAY2)
		// is deleted. Row 5 is kept because its date is DAY3. Rows 1, 3 and 5 stay live, and rows
		// 2 and 4 survive only as carved bytes.
		db.execSQL("DELETE FROM sms WHERE date IN (" + DAY1 + "," + DAY2 + ") AND thread_id != 2");
		db.close();

		// Raw contact 7 is linked through phone_lookup to thread 1's number only, so exactly one
		// number resolves to a name.
		SQLiteDatabase contacts = SQLiteDatabase.openOrCreateDatabase(CONTACTS_DB, null);
		contacts.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		contacts.execSQL("CREATE TABLE phone_lookup (raw_contact_id INTEGER, normalized_number TEXT)");
		contacts.execSQL("INSERT INTO raw_contacts VALUES (7, '张小明')");
		contacts.execSQL("INSERT INTO phone_lookup VALUES (7, '13800138000')");
		contacts.close();
	}

	/**
	 * The values are bound as parameters and read is set to 1; the other columns take their
	 * defaults or NULL.
	 */
	private static void insert(SQLiteDatabase db, int thread, String address, long date, int type, String body) {
		db.execSQL("INSERT INTO sms (thread_id,address,date,read,type,body) VALUES (?,?,?,1,?,?)",
				new Object[] { thread, address, date, type, body });
	}

	public static void remove() {
		delete(ROOT);
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty folder. listFiles returns null
	 * for a plain file or a missing path, which ends the recursion. Failed deletes are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
