/*
 * Lists recovered messages and lets the user narrow them to a day range, select them and export
 * the selected ones. The full list smss comes from Utils.getRecoverSMSs; the adapter shows either
 * that list or a filtered copy built by the date listener, and selection, export and item clicks
 * use the adapter's data. Time bounds are strings of epoch milliseconds: minTime and maxTime are
 * fixed limits from the intent, currentMinTime and currentMaxTime the chosen range. ExportThread
 * does the export, removes exported items on the UI thread, then reports success (0) or failure
 * (1) to handleMessage through the handler.
 */
package com.mellevel.smsrestore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.ixrebex.lib.connect.Connect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class SMSListActivity extends Activity implements Handler.Callback,
		AdapterView.OnItemClickListener {
	private Button startTimeBtn;
	private Button endTimeBtn;
	private ListView smssListView;
	private SMSListAdapter smsListAdapter;
	/**
	 * Full recovered list; stays null when Utils has none, in which case no adapter is set.
	 */
	private ArrayList<SMS> smss;
	private MessageDialog messageDialog;
	private Handler handler;

	private String title;
	private CheckBox checkBox;

	private ImageButton exportBtn;
	
	/**
	 * Fixed limits from the intent; minTime is moved to local midnight in onCreate, maxTime is
	 * kept as given.
	 */
	private String minTime;
	private String maxTime;
	/**
	 * Chosen range; each picker is bounded by the other end, so the start cannot be set past the
	 * end.
	 */
	private String currentMinTime;
	private String currentMaxTime;
	private View timeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smss);

		timeLayout = findViewById(R.id.time_layout);
		exportBtn = (ImageButton) findViewById(R.id.export_btn);
		this.startTimeBtn = (Button)findViewById(R.id.start_time);
		this.endTimeBtn = (Button)findViewById(R.id.end_time);
		smssListView = (ListView) findViewById(R.id.smss_list);
		this.title = this.getResources().getString(R.string.title_recovered_sms);
		TextView titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(title);
		this.checkBox = (CheckBox) findViewById(R.id.check_box);
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					selectAllFiles();
				} else {
					unselectAllFiles();
				}
			}

		});

		if (Utils.getRecoverSMSs() != null) {
			smss = Utils.getRecoverSMSs();
			smsListAdapter = new SMSListAdapter(this, smss);
			smssListView.setAdapter(smsListAdapter);
			smssListView.setOnItemClickListener(this);
		}

		// Created on the main thread, so messages sent by ExportThread are handled there.
		handler = new Handler(this);
		minTime = this.getIntent().getStringExtra("minTime");
		//normalized to the start of the day
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(minTime));
		// Example: a minTime at 15:30 on some day becomes the millis of 00:00 that day in the
		// default time zone, so the start button and the lower bound cover the whole first day.
		Calendar calendar = new GregorianCalendar(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		minTime = String.valueOf(calendar.getTimeInMillis());
		
		maxTime = this.getIntent().getStringExtra("maxTime");
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		  
		try {
			Date d = new Date(Long.parseLong(minTime));
			startTimeBtn.setText(formatter.format(d));
			currentMinTime = minTime;

			d = new Date(Long.parseLong(maxTime));
			endTimeBtn.setText(formatter.format(d));
			currentMaxTime = maxTime;
		} catch (Exception e) {
			// Any unparsable time hides the whole range row; currentMinTime may already be set
			// when only maxTime fails.
			timeLayout.setVisibility(View.GONE);
		}
		
		//tip is shown only when Connect is on and the user is not pro
		if(!Connect.getInstance(this).isOn() || CHUserDefaults.getInstance(this).isPro()) {
			this.findViewById(R.id.tip_text).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.tip_text).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same rule as onCreate: a value that is not a number hides the range row.
	 */
	private void showTimeToButton(Button button,String time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		  
		try {
			Date d = new Date(Long.parseLong(time));
			button.setText(formatter.format(d));
		} catch(Exception e) {
			timeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Bounds are captured when the picker opens: the start picker allows minTime up to the current
	 * end, the end picker the current start up to maxTime.
	 */
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.start_time:
			showTimePicker(currentMinTime,getDateSetListener(true,currentMinTime,minTime,currentMaxTime));
			break;
		case R.id.end_time:
			showTimePicker(currentMaxTime,getDateSetListener(false,currentMaxTime,currentMinTime,maxTime));
			break;
		case R.id.export_btn:
			export();
			break;
		}
	}
	
	/**
	 * startTime picks which end to update; initTime is the day the picker is moved back to when
	 * the choice is out of range.
	 */
	private DatePickerDialog.OnDateSetListener getDateSetListener(Boolean startTime,String initTime,String minimalTime,String maximumTime) {
		DatePickerDialog.OnDateSetListener dateSetListener= new DatePickerDialog.OnDateSetListener() {  
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {  
            	//normalize
            	Calendar calendar = new GregorianCalendar(year,  monthOfYear,dayOfMonth);
            	// The picked day becomes its local midnight in millis, matching the normalized
            	// minTime, and is compared with the bounds as a string by compareTo.
            	String currentTime = String.valueOf(calendar.getTimeInMillis());
            	
                if(currentTime.compareTo(minimalTime)>=0&&currentTime.compareTo(maximumTime)<=0) {
                	if(startTime) {
                		SMSListActivity.this.currentMinTime = currentTime;
                		showTimeToButton(SMSListActivity.this.startTimeBtn,currentTime);
                	} else {
                		SMSListActivity.this.currentMaxTime = currentTime;
                		showTimeToButton(SMSListActivity.this.endTimeBtn,currentTime);
                	}
                	// Without a recovered list there is nothing to filter.
                	if (SMSListActivity.this.smss == null) {
                		return;
                	}
                	
                	ArrayList<SMS> filteredSMSs = new ArrayList<SMS>();
                	for(SMS sms:SMSListActivity.this.smss) {
                		String s;
                		long currentMaxTimeValue = Long.parseLong(SMSListActivity.this.currentMaxTime);
                		// 86400000 is 24*60*60*1000, one day in millis. Example: an end day whose
                		// midnight is currentMaxTime gives an upper bound one day later, unless
                		// that passes maxTime, which is then used.
                		long maxTimeValue = Long.parseLong(SMSListActivity.this.maxTime);
                		//include the whole end day, but not past the overall maximum time
                		if(currentMaxTimeValue+86400000L>maxTimeValue) {
                			s = SMSListActivity.this.maxTime;
                		} else {
                			s = String.valueOf(currentMaxTimeValue+86400000L);
                		}
                		// Both ends are inclusive and, like the bounds, compared as strings.
                		if(sms.getRawDate().compareTo(SMSListActivity.this.currentMinTime)>=0&&sms.getRawDate().compareTo(s)<=0) {
                    		filteredSMSs.add(sms);
                    	}
                	}
                    //uncheck status
                    checkBox.setChecked(false);
                    
                    // With the box unchecked above, this clears every selection in smss, including
                    // messages now outside the filter, so no hidden message stays selected for
                    // export.
                    for (SMS sms : SMSListActivity.this.smss) {
                    	sms.setSelected(false);
                    }
                    // Only the adapter switches lists; filtering never shortens smss itself.
                    smsListAdapter.setData(filteredSMSs);
                    smsListAdapter.notifyDataSetChanged();
                } else {
                	//change back
                	Calendar cal = Calendar.getInstance();
                	cal.setTimeInMillis(Long.parseLong(initTime));
                	// Moves the picker back to initTime without attaching a change listener.
                	view.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                						  cal.get(Calendar.DAY_OF_MONTH),null);
                	//raise error message
                	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                	String minDate = formatter.format(new Date(Long.parseLong(minimalTime)));
                	String maxDate = formatter.format(new Date(Long.parseLong(maximumTime)));
                	// The toast names the allowed range, minimalTime to maximumTime, as
                	// yyyy-MM-dd.
                	Toast.makeText(SMSListActivity.this,
							"请选择从"+minDate+"到"+maxDate+"之间的日期",
							Toast.LENGTH_SHORT).show();
                }
            }
        };
        return dateSetListener;
	}
	
	/**
	 * time must be a millisecond string; the dialog opens on that day.
	 */
	private void showTimePicker(String time,DatePickerDialog.OnDateSetListener onDateSetListener) {
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(Long.parseLong(time));
    	DatePickerDialog picker = new DatePickerDialog(this,onDateSetListener,
    								cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
    								cal.get(Calendar.DAY_OF_MONTH));
    	picker.show();
	}

	/**
	 * The loading dialog cannot be cancelled and has no buttons; only handleMessage dismisses it
	 * once ExportThread reports back.
	 */
	public void export() {
		MessageDialog.Builder builder = new MessageDialog.Builder(this)
				.setTitle(R.string.dialog_export_title)
				.setMessage(R.string.dialog_export_message).setCancelable(false)
				.setIsLoading(true)
				.setPositiveButton(null, null)
				.setNegativeButton(null, null);
		messageDialog = builder.create();
		messageDialog.show();
		ExportThread thread = new ExportThread(handler);
		thread.start();
	}

	/**
	 * Acts on the adapter's current data only, so with a filter active, messages outside the range
	 * keep their state.
	 */
	public void selectAllFiles() {
		if (smsListAdapter != null) {
			for (SMS sms : smsListAdapter.getData()) {
				sms.setSelected(true);
			}
			smsListAdapter.notifyDataSetChanged();
		}
	}

	public void unselectAllFiles() {
		if (smsListAdapter != null) {
			for (SMS sms : smsListAdapter.getData()) {
				sms.setSelected(false);
			}
			smsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the main thread. Returning false lets the Handler's own handleMessage run after
	 * this.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:

			// Exported items were already removed by the posted runnable; the box is unchecked and
			// the export button recomputed from what remains.
			checkBox.setChecked(false);
			if (messageDialog != null) {
				messageDialog.dismiss();
			}
			if (smsListAdapter != null) {
				smsListAdapter.notifyDataSetChanged();
			}
			checkedChange();
			MessageDialog.Builder builder = new MessageDialog.Builder(
					this).setTitle(R.string.dialog_export_success_title)
					.setMessage(R.string.dialog_export_success_message)
					.setCancelable(true)
					.setPositiveButton(R.string.dialog_export_success_ok_button,
							new android.content.DialogInterface.OnClickListener() {

								@TargetApi(Build.VERSION_CODES.KITKAT)
								private void startSMSNew() {
									// On KitKat and later the default messaging app is opened by
									// package; with no default the intent stays a plain
									// ACTION_MAIN.
									String defSmsPkg = Telephony.Sms.getDefaultSmsPackage(SMSListActivity.this);
									Intent i = new Intent(Intent.ACTION_MAIN);
									if (defSmsPkg != null)
									{
									i.setPackage(defSmsPkg);
									}
									startActivity(i);
								}

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										startSMSNew();
									} else {
										// Older releases open whatever handles the mms-sms MIME
										// type.
										Intent intent = new Intent(
												android.content.Intent.ACTION_MAIN);
										intent.addCategory("android.intent.category.DEFAULT");
										intent.setType("vnd.android-dir/mms-sms");
										startActivity(intent);
									}
								}

							})
					.setNegativeButton(null, null);
			MessageDialog smsDialDialog = builder.create();
			smsDialDialog.show();
			break;
		case 1:
			if (messageDialog != null) {
				messageDialog.dismiss();
			}
			MessageDialog.Builder builder2 = new MessageDialog.Builder(
					this)
					.setTitle(R.string.dialog_export_failure_title)
					.setMessage(R.string.dialog_export_failure_message)
					.setCancelable(true)
					.setPositiveButton(R.string.dialog_ok_button,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							}).setNegativeButton(null, null);
			MessageDialog messageDialog2 = builder2.create();
			messageDialog2.show();
			break;
		}
		return false;
	}

	/**
	 * Enables export when any message in the full list is selected; an empty or all-unselected
	 * list disables it.
	 */
	public void checkedChange() {
		for(SMS sms:smss) {
			if(sms.isSelected()) {
				exportBtn.setEnabled(true);
				return;
			}
		}
		exportBtn.setEnabled(false);
	}

	/**
	 * Splits the adapter's selected messages by recoverFromUnDeleted and hands each non-empty
	 * group to its Utils call.
	 */
	class ExportThread extends Thread {
		private Handler handler;

		public ExportThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				
				ArrayList<SMS> undeletedSMSs = new ArrayList<SMS>();
				
				ArrayList<SMS> deletedSMSs = new ArrayList<SMS>();
				
				for (SMS sms : smsListAdapter.getData()) {
					if (sms.isSelected()) {
						if(sms.isRecoverFromUnDeleted()) {
							undeletedSMSs.add(sms);
						} else {
							deletedSMSs.add(sms);
						}
					}
				}
				
				// recoverSMS runs first; if it throws, exportSMS is skipped.
				if(!undeletedSMSs.isEmpty()) {
					Utils.recoverSMS(SMSListActivity.this, undeletedSMSs);
				}
				
				if(!deletedSMSs.isEmpty()) {
					Utils.exportSMS(SMSListActivity.this, deletedSMSs);
				}

				// Adapter data is either smss itself or a filtered list built from it, so removing
				// from both keeps them aligned. SMS has no equals override, so smss.remove matches
				// by identity. The removal runs on the UI thread, before handleMessage redraws the
				// list, so the ListView never sees the data change unnotified.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Iterator<SMS> ite=smsListAdapter.getData().iterator();
						for (;ite.hasNext();) {
							SMS sms=ite.next();
							if (sms.isSelected()) {
								ite.remove();
								smss.remove(sms);
							}
						}
					}
				});

			} catch (Exception e) {
				// An exception from either Utils call lands here before the removal is posted, so
				// both lists keep every message.
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				return;
			}
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);

		}
	}

	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK with an empty intent to the caller.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter's data, which may be the filtered list, so the message is
		// taken from there and not from smss.
		if(smsListAdapter.getData() != null && !smsListAdapter.getData().isEmpty()) {
			SMS sms = smsListAdapter.getData().get(position);
			if(sms != null) {
				// SMSActivity reads this stored message in onCreate, so it must be set before the
				// start.
				Utils.setCurrentSMS(sms);
				Intent intent = new Intent(this, SMSActivity.class);
				startActivity(intent);
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls paired with the lifecycle, as in SMSActivity.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
