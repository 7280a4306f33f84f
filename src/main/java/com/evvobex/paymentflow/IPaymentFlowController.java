/*
 * Contract for objects that move a Transaction from the current activity or fragment to the next
 * payment screen, report whether tips are allowed, and switch between reader and manual entry.
 */
package com.evvobex.paymentflow;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.evvobex.model.Transaction;

public interface IPaymentFlowController {
	public void launchNextActivity(Activity currentActivity, Transaction txn);
	public void launchNextFragment(SherlockFragment currentFragment, IPaymentFragmentHost host, Transaction txn);
	public boolean supportsTipping();
	/**
	 * switches to using reader payment
	 * @param currentActivity
	 * @param transaction
	 */
	public void switchToReaderPayment(Activity currentActivity, Transaction transaction);
	public void switchToManualPayment(Activity currentActivity, Transaction txn);
}
