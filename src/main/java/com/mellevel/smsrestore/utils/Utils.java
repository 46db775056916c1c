package com.mellevel.smsrestore.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Process;

import cn.trinea.android.common.util.ShellUtils;
import cn.trinea.android.common.util.ShellUtils.CommandResult;

import com.mellevel.smsrestore.MainActivity;
import com.mellevel.smsrestore.RecoverThread;
import com.mellevel.smsrestore.SMS;
import com.mellevel.smsrestore.db.ContactDBHelper;
import com.mellevel.smsrestore.db.SMSDBHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands messages between the screens and works on copies of the phone's SMS and contacts
 * databases in getLocalDBPath; root commands go through ShellUtils.
 */
public class Utils {

	private static final String DB_PATH = "/db";
	private static final String SMS_DB_NAME = "/mmssms_restore.db";
	private static final String CONTACT_DB_NAME = "/contacts2.db";
	// The two places the phone's SMS database is found, as CHRecoveryNative.copySMSDb tries them.
	private static final String[] PHONE_SMS_DB_PATHS = {
			"/data/data/com.android.providers.telephony/databases/mmssms.db",
			"/data/data/com.android.providers/telephony/databases/mmssms.db" };
	private static final String PHONE_CONTACT_DB_PATH = "/data/data/com.android.providers.contacts/databases/contacts2.db";

	private static ArrayList<SMS> recoverSMSs;
	private static SMS currentSMS;

	public static void setRecoverSMSs(ArrayList<SMS> smss) {
		recoverSMSs = smss;
	}

	public static ArrayList<SMS> getRecoverSMSs() {
		return recoverSMSs;
	}

	public static void setCurrentSMS(SMS sms) {
		currentSMS = sms;
	}

	public static SMS getCurrentSMS() {
		return currentSMS;
	}

	public static boolean isRooted() {
		return ShellUtils.execCommand(new String[] { "ls /" }, true).result == 0;
	}

	public static String getLocalDBPath(Context context) {
		String path = context.getFilesDir().getPath() + DB_PATH;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * Copies the phone's SMS and contacts databases as root; true when the SMS database was copied.
	 */
	public static boolean copySMSDb(Context context) {
		String localPath = getLocalDBPath(context);
		boolean copied = false;
		for (String path : PHONE_SMS_DB_PATHS) {
			if (copyAsRoot(path, localPath + SMS_DB_NAME)) {
				copied = true;
				break;
			}
		}
		copyAsRoot(PHONE_CONTACT_DB_PATH, localPath + CONTACT_DB_NAME);
		return copied;
	}

	private static boolean copyAsRoot(String from, String to) {
		CommandResult result = ShellUtils.execCommand(new String[] { "ls " + from + " && cat "
				+ from + " > " + to + " && chown " + Process.myUid() + " " + to + " && chmod 600 "
				+ to }, true);
		return result.result == 0;
	}

	/**
	 * Writes the local copy back over the phone's SMS database; throws when that fails.
	 */
	private static void writeBackSMSDb(Context context) throws Exception {
		String localPath = getLocalDBPath(context) + SMS_DB_NAME;
		for (String path : PHONE_SMS_DB_PATHS) {
			CommandResult result = ShellUtils.execCommand(new String[] { "ls " + path }, true);
			if (result.result == 0) {
				result = ShellUtils.execCommand(new String[] { "cat " + localPath + " > " + path }, true);
				if (result.result != 0) {
					throw new Exception(result.errorMsg);
				}
				return;
			}
		}
		throw new Exception("SMS database not found");
	}

	private static SMSDBHelper openSMSDB(Context context) {
		return new SMSDBHelper(context, getLocalDBPath(context) + SMS_DB_NAME);
	}

	public static ArrayList<String> getSMSColNameList(Context context) {
		SMSDBHelper helper = openSMSDB(context);
		try {
			return helper.queryColumns();
		} finally {
			helper.colse();
		}
	}

	/**
	 * Adds the rows that the phone only flagged as deleted, where the sms table has a deleted
	 * column.
	 */
	public static void readUndeletedSMS(Context context, ArrayList<SMS> smss) {
		SMSDBHelper helper = openSMSDB(context);
		boolean added = false;
		try {
			if (!helper.queryColumns().contains("deleted")) {
				return;
			}
			Cursor c = helper.queryByDeleted("1");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while (c.moveToNext()) {
				SMS sms = new SMS();
				sms.setId(getString(c, "_id"));
				sms.setThreadId(getString(c, "thread_id"));
				sms.setAddress(getString(c, "address"));
				sms.setBody(getString(c, "body"));
				sms.setRawDate(getString(c, "date"));
				if (sms.getRawDate() != null) {
					sms.setDate(formatter.format(new Date(Long.parseLong(sms.getRawDate()))));
				}
				sms.setType(c.getInt(c.getColumnIndex("type")));
				sms.setRead(getString(c, "read"));
				sms.setServiceCenter(getString(c, "service_center"));
				sms.setSubject(getString(c, "subject"));
				sms.setContactName(getContactNameByPhoneNumber(context, sms.getAddress()));
				sms.setRecoverFromUnDeleted(true);

				boolean exists = false;
				for (SMS s : smss) {
					if (s.isSameWith(sms)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					smss.add(sms);
					added = true;
					if (context instanceof MainActivity && sms.getRawDate() != null) {
						MainActivity activity = (MainActivity) context;
						if (activity.minTime == null || sms.getRawDate().compareTo(activity.minTime) < 0) {
							activity.minTime = sms.getRawDate();
						}
						if (activity.maxTime == null || sms.getRawDate().compareTo(activity.maxTime) > 0) {
							activity.maxTime = sms.getRawDate();
						}
					}
				}
			}
			c.close();
		} finally {
			helper.colse();
		}
		// "GOT ONE" makes the main screen show the new count.
		if (added && context instanceof MainActivity) {
			((MainActivity) context).smsDidRecovered("GOT ONE");
		}
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	/**
	 * True when the copy still holds a message with the same address and date.
	 */
	public static boolean isSMSExistInDB(Context context, SMS sms) {
		SMSDBHelper helper = openSMSDB(context);
		try {
			Cursor c = helper.queryByDateAndAddress(sms.getRawDate(), sms.getAddress());
			if (c == null) {
				return false;
			}
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		} finally {
			helper.colse();
		}
	}

	/**
	 * The display name from the contacts copy, or null when there is none or no copy.
	 */
	public static String getContactNameByPhoneNumber(Context context, String number) {
		String path = getLocalDBPath(context) + CONTACT_DB_NAME;
		if (number == null || !new File(path).exists()) {
			return null;
		}
		ContactDBHelper helper = new ContactDBHelper(context, path);
		String name = null;
		try {
			Cursor c = helper.queryByAddress(number);
			if (c.moveToFirst()) {
				Cursor contact = helper.queryByContactId(c.getString(0));
				if (contact.moveToFirst()) {
					name = contact.getString(0);
				}
				contact.close();
			}
			c.close();
		} catch (SQLiteException e) {
			name = null;
		} finally {
			helper.colse();
		}
		return name;
	}

	public static String getTypeNameByValue(int type) {
		switch (type) {
		case 1:
			return "收件箱";
		case 2:
			return "已发送";
		case 3:
			return "草稿";
		case 4:
			return "发件箱";
		case 5:
			return "发送失败";
		case 6:
			return "待发送";
		default:
			return "";
		}
	}

	/**
	 * Replaces the characters from start up to end with '*'; unchanged when end <= start.
	 */
	public static String getCoveredString(String text, int start, int end) {
		if (end <= start) {
			return text;
		}
		StringBuilder covered = new StringBuilder(text.substring(0, start));
		for (int i = start; i < end; i++) {
			covered.append('*');
		}
		return covered.append(text.substring(end)).toString();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The LIKE pattern for canonical_addresses: the number's digits without +86 or 0086, with any
	 * text allowed before and between them, so spaces, dashes and the country code don't matter.
	 */
	public static String normAddress(String address) {
		String digits = address.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return address;
		}
		if (digits.startsWith("0086")) {
			digits = digits.substring(4);
		} else if (digits.startsWith("86") && digits.length() > 11) {
			digits = digits.substring(2);
		}
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			pattern.append('%').append(digits.charAt(i));
		}
		return pattern.toString();
	}

	/**
	 * Clears the deleted flag of each message, then writes the copy back to the phone.
	 */
	public static void recoverSMS(Context context, ArrayList<SMS> smss) throws Exception {
		SMSDBHelper helper = openSMSDB(context);
		try {
			for (SMS sms : smss) {
				helper.updateById(sms.getId());
			}
		} finally {
			helper.colse();
		}
		writeBackSMSDb(context);
	}

	/**
	 * Inserts each carved message with its canonical address and updates its thread, then writes
	 * the copy back to the phone.
	 */
	public static void exportSMS(Context context, ArrayList<SMS> smss) throws Exception {
		SMSDBHelper helper = openSMSDB(context);
		try {
			Map<String, RecoverThread> threads = new LinkedHashMap<String, RecoverThread>();
			for (SMS sms : smss) {
				String recipientId = null;
				Cursor c = helper.queryByAddress(sms.getAddress());
				if (c.moveToFirst()) {
					recipientId = c.getString(c.getColumnIndex("_id"));
				}
				c.close();
				if (recipientId == null) {
					recipientId = String.valueOf(helper.insertAddress(sms.getAddress()));
				}
				if (helper.insert(sms) == -1) {
					throw new Exception("insert failed");
				}
				RecoverThread thread = threads.get(sms.getThreadId());
				if (thread == null) {
					thread = new RecoverThread(0, null, null);
					threads.put(sms.getThreadId(), thread);
				}
				thread.count++;
				if (thread.date == null || Long.parseLong(sms.getRawDate()) > Long.parseLong(thread.date)) {
					thread.date = sms.getRawDate();
					thread.snippet = sms.getBody();
				}
				thread.addRecipientId(recipientId);
			}
			for (Map.Entry<String, RecoverThread> entry : threads.entrySet()) {
				RecoverThread thread = entry.getValue();
				Cursor c = helper.queryByThreadId(entry.getKey());
				if (c.moveToFirst()) {
					RecoverThread merged = new RecoverThread(c.getLong(0) + thread.count, thread.date, thread.snippet);
					// An existing newer message keeps its date and snippet.
					if (c.getString(1) != null && Long.parseLong(c.getString(1)) >= Long.parseLong(thread.date)) {
						merged.date = null;
						merged.snippet = null;
					}
					if (c.getString(2) != null) {
						for (String id : c.getString(2).split(" ")) {
							merged.addRecipientId(id);
						}
					}
					for (String id : thread.recipientIds) {
						merged.addRecipientId(id);
					}
					thread = merged;
				}
				c.close();
				helper.updateByThreadId(entry.getKey(), thread.date, thread.count, thread.snippet,
						thread.getRecipientIdStr());
			}
		} finally {
			helper.colse();
		}
		writeBackSMSDb(context);
	}
}
