/*
 * Lets the user split a transaction's tax-inclusive total between cash and card, keeping the two
 * amounts adding up to that total. The transaction arrives as a serialized intent extra, and
 * initUI fills the labels and both amount fields. A text watcher on each field then recalculates
 * the other amount on every edit. mUserInitiatedChange is cleared around each programmatic setText
 * so those writes do not re-enter the watchers. The continue action passes the updated transaction
 * to the merchant's payment flow controller.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Transaction;

import java.math.BigDecimal;

public class SplitPaymentActivity extends BaseActivity {
    private TextView mTotalCurrencyCode;
    private TextView mTotalSymbolLeft;
    private TextView mTotalText;
    private EditText mCashAmountEditText;
    private EditText mCardAmountEditText;

    /**
     * Shared by both watchers; each edit writes the cash and card amounts back into it.
     */
    private Transaction mTransaction;
    /**
     * False only while this class rewrites a field itself. The watchers ignore changes made then,
     * which would otherwise bounce edits back and forth between the two fields.
     */
    private boolean mUserInitiatedChange = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        // The key must match the one the launching activity used when it put the transaction into
        // the intent.
        mTransaction = (Transaction) args.getSerializable("com.telrevik.extra.TRANSACTION");

        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.split_payment);

        ConfirmActivity.setTitleFromTransaction(this, mTransaction);

        mCashAmountEditText = (EditText) findViewById(R.id.cashAmountEditText);
        mCardAmountEditText = (EditText) findViewById(R.id.cardAmountEditText);

        mTotalCurrencyCode = (TextView) findViewById(R.id.totalCurrencyCode);
        mTotalSymbolLeft = (TextView) findViewById(R.id.totalSymbolLeft);
        mTotalText = (TextView) findViewById(R.id.totalAmountText);

        String currencySymbol = mTransaction.getCurrencyObject().getSymbol();

        TextView cashAmountSymbol = (TextView) findViewById(R.id.cashAmountSymbolLeft);
        TextView cardAmountSymbol = (TextView) findViewById(R.id.cardAmountSymbolLeft);

        cashAmountSymbol.setText(currencySymbol);
        cardAmountSymbol.setText(currencySymbol);
        mTotalCurrencyCode.setText(mTransaction.getCurrencyObject().getCode());
        mTotalSymbolLeft.setText(currencySymbol);
        mTotalText.setText(Utils.currencyFormat(mTransaction.getTaxInclusiveTotal()));


        Log.d("SplitPaymentActivity", "in SplitPayment.initUI(), mTransaction = " + mTransaction);
        // Both fields are filled before the watchers are attached below, so this initial text does
        // not trigger a recalculation.
        mCashAmountEditText.setText(String.valueOf(mTransaction.getCashAmount()));
        mCardAmountEditText.setText(String.valueOf(mTransaction.getCardAmount()));

        mCashAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                cashValueChanged();
            }
        });

        mCardAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                cardValueChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_new_transaction_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Continue advances the payment flow; the home button goes through confirmExit instead of
        // finishing directly.
        switch (item.getItemId()) {
            case R.id.action_continue:
                continueClicked();
                break;
            case android.R.id.home:
                confirmExit();
                break;
        }
        return true;
    }

    /**
     * Clamps the typed cash amount to the range 0 to total and sets card to the remainder. For
     * example, with a total of 50.00, typing 60 clamps cash to 50.00, rewrites the field and sets
     * card to 0.00, while typing 20 gives card 30.00.
     */
    private void cashValueChanged() {
        if (mUserInitiatedChange) {
            BigDecimal fixedTotal = mTransaction.getTaxInclusiveTotal();

            String valueAsStr = mCashAmountEditText.getText().toString();

            BigDecimal requestedCashAmount = Utils.stringToDecimal(valueAsStr);

            if (requestedCashAmount.compareTo(fixedTotal) > 0) {
                requestedCashAmount = fixedTotal;
                setCashEditText(requestedCashAmount);
            } else if (requestedCashAmount.compareTo(BigDecimal.ZERO) < 0) {
                requestedCashAmount = BigDecimal.ZERO;
                setCashEditText(requestedCashAmount);
            }

            BigDecimal newCardAmount = fixedTotal.subtract(requestedCashAmount);

            // BigDecimal.equals also compares scale, so 30.0 and 30.00 count as different and the
            // card field is rewritten.
            if (!newCardAmount.equals(mTransaction.getCardAmount())) {
                mUserInitiatedChange = false;
                mCardAmountEditText.setText(String.valueOf(newCardAmount));
                mUserInitiatedChange = true;
            }

            // Stored after the fields are updated, so the transaction holds the clamped cash value
            // and the matching card amount.
            mTransaction.setCashAmount(requestedCashAmount);
            mTransaction.setCardAmount(newCardAmount);
        }
    }

    /**
     * Mirrors cashValueChanged with the roles swapped: card is clamped to 0 to total and cash
     * becomes the remainder. For example, a total of 50.00 and a card amount of 12.5 give cash
     * 37.50.
     */
    private void cardValueChanged() {
        if (mUserInitiatedChange) {
            BigDecimal fixedTotal = mTransaction.getTaxInclusiveTotal();

            String valueAsStr = mCardAmountEditText.getText().toString();

            BigDecimal requestedCardAmount = Utils.stringToDecimal(valueAsStr);

            if (requestedCardAmount.compareTo(fixedTotal) > 0) {
                requestedCardAmount = fixedTotal;
                setCardEditText(requestedCardAmount);
            } else if (requestedCardAmount.compareTo(BigDecimal.ZERO) < 0) {
                requestedCardAmount = BigDecimal.ZERO;
                setCardEditText(requestedCardAmount);
            }

            BigDecimal newCashAmount = fixedTotal.subtract(requestedCardAmount);

            if (!newCashAmount.equals(mTransaction.getCashAmount())) {
                mUserInitiatedChange = false;
                mCashAmountEditText.setText(String.valueOf(newCashAmount));
                mUserInitiatedChange = true;
            }

            mTransaction.setCashAmount(newCashAmount);
            mTransaction.setCardAmount(requestedCardAmount);
        }
    }

    /**
     * Rewrites the cash field in currency format with the guard off, so the cash watcher ignores
     * this write instead of running cashValueChanged again.
     */
    private void setCashEditText(BigDecimal newCashAmount) {
        mUserInitiatedChange = false;
        mCashAmountEditText.setText(Utils.currencyFormat(newCashAmount));
        mUserInitiatedChange = true;
    }

    private void setCardEditText(BigDecimal newCardAmount) {
        mUserInitiatedChange = false;
        mCardAmountEditText.setText(Utils.currencyFormat(newCardAmount));
        mUserInitiatedChange = true;
    }

    /**
     * The split chosen on this screen reaches the next step only through mTransaction.
     */
    private void continueClicked() {
        getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
    }
}
