package com.evvobex.swipehqc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Transaction;

/**
 * Class for displaying a screen for the user to input contact info (email, SMS) to place on the receipt
 */
public class ReceiptInputActivity extends BaseActivity {

    private EditText mEmailEditText;
    private EditText mMobileEditText;
    private Transaction mTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake. ReceiptFragment clears this once processing is complete.
        setProcessingTransaction(true); // shouldn't go to sleep while processing customer's transaction

        // map input fields, getting transaction info from calling activity 
        mTransaction = (Transaction) getIntent().getExtras().getSerializable("com.telrevik.extra.TRANSACTION");
        initUI();
        // The flag is set on the transaction that is passed on to the next screen.
        mTransaction.setReceiptInputHasBeenDisplayed(true); // ensure we do not display this screen again, for safety
    }

    @Override
    protected void initUI() {
        super.initUI();
        setContentView(R.layout.receiptinput);

        ConfirmActivity.setTitleFromTransaction(this, mTransaction);

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mMobileEditText = (EditText) findViewById(R.id.mobileEditText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_new_transaction_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                break;

            case R.id.action_continue:
                proceedClicked();
                break;

            default:
                break;
        }
        // Every item, including unhandled ones, is reported as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same exit confirmation as Up.
        confirmExit();
    }

    /**
     * Display a confirmation dialog before skipping to next screen
     */
    private void confirmSkip(){
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.receiptinputactivity_skip_warning)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // same as pressing Continue
                getMerchant().getPaymentFlowController().launchNextActivity(ReceiptInputActivity.this, mTransaction);
            }

        })
        .setNegativeButton(R.string.no, null)
        .show();
    }

    /**
     * check if contact fields are empty - returns true if empty
     */
    public boolean contactFieldsEmpty() {
        // Only truly empty fields count. Whitespace is treated as input.
        return mEmailEditText.getText().toString().isEmpty() && mMobileEditText.getText().toString().isEmpty();
    }

    /**
     * Go to next screen if email format looks OK (valid or empty) 
     */
    private void proceedClicked() {

        // validate email address if not blank       
        String email = mEmailEditText.getText().toString();
        // An invalid email blocks progress. The mobile number is not validated.
        if (! email.isEmpty() && ! Utils.isValidEmail(email)) {
            Utils.showMessageInfo(this,
                                  mEmailEditText,
                                  R.string.receiptinputactivity_enter_valid_email,
                                  Color.BLACK);
            mEmailEditText.requestFocus();
        }
        else if (contactFieldsEmpty()) {
            confirmSkip();
        }
        else {
            // fields not empty and email valid - add data to transaction object and proceed
            if (!mEmailEditText.getText().toString().isEmpty()) mTransaction.setEmail(mEmailEditText.getText().toString());
            if (!mMobileEditText.getText().toString().isEmpty()) mTransaction.setMobile(mMobileEditText.getText().toString());
            getMerchant().getPaymentFlowController().launchNextActivity(this, mTransaction);
        }
    }
}
