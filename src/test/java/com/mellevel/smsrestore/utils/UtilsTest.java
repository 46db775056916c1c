/*
 * Exercises Utils against the fixture phone, which setUp builds fresh for each test and tearDown
 * removes. Most tests first call copySMSDb to bring the phone's databases into the app's local
 * folder. They then read those copies, or write through to the phone file and reopen it read-only
 * to check its rows. column flattens a query result into one string so that a whole result is
 * compared in a single assertion.
 */
package com.mellevel.smsrestore.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellevel.smsrestore.PhoneFixture;
import com.mellevel.smsrestore.SMS;
import com.mellevel.smsrestore.db.SMSDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		PhoneFixture.create();
	}

	@After
	public void tearDown() {
		PhoneFixture.remove();
	}

	/**
	 * Names a copied file in the app's local database folder, such as mmssms_restore.db or
	 * contacts2.db.
	 */
	private File local(String name) {
		return new File(Utils.getLocalDBPath(context), name);
	}

	@Test
	public void copySMSDbCopiesBothDatabasesAsRoot() throws Exception {
		// Byte equality shows a raw file copy that keeps the free pages holding the deleted rows.
		assertTrue(Utils.copySMSDb(context));
		assertArrayEquals(Files.readAllBytes(PhoneFixture.SMS_DB.toPath()), Files.readAllBytes(local("mmssms_restore.db").toPath()));
		assertArrayEquals(Files.readAllBytes(PhoneFixture.CONTACTS_DB.toPath()), Files.readAllBytes(local("contacts2.db").toPath()));
		assertEquals("张小明", Utils.getContactNameByPhoneNumber(context, "13800138000"));
		assertNull(Utils.getContactNameByPhoneNumber(context, "10086"));

		// With the fixture gone, the test expects both root detection and the copy to report
		// false.
		PhoneFixture.remove();
		assertFalse(Utils.isRooted());
		assertFalse(Utils.copySMSDb(context));
	}

	@Test
	public void readUndeletedSMSAddsFlaggedRowsOnce() {
		Utils.copySMSDb(context);
		ArrayList<SMS> smss = new ArrayList<SMS>();
		Utils.readUndeletedSMS(context, smss);
		// The second call with the same list still leaves one entry, so a row that is already
		// listed is not added again. Only row 5 has deleted=1; the carved rows 2 and 4 are not
		// returned here.
		Utils.readUndeletedSMS(context, smss);
		assertEquals(1, smss.size());
		SMS sms = smss.get(0);
		assertTrue(sms.isRecoverFromUnDeleted());
		assertEquals("5", sms.getId());
		assertEquals("2", sms.getThreadId());
		assertEquals("13900139000", sms.getAddress());
		assertEquals("只是标记为删除", sms.getBody());
		assertEquals(String.valueOf(PhoneFixture.DAY3), sms.getRawDate());
		// The expected text is DAY3 formatted in local time, and at() also uses local time.
		assertEquals("2023-11-17 10:00:00", sms.getDate());
		assertEquals("+8613800100500", sms.getServiceCenter());
		assertTrue(Utils.isSMSExistInDB(context, sms));

		// Without a deleted column no row can be flagged, and the list must come back empty.
		PhoneFixture.create(false);
		Utils.copySMSDb(context);
		smss.clear();
		Utils.readUndeletedSMS(context, smss);
		assertTrue(smss.isEmpty());
	}

	@Test
	public void exportSMSInsertsIntoThreadsAndWritesThePhoneBack() throws Exception {
		Utils.copySMSDb(context);
		ArrayList<SMS> smss = new ArrayList<SMS>();
		smss.add(sms("1", "13800138000", PhoneFixture.DAY1, "这条短信已经被删除了"));
		smss.add(sms("3", "15000150000", PhoneFixture.DAY2, "新会话"));
		smss.add(sms("3", "15000150000", PhoneFixture.DAY2 - 1000, "更早的一条"));
		Utils.exportSMS(context, smss);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The fixture's highest _id is 5, so the three exported messages are the rows above it, in
		// insertion order.
		assertEquals("1|13800138000|这条短信已经被删除了|3|15000150000|新会话|3|15000150000|更早的一条|",
				column(db, "SELECT thread_id, address, body FROM sms WHERE _id > 5 ORDER BY _id"));
		// Thread 1's count goes from 1 to 2, and its date and snippet become the exported message,
		// which is the newest in the thread.
		assertEquals("1|2|" + PhoneFixture.DAY1 + "|这条短信已经被删除了|1|", column(db,
				"SELECT _id, message_count, date, snippet, recipient_ids FROM threads WHERE _id = 1"));
		// Thread 3 had no threads row, so one is created. It takes the count 2, and its date and
		// snippet come from the later of its two messages rather than the one 1000 ms earlier.
		assertEquals("3|2|" + PhoneFixture.DAY2 + "|新会话|3|", column(db,
				"SELECT _id, message_count, date, snippet, recipient_ids FROM threads WHERE _id = 3"));
		// Only thread 3's number is new, so it is appended as id 3 and becomes that thread's
		// recipient_ids. Thread 1's formatted address is not added a second time.
		assertEquals("+86 138-0013-8000|13900139000|15000150000|", column(db, "SELECT address FROM canonical_addresses ORDER BY _id"));
		db.close();
	}

	@Test
	public void recoverSMSClearsTheFlagAndAFailedWriteBackThrows() throws Exception {
		Utils.copySMSDb(context);
		// Only the id is set; this test shows that the id alone is enough to clear the flag on the
		// phone's row.
		SMS flagged = new SMS();
		flagged.setId("5");
		ArrayList<SMS> smss = new ArrayList<SMS>();
		smss.add(flagged);
		Utils.recoverSMS(context, smss);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("0|", column(db, "SELECT deleted FROM sms WHERE _id = 5"));
		db.close();

		// Without the phone folder the write-back must fail; any Exception counts as a pass.
		PhoneFixture.remove();
		try {
			Utils.recoverSMS(context, smss);
			fail("write-back without root");
		} catch (Exception expected) {
		}
	}

	@Test
	public void normAddressFindsNumbersStoredWithAndWithoutCountryCode() {
		Utils.copySMSDb(context);
		SMSDBHelper helper = new SMSDBHelper(context, local("mmssms_restore.db").getPath());
		// The plain query matches thread 1, whose address is stored with country code and
		// separators. The formatted query matches thread 2, which is stored plain. Thread 3's
		// number has no address row, so no _id is returned.
		assertEquals("1", first(helper.queryByAddress("13800138000")));
		assertEquals("2", first(helper.queryByAddress("+86 139-0013-9000")));
		assertNull(first(helper.queryByAddress("15000150000")));
		helper.colse();
	}

	@Test
	public void getCoveredStringMasksOnlyTheGivenRange() {
		// Characters from the start index up to the end index, exclusive, become '*'. (3,8) masks
		// five digits and (0,3) masks all of "abc". An empty range (1,1) and a reversed range past
		// the end (3,-1) leave the text unchanged.
		assertEquals("138*****000", Utils.getCoveredString("13800138000", 3, 8));
		assertEquals("***", Utils.getCoveredString("abc", 0, 3));
		assertEquals("张三", Utils.getCoveredString("张三", 1, 1));
		assertEquals("ab", Utils.getCoveredString("ab", 3, -1));
	}

	private static SMS sms(String thread, String address, long date, String body) {
		SMS sms = new SMS();
		sms.setThreadId(thread);
		sms.setAddress(address);
		sms.setRawDate(String.valueOf(date));
		sms.setBody(body);
		return sms;
	}

	/**
	 * Returns the first row's _id, or null when there are no rows, and closes the cursor in both
	 * cases.
	 */
	private static String first(Cursor c) {
		String value = c.moveToFirst() ? c.getString(c.getColumnIndex("_id")) : null;
		c.close();
		return value;
	}

	/** Every value of the query's rows, each followed by '|'. */
	private static String column(SQLiteDatabase db, String sql) {
		// A NULL cell comes back from getString as null, which StringBuilder appends as the text
		// "null".
		Cursor c = db.rawQuery(sql, null);
		StringBuilder values = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				values.append(c.getString(i)).append('|');
			}
		}
		c.close();
		return values.toString();
	}
}
