/*
 * Fragment form of the cart screen: it shows the shared cart, a discount entered as currency or
 * percent, and a running total, and builds a cart Transaction when Pay Now is pressed. Discount
 * edits, toggle changes and cart changes all go through updateTotal, which stores the discount in
 * the cart and redraws the total. When tax applies, payNowButtonClicked sends a calculate charge
 * request through a Retrofit service, and the answer comes back as an Otto bus event handled by
 * the two @Subscribe methods. That is why the fragment registers on the bus in onResume and
 * unregisters in onPause. The in-progress flag and the pending sale are saved across recreation so
 * the spinner and the tax result survive a rotation.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.squareup.otto.Subscribe;
import com.evvobex.adapter.CartAdapter;
import com.evvobex.common.BusProvider;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPICallFailed;
import com.evvobex.connection.SwipeAPICallSucceeded;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.connection.SwipeResponse;
import com.evvobex.model.Cart;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

public class CartFragment extends SherlockFragment implements
		Cart.OnCartContentsChangedListener {

	/**
	 * Merchant and cart come from the application object; the cart and its discount are shared
	 * with other screens, not owned by this fragment.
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
	 * Only read, in setPercentageDiscountType, to choose which side the currency symbol sits on in
	 * amount mode.
	 */
	private boolean mPrefixCurrencyMode = true;
	/**
	 * True when the discount field holds a percentage of the cart total; getDiscountAsCurrency
	 * reads it on every recalculation.
	 */
	private boolean mUsePercentageDiscount = false;

	private String mCurrencySymbol;

	private Cart mCart;

	/**
	 * Sale built by payNowButtonClicked; the success handler writes the tax amount into it before
	 * the payment screen opens.
	 */
	private Transaction mTransaction;

	/**
	 * Retrofit service created anew on each taxed Pay Now, pointed at the merchant's API URL.
	 */
	private ISwipeAPI mService;

	// This is set to true when an api called is issued, and set to false in
	// handler after response received
	private boolean mAPICallInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);

		BaseActivity.setProcessingTransaction(false);

		MyApplication app = (MyApplication) getActivity()
				.getApplicationContext();
		merchant = app.getMerchant();
		mCart = app.getCart();

		// Restores the in-progress flag under the key onSaveInstanceState writes; onCreateView
		// shows the spinner again when it is true.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("apiCall1InProgress"))
			mAPICallInProgress = savedInstanceState
					.getBoolean("apiCall1InProgress");
		else
			mAPICallInProgress = false;
		// The sale waiting for that call outlives a recreation, so the success handler still has it.
		if (savedInstanceState != null)
			mTransaction = (Transaction) savedInstanceState
					.getSerializable("com.telrevik.extra.TRANSACTION");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All view fields are looked up in this inflated root, so they are valid only after this
		// method has run; the listeners, updateTotal and onResume all depend on that.
		View v = inflater.inflate(R.layout.cart, container, false);

		ActionBar actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.cartactivity_title);

		Utils.setLogoAsActionBarIcon(getActivity(), actionBar);

		((SherlockFragmentActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(false);

		mPayNowButton = (Button) v.findViewById(R.id.payNowButton);
		mTotalText = (TextView) v.findViewById(R.id.cartTotalText);
		mListView = (ListView) v.findViewById(android.R.id.list);
		mDiscountAmountEditText = (EditText) v
				.findViewById(R.id.discountAmountEditText);
		mDiscountSymbolLeft = (TextView) v.findViewById(R.id.discountSymbolLeft);
		mDiscountSymbolRight = (TextView) v
				.findViewById(R.id.discountSymbolRight);
		mTaxExclusiveText = (TextView) v.findViewById(R.id.taxExclusiveText);
		mCurrencySymbol = merchant.getDefaultCurrencyObject().getSymbol();
		mPercentDiscountButton = (ToggleButton) v
				.findViewById(R.id.percentDiscountButton);
		mCurrencyDiscountButton = (ToggleButton) v
				.findViewById(R.id.currencyDiscountButton);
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

		mCartAdapter = new CartAdapter(getActivity(), mCart, merchant);
		mListView.setAdapter(mCartAdapter);

		// With an inactive account the button gets no click listener and stays disabled;
		// updateTotal also requires an active account, so it cannot enable it later.
		if (merchant.isAccountActive()) {
			mPayNowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					payNowButtonClicked();
				}
			});
		} else {
			mPayNowButton.setEnabled(false);
		}

		// Only afterTextChanged does work, recomputing the total from the new discount text.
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

		if (NewTransactionActivity.getSelectedTaxRegion(getActivity()) != null) {
			mTaxExclusiveText.setVisibility(View.VISIBLE);
		} else {
			mTaxExclusiveText.setVisibility(View.GONE);
		}

		updateTotal();
		// Puts the toggles and symbols into currency mode each time the view is built; it
		// recalculates only if the mode was percent before.
		setPercentageDiscountType(false);

		if (mAPICallInProgress)
			showLoadingSpinner(true);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_standard, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops the fragment back stack rather than finishing the activity, and every item is
		// reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Go back one level
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		case R.id.action_help:
			SettingsActivity.supportOptionClicked(getActivity(), merchant);
			break;

		case R.id.action_settings:
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
			break;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The bus is registered before the empty check, so API results are handled even when the
		// cart is empty; only the cart listener depends on the cart having contents.
		BusProvider.getInstance().register(this);

		// Only listen for cart changes while the cart has contents
		if (mCart.isEmpty()) {
			return;
		}

		mCart.addListener(this);
		updateTotal();
	}

	@Override
	public void onPause() {
		super.onPause();

		mCart.removeListener(this);

		// Otto delivers only to registered subscribers, so events posted while this fragment is
		// paused are not handled by it.
		BusProvider.getInstance().unregister(this);
	}

	/* Save state variables to be restored after orientation change */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key must match the one onCreate reads to restore the flag.
		outState.putBoolean("apiCall1InProgress", mAPICallInProgress);
		outState.putSerializable("com.telrevik.extra.TRANSACTION", mTransaction);

		super.onSaveInstanceState(outState);
	}

	/**
	 * setChecked fires the toggles' listeners, which call back into this method; the isChecked
	 * guards make nested calls find the toggles already in the wanted state, so the recursion
	 * stops once both match, and only the innermost call recalculates.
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
	 * 0.15, then 6.0000. Division by 100 always terminates, so the exact divide cannot throw.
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
	 * showing a hint at the discount field. Otherwise it builds a CART Transaction with the
	 * products, currency, discount, pre-discount amount and discounted total.
	 */
	private void payNowButtonClicked() {
		Utils.Log(this.getClass().getSimpleName(), "payNowButtonClicked()");

		/* Check order total */
		BigDecimal total = mCart.getTotalCost(
				merchant.getDefaultCurrencyObject(), merchant);
		BigDecimal totalInclDiscount = mCart.getTotalCostIncludingDiscount(
				merchant.getDefaultCurrencyObject(), merchant);
		if (Utils.isLessThanZero(totalInclDiscount)
				|| Utils.isEqualToZero(totalInclDiscount)) {
			Utils.showMessageInfo(getActivity(), mDiscountAmountEditText,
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

		// Tax is requested only when the merchant has tax enabled and a region is selected;
		// otherwise the payment screen opens immediately.
		if (merchant.isTaxEnabled()
				&& NewTransactionFragment.getSelectedTaxRegion(getActivity()) != null) {
			mTransaction.setTaxRegion(NewTransactionFragment
					.getSelectedTaxRegion(getActivity()));

			/* Request tax amount for this transaction from server */
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(merchant.getApiUrl())
					.setLogLevel(RestAdapter.LogLevel.FULL)
					.setLog(new AndroidLog("RETROFIT")).build();
			mService = restAdapter.create(ISwipeAPI.class);
			// The flag and spinner are set before the call, and either bus handler clears them;
			// the call returns nothing here, so its outcome is known only from those events.
			mAPICallInProgress = true;
			showLoadingSpinner(true);
			SwipeAPIHelpers.callCalculateChargeAPI(mService, merchant, mTransaction);
		} else {
			launchNextActivity();
		}
	}

	/**
	 * Both the untaxed path and the post-tax path end here, handing mTransaction to the payment
	 * method selection screen.
	 */
	private void launchNextActivity() {
		BaseActivity.startTransactionActivity(getActivity(),
				PaymentMethodSelectionActivity.class, mTransaction, false);
	}

	@Override
	public void onChange(Cart cart) {
		updateTotal();
	}

	/**
	 * Casts the host activity, so this fragment must be hosted by a SherlockFragmentActivity, as
	 * onCreateView also assumes.
	 */
	private void showLoadingSpinner(boolean flag) {
		((SherlockFragmentActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(flag);
	}

	/**
	 * The discount is written into the shared cart before the discounted total is read, so the
	 * displayed total and a later Pay Now use the same figure.
	 */
	private void updateTotal() {
		mCart.setDiscount(getDiscountAsCurrency());
		BigDecimal totalAfterDiscount = mCart.getTotalCostIncludingDiscount(
				merchant.getDefaultCurrencyObject(), merchant);

		String symbol = merchant.getDefaultCurrencyObject().getSymbol();
		String value = Utils.currencyFormat(totalAfterDiscount);
		mTotalText
				.setText(getString(R.string.cartactivity_total, symbol, value));

		// Disabled for an inactive account or an empty cart.
		mPayNowButton.setEnabled(merchant.isAccountActive() && !mCart.isEmpty());
	}

	@Subscribe
	public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
		// Check response URL to identify this callback
		if (event.response.getUrl().contains("calculateCartCharge")) {
			// The URL filter picks out the calculate charge response; other success events leave
			// the flag and spinner untouched.
			mAPICallInProgress = false;
			showLoadingSpinner(false);

			Utils.ToastMakeText(getActivity(), "calculate charge success");

			// calculateCartCharge is typed to a Map, so the breakdown is read from it by key.
			SwipeResponse<Map<String, Object>> swipeResponse = event.swipeResponse;

			// A delivered response can still carry a non-200 response_code or no data; then the
			// server's message is shown and the user stays on the cart.
			if (swipeResponse.response_code == 200 && swipeResponse.data != null) {
				Map<String, Object> taxBreakdown = (Map<String, Object>) swipeResponse.data.get("tax_breakdown");

				// String.valueOf lets the total arrive as any number or string: a Double 2.5
				// becomes "2.5" and then BigDecimal 2.5. With no tax_breakdown or no total, the
				// sale proceeds with its tax amount unset.
				if (taxBreakdown != null && taxBreakdown.get("total") != null) {
					mTransaction.setTaxAmount(new BigDecimal(
							String.valueOf(taxBreakdown.get("total"))));
				}
				launchNextActivity();
			} else {
				showErrorMessage(swipeResponse.message);
			}
		}
	}

	@Subscribe
	public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
		// There is no URL check here, so any failed call clears the flag and hides the spinner,
		// and the event's toString is shown as a toast.
		mAPICallInProgress = false;
		showLoadingSpinner(false);

		Utils.ToastMakeText(getActivity(), event.toString());
	}

	private void showErrorMessage(String message) {
		Utils.ToastMakeText(getActivity(), message);
	}
}
