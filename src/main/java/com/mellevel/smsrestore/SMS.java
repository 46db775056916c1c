/*
 * Holds one text message, filled through setters or parsed by populate from one delimited row
 * whose fields line up with a list of column names. populate routes each field through
 * adaptFromDB, then derives contactName from address and a readable date from rawDate. isSameWith
 * matches messages on address and rawDate only. The selected and recoverFromUnDeleted flags are
 * read by the list screen when it exports.
 */
package com.mellevel.smsrestore;

import android.content.Context;

import com.mellevel.smsrestore.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SMS {
	private String address;
	private String body;
	private String date;
	/**
	 * Defaults to 1, and adaptFromDB falls back to 1 when the stored type is not an integer.
	 */
	private int type = 1;
	private String contactName;
	private String serviceCenter;
	private String rawDate;
	private String read;
	private String id;
	
	private String threadId;
	
	private boolean selected;
	
	/**
	 * When true the list screen sends the message through Utils.recoverSMS, otherwise through
	 * Utils.exportSMS; populate always sets it to false.
	 */
	private boolean recoverFromUnDeleted;
	
	private String subject;
			
	/**
	 * Does nothing if sms or the names are null, there are fewer than two names or fields, or name
	 * 1 is not thread_id. Fields are offset by one from names: field k goes to name k+1, so name 0
	 * gets no value. Example: "5"&|&"+123"&|&"hi" with names [_id, thread_id, address, body] gives
	 * threadId 5, address +123, body hi.
	 */
	public void populate(Context context,String sms,ArrayList<String> colNameList) {
		if(sms != null && colNameList != null && colNameList.size() >= 2) {
			// The delimiter is the literal &|&; the pipe is escaped because split takes a regex.
			String[] temp = sms.split("&\\|&");
			if (temp.length >= 2 && colNameList.get(1).equals("thread_id")) {
				for (int i = 0; i < temp.length; i++) {
					temp[i] = temp[i].replace("\"", "");
				}
				try {
					// A first field that is not an integer rejects the whole row and leaves the
					// object as it was.
					Integer.parseInt(temp[0]);
				} catch (Exception e) {
					return;
				}
				for (int i = 1; i < colNameList.size(); i++) {
					if((i-1)< temp.length) {
						String value = temp[i - 1];
						// Empty fields are skipped, so the matching member keeps its previous
						// value or default.
						if (value != null && !value.equals("")) {
							adaptFromDB(colNameList.get(i), value);
						}
					} else {
						break;
					}
				}
				
				this.recoverFromUnDeleted = false;

				this.contactName = Utils.getContactNameByPhoneNumber(context,
						this.address);
				// rawDate is read as epoch milliseconds and formatted in the default time zone; a
				// non-numeric value leaves date null.
				if (rawDate != null && !rawDate.equals("")) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						Date d = new Date(Long.parseLong(this.rawDate));
						this.date = formatter.format(d);
					} catch (Exception e) {
						this.date = null;
					}
				}
			}
		}
	}
	
	/**
	 * A null or empty address or rawDate on either side always gives false, so two such messages
	 * are never the same.
	 */
	public boolean isSameWith(SMS sms) {
		return(sms!=null && sms.getAddress()!=null && !sms.getAddress().equals("") && sms.getRawDate()!=null && !sms.getRawDate().equals("") && this.address!=null && !this.address.equals("") && this.rawDate!=null && !this.rawDate.equals("") && this.address.equals(sms.getAddress()) && this.rawDate.equals(sms.getRawDate()));
	}
	/**
	 * Column names not listed here are ignored.
	 */
	private void adaptFromDB(String colName,String value) {
		if (colName.equals("thread_id")) {
			this.threadId = value;
		} else if (colName.equals("address")) {
			this.address = value;
		} else if (colName.equals("body")) {
			this.body = value;
		} else if (colName.equals("date")) {
			this.rawDate = value;
		} else if (colName.equals("type")) {
			try {
				this.type = Integer.valueOf(value);
			} catch(Exception e) {
				this.type = 1;
			}
		} else if (colName.equals("service_center")) {
			this.serviceCenter = value;
		} else if (colName.equals("read")) {
			this.read = value;
		} else if(colName.equals("subject")) {
			this.subject = value;
		}
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getServiceCenter() {
		return serviceCenter;
	}

	public void setServiceCenter(String serviceCenter) {
		this.serviceCenter = serviceCenter;
	}

	public String getRawDate() {
		return rawDate;
	}

	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public void setSelected(boolean isChecked) {
		this.selected = isChecked;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isRecoverFromUnDeleted() {
		return recoverFromUnDeleted;
	}

	public void setRecoverFromUnDeleted(boolean recoverFromUnDeleted) {
		this.recoverFromUnDeleted = recoverFromUnDeleted;
	}
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
