/*
 * Binds a list of SMS objects to rows showing contact, date, body and a check box, and tracks
 * which positions are checked. The state map holds only checked positions and is mirrored into
 * each SMS's selected flag. Every change is reported to the host when the context is an
 * SMSListActivity. getView rebuilds each row on every bind, masking text while Connect is on for
 * non-pro users, and resyncs the check box from the SMS flag. setData replaces the list and clears
 * the checked set.
 */
package com.mellevel.smsrestore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;
import com.ixrebex.lib.connect.Connect;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private ArrayList<SMS> listItems;
	/**
	 * Keys are list positions, and a key is present only while that position is checked, so the
	 * map's size is the checked count and a missing key means unchecked.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	
	public SMSListAdapter(Context context, ArrayList<SMS> data) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.listItems = data;
	}
	
	/**
	 * True when at least one position is checked, because unchecked positions are removed rather
	 * than stored as false.
	 */
	public boolean hasItemChecked() {
		return !state.isEmpty();
	}
	
	/**
	 * Drops the position from the checked set without changing the SMS's selected flag or
	 * notifying the activity; positions at or beyond the list size are ignored.
	 */
	public void deleteChecked(int selectID) {
		if (selectID < this.listItems.size()) {
			if (state.get(selectID) != null) {
				state.remove(selectID);
			}
		}
	}
	
	/**
	 * Clearing the map is needed because old positions would no longer match the new items.
	 */
	public void setData(ArrayList<SMS> data) {
		this.listItems = data;
		this.state = new HashMap<Integer, Boolean>();
	}
	
	public ArrayList<SMS> getData() {
		return listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Keeps the map, the SMS selected flag and the host activity in step: checking adds the
	 * position, unchecking removes it, and then the flag is set and SMSListActivity.checkedChange
	 * is called. Out-of-range positions are ignored.
	 */
	private void checkedChange(int checkedID, boolean isChecked) {
		if (checkedID < this.listItems.size()) {
			if (isChecked) {
				state.put(checkedID, isChecked);
			} else {
				state.remove(checkedID);
			}
			listItems.get(checkedID).setSelected(isChecked);
			if (this.context instanceof SMSListActivity) {
				((SMSListActivity) this.context).checkedChange();
			}
		}
	}
	
	/**
	 * Returns false both for unchecked positions and for positions at or beyond the list size.
	 */
	public boolean hasChecked(int checkedID) {
		if (checkedID < this.listItems.size()) {
			return state.get(checkedID) != null;
		}
		
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The four child views are looked up once when a row is inflated and cached in its tag;
		// recycled rows reuse them.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.list_item_sms, null);
			viewHolder.contact = (TextView) convertView.findViewById(R.id.contact);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.body = (TextView) convertView.findViewById(R.id.body);
			viewHolder.check = (CheckBox) convertView.findViewById(R.id.check_box);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The listener is replaced on each bind so a recycled check box reports changes for its
		// current position. It is attached before the setChecked calls below, so those calls also
		// fire it for this position.
		viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedChange(position, isChecked);
			}
		});
		
		// Non-pro users see masked addresses, names and bodies while connected
		String contact = listItems.get(position).getAddress();
		if (contact != null && Connect.getInstance(context).isOn() && !CHUserDefaults.getInstance(context).isPro()) {
			contact = Utils.getCoveredString(contact, 3, contact.length() - 3);
		}
		
		// A non-empty type name is put before the address, joined by a full-width colon and a
		// space.
		int type = listItems.get(position).getType();
		String typeName = Utils.getTypeNameByValue(type);
		if (!typeName.equals("")) {
			contact = typeName + "： " + contact;
		}
		
		String contactName = listItems.get(position).getContactName();
		// The contact name is appended in parentheses. Under the same masking condition it is
		// passed to Utils.getCoveredString with 1 and its length minus 1.
		if (contactName != null && !contactName.equals("")) {
			if (Connect.getInstance(context).isOn() && !CHUserDefaults.getInstance(context).isPro()) {
				contactName = Utils.getCoveredString(listItems.get(position).getContactName(), 1, listItems.get(position).getContactName().length() - 1);
			}
			contact += "(" + contactName + ")";
		}
		if (contact != null && !contact.equals("")) {
			viewHolder.contact.setText(contact);
		} else {
			viewHolder.contact.setText("");
		}
		
		String date = listItems.get(position).getDate();
		if (date != null && !date.equals("")) {
			viewHolder.date.setText(date);
		} else {
			viewHolder.date.setText("");
		}
		
		String body = listItems.get(position).getBody();
		if (body != null && !body.equals("")) {
			String showString = body;
			if (Connect.getInstance(context).isOn() && !CHUserDefaults.getInstance(context).isPro()) {
				// Bodies of 16 or more characters are cut to their first 10 and last 6 characters
				// before masking. For example, a 40-character body becomes 16 characters and is
				// then passed to Utils.getCoveredString with 3 and 13. Shorter bodies are masked
				// whole.
				if (body.length() < 16) {
					showString = body;
				} else {
					showString = body.substring(0, 10) + body.substring(body.length() - 6);
				}
				
				showString = Utils.getCoveredString(showString, 3, showString.length() - 3);
			}
			
			viewHolder.body.setText(showString);
		} else {
			viewHolder.body.setText("");
		}
		
		// The SMS selected flag decides the check state. Passing it through checkedChange rebuilds
		// the map entry and notifies the activity on every bind.
		if (listItems.get(position).isSelected()) {
			viewHolder.check.setChecked(true);
			checkedChange(position, true);
		} else {
			viewHolder.check.setChecked(false);
			checkedChange(position, false);
		}
		// By this point checkedChange has brought the map in line with the SMS flag.
		viewHolder.check.setChecked(state.get(position) != null);
		
		return convertView;
	}
	
	/**
	 * Holds one row's child views in the row's tag, so findViewById runs only when a row is
	 * inflated.
	 */
	public class ViewHolder {
		public TextView contact;
		public TextView date;
		public TextView body;
		public CheckBox check;
	}

}
