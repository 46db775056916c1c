/*
 * Keeps one process-wide recovery implementation plus the last Context passed in, and derives
 * storage folders from that context. getInstance chooses the simulated or native class only on its
 * first call. Later calls keep that first choice but still replace the stored context.
 */
package com.mellevel.lib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class CHRecoveryManager {
	private static ICHRecovery recovery_ = null;
	private static Context context_ = null;
	private final static String RECOVERY_PATH = "/recovery";
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private final static int MIN_SIZE = 10*1024*1024;    
	
	public static ICHRecovery getInstance(Context context, boolean need_to_fake) {
		context_ = context;
		if (recovery_ == null) {
			if (need_to_fake)
				recovery_ = new CHRecoveryFake();
			else
				recovery_ = new CHRecoveryNative();
		}
		return recovery_;
	}
	
	public static Context getContext() {
		return context_;
	}
	
	public static String getRecoveryPath(Context context) {
		String path = context.getFilesDir().getPath() + RECOVERY_PATH;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
	
	public static String getRecoveryPath() {
		if (getContext() != null) {
			return getRecoveryPath(getContext());
		}
		return null;
	}
	
	public static boolean isEnoughMem() {
		File path = Environment.getDataDirectory();   
		StatFs stat = new StatFs(path.getPath());   
		long blockSize = stat.getBlockSize();   
		long availableBlocks = stat.getAvailableBlocks();   
		
		// Both factors are long, so the product cannot overflow int. For example, 4096-byte blocks
		// times 2560 free blocks gives exactly 10,485,760, which passes.
		return blockSize*availableBlocks >= MIN_SIZE;
	}
}
