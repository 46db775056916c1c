/*
 * Contract shared by the simulated and native backends: start or interrupt file and SMS recovery,
 * with results pushed one at a time to a CHRecoveryDelegate.
 */
package com.mellevel.lib;

public interface ICHRecovery {
	
	void recoverFileFromSDCard(String fileType);
	void interruptFileRecovery();
	void setSMSDBPath(String path);
	void recoverSMS();
	void interruptSMSRecovery();
	void setDelegate(CHRecoveryDelegate delegate);
	void clearDelegate();
	
	public interface CHRecoveryDelegate {
		void smsDidRecovered(String sms);
		void fileDidRecovered(String fileName, String size);
	}
	
}
