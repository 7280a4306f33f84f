package com.evvobex.swipehqc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.model.Transaction;
import com.evvobex.paymentflow.IPaymentFragmentHost;

/**
 * Class for displaying a screen for the user to input contact info (email, SMS) to place on the receipt
 */
public class ReceiptInputFragment extends BaseFragment {

    private EditText mEmailEditText;
    private EditText mMobileEditText;
    private Transaction mTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake. ReceiptFragment clears this once processing is complete.
        BaseActivity.setProcessingTransaction(true); // shouldn't go to sleep while processing customer's transaction

        // indicate that fragment has an options menu
        setHasOptionsMenu(true);

        // map input fields, getting transaction info from calling activity 
        mTransaction = (Transaction) getArguments().getSerializable("com.telrevik.extra.TRANSACTION");

        // The flag is set on the transaction that is passed on to the next fragment.
        mTransaction.setReceiptInputHasBeenDisplayed(true); // ensure we do not display this screen again, for safety
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.receiptinput, container, false);

        // The title is set on the host activity, not on this fragment's view.
        ConfirmActivity.setTitleFromTransaction(getActivity(), mTransaction);

        mEmailEditText = (EditText) v.findViewById(R.id.emailEditText);
        mMobileEditText = (EditText) v.findViewById(R.id.mobileEditText);

        return v;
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

            default:
                break;
        }
        // Every item is reported as consumed, including ones this fragment does not handle. Up and
        // back are not intercepted here.
        return true;
    }

    /**
     * Display a confirmation dialog before skipping to next screen
     */
    private void confirmSkip(){
        new AlertDialog.Builder(getActivity())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.receiptinputactivity_skip_warning)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // same as pressing Continue
                getMerchant().getPaymentFlowController().launchNextFragment(ReceiptInputFragment.this, (IPaymentFragmentHost) getActivity(), mTransaction);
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
            Utils.showMessageInfo(getActivity(),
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
            getMerchant().getPaymentFlowController().launchNextFragment(ReceiptInputFragment.this, (IPaymentFragmentHost) getActivity(), mTransaction);
        }
    }
}
