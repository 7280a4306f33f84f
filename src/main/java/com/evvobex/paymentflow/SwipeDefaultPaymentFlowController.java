/*
 * Moves a payment through its screens: given the activity or fragment that just finished and the
 * transaction's type, it starts the next activity or shows the next fragment. The activity flow
 * covers ADHOC, CART and INVOICE, while the fragment flow covers ADHOC only. Both flows pick
 * reader or manual entry with the same rule, built from the transaction's override, the merchant
 * held by MyApplication and the default-payment-method preference. When a reader or manual payment
 * completes, the code sets whether the app sends the email receipt and then moves to the receipt
 * screen.
 */
package com.evvobex.paymentflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.swipehqc.BaseActivity;
import com.evvobex.swipehqc.CashPaymentActivity;
import com.evvobex.swipehqc.CashPaymentFragment;
import com.evvobex.swipehqc.ConfirmActivity;
import com.evvobex.swipehqc.ConfirmFragment;
import com.evvobex.swipehqc.InvoiceDetailActivity;
import com.evvobex.swipehqc.MyApplication;
import com.evvobex.swipehqc.NewTransactionActivity;
import com.evvobex.swipehqc.NewTransactionFragment;
import com.evvobex.swipehqc.PaymentFormActivity;
import com.evvobex.swipehqc.PaymentFormFragment;
import com.evvobex.swipehqc.PaymentMethodSelectionActivity;
import com.evvobex.swipehqc.ReceiptActivity;
import com.evvobex.swipehqc.ReceiptFragment;
import com.evvobex.swipehqc.ReceiptInputActivity;
import com.evvobex.swipehqc.ReceiptInputFragment;
import com.evvobex.swipehqc.SplitPaymentActivity;
import com.evvobex.swipehqc.SwipeActivity;
import com.evvobex.swipehqc.SwipeFragment;

/**
 * Decides the next screen from the current screen and the transaction type. Every step passes the
 * same Transaction along, under the "com.telrevik.extra.TRANSACTION" key for both intents and
 * fragment arguments.
 */
public class SwipeDefaultPaymentFlowController implements IPaymentFlowController {

	/**
	 * Log tag for the payment-launch helpers and the default-method check, including the static
	 * ones that have no instance to log with.
	 */
	public static String TAG = "SwipeDefaultPaymentFlowController";
	
	
	@Override
	public void launchNextActivity(Activity currentActivity, Transaction transaction) {
		
		Utils.Log(currentActivity, "Stub: Swipe launchNextActivity called");
		
		// Unsupported types are only logged, so no new screen starts and the user stays on the
		// current activity.
		switch(transaction.getTransactionType()) {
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
			Utils.Log(this, "Error: unknown/unsupported txn type " + 
					transaction.getTransactionType());
		}
	
	}

	@Override
	public void launchNextFragment(SherlockFragment currentFragment, IPaymentFragmentHost fragmentHost, Transaction transaction) {
		
		// Only ADHOC has a fragment flow; any other type is logged and nothing is shown.
		switch(transaction.getTransactionType()) {
		case ADHOC:
			launchNextAdhocPaymentFragment(currentFragment, fragmentHost, transaction);
			break;
		default:
			Utils.Log(this, "Error: unknown/unsupported txn type " + 
					transaction.getTransactionType());
		}
		
	}

	/**
	 * Order is NewTransaction, then Confirm (the signature step, only if shown initially), then
	 * ReceiptInput, then Swipe, PaymentForm or CashPayment, then Receipt.
	 */
	private void launchNextAdhocPaymentFragment(SherlockFragment currentFragment, IPaymentFragmentHost fragmentHost, Transaction transaction) {
		
		if (currentFragment instanceof NewTransactionFragment) {
			// As in the activity flow, the signature screen comes first when the reader is the default.
			if (Utils.shouldShowSignatureScreenInitially(currentFragment.getActivity())) {
				showTransactionFragment(fragmentHost, new ConfirmFragment(), transaction);
			}
			else {
				showTransactionFragment(fragmentHost, new ReceiptInputFragment(), transaction);
			}
		}
		else if (currentFragment instanceof ConfirmFragment) {
			showTransactionFragment(fragmentHost, new ReceiptInputFragment(), transaction);
		}
		else if (currentFragment instanceof ReceiptInputFragment) {
			showPaymentFragment(currentFragment, fragmentHost, transaction);
		}
		else if (currentFragment instanceof SwipeFragment ||
				currentFragment instanceof PaymentFormFragment) {
			handleTransactionDone(fragmentHost, transaction);
		}
		else {
			// Any fragment type not matched above ends here with an exception instead of leaving
			// the host unchanged.
			throw new RuntimeException("couldn't launch next fragment, unknown current fragment: " + currentFragment);
		}
		
	}

	/**
	 * Arguments are attached before showFragment because Android does not allow a fragment's
	 * arguments to be set once it is added to its manager.
	 */
	private void showTransactionFragment(IPaymentFragmentHost fragmentHost, SherlockFragment nextFragment, Transaction transaction) {
		Bundle args = new Bundle();
		args.putSerializable("com.telrevik.extra.TRANSACTION", transaction);
		nextFragment.setArguments(args);

		// show next fragment
		fragmentHost.showFragment(nextFragment);
	}

	/**
	 * Same order as the fragment flow, except that signature and receipt-input activities stay on
	 * the back stack while the next one starts.
	 */
	private void launchNextAdhocPaymentActivity(Activity currentActivity, Transaction transaction) {

		if (currentActivity instanceof NewTransactionActivity) {
			handleNewTransactionActivityDone(currentActivity, transaction);
		}
		else if (currentActivity instanceof ConfirmActivity) {
			handleSignatureInputDone(currentActivity, transaction);
		}
		else if (currentActivity instanceof ReceiptInputActivity) {
			launchPaymentActivity(currentActivity, transaction);
			// Finishing receipt input removes it from the back stack, so backing out of the
			// payment screen does not return to it.
			currentActivity.finish();
		}
		else if (currentActivity instanceof SwipeActivity ||
				currentActivity instanceof PaymentFormActivity) {
			handleTransactionDone(currentActivity, transaction);
		}
		else {
			throw new RuntimeException("couldn't launch next activity, unknown current activity: " + currentActivity);
		}
		
	}

	/**
	 * Cart flow starts at payment-method selection: CARD follows the ad hoc path, CASH skips the
	 * signature step, and SPLIT lets the user divide the amount first.
	 */
	private void launchNextCartPaymentActivity(Activity currentActivity,
			Transaction transaction) {

		if (currentActivity instanceof PaymentMethodSelectionActivity) {
			// A switch on an enum throws NullPointerException if no method was selected; values
			// without a case throw the RuntimeException below.
			switch(transaction.getCartPaymentMethodSelected()) {
			case CARD:
				handleNewTransactionActivityDone(currentActivity, transaction);
				break;
			case CASH:
				BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
				break;
			case SPLIT:
				BaseActivity.startTransactionActivity(currentActivity, SplitPaymentActivity.class, transaction);
				break;
			default:
				throw new RuntimeException("Error: unhandled cart payment method: " + transaction.getCartPaymentMethodSelected());
			}
		}
		else if ( currentActivity instanceof SplitPaymentActivity) {
			// Split and card-only both still need a card step, so they reuse the new-transaction
			// path; cash-only skips signature and goes to receipt input.
			if (transaction.isSplitPaymentTransaction() ||
					transaction.isCardOnlyTransaction() ) {

				handleNewTransactionActivityDone(currentActivity, transaction);

			} else if (transaction.isCashOnlyTransaction()) {

				BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);

			} else {
				// The user is warned with a toast and stays on the split screen to choose again.
				Utils.Log(this, "Error in continueClicked(): transaction is neither split, cash or card. Transaction = " + transaction);
				Utils.ToastMakeText(currentActivity, R.string.splitpaymentactivity_error_unknown_transaction_type);
			}
		}
		else if (currentActivity instanceof CashPaymentActivity) {
			// Cash completion goes straight to the receipt, leaving the email-receipt flag as it
			// is and not finishing the cash screen.
			BaseActivity.startTransactionActivity(currentActivity, ReceiptActivity.class, transaction);
		}
		else if (currentActivity instanceof ConfirmActivity) {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
		}
		else if (currentActivity instanceof ReceiptInputActivity) {
			// Cash selection goes to cash entry directly; every other method goes through
			// launchPaymentActivity, which also sends cash-only transactions to cash entry.
			if (transaction.getCartPaymentMethodSelected() == Transaction.CART_PAYMENT_METHOD.CASH) {
				BaseActivity.startTransactionActivity(currentActivity, CashPaymentActivity.class, transaction);
			}
			else {
				launchPaymentActivity(currentActivity, transaction);
				currentActivity.finish();
			}
		}
		else if (currentActivity instanceof SwipeActivity ||
				currentActivity instanceof PaymentFormActivity) {
			handleTransactionDone(currentActivity, transaction);
		}
		else {
			throw new RuntimeException("couldn't launch next activity, unknown current activity: " + currentActivity);
		}
		
	}
	
	/**
	 * Invoices skip the signature and receipt-input steps. Activities other than the ones checked
	 * here cause nothing to happen, with no exception.
	 */
	private void launchNextInvoicePaymentActivity(Activity currentActivity,
			Transaction transaction) {

		if (currentActivity instanceof InvoiceDetailActivity) {
			launchPaymentActivity(currentActivity, transaction);
			currentActivity.finish();
		}
		else if (currentActivity instanceof SwipeActivity ||
				currentActivity instanceof PaymentFormActivity) {
			// Invoice receipts are never emailed by the app, whichever payment method was used.
			transaction.setShouldSendEmailReceiptFromApp(false);
			BaseActivity.startTransactionActivity(currentActivity, ReceiptActivity.class, transaction);
		}
		
	}

	@Override 	
	public void switchToManualPayment(Activity currentActivity, Transaction transaction) {
		// The current activity is not finished, so it stays beneath the form on the back stack.
		BaseActivity.startTransactionActivity(currentActivity, PaymentFormActivity.class, transaction);
	}

	@Override 	
	public void switchToReaderPayment(Activity currentActivity, Transaction transaction) {
		if (transaction.getSignature() == null) { // HACK (don't show signature screen if we already have one)
			BaseActivity.startTransactionActivity(currentActivity, ConfirmActivity.class, transaction);
		}
		else {
			BaseActivity.startTransactionActivity(currentActivity, SwipeActivity.class, transaction);
		}
	}
	
	/**
	 * Shared by the ad hoc start and the cart card and split paths; the signature step is skipped
	 * when Utils.shouldShowSignatureScreenInitially returns false.
	 */
	private void handleNewTransactionActivityDone(Activity currentActivity, Transaction transaction) {
		if (Utils.shouldShowSignatureScreenInitially(currentActivity)) {
			BaseActivity.startTransactionActivity(currentActivity, ConfirmActivity.class, transaction);
		}
		else {
			BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
		}
	}

	private void handleSignatureInputDone(Activity currentActivity,
			Transaction transaction) {
		BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
	}

	private void handleTransactionDone(Activity currentActivity, Transaction transaction) {
		
		// The comparison uses ==, so a null payment method counts as not READER and yields false.
		// Example: READER gives true, and any other value gives false.
		if (transaction.getPaymentMethodUsed() == Transaction.PAYMENT_METHOD.READER) {
			transaction.setShouldSendEmailReceiptFromApp(true);
		}
		else {
			transaction.setShouldSendEmailReceiptFromApp(false);
		}
		
		Intent intent = new Intent(currentActivity, ReceiptActivity.class);
		intent.putExtra("com.telrevik.extra.TRANSACTION", transaction);
		// If a ReceiptActivity is already in the task, the activities above it are cleared rather
		// than stacking a second receipt.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivity(intent);
		
		// Finishing the swipe or form activity keeps the user from backing out of the receipt into
		// a completed payment.
		currentActivity.finish();
	}

	/**
	 * Fragment version of the activity completion above: it applies the same email rule and shows
	 * ReceiptFragment, and leaves any removal of the old fragment to the host.
	 */
	private void handleTransactionDone(IPaymentFragmentHost fragmentHost, Transaction transaction) {
		
		if (transaction.getPaymentMethodUsed() == Transaction.PAYMENT_METHOD.READER) {
			transaction.setShouldSendEmailReceiptFromApp(true);
		}
		else {
			transaction.setShouldSendEmailReceiptFromApp(false);
		}
		
		showTransactionFragment(fragmentHost, new ReceiptFragment(), transaction);
	}

	/**
	 * Cash-only transactions go to cash entry and return at once. Otherwise the reader is used
	 * when the override asks for the default and the default is the reader, when the override is
	 * FORCE_READER, or when the merchant cannot make manual transactions. Example: with
	 * DONT_OVERRIDE_USE_DEFAULT, a preference other than READER_VALUE and a merchant allowed
	 * manual entry, useReader is false and the form opens. With the same override and preference
	 * but a merchant not allowed manual entry, the reader is used anyway.
	 */
	public static void launchPaymentActivity(Activity currentActivity, Transaction transaction) {
	
		Utils.Log(TAG, "launchPaymentActivity() called with txn: " + transaction);
	
		if (transaction.isCashOnlyTransaction()) {
			BaseActivity.startTransactionActivity(currentActivity, CashPaymentActivity.class, transaction);
			return;
		}
		
		// The application context must be a MyApplication or the cast throws ClassCastException.
		MyApplication application = (MyApplication)currentActivity.getApplicationContext();
		Merchant merchant = application.getMerchant();
	
		Transaction.PAYMENT_METHOD_OVERRIDE methodOverride = transaction.getPaymentMethodOverride();
		boolean useReader = (methodOverride == Transaction.PAYMENT_METHOD_OVERRIDE.DONT_OVERRIDE_USE_DEFAULT && shouldUseReaderForPaymentByDefault(currentActivity)) ||
				(methodOverride == Transaction.PAYMENT_METHOD_OVERRIDE.FORCE_READER) ||
				(!merchant.canMakeManualTransactions());
		Utils.Log("Utils", "methodOverride = " + methodOverride + ", useReader = " + useReader);
	
		if (useReader) {
	
			Utils.Log(TAG, "merchant can use reader, starting swipe activity...");
	
			Intent intent = new Intent(currentActivity, SwipeActivity.class); 
			intent.putExtra("com.telrevik.extra.TRANSACTION", transaction);
			currentActivity.startActivity(intent);
	
		} else {
	
			Utils.Log(TAG, "merchant can't use reader, starting payment form activity...");
	
			Intent intent = new Intent(currentActivity, PaymentFormActivity.class); 
			intent.putExtra("com.telrevik.extra.TRANSACTION", transaction);
			currentActivity.startActivity(intent);
		}
	
	}

	/**
	 * Applies the same cash-only and useReader rule as launchPaymentActivity, but shows fragments
	 * through the host instead of starting activities.
	 */
	private void showPaymentFragment(SherlockFragment currentFragment, IPaymentFragmentHost fragmentHost, Transaction transaction) {
		
		Utils.Log(TAG, "launchPaymentActivity() called with txn: " + transaction);
		
		if (transaction.isCashOnlyTransaction()) {
			showTransactionFragment(fragmentHost, new CashPaymentFragment(), transaction);
			return;
		}
		
		MyApplication application = (MyApplication)currentFragment.getActivity().getApplicationContext();
		Merchant merchant = application.getMerchant();

		Transaction.PAYMENT_METHOD_OVERRIDE methodOverride = transaction.getPaymentMethodOverride();
		
		boolean useReader = (methodOverride == Transaction.PAYMENT_METHOD_OVERRIDE.DONT_OVERRIDE_USE_DEFAULT && shouldUseReaderForPaymentByDefault(currentFragment.getActivity())) ||
				(methodOverride == Transaction.PAYMENT_METHOD_OVERRIDE.FORCE_READER) ||
				(!merchant.canMakeManualTransactions());
		Utils.Log("Utils", "methodOverride = " + methodOverride + ", useReader = " + useReader);
		
		if (useReader) {
			
			Utils.Log(TAG, "merchant can use reader, starting swipe activity...");
			
			showTransactionFragment(fragmentHost, new SwipeFragment(), transaction);

		} else {
			
			Utils.Log(TAG, "merchant can't use reader, starting payment form activity...");
			
			showTransactionFragment(fragmentHost, new PaymentFormFragment(), transaction);
		}

	}
	
	/**
	 * Reads the preference as a string, using READER_VALUE when it is unset, so a fresh install
	 * defaults to the reader. The result is true only if that value matches and the merchant's
	 * reader flag is Boolean.TRUE.
	 */
	public static boolean shouldUseReaderForPaymentByDefault(Context context) {
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String READER_VALUE = "0";
		String methodValue = sharedPref.getString("pref_default_payment_method", READER_VALUE);
		
		MyApplication appContext = (MyApplication)context.getApplicationContext();
		// Boolean.TRUE.equals treats a null flag as false, which avoids unboxing a null. Example:
		// a null flag with the preference unset still returns false.
		boolean merchantCanUseReader = Boolean.TRUE.equals(appContext.getMerchant().getCanUseReader());
		
		Utils.Log(TAG, "merchant can use reader = " + merchantCanUseReader + ", methodValue = " + methodValue);
		
		return (merchantCanUseReader && methodValue.equals(READER_VALUE));
		
	}
	
	@Override
	public boolean supportsTipping() {
		// This flow has no tipping step, so it reports false.
		return false;
	}
	
}
