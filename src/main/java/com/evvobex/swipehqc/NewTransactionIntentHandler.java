package com.evvobex.swipehqc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * This class handles intents with a data Uri. It stores the Uri, launches the
 * login screen if no transaction is currently being processed, and then
 * this activity finishes.
 */
public class NewTransactionIntentHandler extends
		SherlockFragmentActivity {

	public static final String TAG = "NewTransactionIntentHandler";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        Uri uri = intent.getData();
        // persist the URI across onCreate() and transaction processing cycles
        MyApplication application = (MyApplication) getApplication();
        // The URI is stored on the application so that it outlives this activity, which always
        // finishes at the end of onCreate.
        application.setPendingTransactionUri(uri.toString());
        Utils.Log(this, "Setting pending transaction...");
        // While a transaction is being processed, the URI is only stored and no login screen is
        // started.
        if (!BaseActivity.isProcessingTransaction()) {
        	Intent launchLogin = new Intent(this, LoginActivity.class);
        	launchLogin.setAction(Intent.ACTION_MAIN);
        	launchLogin.addCategory(Intent.CATEGORY_LAUNCHER);
        	startActivity(launchLogin);
        }
        finish();
	}
	
	// throws InvalidSwipeUriException if the amount is missing or the amount is invalid
	public static Transaction buildTransactionFromUri(Context c, Uri uri) throws InvalidSwipeUriException {
		// A link without a path carries no version, which counts as an unknown one.
		String version = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		// check the version is a known value
		if (!version.matches("v1")) {
			Utils.Log(TAG, c.getString(R.string.newtxnintent_warning_unknown_version, version));
		}
		String amount = uri.getQueryParameter("amount");
		String itemDescription = uri.getQueryParameter("description");
		String discountValue = uri.getQueryParameter("discountvalue");
		String discountType = uri.getQueryParameter("discounttype");
		
		if (amount == null) {
			throw new InvalidSwipeUriException(c.getString(R.string.newtxnintent_error_amount_missing));
		}
		
		// Only "percent", in any letter case, selects a percentage; Locale.US keeps the
		// lowercasing independent of the device locale.
		boolean useDiscountPercentage = ((discountType != null) && discountType.toLowerCase(Locale.US).matches("percent"));
		
		BigDecimal amountAsDecimal = Utils.stringToDecimal(amount);
		if (Utils.isLessThanOrEqualToZero(amountAsDecimal)) {
			throw new InvalidSwipeUriException(c.getString(R.string.newtxnintent_error_amount_invalid));
		}
		
		// amount is valid, go ahead and build a transaction object
		Transaction transaction = new Transaction();
		transaction.setTransactionType(Transaction.TRANSACTION_TYPE.ADHOC);
		transaction.setAmount(amountAsDecimal);
		transaction.setItem(itemDescription);
		
		if (discountValue != null) {
			// check that the discountValue is a float
			try {
				// The parsed value is discarded. A non-numeric discountvalue is dropped rather
				// than failing the URI.
				Float.parseFloat(discountValue);
				BigDecimal discountAsCurrency = NewTransactionActivity.
						                           getDiscountAsCurrency(amount, discountValue, useDiscountPercentage);
				transaction.setDiscount(discountAsCurrency);
			} catch (NumberFormatException nfe) {
				// ignore the discount value as it was invalid
				Utils.Log(TAG, c.getString(R.string.newtxnintent_warning_discount_invalid));
			}
		}
		// The URI carries no currency, so the merchant's default is always used.
		transaction.setCurrency(NewTransactionActivity.getInitialCurrency(c).getCode());
		// Example: amount=20, discountvalue=25, discounttype=percent gives a discount of 5.00 and
		// a total of 15.00. A fixed 25 gives -5, and the URI is rejected.
		BigDecimal total = transaction.getAmount();
		if (transaction.getDiscount() != null) {
			total = total.subtract(transaction.getDiscount());
		}
		if (Utils.isLessThanOrEqualToZero(total)) {
			throw new InvalidSwipeUriException(c.getString(R.string.newtransactionactivity_use_smaller_discount));
		}
		transaction.setTotal(total);

		return transaction;
	}
	
	// thrown when an invalid Uri is passed to NewTransactionIntentHandler
	public static class InvalidSwipeUriException extends Exception {
		private static final long serialVersionUID = 348817677040628879L;
		public InvalidSwipeUriException(String errorMessage) {
			super(errorMessage);
		}
	}

}
