/*
 * Runs MainActivity, SMSListActivity and SMSActivity under Robolectric, clicking their views and
 * reading back both what they show and what they write into PhoneFixture's SMS database. Work runs
 * on background threads that post to the main looper, so idleUntil alternates short sleeps with
 * draining the main looper until a condition holds. recover and openList form the usual path:
 * start a run, wait for its count on the result button, then open the list through the intent
 * MainActivity starts for a result. Singletons, the point balance, Utils' static message list and
 * the host property persist across tests, so setUp and tearDown reset them.
 */
package com.mellevel.smsrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrebex.lib.connect.Connect;
import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;

import net.slidingmenu.tools.os.PointsManager;

import onoff.OnOffServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs from the main screen, with Connect on (the on/off stand-in), 100 points awarded
 * here, and the phone stand-in holding PhoneFixture's databases.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	/**
	 * The body of a message that CHRecoveryNative's carving reports, used to pick out its row.
	 */
	private static final String CARVED = "这条短信已经被删除了";
	private Application app;
	private OnOffServer server;
	private MainActivity main;
	private Intent listIntent;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PhoneFixture.create();
		server = new OnOffServer("on", 0);
		System.setProperty("connect.onoff.host", server.getHost());
		// A null singleton makes the next getInstance read the host property that was just set.
		Connect.connect = null;
		// 100 points are exactly what a run needs; the 99-point test spends one point to fall
		// short.
		PointsManager.getInstance(app).awardPoints(100);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long deadline = System.currentTimeMillis() + 10000;
		// The switch turns on in the background after the activity starts. Waiting up to 10 s
		// keeps a test from starting a run while Connect is still off, since that takes the path
		// that finds nothing.
		while (!Connect.getInstance(main).isOn() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
	}

	@After
	public void tearDown() {
		Connect.getInstance(main).clean();
		PointsManager points = PointsManager.getInstance(app);
		// Spending the whole balance returns PointsManager to zero, so each setUp's award gives
		// exactly 100.
		points.spendPoints(points.queryPoints());
		server.stop();
		System.setProperty("connect.onoff.host", "127.0.0.1");
		PhoneFixture.remove();
	}

	/**
	 * Each pass sleeps 10 ms so background threads can progress, then idles the main looper to run
	 * what they posted; the assert fails the test after 20 s instead of letting it hang.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String result() {
		// Once a count is shown, the result button's text ends in " >", for example "已恢复3条短信 >".
		return ((Button) main.findViewById(R.id.recovery_result_btn)).getText().toString();
	}

	private void recover() throws InterruptedException {
		main.findViewById(R.id.start_btn).performClick();
		// A run ends either with a count or with the no-result text; waiting for only one of them
		// would hang on the other.
		idleUntil(() -> result().endsWith(" >") || result().equals(app.getString(R.string.recovered_sms_no_result)));
	}

	private SMSListActivity openList() {
		main.findViewById(R.id.recovery_result_btn).performClick();
		// The intent is kept so the export test can hand the list's result back to MainActivity.
		listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SMSListActivity.class, listIntent).setup().get();
	}

	private static String rows(SMSListActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.smss_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A null convertView gives each row a fresh view, so every line shows that row alone;
			// fields are joined by '|' and rows by a newline.
			View row = listView.getAdapter().getView(i, null, listView);
			for (int id : new int[] { R.id.contact, R.id.date, R.id.body }) {
				rows.append(((TextView) row.findViewById(id)).getText()).append('|');
			}
			rows.append('\n');
		}
		return rows.toString();
	}

	private static int position(SMSListActivity list, String body) {
		SMSListAdapter adapter = (SMSListAdapter) ((ListView) list.findViewById(R.id.smss_list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getData().get(i).getBody().equals(body)) {
				return i;
			}
		}
		// Fails with the body in the message when no row holds it.
		throw new AssertionError(body);
	}

	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Empty unless the latest dialog is a MessageDialog, so a wait on a title keeps going
		// while another dialog, or none, is showing.
		return dialog instanceof MessageDialog ? ((TextView) dialog.findViewById(R.id.title)).getText().toString() : "";
	}

	private static String phone(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder values = new StringBuilder();
		while (c.moveToNext()) {
			// Takes the first column of each row, each followed by '|'; for example, two rows 3
			// and 1 read as "3|1|".
			values.append(c.getString(0)).append('|');
		}
		c.close();
		db.close();
		return values.toString();
	}

	@Test
	public void startShowsTheCountOfCarvedAndFlaggedMessages() throws Exception {
		recover();
		// The count covers messages carved from the file and messages read by their deleted flag,
		// with duplicates merged by readUndeletedSMS's isSameWith check.
		assertEquals("已恢复3条短信 >", result());
		assertEquals(app.getString(R.string.message_recover_success), ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.start_btn).isEnabled());
		// the copies of the phone's databases are the app's alone
		for (String name : new String[] { "mmssms_restore.db", "contacts2.db" }) {
			Path copy = new File(Utils.getLocalDBPath(app), name).toPath();
			assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(copy));
			// Mode rw------- and the app's uid follow from copyAsRoot's chmod 600 and its chown to
			// Process.myUid.
			assertEquals(android.os.Process.myUid(), Files.getAttribute(copy, "unix:uid"));
		}
	}

	@Test
	public void startWithoutDeletedMessagesFindsNothing() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PhoneFixture.SMS_DB.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE sms SET deleted = 0");
		// VACUUM rebuilds the file, so the bytes of rows flagged earlier no longer sit in free
		// space for the carver to find; only then does neither path find anything.
		db.execSQL("VACUUM");
		db.close();
		recover();
		assertEquals(app.getString(R.string.recovered_sms_no_result), result());
	}

	@Test
	public void startOnAPhoneThatIsNotRootedOffersTheHelperApps() {
		// With the fixture removed, start treats the phone as not rooted and shows the toast and a
		// dialog.
		PhoneFixture.remove();
		main.findViewById(R.id.start_btn).performClick();
		assertEquals(app.getString(R.string.message_not_rooted), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("推荐应用列表（广告替身）", ShadowToast.getTextOfLatestToast());
		// No run starts, so the result button stays hidden.
		assertFalse(main.findViewById(R.id.recovery_result_btn).isShown());
	}

	@Test
	public void startWithConnectOffRunsASimulationThatFindsNothing() throws Exception {
		server.stop();
		System.setProperty("connect.onoff.host", "127.0.0.1:1");
		// With no server and the switch set off, a run still completes, but it ends in the
		// no-result text.
		Connect.getInstance(main).setOn(false);
		recover();
		assertEquals(app.getString(R.string.recovered_sms_no_result), result());
	}

	@Test
	public void startWithFewerThan100PointsShowsTheOfferPromptOnly() {
		PointsManager.getInstance(app).spendPoints(1);
		main.findViewById(R.id.start_btn).performClick();
		// 99 points fall one short; the prompt states both the needed and the current counts, and
		// no run starts.
		assertEquals("解锁短信恢复需要100积分，您当前有99积分。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.findViewById(R.id.recovery_result_btn).isShown());
		assertTrue(main.findViewById(R.id.start_btn).isEnabled());
	}

	@Test
	public void stopEndsTheRunAndTheButtonWorksAgain() throws Exception {
		View start = main.findViewById(R.id.start_btn);
		start.performClick();
		long deadline = System.currentTimeMillis() + 20000;
		// Runs main-looper tasks one at a time instead of idling, so the loop stops as soon as the
		// button is enabled again while the run is still going; the next click then stops the run.
		while (!start.isEnabled() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		start.performClick();
		assertFalse(start.isEnabled());
		// After the stop, the button stays disabled until the run winds down, and the result still
		// shows a count.
		idleUntil(start::isEnabled);
		assertTrue(result().endsWith(" >"));

		// A full run afterwards counts all 3 again, so stopping left nothing behind that changes
		// the count.
		recover();
		assertEquals("已恢复3条短信 >", result());
	}

	@Test
	public void listShowsMaskedRowsUntilPro() throws Exception {
		recover();
		String masked = rows(openList());
		assertTrue(masked, masked.contains("收件箱： 138*****000(张*明)|2023-11-15 10:00:00|这条短****删除了|"));
		assertTrue(masked, masked.contains("收件箱： 139*****000|2023-11-17 10:00:00|只是标*为删除|"));
		// Before pro, each row is masked with '*', and all 3 messages are listed.
		assertEquals(3, masked.split("\n").length);

		// After pro(), the same row shows in full and the tip is hidden.
		CHUserDefaults.getInstance(app).pro();
		SMSListActivity list = openList();
		assertTrue(rows(list).contains("收件箱： 13800138000(张小明)|2023-11-15 10:00:00|" + CARVED + "|"));
		assertEquals(View.GONE, list.findViewById(R.id.tip_text).getVisibility());
	}

	@Test
	public void datePickersNarrowTheListAndRefuseDaysOutOfRange() throws Exception {
		recover();
		SMSListActivity list = openList();
		list.findViewById(R.id.end_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so 10 is the eleventh month; setting only the end day
		// narrows the list to the one message not later than that day.
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2023, 10, 15);
		assertEquals("收件箱： 138*****000(张*明)|2023-11-15 10:00:00|这条短****删除了|\n", rows(list));
		assertEquals("2023-11-15", ((Button) list.findViewById(R.id.end_time)).getText().toString());

		list.findViewById(R.id.start_time).performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2023, 10, 14);
		// A start day before the earliest message is refused with a toast naming the allowed
		// range, and the list is left as it was.
		assertEquals("请选择从2023-11-15到2023-11-15之间的日期", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(list).startsWith("收件箱： 138*****000(张*明)|2023-11-15 10:00:00|"));
	}

	@Test
	public void exportWritesThePhoneOpensTheSMSAppAndBackRefreshesTheCount() throws Exception {
		recover();
		SMSListActivity list = openList();
		ListView listView = (ListView) list.findViewById(R.id.smss_list);
		// Ticks the carved message's own box, found by its body.
		listView.getAdapter().getView(position(list, CARVED), null, listView).findViewById(R.id.check_box).performClick();
		assertTrue(list.findViewById(R.id.export_btn).isEnabled());
		list.findViewById(R.id.export_btn).performClick();
		// Joins the export threads so the checks below run after their work; the UI updates they
		// posted still wait for idleUntil.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SMSListActivity.ExportThread) {
				thread.join(10000);
			}
		}
		// the export thread leaves the shown rows to the UI thread, which tells the list
		assertEquals(listView.getAdapter().getCount(), listView.getCount());
		idleUntil(() -> dialogTitle().equals(app.getString(R.string.dialog_export_success_title)));
		// The carved message is now a row on the phone, in thread 1.
		assertEquals("1|", phone("SELECT thread_id FROM sms WHERE body = '" + CARVED + "'"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		// Confirming the success dialog starts an ACTION_MAIN intent.
		assertEquals(Intent.ACTION_MAIN, shadowOf(list).getNextStartedActivity().getAction());
		list.onBackPressed();
		// The list's result is passed to MainActivity by hand; the count drops from 3 to 2 as the
		// exported message leaves the list.
		shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("已恢复2条短信 >", result());

		list = openList();
		list.findViewById(R.id.check_box).performClick();
		list.findViewById(R.id.export_btn).performClick();
		idleUntil(() -> dialogTitle().equals(app.getString(R.string.dialog_export_success_title)));
		// Both remaining messages are now on the phone and not deleted, one in thread 3 and one in
		// thread 2, ordered by date.
		assertEquals("3|0|2|0|", phone("SELECT thread_id || '|' || deleted FROM sms WHERE date IN (" + PhoneFixture.DAY2
				+ "," + PhoneFixture.DAY3 + ") ORDER BY date"));
		// exportSMS sets message_count from the messages it inserted into that thread, which gives
		// 1 here.
		assertEquals("1|", phone("SELECT message_count FROM threads WHERE _id = 3"));
	}

	@Test
	public void exportThatCannotWriteThePhoneShowsTheFailureDialog() throws Exception {
		recover();
		SMSListActivity list = openList();
		// Removing the fixture after the list is open keeps the export from writing back to the
		// phone, so the run must end in the failure dialog instead of success.
		PhoneFixture.remove();
		list.findViewById(R.id.check_box).performClick();
		list.findViewById(R.id.export_btn).performClick();
		idleUntil(() -> dialogTitle().equals(app.getString(R.string.dialog_export_failure_title)));
	}

	@Test
	public void aListWithoutRecoveredMessagesTakesSelectAllAndADate() {
		// Clears the static list that an earlier test may have set, so the list screen opens with
		// no recovered messages.
		Utils.setRecoverSMSs(null);
		// minTime and maxTime are raw millisecond strings, the same form MainActivity keeps in its
		// minTime and maxTime fields.
		Intent intent = new Intent(app, SMSListActivity.class).putExtra("minTime", String.valueOf(PhoneFixture.DAY1))
				.putExtra("maxTime", String.valueOf(PhoneFixture.DAY3));
		SMSListActivity list = Robolectric.buildActivity(SMSListActivity.class, intent).setup().get();
		// Select-all and a date pick must both work with no messages; the end button then shows
		// the picked day.
		list.findViewById(R.id.check_box).performClick();
		list.findViewById(R.id.end_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2023, 10, 16);
		assertEquals("2023-11-16", ((Button) list.findViewById(R.id.end_time)).getText().toString());
	}

	@Test
	public void aRecycledRowKeepsNothingOfTheMessageItShowedBefore() {
		SMS full = new SMS();
		full.setAddress("13800138000");
		full.setType(1);
		full.setDate("2023-11-15 10:00:00");
		full.setBody(CARVED);
		SMS empty = new SMS();
		empty.setType(0);
		ListView listView = new ListView(main);
		SMSListAdapter adapter = new SMSListAdapter(main, new ArrayList<SMS>(Arrays.asList(full, empty)));
		// Row 1 reuses the view built for row 0, so any field left unset would still show the
		// first message's text.
		View row = adapter.getView(1, adapter.getView(0, null, listView), listView);
		for (int id : new int[] { R.id.contact, R.id.date, R.id.body }) {
			// The empty message has type 0, which getTypeNameByValue maps to "", and it has no
			// address, date or body.
			assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
		}
	}

	@Test
	public void tappingARowOpensTheMessage() throws Exception {
		recover();
		SMSListActivity list = openList();
		ListView listView = (ListView) list.findViewById(R.id.smss_list);
		// Clicks the carved message by its position, with no view passed.
		listView.performItemClick(null, position(list, CARVED), 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		SMSActivity sms = Robolectric.buildActivity(SMSActivity.class, intent).setup().get();
		String shown = "";
		for (int id : new int[] { R.id.contact_text, R.id.address_text, R.id.type_text, R.id.time_text, R.id.content_text }) {
			shown += ((TextView) sms.findViewById(id)).getText() + "|";
		}
		// The message screen shows the contact name, address, type name, date and body, in that
		// order.
		assertEquals("张小明|13800138000|收件箱|2023-11-15 10:00:00|" + CARVED + "|", shown);
	}
}
