/*
 * Holds shared constants as static finals: a result code, accepted and declined transaction status
 * strings with test variants, sales list limits, an admin level name, a default item label, a
 * developer flag, two action codes, and string keys for in-progress flags and extras.
 */
package com.evvobex.common;

public class ActivityConstants {
	
	public static final int RESULT_POP_OFF_STACK = 1;
	
	public static final String TRANSACTION_ACCEPTED = "accepted";
	public static final String TRANSACTION_DECLINED = "declined";
	
	/**
	 * Test variants of the accepted and declined statuses use distinct strings, so a test status
	 * never compares equal to a real one.
	 */
	public static final String TRANSACTION_TEST_ACCEPTED = "test-accepted";
	public static final String TRANSACTION_TEST_DECLINED = "test-declined";
	
	public static final int LATEST_SALES_TOP = 50;
	public static final int LATEST_SALES_DAYS = 7; 
	
	public static final String ADMINLEVEL_SALES = "sales";

	public static final String DEFAULT_ADHOC_ITEM = "Unspecified item";
 
	public static final boolean DEVELOPER_MODE = true;
	
	/**
	 * EDIT_ACTION and CLOSE_ACTION are the ints 0 and 1; CLOSE_ACTION has the same value as
	 * RESULT_POP_OFF_STACK.
	 */
	public static final int EDIT_ACTION = 0;
	public static final int CLOSE_ACTION = 1;
	
	public static final String KEY_API_CALL_1_IN_PROGRESS = "apiCall1InProgress";
	public static final String KEY_API_CALL_2_IN_PROGRESS = "apiCall2InProgress";
	
	public static final String EXTRA_TRANSACTION = "com.telrevik.extra.TRANSACTION";
	public static final String EXTRA_INVOICE = "com.telrevik.extra.INVOICE";
	public static final String EXTRA_PRODUCT_ID = "com.telrevik.extra.PRODUCT_ID";
	
	public static final String MOBILE_USER_VERSION = "swipe_android_v1";
	
	// Prevent instantiation.
	private ActivityConstants() {}
}
