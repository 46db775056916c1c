/*
 * Holds one conversation thread's count, date and snippet, plus a list of distinct recipient ids
 * that getRecipientIdStr joins with single spaces.
 */
package com.mellevel.smsrestore;

import java.util.ArrayList;

public class RecoverThread {
	public String snippet;
	public String date;
	public long count;
	public ArrayList<String> recipientIds;
	public RecoverThread(long count, String date, String snippet) {
		this.count = count;
		this.date = date;
		this.snippet = snippet;
	}
	/**
	 * The list is created on first add and duplicate ids are skipped, so ids keep first-seen
	 * order.
	 */
	public void addRecipientId(String recipient_id) {
		if (recipientIds == null) {
			recipientIds = new ArrayList<String>();
		}
		if (!containsRecipientId(recipient_id)) {
			recipientIds.add(recipient_id);
		}
	}
	public boolean containsRecipientId(String recipient_id) {
		if (recipientIds != null) {
			for (String id : recipientIds) {
				if (id.equals(recipient_id)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Returns null, not an empty string, when there are no ids; ids "3" then "7" give "3 7".
	 */
	public String getRecipientIdStr() {
		if (recipientIds == null || recipientIds.size() == 0) {
			return null;
		} else {
			String result = "";
			for (String id : recipientIds) {
				if (result.equals("")) {
					result += id;
				} else {
					result += (" "+id);
				}				
			}
			return result;
		}
	}
}
