/*
 * Bridges to recovery code in the "rainbow" native library and uses shell commands to prepare its
 * inputs. For SMS, it copies the telephony provider's mmssms.db into the app's db folder as root,
 * chowns it to this process with mode 600, and passes the path to native recoverSMS. For files, it
 * finds the block device behind the SD card from /proc/partitions and df, makes it readable the
 * same way, and passes it with the epoch output folder to native recoverFile. smsRecovered and
 * fileRecovered forward single results to a static delegate shared by every instance. Found paths
 * are cached in fields, so lookups repeat only while they fail.
 */
package com.mellevel.lib;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import cn.trinea.android.common.util.ShellUtils;
import cn.trinea.android.common.util.ShellUtils.CommandResult;

import com.mellevel.lib.reader.SRDisk;
import com.mellevel.lib.reader.SRDiskReader;
import com.mellevel.lib.reader.SRPartition;
import com.mellevel.lib.reader.SRPartitionReader;

import java.io.File;
import java.util.List;

public class CHRecoveryNative implements ICHRecovery {
	
	private static final String DB_PATH = "/db";
	private static Activity currentActivity;
	private String smsDBPath = null;
	private String sdcardFile = null;
	private String recoveryEpoch = null;
	
	private static ICHRecovery.CHRecoveryDelegate delegate_ = null;

	static{
		// Loaded once, when the class is initialised; a missing library fails there with
		// UnsatisfiedLinkError.
		System.loadLibrary("rainbow");
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Package-private, so instances come from CHRecoveryManager. That manager's context must be
	 * set first or the output folder becomes "null/epoch".
	 */
	CHRecoveryNative() {
		recoveryEpoch = CHRecoveryManager.getRecoveryPath() + "/epoch";
	}

	@Override
	public void setDelegate(CHRecoveryDelegate delegate) {
		delegate_ = delegate;
	}

	@Override
	public void clearDelegate() {
		delegate_ = null;
	}
	
	@Override
	public void interruptFileRecovery() {
		this.interruptFile();
	}
	
	@Override
	public void interruptSMSRecovery() {
		this.interruptSMS();
	}

	public String getSMSDBPath() {
		// This local shadows the field, so the method only returns the folder and never changes
		// smsDBPath. It needs a stored context, or getContext().getFilesDir() throws
		// NullPointerException.
		String smsDBPath = CHRecoveryManager.getContext().getFilesDir().getPath() + DB_PATH;
		File file = new File(smsDBPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return smsDBPath;
	}

	@Override
	public void setSMSDBPath(String path) {
		smsDBPath = path;
	}

	private void copySMSDb() {
		String cmd = "ls /";
		
		// Test if root rights was gained
		CommandResult result = ShellUtils.execCommand(new String[] { cmd }, true);
		String targetPath = getSMSDBPath() + "/mmssms.db";
		// Neither copy is attempted unless the root probe succeeded; otherwise the failure is only
		// logged.
		if (result.result ==  0) {
			// check if the db file exists
			cmd = "ls /data/data/com.android.providers.telephony/databases/mmssms.db";
			result = ShellUtils.execCommand(new String[] { cmd }, true);
			if (result.result ==  0) {
				// copy db to the app's db directory
				cmd = "cat /data/data/com.android.providers.telephony/databases/mmssms.db >"+targetPath;
				result = ShellUtils.execCommand(new String[] { cmd } , true);
				if (result.result ==  0) {
					smsDBPath = targetPath;
				}
			}

			// check if the db file exists at the alternative location
			else {
				cmd = "ls /data/data/com.android.providers/telephony/databases/mmssms.db";
				result = ShellUtils.execCommand(new String[] { cmd }, true);
				if (result.result ==  0) {
					// copy db to the app's db directory
					cmd = "cat /data/data/com.android.providers/telephony/databases/mmssms.db >"+targetPath;
					result = ShellUtils.execCommand(new String[] { cmd }, true);
					if (result.result ==  0) {
						smsDBPath = targetPath;
					}
				}
			}
			// Runs whether or not a copy succeeded. If smsDBPath is still null, chmodSMSDb does
			// nothing and returns false.
			chmodSMSDb();
		} else {
			Log.e("RAINBOW", result.errorMsg);
		}
	}
	
	private boolean chmodSMSDb() {
		if (smsDBPath != null) {
			// Ownership goes to this app's uid and permissions to 600 so the process can open the
			// root-owned copy. The "&&" skips chmod if chown fails.
			CommandResult result = ShellUtils.execCommand(new String[] { "chown " + Process.myUid() + " "
					+ smsDBPath + " && chmod 600 " + smsDBPath }, true);
			if (result.result ==  0)
				return true;
			else
				Log.e("RAINBOW", result.errorMsg);
		}
		return false;
	}

	@Override
	public void recoverSMS() {
		// A path given through setSMSDBPath skips the copy but still gets the chown and chmod.
		if (smsDBPath == null) {
			copySMSDb();
		}
		else {
			chmodSMSDb();
		}
		
		// If no copy succeeded, native recovery is not started and the delegate hears nothing.
		if (smsDBPath != null) {
			recoverSMS(smsDBPath);
		}
	}

	public void smsRecovered(String sms) {
		if (delegate_ != null)
			delegate_.smsDidRecovered(sms);
	}
	
	private void findSDCardPath() {
		String cmd = "cat /proc/partitions";
		// run CMD
		CommandResult result = ShellUtils.execCommand(new String[] { cmd }, false);
		if (result.result ==  0) {
			// Get partition list
			List<SRPartition> partitions = SRPartitionReader.readPartitions(result.successMsg);
			if (partitions.size() > 0) {	
				// Get disk mount info
				cmd = "df";
				result = ShellUtils.execCommand(new String[] { cmd }, false);
				// Empty df output skips the lookup without logging, and sdcardFile stays null.
				if (!result.successMsg.equals("")) {
					List<SRDisk> disks = SRDiskReader.readDisks(result.successMsg);
					SRDisk sdcardDisk = SRDiskReader.findSDCardDisk(disks);
					if (sdcardDisk != null) {
						SRPartition sdcardPartition = SRPartitionReader.findSDCardPartition(partitions, sdcardDisk);
						if (sdcardPartition != null) {
							sdcardFile = sdcardPartition.getFilePath();
						}
					} else {
						Log.e("RAINBOW", "Could not find sdcard disk");
					}
				}
			} else {
				Log.e("RAINBOW", result.errorMsg);
			}
		} else {
			Log.e("RAINBOW", result.errorMsg);
		}
		// Attempted whatever the lookup found; with sdcardFile still null it does nothing.
		chmodSDCardPath();
	}
	
	private boolean chmodSDCardPath() {
		if (sdcardFile != null) {
			CommandResult result = ShellUtils.execCommand(new String[] { "chown " + Process.myUid() + " "
					+ sdcardFile + " && chmod 600 " + sdcardFile }, true);
			if (result.result ==  0)
				return true;
			else
				Log.e("RAINBOW", ""+result.errorMsg);
		}
		return false;
	}

	@Override
	public void recoverFileFromSDCard(String fileType) {
		// The lookup runs only while no device path is cached, so a failed lookup is retried on
		// the next call.
		if (sdcardFile == null) {
			findSDCardPath();
		}
		String cmd = "ls /";
		
		// Test if root rights was gained
		CommandResult result = ShellUtils.execCommand(new String[] { cmd }, true);
		// recoverFile starts only if root works and a device path was found. A missing device
		// returns silently.
		if (result.result ==  0) {
			if (sdcardFile != null) {
				recoverFile(fileType, sdcardFile, recoveryEpoch);
			}
		} else {
			Log.e("RAINBOW", ""+result.errorMsg);
		}
	}

	public void fileRecovered(String fileName, String size) {
		if (delegate_ != null) {
			delegate_.fileDidRecovered(fileName, size);
		}
	}
	
	public native void recoverSMS(String path);
	public native void recoverFile(String fileType, String sdcardPath, String outPath);
	public native void interruptFile();
	public native void interruptSMS();
	
}
