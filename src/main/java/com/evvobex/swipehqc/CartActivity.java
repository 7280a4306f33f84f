/*
 * Shows the shared cart with an editable discount and a running total, and turns it into a cart
 * Transaction when Pay Now is pressed. Discount edits, toggle changes and cart changes all go
 * through updateTotal, which writes the discount back into the cart and redraws the total. When
 * tax is enabled and a tax region is selected, payment waits for the calculate charge API. Its
 * onSuccess callback parses the charge data into the sale before the payment method screen opens.
 * Otherwise that screen opens at once.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.adapter.CartAdapter;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;

import org.json.JSONObject;

public class CartActivity extends SwipeSecureFragmentActivityBase implements
		Cart.OnCartContentsChangedListener, SwipeAPIFragment.SwipeAPIFragmentListener {
	/**
	 * Tag sent with the calculate charge request; the SwipeAPIFragmentListener callbacks receive
	 * it back.
	 */
	public static final String CALCULATE_CHARGE_TAG = "calculate_charge";

	/**
	 * Merchant and cart both come from the application object, so the cart and its discount are
	 * shared with other screens rather than owned by this activity.
	 */
	private Merchant merchant;

	private Button mPayNowButton;
	private TextView mTotalText;
	private ListView mListView;
	private EditText mDiscountAmountEditText;
	private TextView mDiscountSymbolRight;
	private TextView mDiscountSymbolLeft;
	private TextView mTaxExclusiveText;
	private ToggleButton mPercentDiscountButton;
	private ToggleButton mCurrencyDiscountButton;

	private CartAdapter mCartAdapter;
	/**
	 * Chooses which side of the field the currency symbol sits on in amount mode; it is only read,
	 * in setPercentageDiscountType.
	 */
	private boolean mPrefixCurrencyMode = true;
	/**
	 * True when the discount field holds a percentage of the cart total rather than a currency
	 * amount; getDiscountAsCurrency reads it on every recalculation.
	 */
	private boolean mUsePercentageDiscount = false;

	private String mCurrencySymbol;

	private Cart mCart;

	/**
	 * The sale built by payNowButtonClicked; it is null until Pay Now passes the total check.
	 */
	private Transaction mTransaction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the global processing flag whenever the cart screen is created.
		BaseActivity.setProcessingTransaction(false);

		MyApplication app = (MyApplication) getApplicationContext();
		merchant = app.getMerchant();
		mCart = app.getCart();
		// A sale waiting for the calculate charge API outlives a rotation, so onSuccess still has it.
		if (savedInstanceState != null) {
			mTransaction = (Transaction) savedInstanceState.getSerializable("com.telrevik.extra.TRANSACTION");
		}

		initUI();
	}

	private void initUI() {
		// Window features must be requested before setContentView, so this call and the fullscreen
		// flag come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.cart);
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.hold);

		// The progress indicator starts hidden and is shown only while a calculate charge request
		// is pending.
		setSupportProgressBarIndeterminateVisibility(false);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.cartactivity_title);

		Utils.setLogoAsActionBarIcon(this, actionBar);

		mPayNowButton = (Button) findViewById(R.id.payNowButton);
		mTotalText = (TextView) findViewById(R.id.cartTotalText);
		mListView = (ListView) findViewById(android.R.id.list);
		mDiscountAmountEditText = (EditText) findViewById(R.id.discountAmountEditText);
		mDiscountSymbolLeft = (TextView) findViewById(R.id.discountSymbolLeft);
		mDiscountSymbolRight = (TextView) findViewById(R.id.discountSymbolRight);
		mTaxExclusiveText = (TextView) findViewById(R.id.taxExclusiveText);
		mCurrencySymbol = merchant.getDefaultCurrencyObject().getSymbol();
		mPercentDiscountButton = (ToggleButton) findViewById(R.id.percentDiscountButton);
		mCurrencyDiscountButton = (ToggleButton) findViewById(R.id.currencyDiscountButton);
		// The two toggles act as one radio pair: each listener maps its own checked state to a
		// discount type, and setPercentageDiscountType keeps the other toggle in step.
		mPercentDiscountButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setPercentageDiscountType(isChecked);
					}
				});
		mCurrencyDiscountButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setPercentageDiscountType(!isChecked);
					}
				});

		mCartAdapter = new CartAdapter(this, mCart, merchant);
		mListView.setAdapter(mCartAdapter);

		// With an inactive account the button gets no click listener and stays disabled, and
		// updateTotal also requires an active account, so later refreshes cannot enable it.
		if (merchant.isAccountActive()) {
			mPayNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					payNowButtonClicked();
				}
			});
		} else {
			mPayNowButton.setEnabled(false);
		}

		// Only afterTextChanged does work: once the text has changed, the total is recomputed from
		// the new discount.
		TextWatcher updateTotalCallback = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				updateTotal();
			}
		};
		mDiscountAmountEditText.addTextChangedListener(updateTotalCallback);

		// The tax-exclusive note is shown only when a tax region is selected.
		if (NewTransactionActivity.getSelectedTaxRegion(this) != null) {
			mTaxExclusiveText.setVisibility(View.VISIBLE);
		} else {
			mTaxExclusiveText.setVisibility(View.GONE);
		}

		// updateTotal runs first in the default currency mode; the next call only syncs the
		// toggles and symbols, because mUsePercentageDiscount is already false and no second
		// recalculation happens.
		updateTotal();
		setPercentageDiscountType(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu_standard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_help:
			Utils.launchHelp(this);
			break;

		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}

		// Every item is reported as handled, including ids not matched above.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the cart has been emptied, close this activity
		if (mCart.isEmpty()) {
			finish();
			return;
		}

		// The listener lives only between onResume and onPause, so cart changes update the total
		// only while this screen is in front; updateTotal then catches up on changes made while
		// paused.
		mCart.addListener(this);
		updateTotal();
	}

	@Override
	public void onPause() {
		super.onPause();

		mCart.removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null is stored when no sale has been built yet, and comes back as null in onCreate.
		outState.putSerializable("com.telrevik.extra.TRANSACTION", mTransaction);
	}

	/**
	 * setChecked fires the toggles' listeners, which call back into this method; the isChecked
	 * guards make each nested call find the toggles already in the wanted state, so the recursion
	 * stops once both match, and the innermost call flips mUsePercentageDiscount so outer calls
	 * skip the recalculation.
	 */
	private void setPercentageDiscountType(boolean usePercentage) {
		if (usePercentage) {
			if (!mPercentDiscountButton.isChecked()) {
				mPercentDiscountButton.setChecked(true);
			}
			if (mCurrencyDiscountButton.isChecked()) {
				mCurrencyDiscountButton.setChecked(false);
			}
		} else {
			if (mPercentDiscountButton.isChecked()) {
				mPercentDiscountButton.setChecked(false);
			}
			if (!mCurrencyDiscountButton.isChecked()) {
				mCurrencyDiscountButton.setChecked(true);
			}
		}

		// Recalculates only on a real change of type; for example, switching to percent with 10 in
		// the field turns a 10.00 currency discount into 10% of the cart total.
		if (mUsePercentageDiscount != usePercentage) {
			mUsePercentageDiscount = usePercentage;
			updateTotal();
		}

		if (usePercentage) {
			mDiscountSymbolLeft.setVisibility(View.INVISIBLE);
			mDiscountSymbolRight.setVisibility(View.VISIBLE);
			mDiscountSymbolRight.setText("%");
		} else {
			if (mPrefixCurrencyMode) {
				mDiscountSymbolLeft.setVisibility(View.VISIBLE);
				mDiscountSymbolLeft.setText(mCurrencySymbol);
				mDiscountSymbolRight.setVisibility(View.INVISIBLE);
			} else {
				mDiscountSymbolRight.setVisibility(View.VISIBLE);
				mDiscountSymbolRight.setText(mCurrencySymbol);
			}
		}
	}

	/**
	 * In percent mode the value is a share of the undiscounted total: 15 with a 40.00 cart gives
	 * 15 / 100.0 = 0.15, then 40.00 × 0.15 = 6.0000. Dividing by 100 always yields a terminating
	 * decimal, so the exact BigDecimal.divide cannot throw here.
	 */
	private BigDecimal getDiscountAsCurrency() {
		String discountStr = mDiscountAmountEditText.getText().toString();
		BigDecimal discountValue = Utils.stringToDecimal(discountStr);
		if (mUsePercentageDiscount) { // Stored as a percentage so convert to $
			BigDecimal cartTotal = mCart.getTotalCost(
					merchant.getDefaultCurrencyObject(), merchant);
			BigDecimal scale = discountValue.divide(new BigDecimal("100.0"));
			discountValue = cartTotal.multiply(scale);
		}
		return discountValue;
	}

	/**
	 * Rejects a discounted total of zero or below, such as a 20.00 discount on a 20.00 cart, by
	 * showing a hint at the discount field and focusing it. Otherwise it builds a CART Transaction
	 * with the products, currency, discount, pre-discount amount and discounted total.
	 */
	private void payNowButtonClicked() {
		/* Check order total */
		BigDecimal total = mCart.getTotalCost(
				merchant.getDefaultCurrencyObject(), merchant);
		BigDecimal totalInclDiscount = mCart.getTotalCostIncludingDiscount(
				merchant.getDefaultCurrencyObject(), merchant);
		if (Utils.isLessThanZero(totalInclDiscount)
				|| Utils.isEqualToZero(totalInclDiscount)) {
			Utils.showMessageInfo(CartActivity.this, mDiscountAmountEditText,
					R.string.newtransactionactivity_use_smaller_discount,
					Color.BLACK);
			mDiscountAmountEditText.requestFocus();
			return;
		}

		/* Fill in details of transaction object */
		mTransaction = new Transaction();
		mTransaction.setTransactionType(Transaction.TRANSACTION_TYPE.CART);
		mTransaction.setCartContents(mCart.getProductsInCart());
		mTransaction.setCurrency(merchant.getDefaultCurrency());
		mTransaction.setDiscount(mCart.getDiscount());
		mTransaction.setAmount(total);
		mTransaction.setTotal(totalInclDiscount);

		// Tax is fetched from the server only when the merchant has tax enabled and a region is
		// chosen; the result arrives in onSuccess, which then opens the next screen.
		if (merchant.isTaxEnabled()
				&& NewTransactionActivity.getSelectedTaxRegion(this) != null) {
			mTransaction.setTaxRegion(NewTransactionActivity
					.getSelectedTaxRegion(this));

			// A false return means the request was not sent: the spinner stays hidden, a server
			// error toast is shown and the user stays on the cart.
			if (SwipeAPIHelpers.callCalculateChargeAPI(this, CALCULATE_CHARGE_TAG, mTransaction)) {
				setSupportProgressBarIndeterminateVisibility(true);
			} else {
				Utils.Log(this, "Error: calculate charge api call failed - no data connection or already running");
				Utils.ToastMakeText(this, R.string.servererror);
			}
		} else {
			launchNextActivity();
		}
	}

	/**
	 * Both the untaxed path and the post-tax path end here, handing mTransaction to the payment
	 * method selection screen.
	 */
	private void launchNextActivity() {
		BaseActivity.startTransactionActivity(this, PaymentMethodSelectionActivity.class,
				mTransaction, false);
	}

	@Override
	public void onChange(Cart cart) {
		updateTotal();
	}

	/**
	 * The discount is written into the shared cart before the discounted total is read, so the
	 * displayed total, the cart's stored discount and a later Pay Now all use the same figure.
	 */
	private void updateTotal() {
		mCart.setDiscount(getDiscountAsCurrency());
		BigDecimal totalAfterDiscount = mCart.getTotalCostIncludingDiscount(
				merchant.getDefaultCurrencyObject(), merchant);

		String symbol = merchant.getDefaultCurrencyObject().getSymbol();
		String value = Utils.currencyFormat(totalAfterDiscount);
		mTotalText.setText(getString(R.string.cartactivity_total, symbol, value));

		// Disabled for an inactive account or an empty cart.
		mPayNowButton.setEnabled(merchant.isAccountActive() && !mCart.isEmpty());
	}

	@Override
	public void onComplete(String tag) {
		// Hides the spinner; onError and onSuccess do not change it.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onError(String tag, int responseCode, String errorMessage) {
		Utils.Log(this, "onError() called with msg = " + errorMessage);
		// The user stays on the cart with the unfinished sale and can press Pay Now again.
		Utils.ToastMakeText(this, errorMessage);
	}

	@Override
	public void onSuccess(String tag, JSONObject data) {
		Utils.Log(this, "onSuccess() called with data = " + data);

		// mTransaction is always set by payNowButtonClicked before the call and kept across a
		// rotation, so the parsed charge data has a target.
		SwipeAPIHelpers.parseCalculateChargeData(data, mTransaction);
		Utils.Log(this, "data parsed, mTransaction now = " + mTransaction);
		// The payment screen opens only after the charge data has been parsed into the sale.
		launchNextActivity();
	}
}
