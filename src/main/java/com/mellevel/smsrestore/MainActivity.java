/*
 * Runs an SMS recovery screen: a start press checks Connect points and root access, then a worker
 * thread copies the SMS database and hands the copy to the recovery library, whose delegate
 * callbacks deliver rows back here. Callbacks filter and deduplicate rows into smss, track the
 * smallest and largest raw date, and post messages to mHandler, which updates the buttons on the
 * main thread. What-code 1 reports progress and what-code 0 ends a run. The result button then
 * opens SMSListActivity with the collected list and the date range.
 */
package com.mellevel.smsrestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellevel.lib.CHRecoveryManager;
import com.mellevel.lib.ICHRecovery;
import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.ixrebex.lib.connect.Connect;

import java.util.ArrayList;

public class MainActivity extends Activity implements ICHRecovery.CHRecoveryDelegate {

	private boolean isRecovering;
	/**
	 * Static flag read by smsDidRecovered: a stop press clears it so later callbacks are ignored,
	 * and the worker sets it again after a successful database copy.
	 */
	public static boolean startForThread = true;
	private ICHRecovery recovery;
	private ImageView recoveryIcon;
	private Button recoveryResultBtn;
	private ViewGroup rootView;
	private View centerView;
	private AnimationSet animationSet;
	private ScaleAnimation scaleAnimation;
	private TranslateAnimation translateAnimation;
	private AlphaAnimation alphaAnimation;
	private ArrayList<SMS> smss;
	private ImageButton startBtn;
	private Thread recoveryThread;
	/**
	 * Smallest and largest raw date seen in this run, kept as strings; both are null until the
	 * first message is kept.
	 */
	public String minTime;
	public String maxTime;
	private int bigIconWidth, bigIconHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		rootView = (ViewGroup) findViewById(R.id.root_layout);
		recoveryIcon = (ImageView) findViewById(R.id.recovery_icon);
		recoveryResultBtn = (Button) findViewById(R.id.recovery_result_btn);
		centerView = findViewById(R.id.center_icon);
		startBtn = (ImageButton) findViewById(R.id.start_btn);
		recovery = CHRecoveryManager.getInstance(this, false);
		recovery.setDelegate(this);
		isRecovering = false;
		Connect.getInstance(this).initAll();
	}

	@Override
	protected void onDestroy() {
		stopAnimation();
		isRecovering = false;
		// A run still going stops and reports to no destroyed screen.
		recovery.interruptSMSRecovery();
		recovery.clearDelegate();
		Connect.getInstance(this).clean();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_btn:
			if (!isRecovering) {
				startRecoverSMS();
			} else {
				// A second press while running stops the run: callbacks are muted, the library is
				// interrupted and start stays disabled until mHandler handles the end message.
				startForThread = false;
				recovery.interruptSMSRecovery();
				startBtn.setEnabled(false);
			}
			break;
		case R.id.recovery_result_btn:
			// Opens the list only after a run has ended with at least one kept message; the list
			// goes through Utils, and only the date range goes in the intent.
			if (!isRecovering && smss != null && !smss.isEmpty()) {
				Utils.setRecoverSMSs(smss);
				Intent intent = new Intent(this, SMSListActivity.class);
				intent.putExtra("minTime", minTime);
				intent.putExtra("maxTime", maxTime);
				startActivityForResult(intent, 0);
			}
			break;
		}

	}

	@SuppressLint("NewApi")
	private void stopAnimation() {
		recoveryIcon.clearAnimation();
		if (animationSet != null)
			animationSet.cancel();
		if (alphaAnimation != null)
			alphaAnimation.cancel();
	}

	private void startRecoverAnimation() {
		recoveryResultBtn.setVisibility(View.VISIBLE);
		if (alphaAnimation == null) {
			alphaAnimation = new AlphaAnimation(0.5f, 1f);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setRepeatCount(Animation.INFINITE);
			alphaAnimation.setRepeatMode(Animation.REVERSE);
		}

		recoveryIcon.startAnimation(alphaAnimation);
	}
	
	private void notRooted() {
		if (Connect.getInstance(this).isOn()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("您好，彩虹短信恢复只能运行在已经root的手机上，该手机未root，暂时无法恢复，请先将该手机root。");
    		builder.setPositiveButton("查看辅助工具", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				Connect.getInstance(MainActivity.this).showRecommendAd();
    			}
    		});
    		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}
    		});
    		builder.create().show();
    	}
	}
	
	private void startRecoverSMS() {

		// Stops before any work when Connect reports fewer than UNLOCK_POINTS points, showing an
		// offer for that amount instead.
		if (Connect.getInstance(this).getPoints() < CHUserDefaults.UNLOCK_POINTS) {
		 	Connect.getInstance(this).showOfferAd("解锁短信恢复", CHUserDefaults.UNLOCK_POINTS);
			 return;
		}
		
		// Root is checked only when shouldFaking is false, that is when Connect reports on.
		if (!shouldFaking() && !Utils.isRooted()) {
			Toast.makeText(this, R.string.message_not_rooted, Toast.LENGTH_LONG).show();
			notRooted();
			return;
		}
		
		// The full icon size is saved before the shrink so onAnimationEnd can size the layout at
		// 70% of it, e.g. 200x200 becomes 140x140.
		bigIconWidth = recoveryIcon.getWidth();
		bigIconHeight = recoveryIcon.getHeight();
		minTime = null;
		maxTime = null;
		if (smss == null)
			smss = new ArrayList<SMS>();
		else
			smss.clear();
		isRecovering = true;
		startBtn.setEnabled(false);
	    recoveryResultBtn.setText(R.string.recover_sms_start);
		// The result button is hidden only until the first run, so the icon shrinks and moves up
		// once; later runs only restart the pulsing.
		if (!recoveryResultBtn.isShown()) {
			scaleAnimation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// Moves the icon so that its bottom lands at the top of the center view.
			translateAnimation = new TranslateAnimation(0, 0, 0,
					centerView.getTop() - recoveryIcon.getBottom());
			animationSet = new AnimationSet(false);
			animationSet.addAnimation(scaleAnimation);
			animationSet.addAnimation(translateAnimation);
			animationSet.setDuration(500);
			recoveryIcon.startAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A view animation does not change layout, so the final size and position are
					// set here as real layout params, keeping the icon above center_icon once the
					// animation ends.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							(int) (bigIconWidth * 0.7),
							(int) (bigIconHeight * 0.7));
					layoutParams.addRule(RelativeLayout.ABOVE, R.id.center_icon);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.TRUE);
					recoveryIcon.setLayoutParams(layoutParams);
					startRecoverAnimation();
				}
			});
		} else {
			startRecoverAnimation();
		}
		recoveryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// When Connect is off, the run copies and recovers nothing and just waits two
					// seconds before ending.
					if (shouldFaking()) {
						Thread.sleep(2000);
					} else {
						// If the copy fails, reading and recovery are skipped and the run goes
						// straight to the end message.
						if (Utils.copySMSDb(MainActivity.this)) {
							MainActivity.startForThread = true;
							Utils.readUndeletedSMS(MainActivity.this, smss);
							recovery.setSMSDBPath(Utils
									.getLocalDBPath(MainActivity.this)
									+ "/mmssms_restore.db");
							recovery.recoverSMS();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after success, failure or a caught exception alike, so the handler always
				// gets the end-of-run message.
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		});
		recoveryThread.start();
	}

	@Override
	public void fileDidRecovered(String fileName, String size) {

	}

	@Override
	public void smsDidRecovered(String result) {
		if (!MainActivity.startForThread) {
			return;
		}
		// The literal result "GOT ONE" only refreshes the display; any other result is parsed as a
		// message row.
		if (result != null && result.equals("GOT ONE")) {
			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		} else {
			SMS sms = new SMS();
			// Rows with no address, no body or a raw date that does not parse as a long are
			// dropped without notice.
			sms.populate(this, result, Utils.getSMSColNameList(this));
			if (sms.getAddress() == null || sms.getAddress().equals("")) {
				return;
			}
			if (sms.getBody() == null || sms.getBody().equals("")) {
				return;
			}
			if (sms.getRawDate() == null || sms.getRawDate().equals("")) {
				return;
			}
			try {
				Long.parseLong(sms.getRawDate());
			} catch (Exception e) {
				return;
			}

			if (!isSMSExist(sms)) {
				smss.add(sms);
				// Raw dates are compared as strings, not as numbers.
				if (minTime == null
						|| sms.getRawDate().compareTo(minTime) < 0) {
					minTime = sms.getRawDate();
				}
				if (maxTime == null
						|| sms.getRawDate().compareTo(maxTime) > 0) {
					maxTime = sms.getRawDate();
				}
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		}
	}

	private void showRecoveredResult() {
		if (smss != null && !smss.isEmpty()) {
			String message = getResources().getString(R.string.recovered_sms_result);
			// The count replaces {0} in the resource text; the trailing " >" is added only once
			// the run has ended, marking that the list can be opened.
			message = message.replace("{0}", "" + smss.size());
			if (!isRecovering)
				message += " >";
			recoveryResultBtn.setText(message);
		} else {
			recoveryResultBtn.setText(R.string.recovered_sms_no_result);
		}
	}

	/**
	 * Runs on the thread that created the activity, so view changes requested by the worker and
	 * the callbacks happen here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// End of run: state is reset and start re-enabled; with kept messages " >" is
				// appended to the current text and the count is sent to MobclickAgent, otherwise
				// zero is sent.
				isRecovering = false;
				stopAnimation();
				startBtn.setEnabled(true);
				startBtn.setImageResource(R.drawable.recover_btn_bg_selector);
				if (smss != null && !smss.isEmpty()) {
					MobclickAgent.onEventValue(MainActivity.this, "Recovered", null, smss.size());	
					recoveryResultBtn.setText(recoveryResultBtn.getText()+" >");
					Toast.makeText(
							MainActivity.this,
							getResources().getString(
									R.string.message_recover_success),
							Toast.LENGTH_SHORT).show();
				} else {
					MobclickAgent.onEventValue(MainActivity.this, "Recovered", null, 0);
					recoveryResultBtn.setText(R.string.recovered_sms_no_result);
				}
				break;
			case 1:
				// The first progress message re-enables the disabled start button and gives it the
				// stop image.
				if (!startBtn.isEnabled()) {
					startBtn.setEnabled(true);
					startBtn.setImageResource(R.drawable.recover_stop_btn_bg_selector);
				}
				showRecoveredResult();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Checks the collected list first, then falls back to the database check in Utils.
	 */
	public boolean isSMSExist(SMS sms) {
		for (SMS s : smss) {
			if (sms.isSameWith(s))
				return true;
		}
		return Utils.isSMSExistInDB(this, sms);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Refreshes the count text when the list screen returns RESULT_OK.
			if (resultCode == RESULT_OK)
				showRecoveredResult();
			break;
		}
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
	
	/**
	 * True exactly when Connect reports off; it skips the root check and the real recovery.
	 */
	private boolean shouldFaking() {
		if (!Connect.getInstance(this).isOn()) {
			return true;
		} else {
			return false;
		}
	}
}
