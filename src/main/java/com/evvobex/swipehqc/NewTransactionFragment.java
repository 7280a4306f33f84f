package com.evvobex.swipehqc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.squareup.otto.Subscribe;
import com.evvobex.common.BusProvider;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPICallFailed;
import com.evvobex.connection.SwipeAPICallSucceeded;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.connection.SwipeResponse;
import com.evvobex.model.CalculatedChargePOJO;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;
import com.evvobex.paymentflow.IPaymentFragmentHost;

import java.math.BigDecimal;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;

/**
 * Form for an ad hoc transaction: item name, amount and an optional discount, either fixed or a
 * percentage. The Total box shows amount minus discount. Continuing either hands the transaction
 * to the payment flow or first asks the server to calculate tax.
 */
public class NewTransactionFragment extends BaseFragment {
	
	private ISwipeAPI mService;

	private boolean mPrefixCurrencyMode = true;	// true if the currency symbol is on the left side of the amount box
	private boolean mUsePercentageDiscount = false;	// true to use the discount value as a percentage of the amount

	private EditText mNameEditText, mDiscountAmountEditText, mAmountEditText;
	private TextView mAmountSymbolLeft, mAmountSymbolRight,
	mDiscountSymbolLeft, mDiscountSymbolRight,
	mTotalSymbolLeft, mTotalSymbolRight, mTotalCurrencyCode,
	mTotalText, mTaxExclusiveText;
	
	private ToggleButton mPercentDiscountButton, mCurrencyDiscountButton;
	
	private Merchant merchant;

	// Currency and symbol are stored separately because multiple currencies can use the same symbol (eg USD and CAD both using $).
	private String mCurrencySymbol;
	private Currency mSelectedCurrency;
	
	private Transaction mTransaction;
	
	// tracks if we're waiting for the server
	private boolean mAPICallInProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// NewTransactionIntentHandler reads this flag to decide whether an incoming URI should
		// open the login screen.
		BaseActivity.setProcessingTransaction(true);
		MyApplication application = (MyApplication) getActivity().getApplicationContext();
		merchant = application.getMerchant();
		
		// Restores the waiting-for-server flag so that onCreateView can show the spinner again
		// after recreation. The key must match the one written in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("apiCall1InProgress")) {
			mAPICallInProgress = savedInstanceState.getBoolean("apiCall1InProgress");
		}
		else {
			mAPICallInProgress = false;
		}
		// The sale waiting for that call outlives a recreation, so the success handler still has it.
		if (savedInstanceState != null) {
			mTransaction = (Transaction) savedInstanceState.getSerializable("com.telrevik.extra.TRANSACTION");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_transaction_form, container, false);
		
		SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		ActionBar ab = activity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);	// show the 'up' button - in a child activity, system automatically goes up parent chain
		ab.setTitle(R.string.newtransactionactivity_title);

		mNameEditText = ((EditText) v.findViewById(R.id.nameEditText));
		mDiscountAmountEditText = ((EditText) v.findViewById(R.id.discountAmountEditText));
		mAmountEditText = ((EditText) v.findViewById(R.id.amountEditText));

		mAmountSymbolLeft = (TextView) v.findViewById(R.id.amountSymbolLeft);
		mAmountSymbolRight = (TextView) v.findViewById(R.id.amountSymbolRight);
		mDiscountSymbolLeft = (TextView) v.findViewById(R.id.discountSymbolLeft);
		mDiscountSymbolRight = (TextView) v.findViewById(R.id.discountSymbolRight);
		mTotalCurrencyCode = (TextView) v.findViewById(R.id.totalCurrencyCode);
		mTotalSymbolLeft = (TextView) v.findViewById(R.id.totalSymbolLeft);
		mTotalSymbolRight = (TextView) v.findViewById(R.id.totalSymbolRight);
		
		mTotalText = (TextView) v.findViewById(R.id.totalAmountText);
		
		mTaxExclusiveText = (TextView) v.findViewById(R.id.taxExclusiveText);
		
		mPercentDiscountButton = (ToggleButton) v.findViewById(R.id.percentDiscountButton);
		mCurrencyDiscountButton = (ToggleButton) v.findViewById(R.id.currencyDiscountButton);
		
		// keep the percentage and currency discount buttons mutually exclusive
		mPercentDiscountButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPercentageDiscountType(isChecked);
			}
		});
		
		mCurrencyDiscountButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPercentageDiscountType(!isChecked);
			}
		});

		// cause the Total box to update as the other boxes change
		TextWatcher updateTotalCallback = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				updateTotal();
			}
		};

		mAmountEditText.addTextChangedListener(updateTotalCallback);
		mDiscountAmountEditText.addTextChangedListener(updateTotalCallback);
		
		// Prefix mode has to be set before the discount type, because setPercentageDiscountType
		// reads mPrefixCurrencyMode to pick the side for the discount symbol.
		setPrefixCurrencyMode(true);
		// mUsePercentageDiscount already starts false, so this call only syncs the toggle buttons
		// and symbols and does not recompute the total; hence the explicit updateTotal below.
		setPercentageDiscountType(false);
		updateTotal();

		// Fills in every symbol view, including the discount symbol set above before any currency
		// was chosen.
		setCurrency(NewTransactionFragment.getInitialCurrency(getActivity()));
		
		// getSelectedTaxRegion is null when tax is disabled or None is chosen, so the
		// tax-exclusive note appears only when tax will be calculated.
		if (NewTransactionFragment.getSelectedTaxRegion(getActivity()) != null) {
			mTaxExclusiveText.setVisibility(View.VISIBLE);
		}
		else {
			mTaxExclusiveText.setVisibility(View.GONE);
		}
		
		// The spinner was hidden above; show it again only while a server call is still
		// outstanding.
		if (mAPICallInProgress) {
			showLoadingSpinner(true);
		}

		return v;
	}

	// returns the Currency that should be selected initially
	public static Currency getInitialCurrency(Context c) {
		MyApplication application = (MyApplication) c.getApplicationContext();
		Merchant merchant = application.getMerchant();
		return merchant.getDefaultCurrencyObject();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_new_transaction_activity, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_continue:
			proceedClicked();
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Bus events reach this fragment only between onResume and onPause, so a server response
		// that arrives while paused is not handled here.
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}
	
	// returns the discount amount, using a fixed value if specified, and a percentage of the amount if specified
	// returns null if a discount calculated on a percentage is required, but the amount field is empty
	// throws NumberFormatException if amount/discountAmount is present but not a valid decimal string
	private BigDecimal getDiscountAsCurrency() {
		return getDiscountAsCurrency(mAmountEditText.getText().toString(),
				                                  mDiscountAmountEditText.getText().toString(),
				                                  mUsePercentageDiscount);
	}
	
	// returns the discount amount, using a fixed value if specified, and a percentage of amount if specified
	// returns null if a discount calculated on a percentage is required, but the amount field is empty
	// throws NumberFormatException if amount/discountAmount is present but not a valid decimal string
	public static BigDecimal getDiscountAsCurrency(String amount,
			String discountAmount, boolean usePercentageDiscount) {
		BigDecimal discountAsCurrency;
		
		// An empty discount yields null in both modes, and callers treat null as no discount.
		if (TextUtils.isEmpty(discountAmount)) {
			discountAsCurrency = null;
		}
		else {
			discountAsCurrency = Utils.stringToDecimal(discountAmount);
			if (usePercentageDiscount) {
				if (TextUtils.isEmpty(amount)) {
					discountAsCurrency = null;
				}
				else {
					// currency discount = amount * (discountPercentage/100)
					BigDecimal amountAsDecimal = Utils.stringToDecimal(amount);
					// Example: amount "19.99" and 15 percent give 15 / 100.0 = 0.15 and 19.99 ×
					// 0.15 = 2.9985. The result is not rounded.
					BigDecimal discountAsPercent = discountAsCurrency.divide(new BigDecimal("100.0"));
					discountAsCurrency = amountAsDecimal.multiply(discountAsPercent);
				}
			}
		}
		return discountAsCurrency;
	}
	
	/**
	 * Recomputes the Total box from the Amount and Discount fields. It runs on every text change
	 * and whenever the discount type changes.
	 */
	private void updateTotal() {
		// warn if there is no internet; the total box is updated either way
		if (!Utils.isInternetConnectionAvailable(getActivity())) {
			// With no connection, a toast is shown, and the Total box is still recomputed below.
			Utils.ToastMakeText(getActivity(), R.string.nointernetconnection);
		}
		String amount = mAmountEditText.getText().toString();
		
		// An empty amount hides the total together with its code and both of its symbols.
		if (amount.isEmpty()) {
			mTotalText.setVisibility(View.INVISIBLE);
			mTotalCurrencyCode.setVisibility(View.INVISIBLE);
			mTotalSymbolLeft.setVisibility(View.INVISIBLE);
			mTotalSymbolRight.setVisibility(View.INVISIBLE);
		}
		else {
			mTotalText.setVisibility(View.VISIBLE);
			mTotalCurrencyCode.setVisibility(View.VISIBLE);
			// Re-applies symbol visibility, which also shows the total symbol again after the
			// empty-amount branch hid it.
			setPrefixCurrencyMode(mPrefixCurrencyMode);

			BigDecimal total;
			try {
				BigDecimal amountAsDecimal = Utils.stringToDecimal(amount);
				total = amountAsDecimal;
				BigDecimal discountAsCurrency = getDiscountAsCurrency();
	                // A null discount (empty field, or a percentage with no amount) leaves the
	                // total equal to the amount.
	                if (discountAsCurrency != null) {
	                	total = amountAsDecimal.subtract(discountAsCurrency);
	                }
			} catch (NumberFormatException e) {
				// An unparsable amount or discount leaves the previous total text in place.
				return;	// do nothing
			}
			
			// %.2f rounds half up and uses the default locale, so the separator may be a
			// comma; proceedClicked passes this text through replaceCommasWithDecimalPoints
			// before parsing it. Example: 19.99 - 2.9985 = 16.9915 shows as 16.99.
			mTotalText.setText(String.format("%.2f", total));	// limit to exactly 2 decimal places;
		}
	}
	
	// convenience method to enforce mutual exclusion.
	// Total box is as if it were on the other side of the decimal point to the Amount box
	private void setPrefixCurrencyMode(boolean prefixCurrencyMode) {
        Utils.Log(this, "setPrefix() called with " + prefixCurrencyMode);
		mPrefixCurrencyMode = prefixCurrencyMode;
		
		mAmountSymbolLeft.setVisibility(prefixCurrencyMode ? View.VISIBLE : View.INVISIBLE);
		mTotalSymbolLeft.setVisibility(prefixCurrencyMode ? View.VISIBLE : View.INVISIBLE);
		if (!mUsePercentageDiscount) {
			mDiscountSymbolLeft.setVisibility(prefixCurrencyMode ? View.VISIBLE : View.INVISIBLE);
		}
		
		mAmountSymbolRight.setVisibility(prefixCurrencyMode ? View.INVISIBLE : View.VISIBLE);
		mTotalSymbolRight.setVisibility(prefixCurrencyMode ? View.INVISIBLE : View.VISIBLE);
	}
	
	// convenience method to enforce mutual exclusion
	private void setPercentageDiscountType(boolean usePercentage) {
		if (usePercentage) {
			// switch to percentage discount mode
			if (!mPercentDiscountButton.isChecked()) {
				mPercentDiscountButton.setChecked(true);
			}
			if (mCurrencyDiscountButton.isChecked()) {
				mCurrencyDiscountButton.setChecked(false);
			}
		}
		else {	// fixed discount
			if (mPercentDiscountButton.isChecked()) {
				mPercentDiscountButton.setChecked(false);
			}
			if (!mCurrencyDiscountButton.isChecked()) {
				mCurrencyDiscountButton.setChecked(true);
			}
		}
		// if the discount type has changed, update the total immediately
		if (mUsePercentageDiscount != usePercentage) {
			mUsePercentageDiscount = usePercentage;
			updateTotal();
		}
		
		if (usePercentage) {
			mDiscountSymbolLeft.setVisibility(View.INVISIBLE);
			mDiscountSymbolRight.setVisibility(View.VISIBLE);
			mDiscountSymbolRight.setText("%");
		}
		else {	// fixed discount
			if (mPrefixCurrencyMode) {
				mDiscountSymbolLeft.setVisibility(View.VISIBLE);
				mDiscountSymbolLeft.setText(mCurrencySymbol);
				mDiscountSymbolRight.setVisibility(View.INVISIBLE);
			}
			else {
				mDiscountSymbolRight.setVisibility(View.VISIBLE);
				mDiscountSymbolRight.setText(mCurrencySymbol);
			}
		}
	}
	
	/**
	 * The code, not the symbol, is what proceedClicked stores on the transaction.
	 */
	private void setCurrency(Currency currency) {
		mSelectedCurrency = currency;
		setCurrencySymbol(currency.getSymbol());
		mTotalCurrencyCode.setText(currency.getCode());
	}

	private void setCurrencySymbol(String symbol) {
		mCurrencySymbol = symbol;
		
		mAmountSymbolLeft.setText(symbol);
		mAmountSymbolRight.setText(symbol);
		
		mTotalSymbolLeft.setText(symbol);
		mTotalSymbolRight.setText(symbol);
		
		mCurrencyDiscountButton.setTextOff(symbol);
		mCurrencyDiscountButton.setTextOn(symbol);
		// set the text in case the button isn't presently displaying the symbol (ie if a percentage is chosen)
		mCurrencyDiscountButton.setText(symbol);
		
		// update the discount symbol, but only if it's not a percentage discount
		mDiscountSymbolLeft.setText(symbol);
		// In percentage mode the right discount symbol holds "%", so it is overwritten only for a
		// fixed discount shown as a suffix. The left one is hidden in percentage mode and can
		// always take the symbol.
		if (!mPrefixCurrencyMode && !mUsePercentageDiscount) {
			mDiscountSymbolRight.setText(symbol);
		}
	}

	// returns true if the user has entered any details on the form
	private boolean userMadeChanges() {
		// TBD: should test for any change (ie symbols) in addition to entering text
        return (!mNameEditText.getText().toString().isEmpty() || 
        		!mAmountEditText.getText().toString().isEmpty() || 
        		!mDiscountAmountEditText.getText().toString().isEmpty()
        		);
	}
	
	/*
	 * user requested to continue to next step. Must ensure that the details are not blank, a decimal string
	 * constructs transaction object. If it is successfully built, launch the next fragment.
	 */
	private void proceedClicked() {
        String itemDescription = mNameEditText.getText().toString();
        String currencyCode = mSelectedCurrency.getCode();
        String amountString = Utils.replaceCommasWithDecimalPoints(mAmountEditText.getText().toString());
        // The total is read back from the Total box, so it carries the two-decimal rounding from
        // updateTotal, and the discount stored is what the amount loses to it. Example: 19.99 less
        // 15% stores a discount of 3.00 and a total of 16.99.
        String totalString = Utils.replaceCommasWithDecimalPoints(mTotalText.getText().toString());
        BigDecimal discountAsCurrency = getDiscountAsCurrency();

        // if they didn't enter valid info, tell user this and don't proceed
       
       BigDecimal amountAsDecimal, totalAsDecimal;
        
        if (amountString.isEmpty()) {
        	Utils.showMessageInfo(getActivity(), mAmountEditText, R.string.newtransactionactivity_enter_amount, Color.BLACK);
        	mAmountEditText.requestFocus();
        	return;
        }
        else {
        	try {
	            amountAsDecimal = new BigDecimal(amountString);
	            totalAsDecimal = new BigDecimal(totalString);
	        } catch (NumberFormatException nfe) {
	        	nfe.printStackTrace();
	        	Utils.showMessageInfo(getActivity(), mAmountEditText, R.string.newtransactionactivity_enter_valid_amount, Color.BLACK);
	        	mAmountEditText.requestFocus();
	        	return;
	        }
        	// not negative/zero
        	if (Utils.isLessThanOrEqualToZero(amountAsDecimal)) {
            	Utils.showMessageInfo(getActivity(), mAmountEditText, R.string.newtransactionactivity_enter_positive_amount, Color.BLACK);
            	mAmountEditText.requestFocus();
            	return;
            }
        	// A non-positive total means the discount is at least the amount, so focus moves to
        	// the discount field.
        	if (Utils.isLessThanOrEqualToZero(totalAsDecimal)) {
            	Utils.showMessageInfo(getActivity(), mDiscountAmountEditText, R.string.newtransactionactivity_use_smaller_discount, Color.BLACK);
            	mDiscountAmountEditText.requestFocus();
            	return;
            }

        }

        // save the transaction for now because we'll need to do a web request to get the tax amount
    	mTransaction = new Transaction();
    	mTransaction.setTransactionType(Transaction.TRANSACTION_TYPE.ADHOC);
    	mTransaction.setItem(itemDescription);
    	mTransaction.setAmount(Utils.stringToDecimal(amountString));
    	mTransaction.setCurrency(currencyCode);
    	// compareTo ignores scale, so a discount such as 0.00 also counts as zero and is not
    	// stored.
    	if (discountAsCurrency != null && discountAsCurrency.compareTo(BigDecimal.ZERO) != 0) {
    		mTransaction.setDiscount(amountAsDecimal.subtract(totalAsDecimal));
    	}
    	mTransaction.setTotal(Utils.stringToDecimal(totalString));
    	
    	// launch next step, only if tax is disabled
    	if (!merchant.isTaxEnabled() || 
    			(NewTransactionFragment.getSelectedTaxRegion(getActivity()) == null)) {
    		// Tax is none or not enabled on server, launch next step
    		getMerchant().getPaymentFlowController().launchNextFragment(this, (IPaymentFragmentHost) getActivity(), mTransaction);
    	}
    	else {
    		// calculate the tax, store with the transaction
    		mTransaction.setTaxRegion(NewTransactionFragment.getSelectedTaxRegion(getActivity()));
			// The adapter targets the merchant's API URL. The transaction stays in mTransaction
			// until onSwipeAPICallSucceeded adds the tax amount and launches the next step.
			RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(merchant.getApiUrl())
			.setLogLevel(RestAdapter.LogLevel.FULL)
			.setLog(new AndroidLog("RETROFIT"))
			.build();
	    	mService = restAdapter.create(ISwipeAPI.class);
	    	// Set before the call so that a recreation while waiting shows the spinner again.
	    	mAPICallInProgress = true;
	    	showLoadingSpinner(true);
	        SwipeAPIHelpers.callCalculateChargeAPI(mService, merchant, mTransaction);
    	}
	}

	@Subscribe public void onSwipeAPICallSucceeded(SwipeAPICallSucceeded event) {
		// Any SwipeAPICallSucceeded posted on the bus arrives here, so only responses whose URL
		// contains calculateCharge are acted on.
		if (event.response.getUrl().contains("calculateCharge")) {
			mAPICallInProgress = false;
			showLoadingSpinner(false);
			
			Utils.ToastMakeText(getActivity(), "calculate charge success");

			SwipeResponse<CalculatedChargePOJO> swipeResponse = event.swipeResponse;
			// The next step runs only on response code 200 with data. A missing tax breakdown
			// still proceeds and leaves the tax amount unset.
			if (swipeResponse.response_code.intValue() == 200 &&  
					swipeResponse.data != null) {
				CalculatedChargePOJO chargeData = swipeResponse.data;
				if (chargeData.tax_breakdown != null && chargeData.tax_breakdown.total != null) {
					String taxAmountString = chargeData.tax_breakdown.total;
					mTransaction.setTaxAmount(new BigDecimal(taxAmountString));
				}
				getMerchant().getPaymentFlowController().launchNextFragment(this, (IPaymentFragmentHost) getActivity(), mTransaction);
			}
			else {
				// error calculating sales tax, failed to launch next fragment
				showErrorMessage(swipeResponse.message);
			}
		}
	}

	/**
	 * Clears the waiting state for any failed call, not only calculateCharge.
	 */
	@Subscribe public void onSwipeAPICallFailed(SwipeAPICallFailed event) {
		mAPICallInProgress = false;
		showLoadingSpinner(false);
		Utils.ToastMakeText(getActivity(), event.toString());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("apiCall1InProgress", mAPICallInProgress);
		outState.putSerializable("com.telrevik.extra.TRANSACTION", mTransaction);
		super.onSaveInstanceState(outState);
	}

	private void showErrorMessage(String errorString) {
		Utils.ToastMakeText(getActivity(), errorString);
	}

	private void showLoadingSpinner(boolean visible) {
		SherlockFragmentActivity sfa = (SherlockFragmentActivity) getActivity();
		sfa.setSupportProgressBarIndeterminateVisibility(visible);
	}
	
	// return the selected tax region or null. A selection of null means no tax charged.
	public static String getSelectedTaxRegion(Context c) {
		String taxRegion;
		MyApplication application = (MyApplication) c.getApplicationContext();
		Merchant merchant = application.getMerchant();
		// A merchant with tax disabled gets null, whatever the stored preference says.
		if (!merchant.isTaxEnabled()) {
			// merchant has no tax enabled
			taxRegion = null;
		}
		else {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
			taxRegion = sharedPrefs.getString("pref_tax_region", null);
			// matches treats the resource string as a regular expression and requires the whole
			// value to match.
			if (taxRegion != null && taxRegion.matches(c.getString(R.string.settings_activity_no_tax_entry_value))) {
				// if the user selected None in the preferences, the tax region is null
				taxRegion = null;
			} else {
				// An unset preference falls back to the merchant's default region.
				if (taxRegion == null) {
					// use default tax for merchant if it hasn't been set yet
					taxRegion = merchant.getDefaultTaxRegion();
				}
				Utils.Log(c, "in getSelectedTaxRegion(), returning " + taxRegion);
			}
		}
		return taxRegion;
	}
}
