/*
 * Offers the payment method choice for a transaction passed in the launching intent, showing only
 * the card button. Each click handler divides the transaction's tax-inclusive total between cash
 * and card, records the chosen method, and passes the transaction to the merchant's flow
 * controller to launch the next screen.
 */
package com.evvobex.swipehqc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;

public class PaymentMethodSelectionActivity extends BaseActivity implements
		View.OnClickListener {

	private Button mCashButton;
	private Button mSplitButton;
	private Button mCardButton;
	private Transaction mTransaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.setProcessingTransaction(true);
		// The launching intent must carry extras holding the transaction under this key, since
		// getExtras() is dereferenced directly.
		mTransaction = (Transaction) getIntent().getExtras().getSerializable(
				"com.telrevik.extra.TRANSACTION");
		initUI();
	}

	@Override
	protected void initUI() {
		super.initUI();

		setContentView(R.layout.payment_method_selector);

		ConfirmActivity.setTitleFromTransaction(this, mTransaction);
		
		mCashButton = (Button) findViewById(R.id.cashOnlyBtn);
		mSplitButton = (Button) findViewById(R.id.splitPaymentBtn);
		mCardButton = (Button) findViewById(R.id.cardOnlyBtn);
		
		// Hide the cash and split payment options
		mCashButton.setVisibility(View.INVISIBLE);
		// INVISIBLE keeps their space in the layout, and their click listeners are still attached
		// below.
		mSplitButton.setVisibility(View.INVISIBLE);

		mCashButton.setOnClickListener(this);
		mSplitButton.setOnClickListener(this);
		mCardButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cashOnlyBtn:
			cashPaymentClicked();
			break;

		case R.id.splitPaymentBtn:
			splitPaymentClicked();
			break;

		case R.id.cardOnlyBtn:
			cardPaymentClicked();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// The home button closes this screen; every item is reported as handled.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return true;
	}

	private void cashPaymentClicked() {
		// The whole total goes to cash and nothing to card.
		mTransaction.setCashAmount(mTransaction.getTaxInclusiveTotal());
		mTransaction.setCardAmount(BigDecimal.ZERO);
		mTransaction
				.setCartPaymentMethodSelected(Transaction.CART_PAYMENT_METHOD.CASH);
		getMerchant().getPaymentFlowController().launchNextActivity(this,
				mTransaction);
	}

	private void splitPaymentClicked() {
		// SPLIT starts with zero cash and the whole total on card.
		mTransaction.setCashAmount(BigDecimal.ZERO);
		mTransaction
				.setCardAmount(mTransaction.getTaxInclusiveTotal());
		mTransaction
				.setCartPaymentMethodSelected(Transaction.CART_PAYMENT_METHOD.SPLIT);
		getMerchant().getPaymentFlowController().launchNextActivity(this,
				mTransaction);
	}

	private void cardPaymentClicked() {
		// Card pays the whole total, with cash at zero.
		mTransaction.setCashAmount(BigDecimal.ZERO);
		mTransaction
				.setCardAmount(mTransaction.getTaxInclusiveTotal());
		mTransaction
				.setCartPaymentMethodSelected(Transaction.CART_PAYMENT_METHOD.CARD);

		getMerchant().getPaymentFlowController().launchNextActivity(this,
				mTransaction);

	}
}
