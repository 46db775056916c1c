/*
 * Shows the full details of the message the list screen stored through Utils.setCurrentSMS before
 * starting this screen, and reports resume and pause to the analytics agent.
 */
package com.mellevel.smsrestore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class SMSActivity extends Activity{
	
	private SMS sms;
	
	private TextView contactView;
	private TextView addressView;
	private TextView typeView;
	private TextView timeView;
	private TextView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		// Read once here; a message stored later is not shown until the screen is created again.
		sms = Utils.getCurrentSMS();
		
		initView();
	}
	
	private void initView(){
		this.contactView = (TextView)findViewById(R.id.contact_text);
		this.addressView = (TextView)findViewById(R.id.address_text);
		this.typeView = (TextView)findViewById(R.id.type_text);
		this.timeView = (TextView)findViewById(R.id.time_text);
		this.contentView = (TextView)findViewById(R.id.content_text);
		
		// Contact and time are set only when non-empty, so otherwise the layout's own text stays.
		if(sms.getContactName() != null && !sms.getContactName().equals("")) {
			this.contactView.setText(sms.getContactName());
		}
		this.addressView.setText(sms.getAddress());
		this.typeView.setText(Utils.getTypeNameByValue(sms.getType()));
		if(sms.getDate() != null && !sms.getDate().equals("")) {
			this.timeView.setText(sms.getDate());
		}
		this.contentView.setText(sms.getBody());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
