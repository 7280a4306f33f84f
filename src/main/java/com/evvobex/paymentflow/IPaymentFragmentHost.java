/*
 * Receives and displays a payment fragment chosen by a flow controller.
 */
package com.evvobex.paymentflow;

import com.actionbarsherlock.app.SherlockFragment;

public interface IPaymentFragmentHost {
	public void showFragment(SherlockFragment fragment);
}
