package com.telrevik.txn;

import java.util.Map;

/**
 * Handling of the events recevied from the SwipeReader
 *
 */
public interface SwipeHandler {

	/**
	 * Reports a status message of the current transaction.
	 * 
	 * @param message
	 */
	public void transactionStatus(String message);
	
	/**
	 * Provides the information on the card system.
	 * 
	 * @param applicationInfo
	 */
	public void applicationSelection(Map<Integer,String> applicationInfo);

	/**
	 * Displays the current battery status.
	 * 
	 * @param batteryLevel
	 * @param voltage
	 * @param socketState
	 */
	public void batteryStatus(int batteryLevel, float voltage, Swipe.BATT_STATUS socketState);
	
	/**
	 * Returns the version of the reader.
	 * 
	 * @param version
	 */
	public void readerVersion(String version);
}
