package com.evvobex.paymentflow;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Transaction;
import com.evvobex.swipehqc.BaseActivity;
import com.evvobex.swipehqc.CashPaymentActivity;
import com.evvobex.swipehqc.ConfirmActivity;
import com.evvobex.swipehqc.InvoiceDetailActivity;
import com.evvobex.swipehqc.NewTransactionActivity;
import com.evvobex.swipehqc.PaymentFormActivity;
import com.evvobex.swipehqc.PaymentMethodSelectionActivity;
import com.evvobex.swipehqc.ReceiptActivity;
import com.evvobex.swipehqc.ReceiptInputActivity;
import com.evvobex.swipehqc.SplitPaymentActivity;
import com.evvobex.swipehqc.SwipeActivity;

/**
 * Launches payment workflows for Paycom
 */
public class PayComPaymentFlowController implements IPaymentFlowController {
	/**
	 * does not support tipping
	 */
	@Override
	public boolean supportsTipping() {
		// Copied into every transaction at each step, so tip entry is always off in this flow.
		return false;
	}
	
	@Override
	public void launchNextActivity(Activity currentActivity, Transaction transaction) {
		Utils.Log(currentActivity, "Stub: Paycom launchNextActivity called");
		transaction.setShouldSendEmailReceiptFromApp(true); // flag needs to be reset if coming from invoice workflow
		// Forced on at every step, whatever an earlier screen set.
		transaction.setShouldUpdateContactInfo(true);
		transaction.setAllowTips(supportsTipping());
		
		// A null transaction type throws a NullPointerException here before the default branch is
		// reached.
		switch (transaction.getTransactionType()) {
			case ADHOC:
				launchNextAdhocPaymentActivity(currentActivity, transaction);
				break;
			case CART:
				launchNextCartPaymentActivity(currentActivity, transaction);
				break;
			case INVOICE:
				launchNextInvoicePaymentActivity(currentActivity, transaction);
				break;
			default:
				Utils.Log(this, "Error: unknown/unsupported txn type " + transaction.getTransactionType());
				break;
		}
	}
	
	@Override
	public void launchNextFragment(SherlockFragment currentFragment, IPaymentFragmentHost host, Transaction txn) {
		
	}
	
	/**
	 * Determines appropriate next activity in ad hoc payment workflow and launches it.
	 * 
	 * @param currentActivity The current active activity in the workflow
	 */
	private void launchNextAdhocPaymentActivity(Activity currentActivity, Transaction transaction) {
		
		// Each known screen maps to exactly one next screen, and any other screen throws.
		if (currentActivity instanceof NewTransactionActivity) {
			BaseActivity.startTransactionActivity(currentActivity, PaymentFormActivity.class, transaction);
		} else if (currentActivity instanceof SwipeActivity || currentActivity instanceof PaymentFormActivity) {
			Intent intent = new Intent(currentActivity, ConfirmActivity.class);
			intent.putExtra("com.telrevik.extra.TRANSACTION", transaction);
			// Clears the payment screens from the back stack so a completed payment cannot be
			// re-entered.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.startActivity(intent);
			currentActivity.finish();
		} else if (currentActivity instanceof ConfirmActivity) {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
		} else if (currentActivity instanceof ReceiptInputActivity) {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptActivity.class, transaction);
		} else {
			throw new RuntimeException("couldn't launch next activity, unknown current activity: " + currentActivity);
		}
	}

	/**
	 * Determines appropriate next activity in cart payment workflow and launches it.
	 * 
	 * @param currentActivity The current active activity in the workflow
	 */
	private void launchNextCartPaymentActivity(Activity currentActivity, Transaction txn) {
		if (currentActivity instanceof PaymentMethodSelectionActivity) {
			// depending on what we selected, go to different payment screens
			switch (txn.getCartPaymentMethodSelected()) {
				case CARD:
					BaseActivity.startTransactionActivity(currentActivity, PaymentFormActivity.class, txn);
					break;
				case CASH:
					BaseActivity.startTransactionActivity(currentActivity, CashPaymentActivity.class, txn);
					break;
				case SPLIT:
					BaseActivity.startTransactionActivity(currentActivity, SplitPaymentActivity.class, txn);
					break;
				default:
					throw new RuntimeException("Error: unhandled cart payment method: " + txn.getCartPaymentMethodSelected());
			}
		} else if (currentActivity instanceof SplitPaymentActivity) {
			// present card payment screen if any card amount is due, otherwise go to the cash screen
			if (txn.isSplitPaymentTransaction() || txn.isCardOnlyTransaction()) {
				BaseActivity.startTransactionActivity(currentActivity, PaymentFormActivity.class, txn);
			} else if (txn.isCashOnlyTransaction()) {
				BaseActivity.startTransactionActivity(currentActivity, CashPaymentActivity.class, txn);
			} else {
				// This is reached when both the cash and card amounts are zero. The user stays on
				// this screen and sees a toast.
				Utils.Log(this, "Error in continueClicked(): transaction is neither split, cash or card. Transaction = " + txn);
				Utils.ToastMakeText(currentActivity, R.string.splitpaymentactivity_error_unknown_transaction_type);
			}
		} else if (currentActivity instanceof CashPaymentActivity) {
			// Cash payments skip ConfirmActivity and go straight to receipt input.
			BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, txn);
		} else if (currentActivity instanceof SwipeActivity || currentActivity instanceof PaymentFormActivity) {
			// txn done, pass to next screen (confirm)
			Intent intent = new Intent(currentActivity, ConfirmActivity.class);
			intent.putExtra("com.telrevik.extra.TRANSACTION", txn);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Don't allow user to navigate back to this screen
			currentActivity.startActivity(intent);
			currentActivity.finish();
		} else if (currentActivity instanceof ConfirmActivity) {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, txn);
		} else if (currentActivity instanceof ReceiptInputActivity) {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptActivity.class, txn);
		} else {
			throw new RuntimeException("couldn't launch next activity, unknown current activity: " + currentActivity);
		}
	}

	/**
	 * Determines appropriate next activity in invoice payment workflow and launches it.
	 * 
	 * @param currentActivity The current active activity in the workflow
	 */
	private void launchNextInvoicePaymentActivity(Activity currentActivity, Transaction txn) {
		if (currentActivity instanceof InvoiceDetailActivity) {
			// Returns to the calling screen, where the payment is started.
			currentActivity.finish(); // no new activity is launched from InvoiceDetailActivity
		} else if (currentActivity instanceof SwipeActivity || currentActivity instanceof PaymentFormActivity) {
			// Invoice receipts are not emailed from the app. Invoice payments also skip confirm
			// and receipt input.
			txn.setShouldSendEmailReceiptFromApp(false);
			
			// From any other screen this flow does nothing, without throwing.
			BaseActivity.startTransactionActivity(currentActivity, ReceiptActivity.class, txn);
		}		
	}

	@Override
	public void switchToManualPayment(Activity currentActivity, Transaction transaction) {
		// Always throws, so callers must not offer manual entry when this controller is in use.
		throw new RuntimeException("Manual payments not permitted with Paycom");
	}
	
	@Override
	public void switchToReaderPayment(Activity currentActivity, Transaction transaction) {
		// The current activity is not finished, so Back returns to it.
		BaseActivity.startTransactionActivity(currentActivity, SwipeActivity.class, transaction);
	}
}
