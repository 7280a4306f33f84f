/*
 * Collects an ad hoc sale's item name, amount and optional discount, shows a live total, and hands
 * a finished Transaction to the merchant's payment flow. Text watchers on the amount and discount
 * fields call updateTotal, which subtracts getDiscountAsCurrency from the amount. Two toggle
 * buttons switch the discount between a percentage and a currency value, and setCurrency fills
 * every symbol label. The continue action runs proceedClicked, which checks the amount and the
 * shown total, then either starts the calculate charge API when tax applies or launches the next
 * screen at once. The API fragment reports back through onSuccess, onError and onComplete, and
 * mTransaction carries the sale from proceedClicked to onSuccess.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Currency;
import com.evvobex.model.Merchant;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;

import org.json.JSONObject;

public class NewTransactionActivity extends BaseActivity implements SwipeAPIFragment.SwipeAPIFragmentListener {
   
  /**
   * Constants.
   */
  public static final String CALCULATE_CHARGE_TAG = "calculate_charge";

  /**
   * Views.
   */
  private EditText mNameEditText;
  private EditText mAmountEditText;
  private EditText mDiscountAmountEditText;
  /**
   * Left and right symbol views come in pairs; setPrefixCurrencyMode shows one of each pair and
   * hides the other, so the symbol sits before or after the number.
   */
  private TextView mAmountSymbolLeft;
  private TextView mAmountSymbolRight;
  private TextView mDiscountSymbolLeft;
  private TextView mDiscountSymbolRight;
  private TextView mTotalCurrencyCode;
  private TextView mTotalSymbolLeft;
  private TextView mTotalSymbolRight;
  private TextView mTotalText;
  private TextView mTaxExclusiveText;
  /**
   * The two toggles act as a radio pair, and setPercentageDiscountType keeps exactly one of them
   * checked.
   */
  private ToggleButton mPercentDiscountButton;
  private ToggleButton mCurrencyDiscountButton;

  /**
   * Class variables.
   */
  private Currency mSelectedCurrency;
  /**
   * Cached so setPercentageDiscountType can put the currency symbol back on the discount label
   * after it has shown %.
   */
  private String mCurrencySymbol;
  /**
   * Set by proceedClicked and saved in onSaveInstanceState; null until the user first continues.
   */
  private Transaction mTransaction;
  /**
   * True places currency symbols before amounts; initUI sets it to true.
   */
  private boolean mPrefixCurrencyMode = true;
  /**
   * False means the discount field holds a currency amount; true means a percentage of the amount.
   */
  private boolean mUsePercentageDiscount = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Explicitly set this variable to true to mean we are processing a
    // transaction
    BaseActivity.setProcessingTransaction(true);
    // A sale waiting for the calculate charge API outlives a rotation, so onSuccess still has it.
    if (savedInstanceState != null) {
      mTransaction = (Transaction) savedInstanceState.getSerializable("com.telrevik.extra.TRANSACTION");
    }
    // For an inactive account the activity opens AccountInactiveActivity and finishes without
    // calling initUI, so none of the view fields get bound.
    boolean isActive = getMerchant().isAccountActive();
    if (!isActive) {
      Intent intent = new Intent(this, AccountInactiveActivity.class);
      startActivityForResult(intent, 0);
      finish();
    } else {
      initUI();
    }
  };
  

  @Override
  protected void initUI() {
    // The window feature has to be requested before any content view is set. The spinner is then
    // hidden until an API call starts.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.initUI();
    setContentView(R.layout.new_transaction_form);
    setSupportProgressBarIndeterminateVisibility(false);
    getSupportActionBar().setTitle(R.string.newtransactionactivity_title);

    mNameEditText = (EditText) findViewById(R.id.nameEditText);
    mDiscountAmountEditText = (EditText) findViewById(R.id.discountAmountEditText);
    mAmountEditText = (EditText) findViewById(R.id.amountEditText);
    mAmountSymbolLeft = (TextView) findViewById(R.id.amountSymbolLeft);
    mAmountSymbolRight = (TextView) findViewById(R.id.amountSymbolRight);
    mDiscountSymbolLeft = (TextView) findViewById(R.id.discountSymbolLeft);
    mDiscountSymbolRight = (TextView) findViewById(R.id.discountSymbolRight);
    mTotalCurrencyCode = (TextView) findViewById(R.id.totalCurrencyCode);
    mTotalSymbolLeft = (TextView) findViewById(R.id.totalSymbolLeft);
    mTotalSymbolRight = (TextView) findViewById(R.id.totalSymbolRight);
    mTotalText = (TextView) findViewById(R.id.totalAmountText);
    mTaxExclusiveText = (TextView) findViewById(R.id.taxExclusiveText);
    mPercentDiscountButton = (ToggleButton) findViewById(R.id.percentDiscountButton);
    mCurrencyDiscountButton = (ToggleButton) findViewById(R.id.currencyDiscountButton);

    // Either toggle routes through setPercentageDiscountType, which then sets the other toggle.
    // Those setChecked calls re-enter these listeners, but the isChecked guards stop the loop.
    // Unchecking one toggle selects the other.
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
    
    // One watcher serves both fields, and only afterTextChanged acts, recomputing the total after
    // every edit.
    TextWatcher updateTotalCallback = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
      }
      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
      }
      @Override
      public void afterTextChanged(Editable arg0) {
        updateTotal();
      }
    };
    mAmountEditText.addTextChangedListener(updateTotalCallback);
    mDiscountAmountEditText.addTextChangedListener(updateTotalCallback);
    
    // Prefix mode is set first because setPercentageDiscountType reads mPrefixCurrencyMode to pick
    // the discount label's side.
    setPrefixCurrencyMode(true);
    setPercentageDiscountType(false);
    updateTotal();
    // Writes the merchant's default currency symbol into all symbol labels and the toggle text,
    // and its code beside the total.
    setCurrency(getInitialCurrency(this));
    
    // The tax note shows only when getSelectedTaxRegion finds a region, which needs tax enabled
    // for the merchant.
    if(getSelectedTaxRegion(this) != null) {
      mTaxExclusiveText.setVisibility(View.VISIBLE);
    } else {
      mTaxExclusiveText.setVisibility(View.GONE);
    }
    
    // Check if the calculate charge api is running and set progress bar 
    // indeterminate visibility
    if(SwipeAPIFragment.isRunning(this, CALCULATE_CHARGE_TAG)) {
      setSupportProgressBarIndeterminateVisibility(true);
    }
  }
  
  /**
   * The context's application object must be a MyApplication, or the cast fails.
   */
  public static Currency getInitialCurrency(Context context) {
    MyApplication myApplication = (MyApplication) context.getApplicationContext();
    Merchant merchant = myApplication.getMerchant();
    
    return merchant.getDefaultCurrencyObject();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("com.telrevik.extra.TRANSACTION", mTransaction);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getSupportMenuInflater().inflate(R.menu.menu_new_transaction_activity, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item returns true, so the menu event is consumed even for ids not handled here.
    switch(item.getItemId()) {
    case R.id.action_continue:
      proceedClicked();
      break;
    case android.R.id.home:
      confirmExit();
      break;
    }
    return true;
  }

  private BigDecimal getDiscountAsCurrency() {
    return getDiscountAsCurrency(
        mAmountEditText.getText().toString(), 
        mDiscountAmountEditText.getText().toString(), 
        mUsePercentageDiscount);
  }
  
  /**
   * A blank discount gives null, and so does a percentage with a blank amount. A currency discount
   * comes back as parsed. For a percentage, amount 80 and discount 15 give 15 / 100.0 = 0.15, then
   * 80 × 0.15 = 12.00 off.
   */
  public static BigDecimal getDiscountAsCurrency(
      String originalAmount, String discountAmount, boolean usePercentage) {
    BigDecimal returnValue = null;
    if(!TextUtils.isEmpty(discountAmount)) {
      returnValue = Utils.stringToDecimal(discountAmount);
      if(usePercentage) {
        if(TextUtils.isEmpty(originalAmount)) {
          returnValue = null;
        } else {
          BigDecimal originalBigDecimal = Utils.stringToDecimal(originalAmount);
          BigDecimal discountPercent = returnValue.divide(new BigDecimal("100.0"));
          returnValue = originalBigDecimal.multiply(discountPercent);
        }
      }
    }
    return returnValue;
  }

  /**
   * An empty amount hides the total and its labels. Otherwise the total is the amount less the
   * discount, so amount 80 with a 15 percent discount shows 68.00.
   */
  private void updateTotal() {
    // With no connection, a toast warns of it, and the total is recalculated all the same.
    if (!Utils.isInternetConnectionAvailable(this)) {
      Utils.ToastMakeText(this, R.string.nointernetconnection);
    }
    String amountString = mAmountEditText.getText().toString();
    if (amountString.isEmpty()) {
      mTotalText.setVisibility(View.INVISIBLE);
      mTotalCurrencyCode.setVisibility(View.INVISIBLE);
      mTotalSymbolLeft.setVisibility(View.INVISIBLE);
      mTotalSymbolRight.setVisibility(View.INVISIBLE);
    } else {
      mTotalText.setVisibility(View.VISIBLE);
      mTotalCurrencyCode.setVisibility(View.VISIBLE);
      // Reapplying the current prefix mode shows the total's symbol again on the right side after
      // the empty branch hid both.
      setPrefixCurrencyMode(mPrefixCurrencyMode);
      try {
        // If parsing throws NumberFormatException, the catch below leaves the previously shown
        // total as it was.
        BigDecimal runningTotal = Utils.stringToDecimal(amountString);
        
        // Get the discount
        BigDecimal discountValue = getDiscountAsCurrency();
        if (discountValue != null) {
          runningTotal = runningTotal.subtract(discountValue);
        }

        // %.2f rounds a BigDecimal half up, so amount 9.99 with a 50 percent discount gives 9.99 -
        // 4.995 = 4.995, shown as 5.00.
        mTotalText.setText(String.format("%.2f", runningTotal));
      } catch (NumberFormatException e) {
        // Do nothing.
      }
    }
  }

  /**
   * The left discount symbol is left alone in percentage mode, where setPercentageDiscountType
   * keeps it hidden.
   */
  private void setPrefixCurrencyMode(boolean prefixMode) {
    Utils.Log(this, "setPrefix() called with " + prefixMode);
    mPrefixCurrencyMode = prefixMode;
    mAmountSymbolLeft.setVisibility(prefixMode ? View.VISIBLE : View.INVISIBLE);
    mTotalSymbolLeft.setVisibility(prefixMode ? View.VISIBLE : View.INVISIBLE);
    if(!mUsePercentageDiscount) {
      mDiscountSymbolLeft.setVisibility(prefixMode ? View.VISIBLE : View.INVISIBLE);      
    }
    mAmountSymbolRight.setVisibility(prefixMode ? View.INVISIBLE : View.VISIBLE);
    mTotalSymbolRight.setVisibility(!prefixMode ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Syncs both toggles to the chosen type and recomputes the total only when the type really
   * changes. It then shows % on the right, or the currency symbol on the side that prefix mode
   * picks.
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
    
    if(mUsePercentageDiscount != usePercentage) {
      mUsePercentageDiscount = usePercentage;
      updateTotal();
    }
    
    if (usePercentage) {
      mDiscountSymbolLeft.setVisibility(View.INVISIBLE);
      mDiscountSymbolRight.setVisibility(View.VISIBLE);
      mDiscountSymbolRight.setText("%");
    } else if(mPrefixCurrencyMode) {
      mDiscountSymbolLeft.setVisibility(View.VISIBLE);
      mDiscountSymbolLeft.setText(mCurrencySymbol);
      mDiscountSymbolRight.setVisibility(View.INVISIBLE);
    } else {
      mDiscountSymbolRight.setVisibility(View.VISIBLE);
      mDiscountSymbolRight.setText(mCurrencySymbol);
    }
  }

  /**
   * proceedClicked later reads mSelectedCurrency's code for the transaction.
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
    mCurrencyDiscountButton.setText(symbol);
    mCurrencyDiscountButton.setTextOff(symbol);
    mCurrencyDiscountButton.setTextOn(symbol);
    mDiscountSymbolLeft.setText(symbol);
    // In percentage mode the right discount label holds %, so the currency symbol must not
    // overwrite it.
    if(!mPrefixCurrencyMode && !mUsePercentageDiscount) {
      mDiscountSymbolRight.setText(symbol);
    }
  }
  
  @Override
  public void onBackPressed() {
    confirmExit();
  }
  
  @Override
  protected void confirmExit() {
    // With any field filled the base class's confirmExit runs; with all three blank, exit is
    // called directly.
    if(userMadeChanges()) {
      super.confirmExit();
    } else {
      exit();
    }
  }
  
  private boolean userMadeChanges() {
    return !mNameEditText.getText().toString().isEmpty() ||
        !mAmountEditText.getText().toString().isEmpty() ||
        !mDiscountAmountEditText.getText().toString().isEmpty();
  }

  /**
   * Checks, in order, a blank amount, a non-positive amount and a non-positive total (a discount
   * at or above the amount). It focuses the field at fault and stops at the first failure.
   */
  private void proceedClicked() {
    String name = mNameEditText.getText().toString();
    String currency = mSelectedCurrency.getCode();
    String amount = Utils.replaceCommasWithDecimalPoints(mAmountEditText.getText().toString());
    // The total is read back from the shown text, already rounded to two places. Commas become
    // points because the formatted text may use a comma as the decimal mark.
    String total = Utils.replaceCommasWithDecimalPoints(mTotalText.getText().toString());
    BigDecimal discountValue = getDiscountAsCurrency();
    if (amount.isEmpty()) {
      Utils.showMessageInfo(this, mAmountEditText, R.string.newtransactionactivity_enter_amount, Color.BLACK);
      mAmountEditText.requestFocus();
    } else {
      try {
        // new BigDecimal rejects malformed text with NumberFormatException, for the total as well
        // as the amount, and the catch reports it as an invalid amount.
        BigDecimal originalAmountDecimal = new BigDecimal(amount);
        BigDecimal totalDecimal = new BigDecimal(total);
        if (Utils.isLessThanOrEqualToZero(originalAmountDecimal)) {
          Utils.showMessageInfo(this, mAmountEditText,
              R.string.newtransactionactivity_enter_positive_amount, Color.BLACK);
          mAmountEditText.requestFocus();
          return;
        } else if (Utils.isLessThanOrEqualToZero(totalDecimal)) {
          Utils.showMessageInfo(this, mDiscountAmountEditText,
              R.string.newtransactionactivity_use_smaller_discount, Color.BLACK);
          mDiscountAmountEditText.requestFocus();
          return;
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
        Utils.showMessageInfo(this, mAmountEditText,
            R.string.newtransactionactivity_enter_valid_amount, Color.BLACK);
        mAmountEditText.requestFocus();
        return;
      }
      
      mTransaction = new Transaction();
      mTransaction.setTransactionType(Transaction.TRANSACTION_TYPE.ADHOC);
      mTransaction.setItem(name);
      mTransaction.setAmount(Utils.stringToDecimal(amount));
      mTransaction.setCurrency(currency);
      // A zero or missing discount is left off the transaction. The one stored is the amount less
      // the rounded total shown, so the two agree.
      if (discountValue != null && discountValue.compareTo(BigDecimal.ZERO) != 0) {
        mTransaction.setDiscount(Utils.stringToDecimal(amount).subtract(Utils.stringToDecimal(total)));
      }
      mTransaction.setTotal(Utils.stringToDecimal(total));
      // With tax on and a region chosen, the sale goes to the calculate charge API and the flow
      // resumes in onSuccess. Otherwise the next screen opens now.
      if (getMerchant().isTaxEnabled() && getSelectedTaxRegion(this) != null) {
        mTransaction.setTaxRegion(getSelectedTaxRegion(this));
        boolean isStarted = SwipeAPIHelpers.callCalculateChargeAPI(
            this, CALCULATE_CHARGE_TAG, mTransaction);
        // False means the call did not start; the log below gives the causes as no data connection
        // or a call with this tag already running.
        if(isStarted) {
          setSupportProgressBarIndeterminateVisibility(true);
        } else {
          Utils.Log(this, "Error: calculate charge api call failed - no data connection"
              + " or already running");
          Utils.ToastMakeText(this, R.string.servererror);
        }
      } else {
        getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
      }
    }
  }
  
  /**
   * Returns null when tax is off or the stored preference matches the no tax entry value. A
   * missing preference falls back to the merchant's default region. The no tax value is applied as
   * a regular expression through matches.
   */
  public static String getSelectedTaxRegion(Context context) {
    String taxRegionString = null;
    MyApplication myApplication = (MyApplication)context.getApplicationContext();
    Merchant merchant = myApplication.getMerchant();
    if(merchant.isTaxEnabled()) {
      SharedPreferences sharedPreferences =
          PreferenceManager.getDefaultSharedPreferences(context);
      taxRegionString =
          sharedPreferences.getString(
              "pref_tax_region", null);
      if(taxRegionString != null
          && taxRegionString.matches(context.getString(R.string.settings_activity_no_tax_entry_value))) {
        taxRegionString = null;
      } else {
        if(taxRegionString == null) {
          taxRegionString = merchant.getDefaultTaxRegion();
        }
        Utils.Log(context, "in getSelectedTaxRegion(), returning " + taxRegionString);
      }
    }
    return taxRegionString;
  }
  
  /**
   * Picks the first screen after entry from the signature setting alone: ConfirmActivity when the
   * signature screen comes first, else ReceiptInputActivity.
   */
  public static void launchNextActivity(Activity currentActivity, Transaction transaction) {
    if(Utils.shouldShowSignatureScreenInitially(currentActivity)) {
      BaseActivity.startTransactionActivity(currentActivity, ConfirmActivity.class, transaction);
    } else {
      BaseActivity.startTransactionActivity(currentActivity, ReceiptInputActivity.class, transaction);
    }
  }

  @Override
  public void onComplete(String tag) {
    // Hides the spinner that proceedClicked or initUI turned on; the tag is not checked.
    setSupportProgressBarIndeterminateVisibility(false);
  }

  @Override
  public void onError(String tag, int responseCode, String errorMessage) {
    // The fragment's error text is shown as given. Pressing continue again builds a new
    // mTransaction and retries.
    Utils.Log(this, "onError() called with msg = " + errorMessage);
    // Let's at least display an error message
    Utils.ToastMakeText(this, errorMessage);
  }

  @Override
  public void onSuccess(String tag, JSONObject data) {
    Utils.Log(this, "onSuccess() called with data = " + data);
    // Needs the mTransaction built by proceedClicked, kept across a rotation. The parsed charge
    // data is written into it before the flow continues.
    SwipeAPIHelpers.parseCalculateChargeData(data, mTransaction);
    Utils.Log(this, "data parsed, mTransaction now = " + mTransaction);
    getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
  }

}
