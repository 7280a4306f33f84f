/*
 * Shows how much cash to collect for the transaction passed in the launching intent. When the
 * cashier presses the complete button, it asks the API for a transaction identifier. On success
 * the identifier data is copied into the transaction, which is marked accepted and handed to the
 * merchant's payment flow controller. The status text and button move between waiting, processing
 * and error states. The error state relabels the button as retry so the same request path can run
 * again. The activity receives the SwipeAPIFragment callbacks itself, and onComplete does nothing.
 */
package com.evvobex.swipehqc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.SwipeAPIFragment;
import com.evvobex.connection.SwipeAPIHelpers;
import com.evvobex.model.Transaction;

import org.json.JSONObject;

public class CashPaymentActivity extends BaseActivity implements SwipeAPIFragment.SwipeAPIFragmentListener {
	/* Instance variable definition */
    private Transaction mTransaction;

    private Button mCompleteButton;

    private TextView mStatusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setProcessingTransaction(true);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Precondition: the launching intent must carry a serialized Transaction under this key;
        // with no extras at all, this dereference throws.
        mTransaction = (Transaction) extras.getSerializable("com.telrevik.extra.TRANSACTION");

        // Runs after mTransaction is set, because the title and the waiting text both read from
        // it.
        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        setContentView(R.layout.cash_payment);
        // Reuses ConfirmActivity's title builder, which picks the cash-payment title showing the
        // cash amount for a cash-only transaction.
        ConfirmActivity.setTitleFromTransaction(this, mTransaction);

        mCompleteButton = (Button) findViewById(R.id.completeButton);
        mStatusText = (TextView) findViewById(R.id.cash_payment_status);

        mCompleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                completeClicked();
            }
        });

        setWaitForCashStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                confirmExit();
                break;
        }

        return true;
    }

    private void completeClicked()
    {
        // create the transaction identifier; the result arrives in the callback
        callCreateCartAPI();
    }

    private void callCreateCartAPI()
    {
        Utils.Log(this, "callCreateCartAPI()");

        // With no connection only a toast appears, and the button stays enabled so the cashier can
        // try again.
        if (!Utils.isInternetConnectionAvailable(this))
        {
            Utils.ToastMakeText(this, R.string.nointernetconnection);
        }
        else
        {
            // Runs before the request is built, so any location set here travels with the
            // transaction.
            setTransactionLocationIfApplicable(mTransaction);

            // Only a true return moves to the processing state, which disables the button so a
            // second tap cannot queue another request; a false return leaves the screen unchanged.
            if (!SwipeAPIHelpers.callCreateTxnIdentifierAPI(this, mTransaction))
            {
                Utils.Log(this, "Warning: callCreateCartAPI() was somehow called with task fragment already running");
            }
            else
            {
                setProcessingStatus();
            }
        }
    }

    private void setWaitForCashStatus()
    {
        // Format arguments are the currency symbol and the cash amount, for example "$" and 20.00.
        mStatusText.setText(getString(R.string.cashpaymentactivity_wait_for_cash, mTransaction.getCurrencyObject().getSymbol(),
            mTransaction.getCashAmount()));
    }

    private void setProcessingStatus()
    {
        mStatusText.setText(getString(R.string.swipeactivity_processing));
        mCompleteButton.setEnabled(false);
    }

    private void setErrorStatus(String errorMessage)
    {
        mStatusText.setText(getString(R.string.cashpaymentactivity_error, errorMessage));
        // Re-enabling the button lets the same click handler, completeClicked, send the identifier
        // request again.
        mCompleteButton.setEnabled(true);
        mCompleteButton.setText(R.string.swipeactivity_retry);
    }

    /*
        from SwipeAPIFragmentListener
         */
    @Override
    public void onComplete(String tag)
    {

    }

    @Override
    public void onError(String tag, int responseCode, String errorMessage)
    {
        Utils.Log(this, errorMessage);

        setErrorStatus(errorMessage);

    }

    @Override
    public void onSuccess(String tag, JSONObject data)
    {
        // The identifier data is stored before the transaction is passed on, and
        // ConfirmActivity.updateTotalsInUI stops recomputing the total once an identifier id is
        // present.
        SwipeAPIHelpers.setTransactionIdentifierData(data, mTransaction);
        // If the next activity is ConfirmActivity, its onCreate sees this flag and shows the
        // accepted popup.
        mTransaction.setAccepted(true);

        getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
    }
}
