/*
 * Shows the final approved or declined screen for a transaction passed in the fragment arguments,
 * with a text receipt built by buildReceiptText. On creation, an approved transaction whose
 * receipt has not yet been sent goes through sendReceipt. That method may first ask
 * verifyTransaction for a missing transaction id, then queues the signature upload and sends the
 * email and sms requests through callReceiptApi; cart sales also clear the shared cart. The
 * mReceiptSent flag is saved and restored with the instance state, so a recreated fragment skips
 * that step. The Home and New Sale buttons leave the screen by starting other activities.
 */
package com.evvobex.swipehqc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrevik.swipehqc.R;
import com.evvobex.common.Utils;
import com.evvobex.connection.ISwipeAPI;
import com.evvobex.connection.SwipeAPIResponseListener;
import com.evvobex.connection.SwipeAPIService;
import com.evvobex.model.Cart;
import com.evvobex.model.Transaction;
import com.evvobex.service.UpdateContactService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The screen showing whether the transaction was approved or declined
 */
public class ReceiptFragment extends BaseFragment {

    private TextView mReceiptTextView;
    private Transaction mTransaction;
    private ISwipeAPI mService;
    /**
     * Set by sendReceipt before any network work starts, so it means a send was begun, not that it
     * succeeded; it is persisted under EXTRA_RECEIPT_SENT.
     */
    private boolean mReceiptSent = false;
    private boolean mAPICallInProgress = false;

    public static final String EXTRA_RECEIPT_SENT = "com.telrevik.extra.RECEIPT_SENT";

    /**
     * Set to null in onDetach, and newSaleButtonClicked calls it only when it is non-null.
     */
    private MenuFragment.MenuListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // processing of transaction is complete - from now on, screen must be allowed to go to sleep
        BaseActivity.setProcessingTransaction(false);

        MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // The arguments must carry a Transaction under this key, because the code below
        // dereferences it with no null check.
        mTransaction = (Transaction) getArguments().getSerializable("com.telrevik.extra.TRANSACTION");

        // The bundle is null on first creation, so the flag stays false and the receipt is sent;
        // after a rotation or a process restore it comes back true.
        if (savedInstanceState != null) {
            mReceiptSent = savedInstanceState.getBoolean(EXTRA_RECEIPT_SENT, false);
        }

        if (mTransaction.getAccepted() && !mReceiptSent) {
            sendReceipt(mTransaction);
            // Clearing sits in the same guarded block as sending, so the cart is emptied once per
            // approved sale and not again when the fragment is recreated.
            if (mTransaction.isCartTransaction()) {
                Cart cart = app.getCart();
                cart.clear();
            }
        }

        // update customer contact info in EvvoBex if required
        if (mTransaction.shouldUpdateContactInfo() && 
            (mTransaction.getEmail() != null || mTransaction.getMobile() != null)) {
            // need to update customer contact information in EvvoBex
            Intent msgIntent = new Intent(getActivity(), UpdateContactService.class);

            msgIntent.putExtra("com.telrevik.extra.TRANSACTION_ID", mTransaction.getTransactionId());
            msgIntent.putExtra("com.telrevik.extra.EMAIL", mTransaction.getEmail());
            msgIntent.putExtra("com.telrevik.extra.MOBILE", mTransaction.getMobile());
            // Unlike the receipt step, this is not guarded by mReceiptSent, so a recreated
            // fragment starts the service again with the same extras; either email or mobile may
            // be null here, but not both.
            getActivity().startService(msgIntent);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.receipt, container, false);

        // set up the action bar
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
        // The cast requires the host activity to be a SherlockFragmentActivity.
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // set the action bar icon to be the logo
        Utils.setLogoAsActionBarIcon(getActivity(), actionBar);

        // The title, message and icon all switch on the same getAccepted flag.
        actionBar.setTitle(mTransaction.getAccepted() ? R.string.receipt_activity_approved : R.string.receipt_activity_declined);

        // get view references
        mReceiptTextView = (TextView) v.findViewById(R.id.receiptTextView);

        // set up button handlers
        Button homeButton = (Button) v.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                homeButtonClicked();
            }
        });

        Button newSaleButton = (Button) v.findViewById(R.id.newSaleButton);
        newSaleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newSaleButtonClicked();
            }
        });

        TextView message = (TextView) v.findViewById(R.id.receiptMainMessage);
        ImageView icon = (ImageView) v.findViewById(R.id.receiptAcceptedIcon);
        if (mTransaction.getAccepted()) {
            message.setText(R.string.receipt_activity_transaction_completed);
            icon.setImageResource(R.drawable.accepted_tick);
        }
        else {
            message.setText(R.string.receipt_activity_transaction_declined);
            icon.setImageResource(R.drawable.declined_x);
        }

        // The receipt text is rebuilt from the transaction each time the view is created; it is
        // not kept in the saved state.
        mReceiptTextView.setText(buildReceiptText(getActivity(), mTransaction));

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // read back in onCreate, so a recreated fragment does not send the receipt again
        outState.putBoolean(EXTRA_RECEIPT_SENT, mReceiptSent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
        // The action bar home/up item does the same as the on-screen Home button and consumes the
        // event.
        case android.R.id.home:
            homeButtonClicked();
            retValue = true;
            break;

        default:
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Go back to the home screen
     */
    private void homeButtonClicked() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
        // including this one, are finished, so Back does not return to the receipt.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Start a new transaction
     */
    private void newSaleButtonClicked() {
        // invoke listener to get current fragment to close itself
        if (mListener != null) {
            // Lets the listener close the current fragment before the new sale starts; once the
            // fragment is detached the listener is null and only the activity is started.
            mListener.onMenuItemSelected(MenuFragment.MENU_ITEM.NEW_SALE);
        }
        Intent intent = new Intent(getActivity(), NewTransactionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }

    /**
     * Build a receipt as a text string to show to user
     */
    public static String buildReceiptText(Context c, Transaction transaction) {
        // Each row is the label, a space, the value, then the platform line separator; for
        // example, label L with value "1234" gives "L 1234" followed by a newline.
        String ROW_FORMAT = "%s %s%n"; // convenient string format
        String receipt = "";

        if (transaction.getCcLast4Digits() != null) {
            // For last four digits "4321" the shown number is "**** **** **** 4321"; trim only
            // strips whitespace from the ends.
            String maskedPan = "**** **** **** " + transaction.getCcLast4Digits();
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_number), maskedPan.trim());
        }

        if (transaction.getCardHolderName() != null) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_cardholder), transaction.getCardHolderName().trim());
        }

        if (transaction.getCardExpiry() != null) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_expiry), transaction.getCardExpiry());
        }

        if (transaction.getTimeCompleted() != null) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_date_of_transaction), transaction.getTimeCompleted().trim());
        }

        if (transaction.getItem() != null && ! transaction.getItem().isEmpty()) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_item_name), transaction.getItem());
        }

        // The original amount row appears whenever a discount or tip object exists, even if its
        // value is zero, while the discount and tip rows below also need Utils.isGreaterThanZero
        // to accept the value. For example, amount 10, tip 2 and no discount give "10.00" and then
        // "+ 2.00", with no discount row.
        if (transaction.getDiscount() != null || transaction.getTip() != null) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_original_amount), String.format("%.2f", transaction.getAmount()));
        }

        if (transaction.getDiscount() != null && Utils.isGreaterThanZero(transaction.getDiscount())) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_discount), String.format("- %.2f", transaction.getDiscount()));
        }

        if (transaction.getTip() != null && Utils.isGreaterThanZero(transaction.getTip())) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_tip), String.format("+ %.2f", transaction.getTip()));
        }

        // Tax is printed whenever it is non-null, so a zero tax shows as "+ 0.00".
        if (transaction.getTaxAmount() != null) {
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_tax), String.format("+ %.2f", transaction.getTaxAmount()));
        }

        // A blank line separates the item details from the payment rows.
        receipt += String.format("%n");

        // for mixed tender possibilities
        boolean paidByCard = (transaction.getCardAmount() != null && Utils.isGreaterThanZero(transaction.getCardAmount()));
        // Mixed-tender example: card 5 and cash 3 give a card row of 5.00 and a cash row of 3.00.
        // Card alone gives neither row, and cash 8 with no card gives just the cash row.
        boolean paidByCash = (transaction.getCashAmount() != null && Utils.isGreaterThanZero(transaction.getCashAmount()));

        if (paidByCard && paidByCash) { // lets show how much went on card and how much on cash
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_card_amount), String.format("%.2f", transaction.getCardAmount()));
        }

        if (paidByCash) { // show how much was paid in cash
            receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_cash_amount), String.format("%.2f", transaction.getCashAmount()));
        }

        // The tax-inclusive total is always the last row, whatever else was printed.
        receipt += String.format(ROW_FORMAT, c.getString(R.string.receipt_activity_total_including_tax), String.format("%.2f", transaction.getTaxInclusiveTotal()));

        return receipt;
    }

    /**
     * Push transaction signature onto upload queue so that it can be uploaded to server once we have a connection
     * 
     * @param transaction - the transaction whose signature image is being uploaded
     */
    public void pushSignatureOntoUploadQueue(Transaction transaction) {

        // Both checks return quietly with a log line, so sendReceipt carries on to the email and
        // sms requests.
        String transactionId = transaction.getTransactionId();
        if (transactionId == null) {
            Utils.Log(this, "can't upload signature as transaction ID is null");
            return;
        }

        Bitmap sign = transaction.getSignature();
        if (sign == null) {
            Utils.Log(this, "can't upload - signature bitmap is null");
            return;
        }

        String merchantId = getMerchant().getMerchantId();

        String apiKey = getMerchant().getApikey();
        try {
            // The bitmap is queued first and the queue is then processed with the merchant's id
            // and key. Any exception is printed and swallowed, so receipt sending is not
            // interrupted.
            Utils.queueSignatureForUpload(getActivity(), transactionId, sign);

            Utils.processSignatureQueue(getActivity(), merchantId, apiKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the receipt by email and/or sms through receiptController.php, as ReceiptActivity does.
     * Without a transaction id (a reader sale) verifyTransaction is asked for it first.
     */
    public void sendReceipt(final Transaction transaction) {
        // Set before either branch, so a failed verification still counts as sent and is not
        // retried when the fragment is recreated.
        mReceiptSent = true;
        String transId = transaction.getTransactionId();

        // Example: a reader sale with no transaction id but identifier "A" goes to
        // verifyTransaction. A reply with transaction_id "T" sets the id and recurses, and the
        // second call, now holding an id, takes the else branch. A cash-only sale skips
        // verification even without an id.
        if (transId == null && transaction.isCashOnlyTransaction() == false) {
            if (transaction.getIdentifierId() != null) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("identifier_id", transaction.getIdentifierId()));
                SwipeAPIService.call(getMerchant(), "/verifyTransaction.php", params, new SwipeAPIResponseListener() {
                    @Override
                    public void success(JSONObject data) {
                        // optString yields an empty string when the key is missing, so such a
                        // reply sends nothing.
                        String verifiedId = data.optString("transaction_id");
                        // The fragment may have been detached before the reply arrives, and the
                        // recursive call needs getActivity and getMerchant.
                        if (verifiedId.length() > 0 && getActivity() != null) {
                            transaction.setTransactionId(verifiedId);
                            sendReceipt(transaction);
                        }
                    }
                });
            } else {
                Utils.Log(this, "in sendReceipt(), can't call verifyTransaction as identifier ID is null");
            }
        } else {
            // Reached once an id is known, or for a cash-only sale; a cash-only sale with no id
            // returns early from the signature step.
            pushSignatureOntoUploadQueue(transaction);

            // A cash-only sale may lack a transaction id but can still be receipted by its cart
            // id.
            if (transId == null && transaction.getCartId() == null) {
                Utils.Log(this, "Error: can't send receipt(s) as transaction ID and cart ID are null");
            } else {
                // Email goes only when the transaction says the app should send it, while sms goes
                // whenever a mobile number is set, so both can be sent.
                if (transaction.getEmail() != null && transaction.shouldSendEmailReceiptFromApp()) {
                    callReceiptApi(transaction.getTransactionId(), transaction.getCartId(), "email", transaction.getEmail());
                }
                if (transaction.getMobile() != null) {
                    callReceiptApi(transaction.getTransactionId(), transaction.getCartId(), "sms", transaction.getMobile());
                }
            }
        }
    }

    /**
     * sends a transaction receipt by email or sms
     */
    public void callReceiptApi(String transactionId, String cartId, String dest, String sendTo) {

        // At least one of the two ids is required; when both are present, both are added as
        // parameters.
        if (transactionId == null && cartId == null) {
            Utils.Log(this, "Error in callReceiptApi(): both transactionId and cartId are null");
            return;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("merchant_id", getMerchant().getMerchantId()));
        params.add(new BasicNameValuePair("api_key", getMerchant().getApikey()));
        params.add(new BasicNameValuePair("mode", "send"));
        params.add(new BasicNameValuePair("dest", dest));
        params.add(new BasicNameValuePair("send_to", sendTo));
        if (transactionId != null) params.add(new BasicNameValuePair("transaction_id", transactionId));
        if (cartId != null) params.add(new BasicNameValuePair("cart_id", cartId));

        // The base API URL, the controller path and the encoded parameters form a GET query such
        // as .../receiptController.php?merchant_id=...&mode=send&dest=sms&...
        String url = getMerchant().getApiUrl();
        url += "/receiptController.php";
        try {
            // An encoding failure abandons this send with no request queued.
            url += "?" + Utils.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        
        // getActivity must be non-null at this point; the application context is captured because
        // the callbacks may run after the fragment is detached.
        final Context appContext = getActivity().getApplicationContext(); // needed in closure below

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                new Response.Listener<JSONObject>() {
                    // Responses are only logged; neither callback retries or updates the screen.
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.Log(appContext, "receipt controller api call succeeded, response = " + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.Log(appContext, "receipt controller api call failed, error=" + error.getMessage());
                    }
                });

        // Access the RequestQueue through the application class.
        MyApplication app = (MyApplication) appContext;
        // The cast assumes the application context is MyApplication, which owns the shared Volley
        // queue. Volley runs the request off the main thread and delivers the callbacks on it.
        RequestQueue queue = app.getRequestQueue();
        queue.add(jsonObjRequest);
    }
}
